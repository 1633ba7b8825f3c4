/*
 * ORM row for an author that also travels through Parcels. It can be built from a catalog Author,
 * is compared by catalog id and name parts, and is written to a Parcel with a presence flag ahead
 * of the row id, which may be null. The CREATOR reads the fields back directly in the same order,
 * bypassing the setters. buildFullName derives a display name from the first and last name only.
 */
package ru.calvovel.android.flybook.client.entitys;

import android.os.Parcel;
import android.os.Parcelable;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

import ru.calvovel.android.catalit.client.entities.Author;

/**
 * Author row in the AUTHORS table, linked to books through BookToAuthor and carried inside a
 * StoredBook parcel. External authors come from the user's own files and have no catalog id, so
 * they are matched by name.
 */
@Entity (table = "AUTHORS")
public class StoredAuthor implements Parcelable {

	@Id
	@Column(name = "ID")
	private Long id;

	// The catalog id as text, indexed for lookups. It stays null for an author that has none.
	@Index(name = "AUTHOR_ID_IDX")
	@Column(name = "AUTHOR_ID")
	private String authorId;

	@Column(name = "FIRST_NAME")
	private String firstName;

	@Column(name = "LAST_NAME")
	private String lastName;

	@Column(name = "MIDDLE_NAME")
	private String middleName;

	@Column(name = "FULL_NAME")
	private String fullName;

	// A primitive boolean, so new rows and authors copied from a catalog Author start as not
	// external.
	@Column(name = "IS_EXTERNAL")
	private boolean external;

	public StoredAuthor() {
	}

	// Copies the catalog id, the name parts and the full name; the row id stays null.
	public StoredAuthor(Author orig) {
		// The external flag is not copied and stays false.
		setAuthorId(orig.getAuthorId());
		setFirstName(orig.getFirstName());
		setLastName(orig.getLastName());
		setMiddleName(orig.getMiddleName());
		setFullName(orig.getFullName());
	}

	public Long getId() {
		return id;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public boolean isExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}

	/**
	 * First and last name joined by one space; a missing part is left out.
	 */
	public static String buildFullName(StoredAuthor author) {
		// A first name "A" with last name "B" gives "A B", only a last name "B" gives "B", and
		// both null or empty give "". The middle name is never used.
		StringBuilder sb = new StringBuilder();
		if (author.firstName != null && author.firstName.length() > 0)
			sb.append(author.firstName);
		if (author.lastName != null && author.lastName.length() > 0) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(author.lastName);
		}
		return sb.toString();
	}

	/**
	 * Compares the catalog id and the three name parts, as Author does; the row id and the full
	 * name do not count.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass rather than using instanceof means an instance of a subclass never
		// equals a plain StoredAuthor.
		if (o == null || getClass() != o.getClass()) return false;

		StoredAuthor that = (StoredAuthor) o;

		// Equal name parts are not enough: an author with a null catalog id never equals one whose
		// id is set.
		if (authorId != null ? !authorId.equals(that.authorId) : that.authorId != null)
			return false;
		if (firstName != null ? !firstName.equals(that.firstName) : that.firstName != null)
			return false;
		if (lastName != null ? !lastName.equals(that.lastName) : that.lastName != null)
			return false;
		return !(middleName != null ? !middleName.equals(that.middleName) : that.middleName != null);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal authors hash alike. A row id assigned
		// later does not change the hash.
		int result = authorId != null ? authorId.hashCode() : 0;
		result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
		result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
		result = 31 * result + (middleName != null ? middleName.hashCode() : 0);
		return result;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// id may be null, so a flag tells the reader whether it follows.
		dest.writeInt(id != null ? 1 : 0);
		if (id != null)
			dest.writeLong(id);
		// writeString accepts null and readString gives null back, so any name part may be absent.
		dest.writeString(authorId);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(middleName);
		dest.writeString(fullName);
		// The boolean is written as an int, 1 for true, and read back by comparing with 1.
		dest.writeInt(external ? 1 : 0);
	}

	public static final Parcelable.Creator<StoredAuthor> CREATOR = new Parcelable.Creator<StoredAuthor>() {
		public StoredAuthor createFromParcel(Parcel in) {
			// Starts from the no-argument constructor and then assigns the fields directly, so no
			// setter runs.
			StoredAuthor author = new StoredAuthor();
			// The read order must match writeToParcel exactly.
			if (in.readInt() == 1)
				author.id = in.readLong();
			// When the flag was 0, no long was written, so the id stays null and the next value
			// read is the catalog id.
			author.authorId = in.readString();
			author.firstName = in.readString();
			author.lastName = in.readString();
			author.middleName = in.readString();
			author.fullName = in.readString();
			author.external = in.readInt() == 1;
			return author;
		}

		// Required by Parcelable.Creator for typed arrays, and every element starts null.
		public StoredAuthor[] newArray(int size) {
			return new StoredAuthor[size];
		}
	};
}
