/*
 * Plain holder for a card payment reply: a parser fills it through setters, and the caller reads
 * the code and, for a 3-D Secure step, the redirect fields.
 */
package ru.calvovel.android.catalit.client.entities;

/**
 * Reply of the card processing. Code 0 is success. For 3-D Secure the ACS url, PaReq and the
 * merchant data come along: the reply's "pd" is stored by setPd and read back as getMD, one field.
 */
public class CardPaymentResponse {
	/**
	 * Every string field stays null until its setter runs, so getAscUrl, getPaReq and getMD return
	 * null for a reply that carried no 3-D Secure data.
	 */
	private String result;
	private int code;
	private String transactionId;
	private String ascUrl;
	private String paReq;
	private String md;

	public CardPaymentResponse() {
	}

	/**
	 * Builds a reply that carries only a code, with every string field null.
	 */
	public CardPaymentResponse(int code) {
		this.code = code;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getAscUrl() {
		return ascUrl;
	}

	public void setAscUrl(String ascUrl) {
		this.ascUrl = ascUrl;
	}

	public String getPaReq() {
		return paReq;
	}

	public void setPaReq(String paReq) {
		this.paReq = paReq;
	}

	public void setPd(String pd) {
		this.md = pd;
	}

	public String getMD() {
		return md;
	}
}
