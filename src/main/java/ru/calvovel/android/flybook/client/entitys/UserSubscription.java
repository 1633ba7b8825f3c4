/*
 * Value object pairing a user id with a subscription end time and a validity flag, all changeable
 * through setters.
 */
package ru.calvovel.android.flybook.client.entitys;

/**
 * A user's reader subscription: until when it runs (epoch milliseconds) and whether it is still
 * valid. New objects are valid.
 */
public class UserSubscription {
	private int userId;
	private long time;
	/**
	 * Starts true; only setValid turns it off, whatever the time says.
	 */
	private boolean valid = true;

	public UserSubscription(int userId, long time) {
		this.userId = userId;
		this.time = time;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
