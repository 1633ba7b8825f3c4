/*
 * Snapshots a SessionUser into one ORM row and rebuilds it later: the SessionUser constructor
 * copies every session field, toSessionUser reverses that copy field by field, and the three
 * getters expose what is needed to log in again. The id column is never set by this code, so an
 * object built here keeps it null.
 */
package ru.calvovel.android.flybook.client.entitys;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;

import ru.calvovel.android.catalit.client.entities.SessionUser;

/**
 * The one logged-in user, kept in the USERS table so that the session can be restored at start
 * without a server call. Holds every field SessionUser.copyFrom copies.
 */
@Entity (table = "USERS")
public class StoredUser {

	@Id
	@Column(name = "ID")
	private Long id;

	@Column(name = "SID")
	private String sid;

	@Column(name = "USER_ID")
	private int userId;

	@Column(name = "BALANCE")
	private double balance;

	@Column(name = "CAN_REBILL")
	private boolean canRebill;

	@Column(name = "SUBSCRIPTION")
	private long subscription;

	@Column(name = "LOGIN")
	private String login;

	@Column(name = "PASSWORD")
	private String password;

	@Column(name = "FIRST_NAME")
	private String firstName;

	@Column(name = "LAST_NAME")
	private String lastName;

	@Column(name = "MIDDLE_NAME")
	private String middleName;

	@Column(name = "CITY")
	private String city;

	@Column(name = "PHONE")
	private String phone;

	@Column(name = "SITE")
	private String site;

	@Column(name = "MAIL")
	private String mail;

	@Column(name = "BIRTH_DAY")
	private String birthDay;

	@Column(name = "MALE")
	private String male;

	// Leaves every field at its default: id and strings stay null, numbers zero, canRebill false.
	public StoredUser() {
	}

	// Copies every field except id, which stays null; the sid, login and password read here are
	// what the getters below return.
	public StoredUser(SessionUser user) {
		sid = user.getSid();
		userId = user.getUserId();
		balance = user.getBalance();
		canRebill = user.isCanRebill();
		subscription = user.getSubscription();
		login = user.getLogin();
		password = user.getPassword();
		firstName = user.getFirstName();
		lastName = user.getLastName();
		middleName = user.getMiddleName();
		city = user.getCity();
		phone = user.getPhone();
		site = user.getSite();
		mail = user.getMail();
		birthDay = user.getBirthDay();
		male = user.getMale();
	}

	// Passes sid to the constructor and the rest through setters, so the result carries exactly
	// the values stored here; id plays no part.
	public SessionUser toSessionUser() {
		SessionUser user = new SessionUser(sid);
		user.setUserId(userId);
		user.setBalance(balance);
		user.setCanRebill(canRebill);
		user.setSubscription(subscription);
		user.setLogin(login);
		user.setPassword(password);
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setMiddleName(middleName);
		user.setCity(city);
		user.setPhone(phone);
		user.setSite(site);
		user.setMail(mail);
		user.setBirthDay(birthDay);
		user.setMale(male);
		return user;
	}

	public String getSid() {
		return sid;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}
}
