/*
 * ORM entity that ties one category id to a stored book by the book's row id. The two-argument
 * constructor leaves the row id null.
 */
package ru.calvovel.android.flybook.client.entitys;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

/**
 * One catalog category of a BOOKS row (by row id).
 */
@Entity (table = "BOOK_CATEGORY")
public class BookCategory {

	@Id
	@Column(name = "ID")
	private Long id;

	// Indexed on BOOK_ID, so the categories of one book are found through the index.
	@Index(name = "BOOK_CATEGORY_BOOK_ID")
	@Column(name = "BOOK_ID")
	private Long bookId;

	// A primitive long, so a row built with the no-argument constructor reads category 0 rather
	// than null.
	@Column(name = "CATEGORY_ID")
	private long categoryId;

	public BookCategory() {
	}

	public BookCategory(Long bookId, long categoryId) {
		this.bookId = bookId;
		this.categoryId = categoryId;
	}

	public long getCategoryId() {
		return categoryId;
	}
}
