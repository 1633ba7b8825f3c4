/*
 * Sends requests to a book catalogue server and turns its XML replies into entities and typed
 * exceptions, through one shared instance. Each public method builds a LitresRequest, opens a
 * ClientConnection to a RequestUrl endpoint, sets named properties, reads the reply Document and
 * picks a result from the root element's tag name, where AUTH_FAIL becomes LoginException and
 * failure tags become exceptions carrying the reply's error code. Book list queries all go through
 * the private getBooks, which adds paging, sort order, the artTypes filter and, when a currency is
 * set, the currency and applicationId. Those three settings live in instance fields set by the
 * setters, so they affect every later query. Downloads return a BookStreamHolder and send XML
 * error replies through processDownloadError, which always throws.
 */
package ru.calvovel.android.catalit.client;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import ru.calvovel.android.catalit.client.entities.Author;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.catalit.client.entities.BookResponse;
import ru.calvovel.android.catalit.client.entities.BookmarkResponse;
import ru.calvovel.android.catalit.client.entities.CardPaymentResponse;
import ru.calvovel.android.catalit.client.entities.Collection;
import ru.calvovel.android.catalit.client.entities.Genre;
import ru.calvovel.android.catalit.client.entities.MarkupSelection;
import ru.calvovel.android.catalit.client.entities.ProcessingResponse;
import ru.calvovel.android.catalit.client.entities.Review;
import ru.calvovel.android.catalit.client.entities.Sequence;
import ru.calvovel.android.catalit.client.entities.SessionUser;
import ru.calvovel.android.catalit.client.entities.TopUpState;
import ru.calvovel.android.catalit.client.entities.sms.SmsCountry;
import ru.calvovel.android.catalit.client.exceptions.AccountMergeException;
import ru.calvovel.android.catalit.client.exceptions.AddReviewException;
import ru.calvovel.android.catalit.client.exceptions.BookDownloadException;
import ru.calvovel.android.catalit.client.exceptions.BuyBookException;
import ru.calvovel.android.catalit.client.exceptions.CouponActivationException;
import ru.calvovel.android.catalit.client.exceptions.GetSubscriptionBookException;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.catalit.client.exceptions.MobileTopUpException;
import ru.calvovel.android.catalit.client.exceptions.PassRecoveryException;
import ru.calvovel.android.catalit.client.exceptions.RegistrationException;
import ru.calvovel.android.catalit.client.exceptions.StoreBookmarkException;

/**
 * The Context passed to each method goes to LitresRequest and supplies the localized messages for
 * the exceptions thrown here.
 */
public class CatalitClient {

	/**
	 * Collection id that getFreeBooks passes to getBooksInCollection.
	 */
	public static final int FREE_COLLECTION = 4;
	/**
	 * Sent as the MIN_PERSON_RATING property by getNewBooks.
	 */
	private final static int MIN_AUTHOR_RATING = 6;
	/**
	 * Created eagerly when the class loads; the constructor is private, so getInstance is the only
	 * way to reach the client.
	 */
	private final static CatalitClient INSTANCE = new CatalitClient();
	/**
	 * Page size for the single request in getAuthorSequences, so an author's books past the first
	 * 500 are not grouped.
	 */
	private final static int AUTHOR_MAX_BOOKS = 500;
	/**
	 * Only when this is non-null and non-empty do getBook and getBooks send it, together with
	 * applicationId.
	 */
	private String currency;
	/**
	 * Each value is sent as its own SEARCH_TYPES property on getBook and every getBooks query.
	 */
	private List<Integer> artTypes;
	/**
	 * Shared by all methods to turn reply documents and elements into entities.
	 */
	private EntityBuilder builder = new EntityBuilder();
	/**
	 * Sent as the APP property next to the currency, and used by the five-argument registerDevice.
	 */
	private int applicationId;

	/**
	 * Starts with applicationId 0 and a type filter of text and PDF books.
	 */
	private CatalitClient() {
		applicationId = 0;
		artTypes = new ArrayList<Integer>();
		artTypes.add(Book.TYPE_TEXT);
		artTypes.add(Book.TYPE_PDF);
	}

	public static CatalitClient getInstance() {
		return INSTANCE;
	}

	/**
	 * Forwarded to the static ClientConnection setter rather than kept on this instance.
	 */
	public void setUserAgent(String userAgent) {
		ClientConnection.setUserAgent(userAgent);
	}

	/**
	 * Forwarded to the static RequestUrl setter rather than kept on this instance.
	 */
	public void setHost(String host) {
		RequestUrl.setHost(host);
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return this.currency;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list change the
	 * SEARCH_TYPES sent by later queries.
	 */
	public void setArtTypes(List<Integer> types) {
		this.artTypes = types;
	}

	/**
	 * changes what applicationParam value passed to sever
     * @param applicationId new value of applicationId
     */
	public void setApplicationId(int applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * Returns both the parsed genre tree and the raw XML text of the reply. IOException maps to
	 * the client_io_exc message, and SAX or parser setup failures map to client_xml_exc, each
	 * wrapped in LitresConnectionException.
	 */
	public GenresResult getGenresTree(Context ctx, String language) throws LitresConnectionException {
		InputStream xmlInput;
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.GENRES.getValue(), true);
		// LANG is sent only for a non-null, non-empty language.
		if (language != null && language.length() > 0) {
			req.setProperty(connection, Attrs.LANG, language);
		}
		try {
			InputStream is = req.getInputStream(connection);
			// When Utils.isSdkLessGingerbread() is true the body is read through a GZIPInputStream
			// before any text is taken from it.
			if(Utils.isSdkLessGingerbread()) {
				is = new GZIPInputStream(is);
			}
			// The reply is read into a String first so the same text can be parsed here and also
			// returned in genresResult.xml.
			String xml = LitresRequest.streamToString(is);
			// The text is encoded back to UTF-8 bytes so the DOM parser gets a byte stream.
			xmlInput = new ByteArrayInputStream(xml.getBytes("UTF-8"));	
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlInput);
			GenresResult genresResult = new GenresResult();
			genresResult.genres = builder.buildGenresTree(document);
			genresResult.xml = xml;
			return genresResult;
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new LitresConnectionException(ctx.getString(R.string.client_io_exc), ex);

		} catch (SAXException ex) {
			ex.printStackTrace();
			throw new LitresConnectionException(ctx.getString(R.string.client_xml_exc), ex);

		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			throw new LitresConnectionException(ctx.getString(R.string.client_xml_exc), ex);

		}
	}

