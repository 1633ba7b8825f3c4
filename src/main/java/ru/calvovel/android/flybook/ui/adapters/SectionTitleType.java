/*
 * Six constants: author, title and four distinct kinds of date.
 */
package ru.calvovel.android.flybook.ui.adapters;

public enum SectionTitleType {
    AUTHOR,
    TITLE,
    DOWNLOAD_DATE,
    ADD_DATE,
    POSTPONED_DATE,
    LAST_BOOKMARK_DATE
}
