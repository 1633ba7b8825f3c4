/*
 * Plain holder linking one short number to its text prefixes, the sum and cost amounts, and its
 * operator and country. All fields are set through setters after the no-argument constructor, and
 * the references start null.
 */
package ru.calvovel.android.catalit.client.entities.sms;

/**
 * One short number to send a top-up SMS to, with its text prefixes, the sum credited and the
 * cost, and the operator and country it belongs to.
 */
public class SmsNumber {
    /**
     * Held as an int, so when it is turned into text it has no leading zeros and no plus sign.
     */
    private int number;
    private String prefix;
    private String subPrefix;
    /**
     * sum and cost are doubles, so a value such as 0.1 is held only approximately.
     */
    private double sum;
    private double cost;
    /**
     * Operator and country are kept as the references passed in.
     */
    private Operator operator;
    private SmsCountry country;

    public SmsNumber() {
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSubPrefix() {
        return subPrefix;
    }

    public void setSubPrefix(String subPrefix) {
        this.subPrefix = subPrefix;
    }

    public double getSum() {
        return sum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public SmsCountry getCountry() {
        return country;
    }

    public void setCountry(SmsCountry country) {
        this.country = country;
    }
}
