/*
 * An SMS info entry extended with a list of numbers and an mmcMnc value. Numbers are appended
 * through addNumber, and getNumberList returns the live list, so callers can also change it
 * directly. Operators sort by caption, ignoring case.
 */
package ru.calvovel.android.catalit.client.entities.sms;

import java.util.ArrayList;
import java.util.List;

public class Operator extends SmsInfo implements Comparable<Operator> {
    private List<SmsNumber> numberList = new ArrayList<SmsNumber>();
    private String mmcMnc;

    public void addNumber(final SmsNumber smsNumber) {
        numberList.add(smsNumber);
    }

    public List<SmsNumber> getNumberList() {
        return numberList;
    }

    public void setMmcMnc(String mmcMnc) {
        this.mmcMnc = mmcMnc;
    }

    public String getMmcMnc() {
        return mmcMnc;
    }

    @Override
    public int compareTo(final Operator another) {
        // Orders by the caption inherited from SmsInfo, so "abc" and "ABC" compare as 0. A null
        // caption on either side throws NullPointerException.
        return String.CASE_INSENSITIVE_ORDER.compare(caption, another.getCaption());
    }
}
