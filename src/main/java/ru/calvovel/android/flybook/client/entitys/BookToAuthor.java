/*
 * ORM join entity between books and authors. Each row pairs one book row id with one author row
 * id, so a book with three authors has three rows.
 */
package ru.calvovel.android.flybook.client.entitys;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

/**
 * Join row between a BOOKS row and an AUTHORS row (both by row id).
 */
@Entity (table = "BOOK_TO_AUTHOR")
public class BookToAuthor {

	@Id
	@Column(name = "ID")
	private Long id;

	@Index(name = "BOOK_TO_AUTHOR_BOOK_ID")
	@Column(name = "BOOK_ID")
	private Long bookId;

	// Both link columns carry their own index, so lookups by book and lookups by author can each
	// use one.
	@Index(name = "BOOK_TO_AUTHOR_AUTHOR_ID")
	@Column(name = "AUTHOR_ID")
	private Long authorId;

	public BookToAuthor() {
	}

	public BookToAuthor(Long bookId, Long authorId) {
		this.bookId = bookId;
		this.authorId = authorId;
	}

	public Long getBookId() {
		return bookId;
	}

	public Long getAuthorId() {
		return authorId;
	}
}
