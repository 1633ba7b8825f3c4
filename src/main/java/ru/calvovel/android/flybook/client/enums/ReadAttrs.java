/*
 * Each constant holds one fixed string, set once by the constructor and returned by getValue, so
 * callers compare or look up keys by that exact text.
 */
package ru.calvovel.android.flybook.client.enums;

public enum ReadAttrs {
	ERROR_CODE("error-code"),
	CATALIT_INAPP_PROCESSING_FAILED("catalit-inapp-processing-failed"),
	CATALIT_INAPP_PROCESSING("catalit-inapp-processing"),
	INAPP_DATA("inapp_data"),
	INAPP_SIGNATURE("inapp_signature"),
	BOOK_FAILED("book_failed"),
	TIMESTAMP("timestamp"),
	SECRET_CODE("secret_code"),
	CATALIT_DOWNLOAD_BOOK_SUBSCR_FAILED("catalit-download-book-subscr-failed"),
	NOW("now")
	;
	private String value;

	ReadAttrs(String flag) {
		this.value = flag;
	}

	/**
	 * get value
	 * @return String value
	 */
	public String getValue() {
		return value;
	}
}
