/*
 * Holds one page of books in a private list that callers change only through addBook and
 * removeBook, alongside a page count and a record total that are set separately and default to 0.
 */
package ru.calvovel.android.catalit.client.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a book list query, with the totals the server reports for the whole query.
 */
public class BookResponse {
	private List<Book> books = new ArrayList<Book>();
	private int pageCount;
	private int records;

	public BookResponse() {
	}

	public void addBook(Book book) {
		books.add(book);
	}

	public void removeBook(Book book) {
		// List.remove drops only the first book equal by Book.equals, and does nothing when none
		// matches.
		books.remove(book);
	}

	/**
	 * Returns a copy, so a caller may remove books from this response while it walks the list.
	 */
	public List<Book> getBooks() {
		return new ArrayList<Book>(books);
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getRecords() {
		return records;
	}

	public void setRecords(int records) {
		this.records = records;
	}

	/**
	 * Looks only at this page's list, so it can be true while records is above 0.
	 */
	public boolean isEmpty() {
		return books.isEmpty();
	}
}
