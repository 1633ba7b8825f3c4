/*
 * Extends the user profile with session data: the session id, a numeric user id, an account
 * balance, a rebill flag and a subscription value that defaults to 0. The copy constructor and
 * copyFrom both overwrite this object's fields with values read from another SessionUser,
 * including the profile fields inherited from User, so one object can be refreshed in place.
 */
package ru.calvovel.android.catalit.client.entities;

public class SessionUser extends User {
    private String sid;
    private int userId;
    private double balance;
    private boolean canRebill;
    private long subscription = 0;

    public SessionUser() {

    }

    public SessionUser(String session) {
        this.sid = session;

    }

    /**
     * Builds a separate object holding the same field values; the source must be non-null.
     */
    public SessionUser(SessionUser session) {
        copyFrom(session);
    }

    /**
     * Boxes the stored int, so this never returns null; it returns 0 until set.
     */
    public Integer getUserId() {
        return userId;
    }

    /**
     * Unboxes its argument, so passing null throws NullPointerException.
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public boolean isCanRebill() {
        return canRebill;
    }

    public void setCanRebill(boolean canRebill) {
        this.canRebill = canRebill;
    }

    public long getSubscription() {
        return subscription;
    }

    public void setSubscription(long subscription) {
        this.subscription = subscription;
    }

    /**
     * Assigns fields directly rather than through setters, so reference-typed fields end up
     * pointing at the same objects as in source. A null source throws NullPointerException on the
     * first read.
     */
    public void copyFrom(SessionUser source) {
        sid = source.getSid();
        userId = source.getUserId();
        balance = source.getBalance();

        login = source.getLogin();
        password = source.getPassword();
        firstName = source.getFirstName();
        lastName = source.getLastName();
        middleName = source.getMiddleName();
        city = source.getCity();
        phone = source.getPhone();
        site = source.getSite();
        mail = source.getMail();
        canRebill = source.isCanRebill();
        subscription = source.getSubscription();

        birthDay = source.getBirthDay();
        male = source.getMale();

    }

}
