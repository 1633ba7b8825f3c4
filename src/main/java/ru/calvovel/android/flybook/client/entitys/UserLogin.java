/*
 * Plain holder of login credentials and an optional session id, filled through setters; isEmpty
 * tells whether a login can be attempted.
 */
package ru.calvovel.android.flybook.client.entitys;

/**
 * Login, password and, when known, the session id to log in with.
 */
public class UserLogin {
	private String login;
	private String password;
	private String sid;

	public UserLogin() {
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * True when there is no login or no password to log in with.
	 */
	public boolean isEmpty() {
		// Only length is checked, so a login or password made of spaces counts as present.
		return login == null || login.length() == 0 || password == null || password.length() == 0;
	}
}
