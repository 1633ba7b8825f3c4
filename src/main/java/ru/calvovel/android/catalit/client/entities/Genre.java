/*
 * Models a genre tree that can cross process boundaries. The Parcel constructor and writeToParcel
 * mirror each other field by field, and child genres are nested through the same CREATOR. A
 * subclass extends the format by writing its own fields after super's and reading them after
 * super(in).
 */
package ru.calvovel.android.catalit.client.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A catalog genre with its sub-genres. The only free genre is the synthetic one made with
 * Genre(String); genres parsed from the server are never free.
 */
public class Genre implements Parcelable {
	private int id;
	private String title = "";
	private String token = "";
	private boolean free;
	/**
	 * Never null, because it is created here and only added to or filled in place. getChilds hands
	 * out this same list.
	 */
	private ArrayList<Genre> childs = new ArrayList<Genre>();

	public Genre() {
	}

	/**
	 * Makes the synthetic free genre with the given title.
	 */
	public Genre(String title) {
		this.title = title;
		this.free = true;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them. Subclasses read their own fields
	 * after this.
	 */
	protected Genre(Parcel in) {
		id = in.readInt();
		title = in.readString();
		token = in.readString();
		// free travels as an int, 1 for true, because writeToParcel stores it with writeInt.
		free = in.readInt() == 1;
		// Children are read with Genre.CREATOR, matching writeTypedList at the end of
		// writeToParcel, so each child is restored as a Genre.
		in.readTypedList(childs, CREATOR);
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

	public void setToken(String token) {
		this.token = token;
	}

	public void addChild(Genre child) {
		childs.add(child);
	}

	/**
	 * Returns the list itself, so changes to it change this genre.
	 */
	public ArrayList<Genre> getChilds() {
		return childs;
	}

	public boolean hasChilds() {
		return !childs.isEmpty();
	}

	public boolean isFree() {
		return free;
	}

	public static final Parcelable.Creator<Genre> CREATOR = new Parcelable.Creator<Genre>() {
		@Override
		public Genre createFromParcel(Parcel source) {
			return new Genre(source);
		}

		@Override
		public Genre[] newArray(int size) {
			return new Genre[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(token);
		dest.writeInt(free ? 1 : 0);
		// The child list is written last, so any subclass fields that follow start after the whole
		// list.
		dest.writeTypedList(childs);
	}
}
