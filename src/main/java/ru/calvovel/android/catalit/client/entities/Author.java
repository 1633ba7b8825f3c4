/*
 * Holds one author's name parts, id, photo URL and description, and travels between Android
 * components as a Parcelable. The four-argument constructor derives fullName once through
 * buildFullName, and the name setters do not recompute it, so fullName changes afterwards only
 * through setFullName or parceling. equals and hashCode use the same five fields (id plus the
 * first, last, middle and show names), so equal authors hash alike, while fullName, photoUrl and
 * description play no part in identity.
 */
package ru.calvovel.android.catalit.client.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Author implements Parcelable {
	private String firstName = "";
	private String lastName = "";
	private String middleName = "";
	private String showName = "";
	private String fullName = "";
	private String authorId;
	private String photoUrl = "";
	private String description = "";

	public Author() {
	}

	/**
	 * firstName and middleName are stored as given, possibly null, but a null lastName keeps the
	 * empty default; since showName is still empty here, fullName becomes first plus a space plus
	 * last, e.g. ("7", "Ivan", null, "P") gives "Ivan ".
	 */
	public Author(String authorId, String firstName, String lastName, String middleName) {
		this.authorId = authorId;
		this.firstName = firstName;
		if(lastName != null) this.lastName = lastName;
		this.middleName = middleName;
		this.fullName = buildFullName(this);
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public void setFirstName (String name){
		if (name == null) this.firstName = "";
		else this.firstName = name;
	}

	public void setLastName (String name){
		if (name == null) this.lastName = "";
		else this.lastName = name;
	}

	public void setMiddleName (String name){
		if (name == null) this.middleName = "";
		else this.middleName = name;
	}
	
	public void setShowName (String name){
		this.showName = name;
	}

	public String getShowName (){
		return this.showName;
	}

	public void setFullName (String name){
		this.fullName = name;
	}

	public String getFullName (){
		return this.fullName;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFirstName (){
		return this.firstName;
	}
	
	public String getMiddleName (){
		return this.middleName;
	}

	public String getLastName (){
		return this.lastName;
	}

	/**
	 * A non-empty showName wins outright; otherwise the first and last names are joined by one
	 * space, and the middle name never appears.
	 */
	public static String buildFullName(Author author){
		if(author.showName != null && ! author.showName.equals(""))
			return author.showName;
		return author.firstName + " " + author.lastName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Author author = (Author) o;

		if (firstName != null ? !firstName.equals(author.firstName) : author.firstName != null)
			return false;
		if (authorId != null ? !authorId.equals(author.authorId) : author.authorId != null)
			return false;
		if (lastName != null ? !lastName.equals(author.lastName) : author.lastName != null)
			return false;
		if (middleName != null ? !middleName.equals(author.middleName) : author.middleName != null)
			return false;
		return !(showName != null ? !showName.equals(author.showName) : author.showName != null);
	}

	@Override
	public int hashCode() {
		// Seeds with authorId, then folds in each name field with the usual multiplier 31,
		// counting a null field as 0.
		int result = authorId != null ? authorId.hashCode() : 0;
		result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
		result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
		result = 31 * result + (middleName != null ? middleName.hashCode() : 0);
		result = 31 * result + (showName != null ? showName.hashCode() : 0);
		return result;
	}

	/**
	 * Reads the seven strings in exactly the order writeToParcel writes them, so changing either
	 * side alone shifts every later field. showName is not among them, so a read-back author keeps
	 * its empty default.
	 */
	public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
		@Override
		public Author createFromParcel(Parcel source) {
			Author author = new Author();
			author.authorId = source.readString();
			author.firstName = source.readString();
			author.middleName = source.readString();
			author.lastName = source.readString();
			author.fullName = source.readString();
			author.photoUrl = source.readString();
			author.description = source.readString();
			return author;
		}

		@Override
		public Author[] newArray(int size) {
			return new Author[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(authorId);
		dest.writeString(firstName);
		dest.writeString(middleName);
		dest.writeString(lastName);
		dest.writeString(fullName);
		dest.writeString(photoUrl);
		dest.writeString(description);
	}
}
