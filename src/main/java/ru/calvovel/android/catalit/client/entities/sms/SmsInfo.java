/*
 * Base for SMS choice items. It holds a caption and a money text that subclasses reach through the
 * protected fields.
 */
package ru.calvovel.android.catalit.client.entities.sms;

/**
 * Caption and money text shared by SMS countries and operators. toString gives the caption,
 * which is what the spinners show.
 */
public class SmsInfo {
    protected String caption;
    protected String money;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    /**
     * Returns the caption unchanged, so an item whose caption was never set gives null from
     * toString.
     */
    @Override
    public String toString() {
        return caption;
    }
}
