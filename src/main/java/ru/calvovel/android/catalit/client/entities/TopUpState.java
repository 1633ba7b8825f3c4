package ru.calvovel.android.catalit.client.entities;

/**
 * It holds state of account top-up in litres API
 */
public class TopUpState {
    public static final String STATUS_OK = "closed_ok";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_UNKNOWN = "unknown";
    /**
     * Expected to hold one of the STATUS_ constants above. Nothing here enforces that.
     */
    public String status;
    public double account;
}
