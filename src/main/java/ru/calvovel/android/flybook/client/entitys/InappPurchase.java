/*
 * ORM entity for one in-app purchase record: order id, user, session id, article, status, raw
 * purchase JSON, signature and a date number. The Status enum is stored only as its int, and
 * setStatus is the only way to set it. STATUS therefore holds 1 or 2 once set, and 0 for a row
 * whose status was never set.
 */
package ru.calvovel.android.flybook.client.entitys;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

/**
 * Local journal row of an in-app purchase, kept until the store server has accepted it. The
 * STATUS column holds Status.getValue().
 */
@Entity (table = "INAPP_PURCHASE")
public class InappPurchase {

	public enum Status {
		PURCHASED(1),
		CONSUMED(2);

		/**
		 * This number is what lands in the STATUS column, so changing it makes rows already stored
		 * read as a different status.
		 */
		private int value;

		Status(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	@Id
	@Column(name = "ID")
	private Long id;

	// Indexed for lookups by order id. The annotation does not declare the index unique.
	@Index(name = "INAPP_PURCHASE_ORDER_ID")
	@Column(name = "ORDER_ID")
	private String orderId;

	// userId and date have setters but are not read back through any getter in this class.
	@Column(name = "USER_ID")
	private int userId;

	@Column(name = "SID")
	private String sid;

	@Column(name = "ART_ID")
	private long artId;

	@Column(name = "STATUS")
	private int status;

	@Column(name = "PURCHASE_JSON")
	private String purchaseJson;

	@Column(name = "SIGNATURE")
	private String signature;

	// A primitive long that stays 0 until setDate runs. No unit is declared here.
	@Column(name = "DATE")
	private long date;

	public InappPurchase() {
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public long getArtId() {
		return artId;
	}

	public void setArtId(long artId) {
		this.artId = artId;
	}

	public void setStatus(Status status) {
		this.status = status.getValue();
	}

	public String getPurchaseJson() {
		return purchaseJson;
	}

	public void setPurchaseJson(String purchaseJson) {
		this.purchaseJson = purchaseJson;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
