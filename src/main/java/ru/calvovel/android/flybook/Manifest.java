/*
 * Holds the custom cloud-to-device message permission name as a constant.
 */
package ru.calvovel.android.flybook;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.calvovel.android.flybook.permission.C2D_MESSAGE";
    }
}
