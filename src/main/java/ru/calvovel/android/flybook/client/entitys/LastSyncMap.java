/*
 * ORM entity that pairs a book row with a bookmark or highlight id, the server selection string it
 * was synced under, the last update text and the group. The six-argument constructor fills every
 * column except the row id and the deleted flag. The flag starts false, and setDeleted marks the
 * row rather than removing it.
 */
package ru.calvovel.android.flybook.client.entitys;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

/**
 * Records under which server selection (fb2 pointer) a local bookmark, highlight or reading
 * position was last synced, and marks local deletions until the next sync sends them.
 * Group: 0 reading position, 1 bookmark, 5 highlight.
 */
@Entity (table = "LAST_SYNC_MAP")
public class LastSyncMap {

	@Id
	@Column(name = "ID")
	private Long id;

	@Index(name = "LAST_SYNC_MAP_BOOK_ID")
	@Column(name = "BOOK_ID")
	private Long bookId;

	// Boxed Longs, so either id can be stored as null.
	@Column(name = "BOOKMARK_ID")
	private Long bookmarkId;

	@Column(name = "HIGHLIGHT_ID")
	private Long highlightId;

	@Column(name = "SELECTION")
	private String selection;

	// Kept as text exactly as passed in. Nothing here parses it or compares it.
	@Column(name = "LAST_UPDATE")
	private String lastUpdate;

	// GROUP is a reserved SQL word, so the column is named GROUP_ID.
	@Column(name = "GROUP_ID")
	private int group;

	// A primitive boolean, false for every new row until setDeleted(true) is called.
	@Column(name = "IS_DELETED")
	private boolean deleted;

	public LastSyncMap() {
	}

	public LastSyncMap(Long bookId, Long bookmarkId, Long highlightId, String selection, String lastUpdate, int group) {
		this.bookId = bookId;
		this.bookmarkId = bookmarkId;
		this.highlightId = highlightId;
		this.selection = selection;
		this.lastUpdate = lastUpdate;
		this.group = group;
	}

	public void setBookId(Long bookId) {
		this.bookId = bookId;
	}

	public Long getBookmarkId() {
		return bookmarkId;
	}

	public void setBookmarkId(Long bookmarkId) {
		this.bookmarkId = bookmarkId;
	}

	public Long getHighlightId() {
		return highlightId;
	}

	public void setHighlightId(Long highlightId) {
		this.highlightId = highlightId;
	}

	public String getSelection() {
		return selection;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
