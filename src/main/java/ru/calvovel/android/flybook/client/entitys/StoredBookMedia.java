/*
 * Holds one media file of a book as a row of BOOKS_MEDIA. It is created empty for the ORM or from
 * a catalog BookMedia, and passed between components as a Parcelable. The catalog constructor
 * copies the file details and bookHubId but not id, bookId or currentPage, which stay null, zero
 * and one. writeToParcel and CREATOR share one field order and a two-flag boolean array that says
 * whether the nullable id and bookHubId follow.
 */
package ru.calvovel.android.flybook.client.entitys;

import android.os.Parcel;
import android.os.Parcelable;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;

import ru.calvovel.android.catalit.client.entities.BookMedia;

@Entity (table = "BOOKS_MEDIA")
public class StoredBookMedia  implements Parcelable{
	
	@Id
	@Column(name = "ID")
	private Long id;
	
	// Nullable, unlike bookId, so parceling writes it only behind a presence flag.
	@Column(name = "BOOK_HUB_ID")
	private Long bookHubId;
	
	@Column(name = "BOOK_ID")
	private long bookId;
	
	@Column(name = "MEDIA_ID")
	private long mediaId;
	
	@Column(name = "SIZE")
	private long size;
	
	@Column(name = "PATH")
	private String path = "";
	
	@Column(name = "FILENAME")
	private String filename = "";
	
	@Column(name = "MIME_TYPE")
	private String mimeType = "";
	
	@Column(name = "DESCRIPTION")
	private String fileDescription = "";
	
	@Column(name = "GROUP_ID")
	private int groupId;
	
	// Starts at 1 for every new object; the BookMedia constructor does not change it.
	@Column(name = "CURRENT_PAGE")
	private int currentPage = 1;
	
	public static final int PDF_BOOK_TRIAL_GROUP_ID = 9;
	public static final int PDF_BOOK_GROUP_ID = 10;
	
	public StoredBookMedia() {
	}

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}
	
	// Boxes the primitive size on return, so this never yields null.
	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getFileDescription() {
		return fileDescription;
	}

	public void setFileDescription(String fileDescription) {
		this.fileDescription = fileDescription;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	
	public Long getBookHubId() {
		return bookHubId;
	}

	public void setBookHubId(Long bookHubId) {
		this.bookHubId = bookHubId;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public String getFilename() {
		return filename;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}
	
	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public StoredBookMedia(BookMedia orig){
		setBookHubId(orig.getBookHubId());
		setMediaId(orig.getMediaId());
		setSize(orig.getSize());
		setPath(orig.getPath());
		setFilename(orig.getFilename());
		setMimeType(orig.getMimeType());
		setFileDescription(orig.getFileDescription());
		setGroupId(orig.getGroupId());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Long getId() {
		return id;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Index 0 flags id and index 1 flags bookHubId. Each value is written only when its flag
		// is true, so the reader must test the same flags in the same order.
		boolean[] isWriteId = {id != null , bookHubId != null};
		dest.writeBooleanArray(isWriteId);
		if(isWriteId[0])
			dest.writeLong(id);
		if(isWriteId[1])
			dest.writeLong(bookHubId);
		dest.writeLong(mediaId);
		dest.writeLong(size);
		dest.writeString(path);
		dest.writeString(filename);
		dest.writeString(mimeType);
		dest.writeString(fileDescription);
		dest.writeInt(groupId);
		dest.writeLong(bookId);
		dest.writeInt(currentPage);
		
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		// Uses the setters in the write order; an id or bookHubId that was not written stays null.
		public StoredBookMedia createFromParcel(Parcel in) {
			StoredBookMedia bookMedia = new StoredBookMedia();
			boolean[] isWriteId = new boolean[2];
			in.readBooleanArray(isWriteId);
			if(isWriteId[0])
				bookMedia.id = in.readLong();
			if(isWriteId[1])
				bookMedia.setBookHubId(in.readLong());
			bookMedia.setMediaId(in.readLong());
			bookMedia.setSize(in.readLong());
			bookMedia.setPath(in.readString());
			bookMedia.setFilename(in.readString());
			bookMedia.setMimeType(in.readString());
			bookMedia.setFileDescription(in.readString());
			bookMedia.setGroupId(in.readInt());
			bookMedia.setBookId(in.readLong());
			bookMedia.setCurrentPage(in.readInt());
			
			return bookMedia;
		}

		public StoredBookMedia[] newArray(int size) {
			return new StoredBookMedia[size];
		}
	};
}
