/*
 * Plain mutable profile with one getter and setter per field and no validation. Every field starts
 * null. Because the fields are protected, subclasses and any class in this package can read and
 * write them directly, bypassing the setters.
 */
package ru.calvovel.android.catalit.client.entities;

/**
 * Profile of a store user. The fields are protected because SessionUser.copyFrom writes them
 * directly.
 */
public class User {
	protected String login;
	protected String password;
	protected String firstName;
	protected String lastName;
	protected String middleName;
	protected String city;
	protected String phone;
	protected String site;
	protected String mail;
	/**
	 * The birthday is kept as text, and nothing here parses or checks it as a date.
	 */
	protected String birthDay;
	/**
	 * male is a String rather than a boolean, so this class fixes no encoding for it and returns
	 * whatever was stored.
	 */
	protected String male;

	public User() {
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

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
	}

	public String getMale() {
		return male;
	}

	public void setMale(String male) {
		this.male = male;
	}
}
