/*
 * Sends three store calls that all follow one pattern: a fresh LitresRequest opens a connection,
 * named properties are set on it, and the reply is read either as an XML document or as a raw
 * stream. Two calls take scheme, host and port from RequestUrl.BOOKS and swap in their own path,
 * while the purchase call uses its RequestUrl value unchanged. Failures reported by the server are
 * turned into exceptions according to the reply's root tag or content type.
 */
package ru.calvovel.android.flybook.client;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.calvovel.android.catalit.client.Attrs;
import ru.calvovel.android.catalit.client.BookStreamHolder;
import ru.calvovel.android.catalit.client.ClientConnection;
import ru.calvovel.android.catalit.client.LitresRequest;
import ru.calvovel.android.catalit.client.R;
import ru.calvovel.android.catalit.client.RequestUrl;
import ru.calvovel.android.catalit.client.exceptions.BookDownloadException;
import ru.calvovel.android.catalit.client.exceptions.BuyBookException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.client.enums.ReadAttrs;
import ru.calvovel.android.flybook.client.exceptions.InappPurchaseException;

/**
 * Singleton client for the reader's own store calls: server time, subscription book download and
 * in-app purchase registration. It uses the same host and scheme as CatalitClient (RequestUrl).
 */
public class ReadCatalitClient {

	/**
	 * Paths of the calls RequestUrl has no constant for.
	 */
	public static final String SERVER_TIME_PATH = "/pages/catalit_server_time/";
	public static final String DOWNLOAD_SUBSCRIPTION_BOOK_PATH = "/pages/catalit_download_book_subscr/";

	/**
	 * Created eagerly when the class loads, and the class has no fields, so all callers share one
	 * instance with nothing to synchronize.
	 */
	private final static ReadCatalitClient INSTANCE = new ReadCatalitClient();

	private ReadCatalitClient() {
	}

	public static ReadCatalitClient getInstance() {
		return INSTANCE;
	}

	/**
	 * The reply's "now" attribute holds the server time in seconds. Returns null when it is
	 * missing or not a number.
	 */
	public Date getServerDate(Context ctx) throws LitresConnectionException {
		// A new request object per call, so nothing is carried from one call to the next.
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(buildUrl(ctx, SERVER_TIME_PATH), true);
		Document document = req.getDocument(connection);
		Element root = document.getDocumentElement();
		try {
			// The seconds are parsed as a long before being multiplied by 1000, so 1500 becomes
			// 1500000 ms with no int overflow. A missing attribute gives an empty string from
			// getAttribute, which parseLong rejects, so the method returns null.
			return new Date(Long.parseLong(root.getAttribute(ReadAttrs.NOW.getValue())) * 1000);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A zip reply is the book; an XML reply is an error. lastDate is the server time in seconds,
	 * or "".
	 */
	public BookStreamHolder downloadSubscriptionBook(Context ctx, String sid, Long hubId, String lastDate)
			throws LitresConnectionException, BookDownloadException, LoginException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(buildUrl(ctx, DOWNLOAD_SUBSCRIPTION_BOOK_PATH), true);
		req.setProperty(connection, Attrs.SID, sid);
		// String.valueOf on a null hubId produces the text "null".
		req.setProperty(connection, Attrs.ART, String.valueOf(hubId));
		req.setProperty(connection, ReadAttrs.TIMESTAMP.getValue(), lastDate);
		// The content type picks the branch: null gives error code 0, a zip type is the book, and
		// an XML type carries an error report.
		String contentType = req.getResponseContentType(connection);
		if (contentType == null) {
			throw new BookDownloadException(0, ctx);
		} else if (contentType.startsWith("application/zip")) {
			// Returns the length, the file name (which may be null) and the response stream
			// together, and the stream is handed back still open.
			return new BookStreamHolder(req.getResponseContentLength(connection),
					getFileName(connection),
					req.getInputStream(connection));
		} else if (contentType.contains("text/xml")) {
			// Only the zip check is anchored at the start of the header value; text/xml may appear
			// anywhere in it.
			Element root = req.getDocument(connection).getDocumentElement();
			if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
				throw new LoginException(ctx.getString(R.string.login_exc));
			} else if (root.getTagName().equals(ReadAttrs.CATALIT_DOWNLOAD_BOOK_SUBSCR_FAILED.getValue())) {
				int code;
				try {
					// An absent or non-numeric code falls back to 0, the same code used for a
					// reply that is not recognised.
					code = Integer.parseInt(root.getAttribute(ReadAttrs.ERROR_CODE.getValue()));
				} catch (NumberFormatException e) {
					code = 0;
				}
				// The failure text comes from the reply's attribute and is an empty string when
				// the server omits it.
				throw new BookDownloadException(code, root.getAttribute(ReadAttrs.BOOK_FAILED.getValue()), ctx);
			}
		}
		// Reached for any other content type, and for XML whose root tag is neither the login
		// failure nor the download failure.
		throw new BookDownloadException(0, ctx);
	}

