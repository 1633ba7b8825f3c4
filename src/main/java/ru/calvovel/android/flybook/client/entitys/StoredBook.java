/*
 * Holds one book as a row of the BOOKS table. It is built either empty for the ORM or from a
 * catalog Book, and it is passed between Android components as a Parcelable. The catalog
 * constructor converts each BookMedia and Author into StoredBookMedia and StoredAuthor objects,
 * while path, status, reading position and last-access fields keep their defaults until set later.
 * writeToParcel and CREATOR must handle fields in the same order, and one boolean array carries
 * both the id-present flag and hasTrial. equals, hashCode and compareTo rest mainly on hubId, and
 * equals falls back to the local id.
 */
package ru.calvovel.android.flybook.client.entitys;

import android.os.Parcel;
import android.os.Parcelable;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.calvovel.android.catalit.client.entities.Author;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.catalit.client.entities.BookMedia;

@Entity (table = "BOOKS")
public class StoredBook implements Parcelable, Comparable<StoredBook>{
	
	// Local primary key; it is null until the row is given an id, which is why parceling sends a
	// presence flag before it.
	@Id
	@Column(name = "ID")
	private Long id;
	
	@Index(name = "BOOK_ID_IDX")
	@Column(name = "BOOK_ID")
	private String bookId;
	
	// Identifier that drives equals, hashCode and compareTo; in equals both null and -1 count as
	// having none.
	@Index(name = "HUB_ID_IDX")
	@Column(name = "HUB_ID")
	private Long hubId;
	
	@Column(name = "HAS_TRIAL")
	private boolean hasTrial;
	
	@Column(name = "TITLE")
	private String title = "";
	
	@Column(name = "PRICE")
	private double price;
	
	@Column(name = "ANNOTATION")
	private String annotation;
	
	@Column(name = "SEQUENCE")
	private String sequence = "";
	
	@Column(name = "SEQUENCE_NUMBER")
	private int sequenceNumber = 0;
	
	@Column(name = "PUBLISHER_INFO")
	private String publisherInfo = "";
	
	@Column(name = "TYPE")
	private int type;
	
	@Column(name = "PARAGRAPH")
	private int paragraph;
	
	@Column(name = "OFFSET")
	private int offset;
	
	@Column(name = "CURRENT_POSITION_TIME")
	private long currentPositionTime;
	
	@Column(name = "PATH")
	private String path = "";
	
	// Starts as STATUS_NOT_LOADED, and the constructor from Book does not change it, so it moves
	// only through setStatus or a parcel.
	@Index(name = "STATUS_IDX")
	@Column(name = "STATUS")
	private int status = STATUS_NOT_LOADED;
	
	@Column(name = "COVER_URL")
	private String coverUrl = "";
	
	@Column(name = "BIG_COVER_URL")
	private String bigCoverUrl = "";
	
	@Column(name = "FILE_SIZE")
	private long fileSize;
	
	@Column(name = "TEXT_SIZE")
	private long textSize;
	
	@Column(name = "RATING")
	private int rating;
	
	@Column(name = "IMAGE_NUMBER")
	private int imageNumber = 0;
	
	@Column(name = "INAPP_NAME")
	private String inappName = "";
	
	@Column(name = "INAPP_PRICE")
	private double inappPrice;
	
	// Kept in the LAST_UPDATE column; the constructor from Book leaves it at zero.
	@Column(name = "LAST_UPDATE")
	private long lastAccess;
	
	// These three lists carry no column annotation. They are filled by addBookMedia, addAuthor and
	// addCategory, replaced whole by their setters, and appended to in place by createFromParcel.
	private List<StoredBookMedia> bookMediaList = new LinkedList<StoredBookMedia>();
	private List<StoredAuthor> authorList = new LinkedList<StoredAuthor>();
	private List<Long> categories = new ArrayList<>();
	
	// Values for type; the Book constructor copies type straight from the catalog object without
	// checking it against these.
	public static final transient int TYPE_TEXT 	= 0;
	public static final transient int TYPE_PDF 	= 4;
	
	// Values for status; codes 3 and 4 are not defined here.
	public static final transient int STATUS_NOT_LOADED 				= 0;
	public static final transient int STATUS_PREVIEW_LOADED 			= 1;
	public static final transient int STATUS_FULL_LOADED 				= 2;
	public static final transient int STATUS_BOUGHT 					= 5;
	public static final transient int STATUS_USER_BOOK 				= 6;
	public static final transient int STATUS_SUBSCRIPTION_BOOK 		= 7;
	public static final transient int STATUS_EXPIRED_SUBSCRIPTION 	= 8;
	public static final transient int STATUS_HIDDEN 					= 9;
	
	// Leaves every field at its declared default, so createFromParcel can assign fields directly
	// and read lists into the pre-built empty lists.
	public StoredBook() {
	}

