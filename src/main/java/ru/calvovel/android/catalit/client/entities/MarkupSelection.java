/*
 * Mutable value for one selection exchanged in the markup format. It gets a random id when
 * constructed and is otherwise filled and read through plain accessors. Selection, book id, last
 * update, original location and selection text stay null until they are set, and group and percent
 * start at 0.
 */
package ru.calvovel.android.catalit.client.entities;

import java.util.UUID;

/**
 * One synced selection (reading position, bookmark or highlight) in the markup format. The id is
 * made here, because nothing else sets it. Title and note text start as "", since toXML reads
 * their length; the selection text may stay null.
 */
public class MarkupSelection {
	private String id;
	private String title = "";
	private String selection;
	private String bookId;
	private String lastUpdate;
	private String noteText = "";
	private String originalLocation;
	private String selectionText;
	private int group;
	private int percent;

	public MarkupSelection() {
		// randomUUID gives a random type 4 UUID. There is no setter, so the id stays fixed for the
		// life of the object.
		id = UUID.randomUUID().toString();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSelection() {
		return selection;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getNoteText() {
		return noteText;
	}

	public void setNoteText(String noteText) {
		this.noteText = noteText;
	}

	public String getOriginalLocation() {
		return originalLocation;
	}

	public void setOriginalLocation(String originalLocation) {
		this.originalLocation = originalLocation;
	}

	public String getSelectionText() {
		return selectionText;
	}

	public void setSelectionText(String selectionText) {
		this.selectionText = selectionText;
	}

	/**
	 * 0 reading position, 1 bookmark, 5 highlight.
	 */
	public int getGroup() {
		return group;
	}

	/**
	 * Stored as given, with no check against the 0, 1 and 5 listed on getGroup.
	 */
	public void setGroup(int group) {
		this.group = group;
	}

	public int getPercent() {
		return percent;
	}

	/**
	 * Stored as given, with no clamping to any range.
	 */
	public void setPercent(int percent) {
		this.percent = percent;
	}
}
