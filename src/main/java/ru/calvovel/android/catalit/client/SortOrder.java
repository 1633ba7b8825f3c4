/*
 * Holds the server's names for sort choices, with ascending and descending variants for each
 * field, and getValue returns each name unchanged.
 */
package ru.calvovel.android.catalit.client;

public enum SortOrder {
    /** sort by time */
    TIME_ASC("time_asc"),
    TIME_DESC("time_desc"),

    /** sort by title */
    TITLE_ASC("title_asc"),
    TITLE_DESC("title_desc"),

    /** sort by popularity */
    POPULARITY_ASC("pop_asc"),
    /**
     * The value uses the shortened pop prefix. Send getValue, not the constant name.
     */
    POPULARITY_DESC("pop_desc"),

    /** sort by reviews */
    TALK_ASC("talk_asc"),
    TALK_DESC("talk_desc"),

    /** default sort */
    DEFAULT("default"),

    /** undefined */
    @SuppressWarnings("unused")
    UNDEFINED("undefined");

    /**
     * Set once by the constructor and never reassigned in the shown code.
     */
    private String value;

    private SortOrder(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

}