	public void setAuthorList(List<StoredAuthor> authorList) {
		this.authorList = authorList;
	}

	// Returns an empty string in place of null so callers need no null check; the field itself may
	// still be null.
	public String getBookId() {
		return bookId == null ? "" :bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	// Appends to whatever list is currently held, which after setAuthorList is the caller's own
	// list object.
	public void addAuthor(StoredAuthor author){
		authorList.add(author);
	}

	public void setHubId(Long hubId) {
		this.hubId = hubId;
	}

	public void setHasTrial(boolean hasTrial) {
		this.hasTrial = hasTrial;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Long getHubId() {
		return hubId;
	}

	public boolean isHasTrial() {
		return hasTrial;
	}

	public String getTitle() {
		return title;
	}

	public double getPrice() {
		return price;
	}

	// Returns the live list, so changes made by the caller alter this book.
	public List<StoredAuthor> getAuthorList() {
		return authorList;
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

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	// Adds a comma and a space only when text is already present: "Ed1" followed by appending
	// "Ed2" gives "Ed1, Ed2", while a null or empty value is simply replaced by the argument.
	public void appendPublisherInfo(String string){
		if(publisherInfo != null && !publisherInfo.equals("")){
			this.publisherInfo += ", " + string;
		}else {
			this.publisherInfo = string;
		}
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

	public List<StoredBookMedia> getBookMediaList() {
		return bookMediaList;
	}

	public void setBookMediaList(List<StoredBookMedia> bookMediaList) {
		this.bookMediaList = bookMediaList;
	}

	// The primitive field is boxed on return, so this never yields null.
	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}	
	
	public int getParagraph() {
		return paragraph;
	}

	public void setParagraph(int paragraph) {
		this.paragraph = paragraph;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public long getCurrentPositionTime() {
		return currentPositionTime;
	}

	public void setCurrentPositionTime(long currentPositionTime) {
		this.currentPositionTime = currentPositionTime;
	}
	
	// Updates paragraph, offset and currentPositionTime in one call instead of three separate
	// setters.
	public void setCurrentPosition(int paragraph, int offset, long currentPositionTime){
		this.paragraph = paragraph;
		this.offset = offset;
		this.currentPositionTime = currentPositionTime;
	}
	
	public int getStatus(){
		return status;
	}	

	public void addBookMedia(StoredBookMedia bookMedia){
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
	
	// Returns a copy, so adding to the result leaves the stored categories unchanged; use
	// addCategory to extend them.
	public List<Long> getCategories() {
		return new ArrayList<Long>(categories);
	}

	public void setCategories(List<Long> categories) {
		this.categories = categories;
	}
	
	public void addCategory(long categoryId){
		categories.add(categoryId);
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

	// Copies catalog fields through the setters; id, path, status, paragraph, offset,
	// currentPositionTime and lastAccess keep their defaults.
	public StoredBook(Book orig){
		setBookId(orig.getBookId());
		setHubId(orig.getHubId());
		setTitle(orig.getTitle());
		setAnnotation(orig.getAnnotation());
		setSequence(orig.getSequence());
		setSequenceNumber(orig.getSequenceNumber());
		setPublisherInfo(orig.getPublisherInfo());
		setCoverUrl(orig.getCoverUrl());
		setBigCoverUrl(orig.getBigCoverUrl());
		setType(orig.getType());
		setTextSize(orig.getTextSize());
		setFileSize(orig.getFileSize());
		setHasTrial(orig.isHasTrial());
		setPrice(orig.getPrice());
		setRating(orig.getRating());
		setImageNumber(orig.getImageNumber());
		setInappPrice(orig.getInappPrice());
		setInappName(orig.getInappName());
		// Builds new ArrayLists of converted entries that replace the default LinkedLists; an
		// empty source gives an empty list.
		List<StoredBookMedia> bookMediaList = new ArrayList<StoredBookMedia>();
		for(BookMedia mediaOrig: orig.getBookMediaList()){
			StoredBookMedia bookMedia = new StoredBookMedia(mediaOrig);
			bookMediaList.add(bookMedia);
		}
		setBookMediaList(bookMediaList);
		
		List<StoredAuthor> authorList = new ArrayList<StoredAuthor>();
		for(Author authorOrig: orig.getAuthorList()){
			StoredAuthor author = new StoredAuthor(authorOrig);
			authorList.add(author);
		}
		setAuthorList(authorList);
		// The categories list is kept as returned by the Book, with no copy made here.
		setCategories(orig.getCategories());
	}
	
	public long getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}

	// Two books with a real hubId (not null and not -1) are equal when their hubIds match. A book
	// with a real hubId never equals one without. When neither has one, the local ids decide, and
	// a book without a local id equals only itself.
	@Override
	public boolean equals(Object o) {
		boolean result = (this == o);
		if(!result){
			result = o instanceof StoredBook;
			if(result){
				StoredBook second = (StoredBook) o;
				// books with hub id -1 are compared by their local id
				if(hubId != null && hubId != -1){
					result = hubId.equals(second.hubId);
				}else if(second.hubId != null && second.hubId != -1){
					result = false;
				}else{
					result = id != null && id.equals(second.getId());
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Stays consistent with equals because Long.valueOf(-1).hashCode() is 0, the same as the
		// null case. Books compared by local id therefore all hash to 0, and books with matching
		// hubIds share a hash.
		return hubId != null ? hubId.hashCode(): 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Index 0 records whether id is present and index 1 carries hasTrial, so hasTrial needs no
		// separate write; the reader must allocate the same two-element array.
		boolean[] isWriteId = {id != null , hasTrial};
		dest.writeBooleanArray(isWriteId);
		if(isWriteId[0])
			dest.writeLong(id);
		dest.writeString(bookId);
		// writeValue can record a null hubId, which writeLong could not.
		dest.writeValue(hubId);
		dest.writeString(title);
		dest.writeString(sequence);
		dest.writeInt(sequenceNumber);
		dest.writeString(annotation);
		dest.writeDouble(price);
		dest.writeString(publisherInfo);
		dest.writeInt(paragraph);
		dest.writeInt(offset);
		dest.writeString(path);
		dest.writeInt(status);
		dest.writeString(coverUrl);
		dest.writeString(bigCoverUrl);
		dest.writeInt(type);
		dest.writeLong(textSize);
		dest.writeInt(rating);
		dest.writeString(inappName);
		dest.writeDouble(inappPrice);
		// Lists follow most scalar fields; any reordering here must be mirrored in
		// createFromParcel, or every later read shifts.
		dest.writeList(authorList);
		dest.writeList(bookMediaList);
		dest.writeInt(imageNumber);
		dest.writeList(categories);
		dest.writeLong(currentPositionTime);
		dest.writeLong(fileSize);
		dest.writeLong(lastAccess);
		
		
	}
	
	// Reads in exactly the order that writeToParcel writes.
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public StoredBook createFromParcel(Parcel in) {
			StoredBook book = new StoredBook();
			boolean[] isWriteId = new boolean[2];
			in.readBooleanArray(isWriteId);
			// The id is read only when its flag says it was written; otherwise it stays null.
			if(isWriteId[0])
				book.id = in.readLong();
			book.bookId = in.readString();
			book.hubId = (Long) in.readValue(Long.class.getClassLoader());
			book.title = in.readString();
			book.sequence = in.readString();
			book.sequenceNumber = in.readInt();
			book.annotation = in.readString();
			book.price = in.readDouble();
			book.publisherInfo = in.readString();
			book.paragraph = in.readInt();
			book.offset = in.readInt();
			book.path = in.readString();
			book.status = in.readInt();
			book.coverUrl = in.readString();
			book.bigCoverUrl = in.readString();
			book.type = in.readInt();
			book.textSize = in.readLong();
			book.rating = in.readInt();
			book.inappName = in.readString();
			book.inappPrice = in.readDouble();
			// hasTrial comes from the flag array read first, not from this point in the stream.
			book.hasTrial = isWriteId[1];
			
			// readList appends into the empty lists created by the no-arg constructor.
			in.readList(book.authorList, Author.class.getClassLoader());
			in.readList(book.bookMediaList, StoredBookMedia.class.getClassLoader());
			book.imageNumber = in.readInt();
			in.readList(book.categories, Integer.class.getClassLoader());
			book.currentPositionTime = in.readLong();
			book.fileSize = in.readLong();
			book.lastAccess = in.readLong();
			
			return book;
		}

		public StoredBook[] newArray(int size) {
			return new StoredBook[size];
		}
	};

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	// Orders books by hubId ascending; a book without a hubId comes first.
	@Override
	public int compareTo(StoredBook another) {
		return hubId == null ? (another.hubId == null ? 0 : -1)
				: another.hubId == null ? 1 : hubId.compareTo(another.hubId);
	}

	// Returns the same live list as getBookMediaList.
	public List<StoredBookMedia> getBookMedia() {
		return bookMediaList;
	}

	// Joins full names with ", " and no trailing separator: authors "A" and "B" give "A, B", and
	// an empty list gives an empty string.
	public String getAuthorListAsString() {
		StringBuilder sb = new StringBuilder();
		Iterator<StoredAuthor> iterator = authorList.iterator();
		while(iterator.hasNext()){
			StoredAuthor author = iterator.next();
			sb.append(author.getFullName());
			if(iterator.hasNext()){
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// Shows only id, bookId, hubId and title.
		return "StoredBook{" +
				"id=" + id +
				", bookId='" + bookId + '\'' +
				", hubId=" + hubId +
				", title='" + title + '\'' +
				'}';
	}
}
