/*
 * Plain data holder for a collection's id, title and remaining item count, filled through setters
 * after the no-argument constructor.
 */
package ru.calvovel.android.catalit.client.entities;

/**
 * A catalog collection and how many items are left in it.
 */
public class Collection {
	private int id;
	/**
	 * Starts as an empty string, so getTitle is non-null unless setTitle is given null.
	 */
	private String title = "";
	private int itemsLeft;

	public Collection() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getItemsLeft() {
		return itemsLeft;
	}

	public void setItemsLeft(int itemsLeft) {
		this.itemsLeft = itemsLeft;
	}
}
