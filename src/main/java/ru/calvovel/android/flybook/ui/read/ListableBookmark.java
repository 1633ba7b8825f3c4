/*
 * Read-only accessors for a title, text and timestamp, implemented by Bookmark.
 */
package ru.calvovel.android.flybook.ui.read;

public interface ListableBookmark {
    String getTitle();

    String getText();
    Long getTimestamp();
}
