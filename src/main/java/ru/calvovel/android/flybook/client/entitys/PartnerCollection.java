/*
 * Extends the parcelable Genre with a limited flag, a text color and two banner URLs. Parceling
 * writes Genre's fields first and then these four in a fixed order, which the private Parcel
 * constructor reads back in the same order after super(in). Because the public constructor goes
 * through Genre's no-argument constructor, a partner collection is never a free genre.
 */
package ru.calvovel.android.flybook.client.entitys;

import android.content.res.ColorStateList;
import android.os.Parcel;
import android.os.Parcelable;

import ru.calvovel.android.catalit.client.entities.Genre;

/**
 * A partner's book collection, shown among the genres. It has its own CREATOR and parcels its own
 * fields after the Genre ones, so it comes back from an Intent or Bundle as a PartnerCollection.
 * Text color and banner URLs may be null.
 */
public class PartnerCollection extends Genre {
	private boolean limited;
	private ColorStateList textColor;
	private String mobileBannerUrl;
	private String tabletBannerUrl;

	/**
	 * Goes through Genre's no-argument constructor, so free is false, the token is empty and there
	 * are no children.
	 */
	public PartnerCollection(int id, String name) {
		setId(id);
		setTitle(name);
	}

	private PartnerCollection(Parcel in) {
		super(in);
		limited = in.readInt() == 1;
		// readParcelable returns null when writeParcelable was given null, so a missing color
		// survives the round trip.
		textColor = in.readParcelable(ColorStateList.class.getClassLoader());
		mobileBannerUrl = in.readString();
		tabletBannerUrl = in.readString();
	}

	public boolean isLimited() {
		return limited;
	}

	public void setLimited(boolean limited) {
		this.limited = limited;
	}

	public ColorStateList getTextColor() {
		return textColor;
	}

	public void setTextColor(ColorStateList textColor) {
		this.textColor = textColor;
	}

	public String getMobileBannerUrl() {
		return mobileBannerUrl;
	}

	public void setMobileBannerUrl(String mobileBannerUrl) {
		this.mobileBannerUrl = mobileBannerUrl;
	}

	public String getTabletBannerUrl() {
		return tabletBannerUrl;
	}

	public void setTabletBannerUrl(String tabletBannerUrl) {
		this.tabletBannerUrl = tabletBannerUrl;
	}

	/**
	 * True when either banner URL is set.
	 */
	public boolean hasBanner() {
		// Empty strings count as absent, so "" on both URLs gives false.
		return (mobileBannerUrl != null && mobileBannerUrl.length() > 0)
				|| (tabletBannerUrl != null && tabletBannerUrl.length() > 0);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// super goes first so that the order matches the Parcel constructor, which calls super(in)
		// before reading these four fields.
		super.writeToParcel(dest, flags);
		dest.writeInt(limited ? 1 : 0);
		dest.writeParcelable(textColor, flags);
		dest.writeString(mobileBannerUrl);
		dest.writeString(tabletBannerUrl);
	}

	/**
	 * This CREATOR hides Genre's. writeParcelable records the runtime class, so reading finds this
	 * CREATOR and the subclass fields are read as well.
	 */
	public static final Parcelable.Creator<PartnerCollection> CREATOR = new Parcelable.Creator<PartnerCollection>() {
		@Override
		public PartnerCollection createFromParcel(Parcel source) {
			return new PartnerCollection(source);
		}

		@Override
		public PartnerCollection[] newArray(int size) {
			return new PartnerCollection[size];
		}
	};
}
