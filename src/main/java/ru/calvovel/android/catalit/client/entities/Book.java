/*
 * Describes one catalog book: identifiers, title, series position, prices, cover links, sizes,
 * rating, trial data and the lists of authors, media files and category ids, filled through
 * setters and add methods. Identity rests on hubId alone: equals, hashCode and compareTo look only
 * at it, with equals treating a null or -1 hub id as no id. The Parcelable part writes the fields
 * in a fixed order and the Creator reads them back in that same order, nesting Author and
 * BookMedia through their own Parcelable code.
 */
package ru.calvovel.android.catalit.client.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Book implements Parcelable, Comparable<Book>{
	/**
	 * Values for the type field.
	 */
	public static final transient int TYPE_TEXT = 0;
	public static final transient int TYPE_AUDIO = 1;
	public static final transient int TYPE_PDF = 4;
	
	private String bookId;
	private Long hubId;
	private String title = "";
	private String sequence = "";
	private int sequenceNumber = 0;
	private String annotation;
	private double price;
	private String publisherInfo = "";
	private String coverUrl = "";
	private String bigCoverUrl = "";
	private int type;
	private long fileSize;
	private long textSize;
	private int rating;
	private int imageNumber = 0;
	private String inappName = "";
	private double inappPrice;
	private long trialId;
	private boolean hasTrial;
	private String readerName = "";
	private String copyright = "";
	private String year = "";
	private String validTill;
	/**
	 * The lists start empty, so addBookMedia, addAuthor and addCategory work on a fresh Book and
	 * the parcel reader can fill them in place.
	 */
	private List<BookMedia> bookMediaList = new LinkedList<BookMedia>();
	private List<Author> authorList = new LinkedList<Author>();
	private List<Long> categories = new ArrayList<Long>();

	/**
	 * Replaces the list outright; later addAuthor calls go into the caller's list, and
	 * getAuthorList hands back that same object.
	 */
	public void setAuthorList(List<Author> authorList) {
		this.authorList = authorList;
	}

	/**
	 * @return bookID or "", when book id=null
	 */
	public String getBookId() {
		return bookId==null? "" : bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void addAuthor(Author author){
		authorList.add(author);
	}

	public void setHubId(Long hubid){
		this.hubId = hubid;
	}

	public void setHasTrial(boolean hasTrial){
		this.hasTrial = hasTrial;
	}

	public void setTitle (String title){
		this.title = title;
	}

	public void setPrice(double price){
		this.price = price;
	}

	/**
	 * hubId is a boxed Long and may be null, unlike the primitive trialId.
	 */
	public Long getHubId(){
		return this.hubId;
	}

	public boolean isHasTrial(){
		return this.hasTrial;
	}

	public long getTrialId(){
		return this.trialId;
	}

	public String getReaderName(){
		return readerName;
	}

	public void setReaderName(String readerName){
		this.readerName = readerName;
	}

	public void setTrialId(long id){
		this.trialId=id;
	}

	public String getTitle(){
		return this.title;
	}
	
	public double getPrice(){
		return this.price;
	}

	public List<Author> getAuthorList(){
		return this.authorList;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getPublisherInfo() {
		return publisherInfo;
	}

	public void setPublisherInfo(String publisherInfo) {
		this.publisherInfo = publisherInfo;
	}
	
	/**
	 * Joins pieces with a comma and space, taking the first piece as is: null or "" plus "A" gives
	 * "A", then appending "B" gives "A, B".
	 */
	public void appendPublisherInfo(String info){
		if (this.publisherInfo == null || this.publisherInfo.equals("")){
			this.publisherInfo = info;
			return;
		}
		this.publisherInfo += (", " + info);
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getBigCoverUrl() {
		return bigCoverUrl;
	}

	public void setBigCoverUrl(String bigCoverUrl) {
		this.bigCoverUrl = bigCoverUrl;
	}

	public List<BookMedia> getBookMediaList() {
		return bookMediaList;
	}

	public void setBookMediaList(List<BookMedia> bookMediaList) {
		this.bookMediaList = bookMediaList;
	}

	public Long getFileSize() {
		return fileSize;
	}

	/**
	 * Unboxes its argument into a primitive field, so a null Long throws NullPointerException.
	 */
	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public void addBookMedia(BookMedia bookMedia){
		bookMediaList.add(bookMedia);
	}

	public long getTextSize() {
		return textSize;
	}

	public void setTextSize(long textSize) {
		this.textSize = textSize;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getImageNumber() {
		return imageNumber;
	}

	public void setImageNumber(int imageNumber) {
		this.imageNumber = imageNumber;
	}

	/**
	 * Returns a copy, so changes by the caller never reach the book; outside parceling,
	 * addCategory is the only method that grows the stored list.
	 */
	public List<Long> getCategories() {
		return new ArrayList<Long>(categories);
	}

	public void addCategory(long category) {
		this.categories.add(category);
	}

	public double getInappPrice() {
		return inappPrice;
	}

	public void setInappPrice(double inappPrice) {
		this.inappPrice = inappPrice;
	}

	public String getInappName() {
		return inappName;
	}

	public void setInappName(String inappName) {
		this.inappName = inappName;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getValidTill() {
		return validTill;
	}

	public void setValidTill(String validTill) {
		this.validTill = validTill;
	}

	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
		@Override
		public Book createFromParcel(Parcel source) {
			Book book = new Book();
			// hasTrial arrives first, packed as a one-element boolean array, and is stored only
			// after the fields before the lists are read.
			boolean[] booleans = new boolean[1];
			source.readBooleanArray(booleans);
			book.bookId = source.readString();
			book.hubId = source.readLong();
			book.title = source.readString();
			book.sequence = source.readString();
			book.sequenceNumber = source.readInt();
			book.annotation = source.readString();
			book.price = source.readDouble();
			book.publisherInfo = source.readString();
			book.coverUrl = source.readString();
			book.bigCoverUrl = source.readString();
			book.type = source.readInt();
			book.textSize = source.readLong();
			book.rating = source.readInt();
			book.inappName = source.readString();
			book.inappPrice = source.readDouble();
			book.hasTrial = booleans[0];
			// readList appends into the empty lists the new Book already owns, using each element
			// class's loader to rebuild nested Parcelables.
			source.readList(book.authorList, Author.class.getClassLoader());
			source.readList(book.bookMediaList, BookMedia.class.getClassLoader());
			book.imageNumber = source.readInt();
			source.readList(book.categories, Integer.class.getClassLoader());
			book.readerName = source.readString();
			book.trialId = source.readLong();
			book.copyright = source.readString();
			book.year = source.readString();
			book.validTill = source.readString();
			return book;
		}

		@Override
		public Book[] newArray(int size) {
			return new Book[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Book)) return false;

		// Two books that both lack an id compare equal, and present ids are compared by value, so
		// books with hub id 5 match whatever their titles.
		Book book = (Book) o;

		// a missing hub id or -1 counts as no id
		return (hubId == null || hubId == -1) ? !(book.hubId != null && book.hubId != -1) : hubId.equals(book.hubId);

	}

	@Override
	public int hashCode() {
		// A null hub id hashes to 0, and so does -1, since Long XORs its high and low halves and
		// both halves of -1 cancel; this keeps hashCode in line with equals treating both as no
		// id.
		return hubId != null ? hubId.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Mirror image of createFromParcel: any field added, removed or reordered here must change
		// there in the same position.
		boolean[] booleans = {hasTrial};
		parcel.writeBooleanArray(booleans);
		parcel.writeString(bookId);
		parcel.writeLong(hubId);
		parcel.writeString(title);
		parcel.writeString(sequence);
		parcel.writeInt(sequenceNumber);
		parcel.writeString(annotation);
		parcel.writeDouble(price);
		parcel.writeString(publisherInfo);
		parcel.writeString(coverUrl);
		parcel.writeString(bigCoverUrl);
		parcel.writeInt(type);
		parcel.writeLong(textSize);
		parcel.writeInt(rating);
		parcel.writeString(inappName);
		parcel.writeDouble(inappPrice);
		parcel.writeList(authorList);
		parcel.writeList(bookMediaList);
		parcel.writeInt(imageNumber);
		parcel.writeList(categories);
		parcel.writeString(readerName);
		parcel.writeLong(trialId);
		parcel.writeString(copyright);
		parcel.writeString(year);
		parcel.writeString(validTill);
	}

	@Override
	public int compareTo(Book book) {
		// Orders books by ascending hub id using Long's natural ordering.
		return hubId.compareTo(book.hubId);
	}

	@Override
	public String toString() {
		// Shows only bookId, hubId and title.
		return "Book{" +
				", bookId='" + bookId + '\'' +
				", hubId=" + hubId +
				", title='" + title + '\'' +
				'}';
	}
}