	/**
	 * Fetches one collection by id; the SID is added only when sid is non-empty.
	 */
	public Collection getCollection(Context ctx, String sid, int id) throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);

		ClientConnection connection = req.newConnection(RequestUrl.COLLECTIONS.getValue(), true);

		if (!TextUtils.isEmpty(sid)) {
			req.setProperty(connection, Attrs.SID, sid);
		}
		req.setProperty(connection, Attrs.ID, String.valueOf(id));
		Document document = req.getDocument(connection);
		Collection collection = builder.buildCollection(document);
		// A reply the builder cannot turn into a collection is reported as a connection error with
		// the unknown-error message.
		if (collection == null) {
			throw new LitresConnectionException(ctx.getString(R.string.unknown_error_exc));
		}
		return collection;
	}

	/**
	 * Takes two requests: the login itself, then getUserBalance with the new session's sid. The
	 * returned user also carries the login and password passed in.
	 */
	public SessionUser login(Context ctx, String login, String password, String sid) throws LitresConnectionException,
			LoginException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection clientConnection = req.newConnection(RequestUrl.LOGIN.getValue(), true);
		if (sid != null && sid.length() > 0) {
			req.setProperty(clientConnection, Attrs.SID.getValue(), sid);
		}
		req.setProperty(clientConnection, Attrs.LOGIN.getValue(), login);
		req.setProperty(clientConnection, Attrs.PWD.getValue(), password);
		Document doc = req.getDocument(clientConnection);
		Element root = doc.getDocumentElement();
		// An empty reply has no document element; that case and an unbuildable user both map to
		// the unknown-error message, while AUTH_FAIL maps to the login message.
		if (root == null) {
			throw new LoginException(ctx.getString(R.string.unknown_error_exc));
		}
		if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(ctx.getString(R.string.login_exc));
		}

		SessionUser user = builder.buildSessionUser(doc);
		if (user == null) {
			throw new LoginException(ctx.getString(R.string.unknown_error_exc));
		} else {
			// The balance call must come after buildSessionUser, because it needs the sid from the
			// login reply.
			double balance = getUserBalance(ctx, user.getSid());
			user.setBalance(balance);
			user.setLogin(login);
			user.setPassword(password);
		}
		return user;
	}

	/**
	 * Получение баланса пользователя, по сути клон функции buyBook
	 * 
	 * @param sid
	 * 
	 * @return баланс пользователя
	 * @throws LoginException
	 * @throws LitresConnectionException
	 */
	public double getUserBalance(Context ctx, String sid) throws LitresConnectionException, LoginException {
		// Uses the BUY_BOOK endpoint with only a SID and reads the ACCOUNT attribute of the root.
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection clientConnection = req.newConnection(RequestUrl.BUY_BOOK.getValue(), true);
		req.setProperty(clientConnection, Attrs.SID.getValue(), sid);

		Document document = req.getDocument(clientConnection);
		Element root = document.getDocumentElement();
		if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(ctx.getString(R.string.login_exc));
		}

		String balanceStr = root.getAttribute(Attrs.ACCOUNT.getValue());
		// DOM getAttribute returns an empty string for a missing attribute, so a reply without
		// ACCOUNT yields 0. A value such as "150.5" parses to 150.5.
		return balanceStr.length() > 0 ? Double.parseDouble(balanceStr) : 0;
	}

	/**
	 * Анулировать/удалить токен списания
	 * @param sid
	 * @return true если успешно
	 * @throws LoginException
	 * @throws LitresConnectionException
	 */
	public boolean purgeRebills(Context ctx,String sid) throws LitresConnectionException, LoginException {
		// Sends only the SID and reports success from the root's RESULT attribute.
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection clientConnection = req.newConnection(RequestUrl.PURGE_REBILLS.getValue(), true);
		req.setProperty(clientConnection, Attrs.SID.getValue(), sid);

		Document document = req.getDocument(clientConnection);
		Element root = document.getDocumentElement();
		if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(ctx.getString(R.string.login_exc));
		}

		String result = root.getAttribute(Attrs.RESULT.getValue());
		// The comparison ignores case, so "OK" and "ok" both return true; a missing attribute
		// gives an empty string and false.
		return "ok".equalsIgnoreCase(result);
	}

	/**
	 * Sends the given selections, serialized by BookmarkResponse.toXML(), as the DATA property,
	 * along with the lock id, book id and session. It returns normally only on the store-OK tag.
	 */
	public void saveBookmarks(Context ctx, List<MarkupSelection> markupSelectionList, String bookId, String qlockId,
			List<Integer> groups, String sid) throws LitresConnectionException, LoginException, StoreBookmarkException {
		BookmarkResponse saveBookmark = new BookmarkResponse();
		saveBookmark.setMarkupSelectionList(markupSelectionList);
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.BOOKMARK_STORE.getValue(), true);
		req.setProperty(connection, Attrs.DATA, saveBookmark.toXML());
		req.setProperty(connection, Attrs.QLOCK_ID, qlockId);
		req.setProperty(connection, Attrs.UUID, bookId);
		req.setProperty(connection, Attrs.SID, sid);
		// Group ids are joined with commas, so [1, 4] is sent as "1,4"; a null or empty list
		// leaves GROUP out.
		if (groups != null && !groups.isEmpty()) {
			req.setProperty(connection, Attrs.GROUP, TextUtils.join(",", groups));
		}

		Document document = req.getDocument(connection);
		Element root = document.getDocumentElement();
		if (root.getTagName().equals(Attrs.CATALIT_STORE_BOOKMARKS_OK.getValue())) {
			return;
		} else if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(ctx.getString(R.string.login_exc));
		} else if (root.getTagName().equals(Attrs.CATALIT_STORE_BOOKMARKS_FAILED.getValue())) {
			throw new StoreBookmarkException(root.getAttribute(Attrs.ERROR.getValue()),
					root.getAttribute(Attrs.ERROR_DESCRIPTION.getValue()),ctx);
		} else {
			// Any root tag other than the three known ones maps to UNKNOWN_ERROR.
			throw new StoreBookmarkException(StoreBookmarkException.UNKNOWN_ERROR, ctx);
		}
	}

	/**
	 * Same as the five-argument overload with no group filter.
	 */
	public BookmarkResponse getBookmarks(Context ctx ,String sid, String artId, boolean setLock) throws
			LitresConnectionException, LoginException {
		return getBookmarks(ctx,sid,artId,setLock,null);
	}
	/**
	 * Loads bookmarks for one book. SET_LOCK=1 is added only when setLock is true, and GROUP only
	 * for a non-empty list, joined with commas.
	 */
	public BookmarkResponse getBookmarks(Context ctx, String sid, String artId, boolean setLock,
										 List<Integer> groups) throws
			LitresConnectionException, LoginException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.BOOKMARK_LOAD.getValue(), true);
		req.setProperty(connection, Attrs.SID, sid);
		req.setProperty(connection, Attrs.UUID, artId);
		if (setLock) {
			req.setProperty(connection, Attrs.SET_LOCK, "1");
		}
		if (groups != null && !groups.isEmpty()) {
			req.setProperty(connection, Attrs.GROUP, TextUtils.join(",", groups));
		}

		Document document = req.getDocument(connection);
		Element root = document.getDocumentElement();
		if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(ctx.getString(R.string.login_exc));
		}

		// Any root other than AUTH_FAIL, including a failure reply, is passed to the builder as
		// is.
		return builder.buildBookmarkResponse(root);
	}

	/**
	 * Returns the new session id from the reply. The mail is sent only when email is non-empty.
	 */
	public String registerUser(Context ctx, String login, String passwd, String email) throws LitresConnectionException,
			RegistrationException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.REGISTER.getValue(), true);
		req.setProperty(connection, Attrs.NEW_PWD1.getValue(), passwd);
		req.setProperty(connection, Attrs.NEW_LOGIN.getValue(), login);
		if (email.length() > 0) {
			req.setProperty(connection, Attrs.MAIL.getValue(), email);
		}

		Document doc = req.getDocument(connection);
		Element root = doc.getDocumentElement();
		// The SID attribute is checked before ERROR, so a reply carrying both counts as success.
		if (root.hasAttribute(Attrs.SID.getValue())) {
			return root.getAttribute(Attrs.SID.getValue());
		} else if (root.hasAttribute(Attrs.ERROR.getValue())) {
			throw new RegistrationException(root.getAttribute(Attrs.ERROR.getValue()),ctx);
		} else {
			throw new RegistrationException(RegistrationException.UNKNOWN_ERROR, ctx);
		}
	}

	/**
	 * Only AUTH_FAIL and ADD_REVIEW_FAIL are treated as errors; any other root tag counts as a
	 * stored review.
	 */
	public void addReviewToBook(Context ctx, String sid, long artId, Review review) throws LitresConnectionException,
			LoginException, AddReviewException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection conn = req.newConnection(RequestUrl.REVIEW_ADD.getValue(), true);
		req.setProperty(conn, Attrs.SID.getValue(), sid);
		req.setProperty(conn, Attrs.ART.getValue(), String.valueOf(artId));
		req.setProperty(conn, Attrs.MESSAGE.getValue(), review.getText());
		req.setProperty(conn, Attrs.CAPTION.getValue(), review.getCaption());

		Document doc = req.getDocument(conn);
		Element root = doc.getDocumentElement();
		if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(ctx.getString(R.string.login_exc));
		} else if (root.getTagName().equals(Attrs.ADD_REVIEW_FAIL.getValue())) {
			throw new AddReviewException(root.getAttribute(Attrs.ERROR.getValue()));
		}
	}

	/**
	 * Same request as addReviewToBook, except the target is sent as an AUTHOR property instead of
	 * ART.
	 */
	public void addReviewToAuthor(Context ctx, String sid, String artId, Review review) throws LitresConnectionException,
			LoginException, AddReviewException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection conn = req.newConnection(RequestUrl.REVIEW_ADD.getValue(), true);
		req.setProperty(conn, Attrs.SID.getValue(), sid);
		req.setProperty(conn, Attrs.AUTHOR.getValue(), artId);
		req.setProperty(conn, Attrs.MESSAGE.getValue(), review.getText());
		req.setProperty(conn, Attrs.CAPTION.getValue(), review.getCaption());

		Document doc = req.getDocument(conn);
		Element root = doc.getDocumentElement();
		if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(ctx.getString(R.string.login_exc));
		} else if (root.getTagName().equals(Attrs.ADD_REVIEW_FAIL.getValue())) {
			throw new AddReviewException(root.getAttribute(Attrs.ERROR.getValue()));
		}
	}

	/**
	 * Buys one book for the user's session. On success the user's balance is overwritten in place
	 * with the ACCOUNT value from the reply; nothing is returned.
	 */
	public void buyBook(Context ctx, SessionUser user, long artHub, String partner, String phoneModel)
			throws LitresConnectionException, LoginException, BuyBookException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection clientConnection = req.newConnection(RequestUrl.BUY_BOOK.getValue(), true);
		req.setProperty(clientConnection, Attrs.SID.getValue(), user.getSid());
		req.setProperty(clientConnection, Attrs.ART.getValue(), String.valueOf(artHub));
		req.setProperty(clientConnection, Attrs.LFROM.getValue(), partner);
		req.setProperty(clientConnection, Attrs.PARTNER_PIN.getValue(), phoneModel);
		Document document = req.getDocument(clientConnection);
		Element root = document.getDocumentElement();
		if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(ctx.getString(R.string.login_exc));
		}

		if (root.getTagName().equals(Attrs.PURCHASE_OK.getValue())) {
			// Double.parseDouble throws NumberFormatException if the success reply lacks ACCOUNT,
			// because getAttribute then returns an empty string.
			user.setBalance(Double.parseDouble(root.getAttribute(Attrs.ACCOUNT.getValue())));
		} else if (root.getTagName().equals(Attrs.PURCHASE_FAIL.getValue())) {
			throw new BuyBookException(root.getAttribute(Attrs.ERROR.getValue()),ctx);
		} else {
			// Any root tag other than auth fail, success or failure maps to error code 0.
			throw new BuyBookException(0,ctx);
		}
	}

	/**
	 * Sends every profile field from user, including empty ones. The password change is sent only
	 * when oldpass is non-empty, with user.getPassword() as the new value.
	 */
	public void saveUserInfo(Context ctx, SessionUser user, String oldpass) throws LitresConnectionException,
			RegistrationException, LoginException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection clientConnection = req.newConnection(RequestUrl.UPDATE_USER.getValue(), true);
		req.setProperty(clientConnection, Attrs.SID, user.getSid());
		req.setProperty(clientConnection, Attrs.NEW_LOGIN, user.getLogin());
		req.setProperty(clientConnection, Attrs.MAIL, user.getMail());
		req.setProperty(clientConnection, Attrs.FIRST_NAME, user.getFirstName());
		req.setProperty(clientConnection, Attrs.LAST_NAME, user.getLastName());
		req.setProperty(clientConnection, Attrs.MIDDLE_NAME, user.getMiddleName());
		req.setProperty(clientConnection, Attrs.CITY, user.getCity());
		req.setProperty(clientConnection, Attrs.PHONE, user.getPhone());
		req.setProperty(clientConnection, Attrs.WWW, user.getSite());
		// Birth day and sex are left out when empty rather than sent blank.
		if (!TextUtils.isEmpty(user.getBirthDay())) {
			req.setProperty(clientConnection, Attrs.BIRTH_DAY, user.getBirthDay());
		}
		if (!TextUtils.isEmpty(user.getMale())) {
			req.setProperty(clientConnection, Attrs.MALE, user.getMale());
		}
		if (!TextUtils.isEmpty(oldpass)) {
			req.setProperty(clientConnection, Attrs.CURPASS, oldpass);
			req.setProperty(clientConnection, Attrs.NEW_PWD1, user.getPassword());
		}

		Document document = req.getDocument(clientConnection);
		Element root = document.getDocumentElement();
		// Checks run in this order: the OK tag, then any ERROR attribute, then AUTH_FAIL. So an
		// auth-fail root that also carries ERROR ends as a RegistrationException.
		if (root.getTagName().equals(Attrs.USER_UPDATE_OK.getValue())) {
			return;
		} else if (root.hasAttribute(Attrs.ERROR.getValue())) {
			throw new RegistrationException(root.getAttribute(Attrs.ERROR.getValue()),ctx);
		} else if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(ctx.getString(R.string.login_exc));
		} else {
			throw new RegistrationException(RegistrationException.UNKNOWN_ERROR, ctx);
		}
	}

	/**
	 * Asks for card payment parameters for a sum. rebill adds OPERATION=rebill and preventRebill
	 * adds PREVENT_REBILL=1; the two flags are independent, so both can be sent.
	 */
	public ProcessingResponse getProcessingParams(Context ctx, String sid, int sum,boolean preventRebill,boolean rebill)throws LitresConnectionException, LoginException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.PROCESSING_PARAMS.getValue(), true);
		req.setProperty(connection, Attrs.SID, sid);
		req.setProperty(connection, Attrs.SUM, String.valueOf(sum));
		if(rebill){
			req.setProperty(connection, Attrs.OPERATION, "rebill");
		}
		if(preventRebill){
			req.setProperty(connection, Attrs.PREVENT_REBILL, "1");
		}
		Document document = req.getDocument(connection);
		Element root = document.getDocumentElement();
		if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(ctx.getString(R.string.login_exc));
		}
		return builder.buildProcessingParams(root);
	}

	public CardPaymentResponse makeCardPayment(Context ctx, ProcessingResponse params) throws LitresConnectionException {
		if(params.url.startsWith("http://")){
			return new CardPaymentResponse(-2);
		} else if(params.method.equals("GET")){
			return new CardPaymentResponse(-3);
		} else {
			LitresRequest req = new LitresRequest(ctx);
			ClientConnection connection = req.newConnection(params.url, true);
			// Each entry of params.params becomes one property, in the map's iteration order.
			for (Map.Entry<String, String> item : params.params.entrySet()) {
				req.setProperty(connection, item.getKey(), item.getValue());
			}
			// The ContentType property is set after all processing parameters.
			req.setProperty(connection, "ContentType", "xml");
			Document document = req.getDocument(connection);
			return builder.buildCardPaymentResponse(document);
		}
	}

    /**
     * A zip reply is returned as a holder with its length, file name (null when the reply names
     * none) and stream. An XML reply goes to processDownloadError, which throws on every path, and
     * any other type throws code 0, so a returned holder is never null.
     */
    public BookStreamHolder downloadBook(Context ctx, String sid, String artId) throws LitresConnectionException,
            BookDownloadException, LoginException {
        Document document = null;
        LitresRequest req = new LitresRequest(ctx);
        ClientConnection conn = req.newConnection(RequestUrl.DOWNLOAD_BOOK.getValue(), true);
        req.setProperty(conn, Attrs.SID, sid);
        req.setProperty(conn, Attrs.UUID, artId);
        BookStreamHolder bookStreamHolder = null;
        // The content type of the reply decides how the body is read, so it is fetched before any
        // stream or document.
        String contentType = req.getResponseContentType(conn);
        if (contentType == null) {
            throw new BookDownloadException(BookDownloadException.UNKNOWN_ERROR, ctx);
        } else if (contentType.startsWith("application/zip")) {
			bookStreamHolder = new BookStreamHolder(req.getResponseContentLength(conn),
					req.getBookFileName(conn),
                    req.getInputStream(conn));
        } else if (contentType.contains("text/xml")) {
            document = req.getDocument(conn);
        } else {
            throw new BookDownloadException(BookDownloadException.UNKNOWN_ERROR, ctx);
        }
        if (bookStreamHolder == null) {
            // Reached only after the XML branch, since every other branch either fills the holder
            // or has already thrown, so document is set here.
            processDownloadError(ctx, document);
        }

        return bookStreamHolder;
    }

	/**
	 * Adds a book from the subscription to the session's account and returns normally only on the
	 * collection-book OK tag. Other tags map to LoginException, to the failure exception with
	 * error code and description, or to code 0.
	 */
	public void getSubscriptionBook(Context ctx, String sid, String artId) throws
			LitresConnectionException,GetSubscriptionBookException, LoginException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.GET_SUBSCRIPTION_BOOK.getValue(), true);
		req.setProperty(connection, Attrs.SID, sid);
		req.setProperty(connection, Attrs.UUID, artId);

		Document document = req.getDocument(connection);
		Element root = document.getDocumentElement();
		if (root.getTagName().equals(Attrs.GET_COLLECTION_BOOK_OK.getValue())) {
			return;
		} else if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(ctx.getString(R.string.login_exc));
		} else if (root.getTagName().equals(Attrs.GET_COLLECTION_BOOK_FAILED.getValue())) {
			throw new GetSubscriptionBookException(root.getAttribute(Attrs.ERROR.getValue()),
					root.getAttribute(Attrs.ERROR_DESCRIPTION.getValue()),ctx);
		} else {
			throw new GetSubscriptionBookException(0, ctx);
		}
	}

	/**
	 * Every branch throws, which is what lets the download methods return their holder directly
	 * after calling it.
	 */
	private void processDownloadError(Context ctx, Document document) throws LitresConnectionException, LoginException,
			BookDownloadException {
		Element root = document.getDocumentElement();
		if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(ctx.getString(R.string.login_exc));
		} else if (root.getTagName().equals(Attrs.CATALIT_DOWNLOAD_FAILED.getValue())) {
			throw new BookDownloadException(root.getAttribute(Attrs.ERROR.getValue()),ctx);
		} else {
			throw new BookDownloadException(BookDownloadException.UNKNOWN_ERROR, ctx);
		}
	}

	/**
	 * Downloads the trial file of a book from a URL computed by buildTrialUrl, with no session.
	 * The holder is built without a file name.
	 */
	public BookStreamHolder downloadTrialBook(Context ctx, long artId) throws LitresConnectionException,
			BookDownloadException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection conn = req.newConnection(buildTrialUrl(artId), false);
		// A missing type, or one not containing "application/zip", maps to download error code 3.
		if (req.getResponseContentType(conn) == null || !req.getResponseContentType(conn).contains("application/zip")) {
			throw new BookDownloadException(3, ctx);
		}

		return new BookStreamHolder(req.getResponseContentLength(conn), req.getInputStream(conn));
	}

	/**
	 * Builds the trial path from the id padded to 8 digits. For artId 12345: padded "00012345",
	 * cut to "000123", then "00/01/23/", then "00/01/23/00012345.fb2.zip", with the TRIAL prefix
	 * in front.
	 */
	private String buildTrialUrl(long artId) {
		StringBuilder s = new StringBuilder(String.valueOf(artId));
		// insert(0, 0) inserts the int 0, which appends the character '0'; ids already 8 digits or
		// longer are not padded.
		while (s.length() < 8) {
			s.insert(0, 0);
		}
		String tail = s.toString();
		// The first six digits form the three path levels. For a 9-digit id 123456789, deleting
		// positions 6 and 7 leaves "1234569", which gives "12/34/569/123456789.fb2.zip".
		s.delete(6, 8);
		s.insert(2, "/");
		s.insert(5, "/");
		s.append("/");
		s.append(tail);
		s.append(".fb2.zip");
		s.insert(0, RequestUrl.TRIAL.getValue());

		return s.toString();
	}

	/**
	 * Downloads a PDF through a URL with the ids and session in its path and query. For artId 77,
	 * bookId 5 and sid "abc" the path ends in "77/5.pdf?" followed by the SID name, "=" and "abc".
	 */
	public BookStreamHolder downloadPdfBook(Context ctx, String sid, long bookId, Long artId) throws LitresConnectionException,
			BookDownloadException, LoginException {
		Document document = null;
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection conn = req.newConnection(
				RequestUrl.DOWNLOAD_PDF_BOOK.getValue()
						+artId + "/" + bookId +".pdf?"+ Attrs.SID.getValue() +"="+sid, false);
		BookStreamHolder bookStreamHolder = null;
		String contentType = req.getResponseContentType(conn);
		// Only the exact type "application/pdf" is treated as the file. XML goes to
		// processDownloadError, and any other type or none throws code 0.
		if ("application/pdf".equals(contentType)) {
			bookStreamHolder = new BookStreamHolder(req.getResponseContentLength(conn), req.getBookFileName(conn),
										req.getInputStream(conn));
		} else if (contentType != null && contentType.contains("text/xml")) {
			document =req.getDocument(conn);
		}else  {
			throw new BookDownloadException(BookDownloadException.UNKNOWN_ERROR, ctx);
		}
		if (bookStreamHolder == null) {
			processDownloadError(ctx, document);
		}

		return bookStreamHolder;
	}

	/**
	 * Downloads the trial PDF identified by mediaId, sent as the FILE property, with no session.
	 * The holder has no file name.
	 */
	public BookStreamHolder downloadPdfBookTrial(Context ctx, long mediaId) throws LitresConnectionException,
			BookDownloadException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection conn = req.newConnection(RequestUrl.DOWNLOAD_PDF_TRIAL.getValue(), true);
		req.setProperty(conn, Attrs.FILE, String.valueOf(mediaId));
		// Needs an exact "application/pdf" type; anything else, or none, maps to code 3.
		if (!"application/pdf".equals(req.getResponseContentType(conn))) {
			throw new BookDownloadException(3, ctx);
		}

		return new BookStreamHolder(req.getResponseContentLength(conn), req.getInputStream(conn));
	}

	/**
	 * Asks the server to send password recovery to the given mail. It returns only on the OK tag;
	 * the failure tag gives its error code, and any other tag gives UNKNOWN_ERROR.
	 */
	public void recoverPassword(Context ctx, String mail) throws LitresConnectionException, PassRecoveryException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.RECOVER_PASS.getValue(), true);
		req.setProperty(connection, Attrs.MAIL.getValue(), mail);

		Document document = req.getDocument(connection);
		Element root = document.getDocumentElement();
		if (root.getTagName().equals(Attrs.PASS_RECOVER_OK.getValue())) {
			return;
		} else if (root.getTagName().equals(Attrs.PASS_RECOVER_FAIL.getValue())) {
			throw new PassRecoveryException(root.getAttribute(Attrs.ERROR.getValue()), ctx);
		} else {
			throw new PassRecoveryException(PassRecoveryException.UNKNOWN_ERROR, ctx);
		}
	}

	/**
	 * Получаем все отзывы по книге
	 * 
	 * @param bookHubId
	 *            - id книги
	 * @return список отзывов по конкретной книге
	 * @throws LitresConnectionException
	 */
	public List<Review> getReviewListForBook(Context ctx, Long bookHubId) throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection conn = req.newConnection(RequestUrl.REVIEW.getValue(), true);
		req.setProperty(conn, Attrs.ART.getValue(), String.valueOf(bookHubId));

		// No auth or failure tag is checked here; whatever document comes back goes to the
		// builder.
		return builder.buildReviewList(req.getDocument(conn));
	}

	/**
	 * Получаем все отзывы по автору
	 * 
	 * @param personId
	 *            - id автора
	 * @return список отзывов по конкретному автору
	 * @throws LitresConnectionException
	 */
	public List<Review> getReviewListForAuthor(Context ctx, String personId) throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection conn = req.newConnection(RequestUrl.REVIEW.getValue(), true);
		req.setProperty(conn, Attrs.PERSON.getValue(), personId);

		return builder.buildReviewList(req.getDocument(conn));
	}

	/**
	 * Returns the first author the builder finds, or null when the reply yields none.
	 */
	public Author getAuthor(Context ctx,String authorId) throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.AUTHOR.getValue(), true);
		req.setProperty(connection, Attrs.PERSON, String.valueOf(authorId));

		Document document = req.getDocument(connection);
		List<Author> authorList = builder.buildAuthor(document);
		return authorList.size() > 0 ? authorList.get(0) : null;
	}

	/**
	 * Sends the same type, currency and app filters as getBooks, but without LIMIT or SORT. It
	 * returns the first book of the reply, or null for an empty list.
	 */
	public Book getBook(Context ctx, long artId) throws LitresConnectionException {

		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		req.setProperty(connection, Attrs.ART.getValue(), String.valueOf(artId));
		for (int type : artTypes) {
			req.setProperty(connection, Attrs.SEARCH_TYPES.getValue(), String.valueOf(type));
		}
		if (currency != null && currency.length() > 0) {
			req.setProperty(connection, Attrs.CURRENCY.getValue(), currency);
			req.setProperty(connection, Attrs.APP.getValue(), String.valueOf(applicationId));
		}

		Document document = req.getDocument(connection);
		List<Book> bookList = builder.buildBookList(document).getBooks();
		return bookList.size() > 0 ? bookList.get(0) : null;
	}

	/**
	 * Popular books, sorted by descending popularity.
	 */
	public BookResponse getPopularBooks(Context ctx, int skip, int limit) throws LitresConnectionException {

		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		return getBooks(connection, skip, limit, req, SortOrder.POPULARITY_DESC);
	}

	/**
	 * Books sent with RATING set to the HOT value, in the caller's sort order.
	 */
	public BookResponse getInterestingBooks(Context ctx, int skip, int limit, SortOrder order )
			throws LitresConnectionException {

		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		req.setProperty(connection, Attrs.RATING.getValue(), Attrs.HOT.getValue());
		return getBooks(connection, skip, limit, req, order);
	}

	/**
	 * Books sorted by descending time.
	 */
	public BookResponse getBooksByTime(Context ctx, int skip, int limit) throws LitresConnectionException {

		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		return getBooks(connection, skip, limit, req, SortOrder.TIME_DESC);
	}

	/**
	 * from and to are passed to getBooks as skip and limit, so they become the LIMIT pair
	 * "from,to". Only books whose person rating is at least MIN_AUTHOR_RATING (6) are asked for.
	 */
	public BookResponse getNewBooks(Context ctx, int from, int to, SortOrder order ) throws
			LitresConnectionException {

		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		req.setProperty(connection, Attrs.MIN_PERSON_RATING.getValue(), String.valueOf(MIN_AUTHOR_RATING));
		return getBooks(connection, from, to, req, order);
	}

	/**
	 * Sends one GENRE property per genre; an empty list adds no genre filter.
	 */
	public BookResponse getBookInGenres(Context ctx, int skip, int limit, List<Genre> genres, SortOrder sortOrder)
			throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		for (Genre genre : genres) {
			req.setProperty(connection, Attrs.GENRE, String.valueOf(genre.getId()));
		}
		return getBooks(connection, skip, limit, req,sortOrder);
	}

	public BookResponse getBooksInGenre(Context ctx, int skip, int limit, Genre genre, SortOrder sortOrder)
			throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection clientConnection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		req.setProperty(clientConnection, Attrs.GENRE.getValue(), String.valueOf(genre.getId()));
		return getBooks(clientConnection, skip, limit, req, sortOrder);
	}

	/**
	 * Books in collection FREE_COLLECTION (4).
	 */
	public BookResponse getFreeBooks(Context ctx, int skip, int limit, SortOrder sortOrder)
			throws LitresConnectionException {
		return getBooksInCollection(ctx, FREE_COLLECTION, skip, limit, sortOrder);
	}

	public BookResponse getBooksInCollection(Context ctx, int collectionId, int skip, int limit, SortOrder sortOrder)
			throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		req.setProperty(connection, Attrs.COLLECTION, String.valueOf(collectionId));
		return getBooks(connection, skip, limit, req, sortOrder);
	}

	/**
	 * searchValue is always sent as SEARCH; inBody adds SEARCH_INSIDE=1 so the text of the books
	 * is searched too.
	 */
	public BookResponse searchBooks(Context ctx, int skip, int limit, String searchValue, boolean inBody, SortOrder sortOrder)
			throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection clientConnection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		req.setProperty(clientConnection, Attrs.SEARCH.getValue(), searchValue);
		if (inBody) {
			req.setProperty(clientConnection, Attrs.SEARCH_INSIDE.getValue(), "1");
		}
		return getBooks(clientConnection, skip, limit, req, sortOrder);
	}

	/**
	 * Searches only within one person's books, with the default sort.
	 */
	public BookResponse sequenceSearch(Context ctx, int skip, int limit, String searchValue, String personId)
			throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		req.setProperty(connection, Attrs.SEARCH.getValue(), searchValue);
		req.setProperty(connection, Attrs.PERSON.getValue(), personId);
		return getBooks(connection, skip, limit, req, SortOrder.DEFAULT);
	}

	public BookResponse getSequenceBooks(Context ctx, int skip, int limit, int sequenceId) throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		req.setProperty(connection, Attrs.SEQUENCE, String.valueOf(sequenceId));
		return getBooks(connection, skip, limit, req, SortOrder.DEFAULT);
	}

	/**
	 * Paging is sent as "skip,limit", so skip 20 and limit 10 become "20,10". SORT is left out
	 * only for SortOrder.UNDEFINED, while DEFAULT is sent.
	 */
	private BookResponse getBooks(ClientConnection connection, int skip, int limit, LitresRequest req, SortOrder order)
			throws LitresConnectionException {
		req.setProperty(connection, Attrs.LIMIT, new StringBuilder(String.valueOf(skip)).append(",").append(limit)
				.toString());
		if (SortOrder.UNDEFINED != order) {
			req.setProperty(connection, Attrs.SORT, order.getValue());
		}
		// These filters repeat the ones in getBook; changing one without the other makes
		// single-book and list queries disagree.
		for (int type : artTypes) {
			req.setProperty(connection, Attrs.SEARCH_TYPES.getValue(), String.valueOf(type));
		}
		if (currency != null && currency.length() > 0) {
			req.setProperty(connection, Attrs.CURRENCY.getValue(), currency);
			req.setProperty(connection, Attrs.APP.getValue(), String.valueOf(applicationId));
		}
		return builder.buildBookList(req.getDocument(connection));
	}

	/**
	 * Books of one person, in the caller's order.
	 */
	public BookResponse getByAuthor(Context ctx, int skip, int limit, String personId, SortOrder order)
			throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection clientConnection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		req.setProperty(clientConnection, Attrs.PERSON.getValue(), personId);
		return getBooks(clientConnection, skip, limit, req, order);
	}

	/**
	 * Получаем только мои книги
	 *
	 *
	 * @param userSid
	 *            - id сессии пользователя
	 * @param skip
	 *            - начальный индекс
	 * @param limit
	 *            - количество книг
	 * @return список книг
	 * @throws LitresConnectionException
	 */
	public BookResponse getUserBooks(Context ctx, String userSid, int skip, int limit) throws LitresConnectionException {
		return getUserBooks(ctx, userSid, null, skip, limit);
	}

	/**
	 * Получаем только мои книги
	 * 
	 * @param userSid
	 *            - id сессии пользователя
	 * @param genreList
	 *            - список жанров, к которым принадлежат книги
	 * @param skip
	 *            - начальный индекс
	 * @param limit
	 *            - количество книг
	 * @return список книг
	 * @throws LitresConnectionException
	 */
	public BookResponse getUserBooks(Context ctx, String userSid, List<Integer> genreList, int skip, int limit) throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		// newMyBooksConnection creates the connection with its own LitresRequest. The filters here go
		// through a second instance onto that same connection.
		ClientConnection connection = newMyBooksConnection(ctx,userSid);
		// A null or empty genre list leaves the query over all of the user's books.
		if (genreList != null && !genreList.isEmpty()) {
			for (Integer genreId : genreList) {
				req.setProperty(connection, Attrs.GENRE.getValue(), genreId.toString());
			}
		}
		return getBooks(connection, skip, limit, req, SortOrder.DEFAULT);
	}

	/**
	 * Looks up one of the user's own books by id with paging "0,1", so the response holds at most
	 * the first match.
	 */
	public BookResponse getMyBook(Context ctx, String userSid, long artId) throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = newMyBooksConnection(ctx,userSid);
		req.setProperty(connection, Attrs.ART.getValue(), String.valueOf(artId));
		return getBooks(connection, 0, 1, req, SortOrder.DEFAULT);
	}

	/**
	 * Books in one of the user's folders, selected by MY_FOLDER and the session.
	 */
	public BookResponse getFolderBooks(Context ctx, long folderId, String userSid, int skip, int limit) throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		req.setProperty(connection, Attrs.SID.getValue(), userSid);
		req.setProperty(connection, Attrs.MY_FOLDER.getValue(), String.valueOf(folderId));
		return getBooks(connection, skip, limit, req, SortOrder.DEFAULT);
	}

	/**
	 * True only for the PUT_BOOK_TO_FOLDER_OK tag; every other tag, auth failure included, gives
	 * false without an exception.
	 */
	public boolean moveBookToFolder(Context ctx, long artId, long folderId, String userSid) throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.MOVE_BOOK_TO_FOLDER.getValue(), true);
		req.setProperty(connection, Attrs.SID.getValue(), userSid);
		req.setProperty(connection, Attrs.FOLDER.getValue(), String.valueOf(folderId));
		req.setProperty(connection, Attrs.ART.getValue(), String.valueOf(artId));

		Document document = req.getDocument(connection);
		Element root = document.getDocumentElement();
		return root.getTagName().equals(Attrs.PUT_BOOK_TO_FOLDER_OK.getValue());
	}

	/**
	 * Получаем книги автора, сгруппированные по сериям
	 *
	 * @param personId
	 * 			- id автора
	 * @return список книг (серий по автору)
	 * @throws LitresConnectionException
	 */
	public List<Sequence> getAuthorSequences(Context ctx, String personId) throws LitresConnectionException {
		TreeMap<String, List<Book>> sequencesTreeMap = new TreeMap<String, List<Book>>();
		BookResponse response = getByAuthor(ctx, 0, AUTHOR_MAX_BOOKS, personId, SortOrder.DEFAULT);
		List<Book> bookList = response.getBooks();

		// Books with the same sequence value share one list, in the order the reply listed them.
		for (Book book : bookList) {
			if (sequencesTreeMap.containsKey(book.getSequence())) {
				List<Book> books = sequencesTreeMap.get(book.getSequence());
				books.add(book);
			} else {
				List<Book> books = new ArrayList<Book>();
				books.add(book);
				sequencesTreeMap.put(book.getSequence(), books);
			}
		}

		List<Sequence> sequenceList = new LinkedList<Sequence>();
		Set<Map.Entry<String, List<Book>>> entrySet = sequencesTreeMap.entrySet();

		for (Map.Entry<String, List<Book>> entry : entrySet) {
			List<Book> list = entry.getValue();
			// Sorts each group by ascending sequence number; books 3, 1, 2 end as 1, 2, 3.
			// Collections.sort is stable, so equal numbers keep reply order.
			Collections.sort(list, new Comparator<Book>() {

				@Override
				public int compare(Book book1, Book book2) {
					// Compares instead of subtracting, so the result can't overflow for large
					// numbers.
					return book1.getSequenceNumber() < book2.getSequenceNumber() ? -1 : book1.getSequenceNumber() > book2
							.getSequenceNumber() ? 1 : 0;
				}
			});

			sequenceList.add(new Sequence(entry.getKey(), entry.getValue()));
		}

		return sequenceList;
	}

	/**
	 * Prepares a BOOKS query limited to the session's own books (MY=1). Callers add their filters
	 * and paging to the returned connection.
	 */
	private ClientConnection newMyBooksConnection(Context ctx, String userSid) throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.BOOKS.getValue(), true);
		req.setProperty(connection, Attrs.SID.getValue(), userSid);
		req.setProperty(connection, Attrs.MY.getValue(), "1");

		return connection;
	}

	/**
	 * Получает номера для смс-платежей
	 * 
	 * @return список стран для оплаты
	 * @throws LitresConnectionException
	 */
	public List<SmsCountry> getSmsNumbersInfo(Context ctx) throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		// Fetched without a session; the reply goes straight to the builder.
		ClientConnection connection = req.newConnection(RequestUrl.SMS_INFO.getValue(), false);
		Document document = req.getDocument(connection);
		return builder.buildSmsInfo(document);
	}

	public TopUpState getTopUpState(Context ctx, String paymentId) throws LitresConnectionException {
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.TOP_UP_CHECK.getValue(), true);
		req.setProperty(connection, Attrs.TOP_UP_ORDER_ID, paymentId);
		Document document = req.getDocument(connection);

		// The document's first child node, not getDocumentElement(), is cast to Element and handed
		// to the builder.
		return builder.buildTopUpState((Element) document.getFirstChild());
	}

	/**
	 * Запрашивает оплату с баланса моб телефона
	 * 
	 * @param sum
	 * @return идентификатор заказа на оплату с баланса моб телефона
	 * @throws LitresConnectionException
	 * @throws LoginException
	 * @throws MobileTopUpException
	 *             - ошибка с номером телефона, некорректный номер или
	 *             предыдущий платеж не подтвержден
	 */
	public String requestMobileTopUp(Context ctx, String sid, int sum, String phone) throws LitresConnectionException,
			LoginException, MobileTopUpException {
		// Sends the session, sum and phone, and returns the order id from the reply's
		// TOP_UP_ORDER_ID attribute, which is an empty string when absent.
		LitresRequest req = new LitresRequest(ctx);
		ClientConnection connection = req.newConnection(RequestUrl.MOBILE_TOP_UP.getValue(), true);
		req.setProperty(connection, Attrs.SID, sid);
		req.setProperty(connection, Attrs.SUM, String.valueOf(sum));
		req.setProperty(connection, Attrs.PHONE, phone);
		Document document = req.getDocument(connection);
		Element root = document.getDocumentElement();
		if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(ctx.getString(R.string.login_exc));
		}
		// Only a STATE of exactly "failed" is treated as an error; any other state returns the
		// order id.
		if ("failed".equals(root.getAttribute(Attrs.STATE.getValue()))) {
			try {
				// Error 2 maps to the incorrect-phone message and 5 to the
				// unconfirmed-previous-payment message; any other number gets the generic message.
				int errorCode = Integer.parseInt(root.getAttribute(Attrs.ERROR.getValue()));
				if (2 == errorCode) {
					throw new MobileTopUpException(ctx.getString(R.string.incorrect_phone_num));
				}

				if (5 == errorCode) {
					throw new MobileTopUpException(ctx.getString(R.string.previous_payment_not_confirmed));
				}

				throw new MobileTopUpException(ctx.getString(R.string.can_not_top_up_from_phone));
			} catch (NumberFormatException e) {
				// A missing or non-numeric error code is parsed as a NumberFormatException and
				// also gets the generic message.
				throw new MobileTopUpException(ctx.getString(R.string.can_not_top_up_from_phone));
			}
		}

		return root.getAttribute(Attrs.TOP_UP_ORDER_ID.getValue());
	}

	/**
	 * Активирует купон на электронную книгу
	 * 
	 * @param context
	 * @param userSid
	 * @param coupon
	 *            - код купона
	 * @return - true, если купон активирован
	 * @throws LitresConnectionException
	 * @throws LoginException
	 * @throws CouponActivationException
	 */
	public boolean activateCoupon(Context context, String userSid, String coupon) throws LitresConnectionException,
			LoginException, CouponActivationException {
		LitresRequest req = new LitresRequest(context);
		ClientConnection connection = req.newConnection(RequestUrl.ACTIVATE_COUPON.getValue(), true);
		req.setProperty(connection, Attrs.SID, userSid);
		req.setProperty(connection, Attrs.CODE, coupon);
		Document document = req.getDocument(connection);
		Element root = document.getDocumentElement();
		// Stays false for any root tag other than the OK, AUTH_FAIL and failed tags, so an unknown
		// reply returns false without throwing.
		boolean result = false;
		if (root.getTagName().equals(Attrs.ACTIVATE_COUPONE_OK.getValue())) {
			result = true;
		} else if (root.getTagName().equals(Attrs.AUTH_FAIL.getValue())) {
			throw new LoginException(context.getString(R.string.login_exc));
		} else if (root.getTagName().equals(Attrs.ACTIVATE_COUPONE_FAILED.getValue())) {
			throw new CouponActivationException(root.getAttribute(Attrs.ERROR.getValue()),context);
		}

		return result;
	}

	/**
	 * Выполняет слияние текущего аккаунта и связанного аккаунта, указываемого в
	 * login и passwd
	 * 
	 * @param userSid
	 *            - sid пользователя
	 * @param login
	 * @param password
	 * @return userSid единого пользователя
	 * @throws LitresConnectionException
	 * @throws AccountMergeException
	 *             - ошибка слияния аккаунтов
	 */
	public String mergeUsers(Context context, String userSid, String login, String password)
			throws LitresConnectionException, AccountMergeException {
		LitresRequest req = new LitresRequest(context);
		ClientConnection connection = req.newConnection(RequestUrl.MERGE_USERS.getValue(), true);
		req.setProperty(connection, Attrs.SID, userSid);
		req.setProperty(connection, Attrs.USER_LOGIN, login);
		req.setProperty(connection, Attrs.USER_PASSWD, password);
		Document document = req.getDocument(connection);
		Element root = document.getDocumentElement();
		// Left empty unless the reply is UNITE_USER_OK, so any tag other than the failure tag,
		// AUTH_FAIL included, returns "".
		String sid = "";
		if (root.getTagName().equals(Attrs.UNITE_USER_OK.getValue())) {
			sid = root.getAttribute(Attrs.SID.getValue());
		}

		if (root.getTagName().equals(Attrs.UNITE_USER_FAILED.getValue())) {
			throw new AccountMergeException(root.getAttribute(Attrs.ERROR.getValue()),context);
		}

		return sid;
	}

	/**
	 * Uses the applicationId field as the app id.
	 */
	public void registerDevice(Context context, String userSid, String registrationId, String macAddress, String lang) throws LitresConnectionException {
		registerDevice(context,userSid,registrationId,macAddress,lang,applicationId);
	}

	/**
	 * registers device token in litres server that used in GCM requests
	 *
	 * @param context
	 * @param sid - user sid from litres server or null
	 * @param registrationId device token obtained from GCM server
	 * @param appId application id at litres server
	 * @throws LitresConnectionException
	 */
	public void registerDevice(Context context, String sid, String registrationId, String macAddress, String lang,
                               int appId ) throws
			LitresConnectionException {
		LitresRequest req = new LitresRequest(context);
		ClientConnection connection = req.newConnection(RequestUrl.GCM_NOTIFICATION.getValue(), true);
		// The token and app id are always sent; SID and MAC only when non-empty; LANG always, as
		// given.
		req.setProperty(connection, Attrs.ACTION.getValue(), "store_device_key");
		req.setProperty(connection, Attrs.TOKEN, registrationId);
		req.setProperty(connection, Attrs.APP, String.valueOf(appId));
		if (!TextUtils.isEmpty(sid)) req.setProperty(connection, Attrs.SID, sid);
		if (!TextUtils.isEmpty(macAddress)) req.setProperty(connection, Attrs.MAC.getValue(), macAddress);
		req.setProperty(connection, Attrs.LANG, lang);

		// The reply body is read to the end and discarded; only a LitresConnectionException from
		// the request reaches the caller.
		InputStream is = req.getInputStream(connection);

		try {
			// If the GZIPInputStream constructor throws, the assignment does not happen, so the
			// unwrapped stream is what streamToString reads below.
			if(Utils.isSdkLessGingerbread()) {
				is = new GZIPInputStream(is);
			}
		} catch (IOException e) {
			// The IOException is printed only when LogDog.isDebug() is true and otherwise dropped.
			if(LogDog.isDebug()) {
				e.printStackTrace();
			}

		}
		LitresRequest.streamToString(is);
	}



    /**
     * Event code "3" marks a received notification.
     */
    public void trackNotificationReceived(Context context, String sid, String pushId) throws
            LitresConnectionException {
        trackNotification(context, sid, pushId, "3");
    }

    /**
     * Event code "2" marks an opened notification.
     */
    public void trackNotificationOpened(Context context, String sid, String pushId) throws LitresConnectionException {
        trackNotification(context, sid, pushId, "2");
    }

    /**
     * Event code "1" marks a dismissed notification.
     */
    public void trackNotificationDismissed(Context context, String sid, String pushId) throws LitresConnectionException {
        trackNotification(context, sid, pushId, "1");
    }

	/**
	 * regesters GCM notification response at Litres server
	 *
	 * @param context
	 * @param sid user session id
	 * @param pushId $id parameter passed in GCM notification
	 * @param event event code
	 * @throws LitresConnectionException
	 */
    public void trackNotification(Context context, String sid, String pushId, String event) throws
			LitresConnectionException {
        // Unlike registerDevice, the SID is skipped only for null, so an empty sid is still sent.
        LitresRequest req = new LitresRequest(context);
        ClientConnection connection = req.newConnection(RequestUrl.GCM_NOTIFICATION.getValue(), true);
        req.setProperty(connection, Attrs.ACTION.getValue(), "user_spam");
        req.setProperty(connection, Attrs.ID, pushId);
        req.setProperty(connection, Attrs.EVENT.getValue(), event);
        if (sid != null) {
            req.setProperty(connection, Attrs.SID, sid);
        }

        // As in registerDevice, the body is read fully and discarded, and a failed gzip wrap falls
        // back to the plain stream.
        InputStream is = req.getInputStream(connection);

        try {
			if(Utils.isSdkLessGingerbread()) {
				is = new GZIPInputStream(is);
			}
        } catch (IOException e) {
            if(LogDog.isDebug()) e.printStackTrace();
        }
        LitresRequest.streamToString(is);
    }

    /**
     * "&" must be replaced first, or the entities added by later steps would be escaped again. For
     * example, a<"b" becomes a&lt;&quot;b&quot;, while doing "<" first would end as &amp;lt;.
     */
    public static String quoteXML(String xml) {
        // replaceAll takes a regex and a replacement string, but none of these patterns has regex
        // metacharacters and no replacement has '$' or '\', so each call replaces literally.
        return xml.replaceAll("&","&amp;")
                  .replaceAll("<","&lt;")
                  .replaceAll(">","&gt;")
                  .replaceAll("\"","&quot;")
                  .replaceAll("'","&apos;");
    }

}
