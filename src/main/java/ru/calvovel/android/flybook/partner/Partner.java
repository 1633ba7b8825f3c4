/*
 * Holds one partner's settings as PartnerHelper reads them from the partner list: name, type,
 * account and goolePlayId values, model and brand patterns matched against the device, a coupon
 * code, an optional collection and a flag. IDs start at VALUE_NOT_SETTED, so an absent value can
 * be told apart from a real one. The model and brand lists start empty and grow only through
 * addModel and addBrand.
 */
package ru.calvovel.android.flybook.partner;

import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.flybook.client.entitys.PartnerCollection;
import ru.calvovel.android.flybook.client.entitys.RobotHost;

public class Partner {
	
	/**
	 * Sentinel for an ID missing from the partner data; PartnerHelper.findPartner replaces it with
	 * the default partner's ID.
	 */
	public static final int VALUE_NOT_SETTED = -99999999;

	public static final int TYPE_ALL = 0;
	public static final int TYPE_PREINSTALLED = 1;
	
	private String name;

	/**
	 * Stays 0, which is TYPE_ALL, when the no-argument constructor is used and setType is never
	 * called.
	 */
	private int type;
	private int accountId = VALUE_NOT_SETTED;
	private int goolePlayId = VALUE_NOT_SETTED;
	private List<String> models = new ArrayList<String>();
	private List<String> brands = new ArrayList<String>();
	private String cuponCode;
	private PartnerCollection collection;
    private boolean googlePlayDisabled;
	
	public Partner() {
		
	}

	public Partner(final String partnerName, final int type, final int partnerId, final int partnerIdGP) {

		this.name = partnerName;
		this.type = type;
		this.accountId = partnerId;
		this.goolePlayId = partnerIdGP;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getGoolePlayId() {
		return goolePlayId;
	}

	public void setGoolePlayId(int goolePlayId) {
		this.goolePlayId = goolePlayId;
	}

	/**
	 * Returns the internal list itself, so changes made through it change this partner.
	 */
	public List<String> getModels() {
		return models;
	}
	
	public void addModel(String model) {
		models.add(model);
	}

	public List<String> getBrands() {
		return brands;
	}

	public void addBrand(String brand) {
		brands.add(brand);
	}
	
	public String getCuponCode() {
		return cuponCode;
	}
	
	public void setCuponCode(String cuponCode) {
		this.cuponCode = cuponCode;
	}

	public PartnerCollection getCollection() {
		return collection;
	}
	
	public void setCollection(PartnerCollection collection) {
		this.collection = collection;
	}
	
	/**
	 * True only when a collection is set and RobotHost.hasRussianArea() also holds.
	 * isCollectionLimited builds on this check, so a collection hidden here is never treated as
	 * limited.
	 */
	public boolean hasCollection() {
		return collection != null && RobotHost.hasRussianArea();
	}
	
	public boolean isCollectionLimited() {
		return hasCollection() && collection.isLimited();
	}

	public boolean isGooglePlayDisabled() {
		return googlePlayDisabled;
	}

    public void setGooglePlayDisabled(boolean googlePlayDisabled) {
        this.googlePlayDisabled = googlePlayDisabled;
    }

	@Override
	public String toString() {
		return "Partner [name=" + name + "]";
	}

}
