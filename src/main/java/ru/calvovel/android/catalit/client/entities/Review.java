/*
 * Carries a review record (its id, caption, text, author login and id, the date it was added and
 * the id it answers to) through plain getters and setters, and lets Android pass it between
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel must keep the same field
 * order, because a Parcel is read back purely by position. The date travels as text in the
 * dd.MM.yyyy HH:mm pattern and is parsed back on read. Equality and hashing compare id, user id,
 * date, caption, text and login, but not answerTo.
 */
package ru.calvovel.android.catalit.client.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Review implements Parcelable {
	private int id;
	private java.util.Date addedDate;
	private String userLogin;
	private int userId;
	private String caption;
	private String text;
	private int answerTo;

	/**
	 * Writing and reading both use this one pattern. It keeps only day, month, year, hours and
	 * minutes, so a time of 14:07:33 comes back from a parcel as 14:07:00.
	 */
	private static final SimpleDateFormat reviewDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	/**
	 * Sets only caption and text; id, userId and answerTo stay 0, and the date and login stay null
	 * until set.
	 */
	public Review(String caption, String text) {
		this.text = text;
		this.caption = caption;
	}

    /**
     * CREATOR uses this and then fills every field through the setters.
     */
    public Review() {
        super();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getAddedDate() {
        return addedDate;
    }

    public void setAddedDate(Date addedDate) {
        this.addedDate = addedDate;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getAnswerTo() {
        return answerTo;
    }

    public void setAnswerTo(int answerTo) {
        this.answerTo = answerTo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Review review = (Review) o;

        if (id != review.id) return false;
        if (userId != review.userId) return false;
        // Null-safe comparison: two null dates count as equal, but a null date against a non-null
        // one does not.
        if (addedDate != null ? !addedDate.equals(review.addedDate) : review.addedDate != null) return false;
        if (caption != null ? !caption.equals(review.caption) : review.caption != null) return false;
        if (text != null ? !text.equals(review.text) : review.text != null) return false;
        if (userLogin != null ? !userLogin.equals(review.userLogin) : review.userLogin != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using 31 as the multiplier and 0 for null
        // references, so equal reviews always hash alike.
        int result = id;
        result = 31 * result + (addedDate != null ? addedDate.hashCode() : 0);
        result = 31 * result + (userLogin != null ? userLogin.hashCode() : 0);
        result = 31 * result + userId;
        result = 31 * result + (caption != null ? caption.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }

    @Override
	public int describeContents() {
		// No file descriptors or other special objects are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write order is id, caption, text, date, user id, login, answerTo. createFromParcel reads
		// in exactly this order, so any change here must be mirrored there.
		out.writeInt(this.id);
		out.writeString(caption);
		out.writeString(text);
		// A review without a date is written as "", which comes back without a date.
		String reviewDate = addedDate == null ? "" : reviewDateFormat.format(addedDate);
		out.writeString(reviewDate);
		out.writeInt(userId);
		out.writeString(userLogin);
		out.writeInt(answerTo);
	}

	public static final Parcelable.Creator<Review> CREATOR = new Parcelable.Creator<Review>() {
		public Review createFromParcel(Parcel in) {
			Review review = new Review();
			review.setId(in.readInt());
			review.setCaption(in.readString());
			review.setText(in.readString());
			String parcelReviewDate = in.readString();
			// A string that does not match the pattern, including the empty one written for a
			// missing date, throws ParseException. It is logged, the date is left null, and
			// reading carries on.
			try {
				review.setAddedDate(reviewDateFormat.parse(parcelReviewDate));
			} catch (ParseException e) {
				Log.i("review data parse error", parcelReviewDate);
			}
			// The remaining reads follow writeToParcel's order; reading these before the date
			// would shift every later value.
			review.setUserId(in.readInt());
			review.setUserLogin(in.readString());
			review.setAnswerTo(in.readInt());
			return review;
		}

		// Returns an array of nulls, as Parcelable array support requires.
		public Review[] newArray(int size) {
			return new Review[size];
		}
	};

}