	/**
	 * Registers a completed in-app purchase. Exception texts use the application context, since
	 * callers pass none.
	 */
	public void inappPurchase(String sid, long artId, String base64PurchaseJson, String signature)
			throws LitresConnectionException, BuyBookException, InappPurchaseException {
		Context ctx = LitresApp.getContext();
		LitresRequest req = new LitresRequest(ctx);
		// This call uses the RequestUrl value as the full address instead of going through
		// buildUrl.
		ClientConnection connection = req.newConnection(RequestUrl.INAPP_PURCHASE.getValue(), true);
		req.setProperty(connection, Attrs.SID, sid);
		req.setProperty(connection, Attrs.ART, String.valueOf(artId));
		req.setProperty(connection, ReadAttrs.INAPP_DATA.getValue(), base64PurchaseJson);
		req.setProperty(connection, ReadAttrs.INAPP_SIGNATURE.getValue(), signature);
		Document document = req.getDocument(connection);
		Element root = document.getDocumentElement();
		// Success is signalled only by the root tag, and no attribute of the success reply is
		// read.
		if (root.getTagName().equals(ReadAttrs.CATALIT_INAPP_PROCESSING.getValue())) {
			return;
		} else if (root.getTagName().equals(ReadAttrs.CATALIT_INAPP_PROCESSING_FAILED.getValue())) {
			// The error code is passed on as raw text, which is an empty string when the attribute
			// is absent.
			throw new InappPurchaseException(root.getAttribute(ReadAttrs.ERROR_CODE.getValue()), ctx);
		} else if (root.getTagName().equals(Attrs.PURCHASE_FAIL.getValue())) {
			throw new BuyBookException(root.getAttribute(Attrs.ERROR.getValue()), ctx);
		} else {
			// Any other root tag is treated as failure with code "0", so a reply that is not
			// recognised never counts as accepted.
			throw new InappPurchaseException("0", ctx);
		}
	}

	/**
	 * The file name from Content-Disposition, or null when the header carries none.
	 */
	private String getFileName(ClientConnection connection) {
		String disposition = connection.getHeaderField("Content-Disposition");
		if (disposition == null || !disposition.contains("filename=\"")) {
			return null;
		}
		// Takes the text after the first filename=" marker and drops every quote, so attachment;
		// filename="a.zip" gives a.zip.
		return disposition.split("filename=\"")[1].replace("\"", "");
	}

	/**
	 * Same scheme and host[:port] as the catalog requests, with the given path.
	 */
	private String buildUrl(Context ctx, String path) throws LitresConnectionException {
		try {
			// RequestUrl.BOOKS is parsed only for its scheme, host and port, and its path is
			// discarded.
			URL base = new URL(RequestUrl.BOOKS.getValue());
			// A base without an explicit port has getPort of -1, which this constructor treats as
			// no port, so only host or host:port carries over ahead of the new path.
			return new URL(base.getProtocol(), base.getHost(), base.getPort(), path).toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A malformed base URL is reported as a connection failure, with the original
			// exception kept as the cause.
			throw new LitresConnectionException(ctx.getString(R.string.client_io_exc), e);
		}
	}
}
