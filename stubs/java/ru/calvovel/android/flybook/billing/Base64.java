// Part of the billing stand-in (see IabHelper): a real Base64 encoder (standard alphabet, padded, one line).
package ru.calvovel.android.flybook.billing;

public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
