/*
 * Describes one downloadable file of a book: media and owning-book ids, location, name, size, MIME
 * type, description, group and duration, with Parcelable support for passing it between
 * components. Among the numbers only bookHubId is nullable, so the parcel form carries a presence
 * flag for it ahead of the rest.
 */
package ru.calvovel.android.catalit.client.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class BookMedia implements Parcelable{
	/**
	 * Named values for groupId.
	 */
	public static final int PDF_BOOK_TRIAL_GROUP_ID = 9;
	public static final int PDF_BOOK_GROUP_ID = 10;
	public static final int AUDIO_BOOK_MP3_128 = 3;
	public static final int AUDIO_BOOK_MP4_16 = 4;
	public static final int AUDIO_BOOK_MP3_192 = 5;
	public static final int AUDIO_BOOK_MP4_32 = 6;
	public static final int AUDIO_BOOK_MP3_64 = 7;
	public static final int AUDIO_BOOK_MP4_64 = 19;
	
	private long mediaId;
	private Long bookHubId;
	private String path = "";
	private String filename = "";
	private long size;
	private String mimeType = "";
	private String fileDescription = "";
	private int groupId;
	private int duration = 0;

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public Long getSize() {
		return size;
	}

	/**
	 * Unboxes into a primitive long, so a null Long throws NullPointerException; getSize boxes it
	 * back and never returns null.
	 */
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

	public void setFilename(String filename){
		this.filename = filename;
	}

	public String getFilename(){
		return this.filename;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public static final Parcelable.Creator<BookMedia> CREATOR = new Parcelable.Creator<BookMedia>() {
		@Override
		public BookMedia createFromParcel(Parcel source) {
			BookMedia bookMedia = new BookMedia();
			boolean[] booleans = new boolean[1];
			// The flag tells whether a hub id follows; when it is false no long is read, so
			// mediaId comes next and bookHubId stays null.
			source.readBooleanArray(booleans);

			if (booleans[0])
				bookMedia.setBookHubId(source.readLong());

			bookMedia.setMediaId(source.readLong());
			bookMedia.setSize(source.readLong());
			bookMedia.setPath(source.readString());
			bookMedia.setFilename(source.readString());
			bookMedia.setMimeType(source.readString());
			bookMedia.setFileDescription(source.readString());
			bookMedia.setGroupId(source.readInt());
			bookMedia.setDuration(source.readInt());
			return bookMedia;
		}

		@Override
		public BookMedia[] newArray(int size) {
			return new BookMedia[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the flag first and the hub id only when present; e.g. a null hub id yields
		// [false] followed directly by mediaId, matching what createFromParcel expects. The
		// remaining fields follow in the reader's order.
		boolean[] booleans = {bookHubId != null};
		dest.writeBooleanArray(booleans);
		if(booleans[0]) dest.writeLong(bookHubId);
		dest.writeLong(mediaId);
		dest.writeLong(size);
		dest.writeString(path);
		dest.writeString(filename);
		dest.writeString(mimeType);
		dest.writeString(fileDescription);
		dest.writeInt(groupId);
		dest.writeInt(duration);
	}
}
