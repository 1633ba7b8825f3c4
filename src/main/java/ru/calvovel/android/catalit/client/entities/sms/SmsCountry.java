/*
 * An SMS info entry for a country, identified by its code and holding the operators added to it.
 * The operator list changes only through addOperator and deleteOperator, because getOperatorList
 * hands out a fresh copy each time. Countries sort by code ignoring case, while equals and
 * hashCode compare the code exactly.
 */
package ru.calvovel.android.catalit.client.entities.sms;

import java.util.ArrayList;
import java.util.List;

public class SmsCountry extends SmsInfo implements Comparable<SmsCountry> {
    private String code;
    private List<Operator> operatorList = new ArrayList<Operator>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void addOperator(Operator operator){
        operatorList.add(operator);
    }

    public void deleteOperator(Operator operator){
        // Removes the first element that equals the given operator; if none matches, the list is
        // left unchanged.
        operatorList.remove(operator);
    }

    public List<Operator> getOperatorList() {
        // Edits to the returned list do not reach this country.
        return new ArrayList<Operator>(operatorList);
    }

    @Override
    public int compareTo(final SmsCountry another) {
        // A null code on either side throws NullPointerException.
        return String.CASE_INSENSITIVE_ORDER.compare(code, another.getCode());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SmsCountry that = (SmsCountry) o;

        // True when both codes are null or both are equal strings.
        return !(code != null ? !code.equals(that.code) : that.code != null);
    }

    @Override
    public int hashCode() {
        return code != null ? code.hashCode() : 0;
    }
}
