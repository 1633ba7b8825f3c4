/*
 * Turns DOM documents parsed from the catalog server into client entity objects. These include
 * genre trees, collections, the session user, book lists with media, reviews, authors, bookmark
 * selections, payment-processing parameters, top-up state, SMS payment trees and card-payment
 * results. Each build method takes a Document or Element, finds nodes with getElementsByTagName or
 * child-node loops, and fills a new entity through small private setters that each read one
 * attribute or child text. The text helpers return "" when a tag is absent, so missing text fields
 * come out empty rather than null. The static dateFormat is the only shared state. Numeric
 * attributes parsed without a surrounding catch let NumberFormatException escape to the caller.
 */
package ru.calvovel.android.catalit.client;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.calvovel.android.catalit.client.entities.Author;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.catalit.client.entities.BookMedia;
import ru.calvovel.android.catalit.client.entities.BookResponse;
import ru.calvovel.android.catalit.client.entities.BookmarkResponse;
import ru.calvovel.android.catalit.client.entities.CardPaymentResponse;
import ru.calvovel.android.catalit.client.entities.Collection;
import ru.calvovel.android.catalit.client.entities.Genre;
import ru.calvovel.android.catalit.client.entities.MarkupSelection;
import ru.calvovel.android.catalit.client.entities.ProcessingResponse;
import ru.calvovel.android.catalit.client.entities.Review;
import ru.calvovel.android.catalit.client.entities.SessionUser;
import ru.calvovel.android.catalit.client.entities.TopUpState;
import ru.calvovel.android.catalit.client.entities.sms.Operator;
import ru.calvovel.android.catalit.client.entities.sms.SmsCountry;
import ru.calvovel.android.catalit.client.entities.sms.SmsNumber;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;

public class EntityBuilder{
	private static final String TAG = "EntityBuilder";
	/**
	 * Shared by every EntityBuilder instance and used by buildSessionUser and buildReviewList. It
	 * reads a date plus a 24-hour time to the second in the device's default time zone.
	 * SimpleDateFormat instances keep mutable state while parsing.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public EntityBuilder() {}


	/**
	 * Each element child of the root becomes a top-level Genre, and buildGenre fills it and
	 * recurses into its element children, so the list mirrors the XML nesting. Text and comment
	 * nodes between elements are skipped. The result is an empty list, never null, when there is
	 * no root or the root has no element children.
	 */
	public ArrayList<Genre> buildGenresTree(Document doc){
		ArrayList<Genre> genreList = new ArrayList<Genre>();
		
		Element root=doc.getDocumentElement();
		if (root!=null){
			NodeList nl = root.getChildNodes();
			for(int i=0; i<nl.getLength(); i++){
				if (nl.item(i).getNodeType()==Node.ELEMENT_NODE){
					Genre child = new Genre();
					genreList.add(child);
					// The child is already in the list, but it is the same object, so filling it
					// after adding still shows up in the result.
					this.buildGenre(child, nl.item(i));
				}
			}
			return genreList;
		}
		return genreList;
	}

	
	/**
	 * Fills the given genre in place and returns that same object. Title and token use
	 * getAttribute, which gives "" when absent. A present but non-numeric id becomes 0, while an
	 * absent id leaves Genre's default. Recursion depth equals the nesting depth of the genre
	 * elements.
	 */
	private Genre buildGenre(Genre genre, Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE){
			Element elem = (Element)node;
			genre.setTitle(elem.getAttribute(Attrs.TITLE.getValue()));
			if(elem.hasAttribute(Attrs.ID.getValue())){
				try{
					genre.setId(Integer.parseInt(elem.getAttribute(Attrs.ID.getValue())));
				}catch(NumberFormatException e){
					genre.setId(0);
				}
			}
			genre.setToken(elem.getAttribute(Attrs.TOKEN.getValue()));
			if(node.hasChildNodes()){
				NodeList nl = node.getChildNodes();
				for(int i = 0; i < nl.getLength(); i++){
					if (nl.item(i).getNodeType()==Node.ELEMENT_NODE){
						Genre child = new Genre();
						genre.addChild(child);
						this.buildGenre(child, nl.item(i));
					}
				}
			}
		}
		return genre;
	}

	   /**
	    * Only the first element child of the root is turned into a Collection; any later siblings
	    * are ignored. The result is null when the root is missing or has no element child.
	    */
	   public Collection buildCollection(Document doc) {
		   Element root=doc.getDocumentElement();
			if (root!=null){
				NodeList nl = root.getChildNodes();
				for(int i=0; i<nl.getLength(); i++){
					if (nl.item(i).getNodeType()==Node.ELEMENT_NODE){
						return buildCollection(nl.item(i));
					}
				}
			}
			return null;
		}

	/**
	 * The NAME attribute is stored as the title. ID and ITEMS_LEFT are parsed only when present,
	 * and a non-numeric value is logged and replaced by 0 instead of throwing. The result is null
	 * for any node that is not an element.
	 */
	Collection buildCollection(Node node) {
		if(node.getNodeType() != Node.ELEMENT_NODE) return null;
			Element elem = (Element)node;
		Collection collection = new Collection();
		collection.setTitle(elem.getAttribute(Attrs.NAME.getValue()));
		if(elem.hasAttribute(Attrs.ID.getValue())){
			try{
				collection.setId(Integer.parseInt(elem.getAttribute(Attrs.ID.getValue())));
			}catch(NumberFormatException e){
				LogDog.logError(TAG, "can't parse id, elem=" + elem.toString(), e);
				collection.setId(0);
			}
		}
		if(elem.hasAttribute(Attrs.ITEMS_LEFT.getValue())){
			try{
				collection.setItemsLeft(Integer.parseInt(elem.getAttribute(Attrs.ITEMS_LEFT.getValue())));
			}catch(NumberFormatException e){
				LogDog.logError(TAG, "can't parse items_left, elem=" + elem.toString(), e);
				collection.setItemsLeft(0);
			}
		}
		return collection;
	}

	/**
	 * The user object is created from SID first, but it is dropped and null returned whenever
	 * USER_ID is absent or empty, so callers must treat null as no signed-in user. A non-numeric
	 * USER_ID throws NumberFormatException. CAN_REBILL counts as true only for exactly "1".
	 */
	SessionUser buildSessionUser(Document doc) throws LitresConnectionException {
		Element root = doc.getDocumentElement();
		SessionUser user = new SessionUser(root.getAttribute(Attrs.SID.getValue()));
		String userId = root.getAttribute(Attrs.USER_ID.getValue());
		if(userId.length() == 0) user = null;
		else{
			user.setUserId(Integer.parseInt(root.getAttribute(Attrs.USER_ID.getValue())));
			user.setFirstName(root.getAttribute(Attrs.FIRST_NAME_TAG.getValue()));
			user.setMiddleName(root.getAttribute(Attrs.MIDDLE_NAME_TAG.getValue()));
			user.setLastName(root.getAttribute(Attrs.LAST_NAME_TAG.getValue()));
			user.setMail(root.getAttribute(Attrs.MAIL.getValue()));
			user.setPhone(root.getAttribute(Attrs.PHONE.getValue()));
			user.setSite(root.getAttribute(Attrs.WWW.getValue()));
			user.setCity(root.getAttribute(Attrs.CITY.getValue()));

			user.setCanRebill("1".equals(root.getAttribute(Attrs.CAN_REBILL.getValue())));
			user.setBirthDay(root.getAttribute(Attrs.BIRTH_DAY.getValue()));
			user.setMale(root.getAttribute(Attrs.MALE.getValue()));

			if (root.hasAttribute(Attrs.READER_SUBSCRIPTION.getValue())) {
				String subscriptDate = root.getAttribute(Attrs.READER_SUBSCRIPTION.getValue());
				try {
					// The date is stored as epoch milliseconds. DateFormat.parse(String) only
					// needs a matching prefix, so characters after the seconds are ignored. A
					// value that does not parse prints a stack trace and leaves the subscription
					// unset.
					Date date = dateFormat.parse(subscriptDate);
					user.setSubscription(date.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return user;
	}

	/**
	 * getElementsByTagName searches all descendants, so book elements are found at any depth, in
	 * document order. Page and record counts come from root attributes before the books are read.
	 * A book whose TYPE attribute is missing or non-numeric throws and aborts the whole list,
	 * since getAttribute then gives "" or text that parseInt rejects.
	 */
	BookResponse buildBookList(Document doc) {
		Element root = doc.getDocumentElement();
		BookResponse bookResponse = new BookResponse();
		if (root!=null){
			setBookRespPages(root, bookResponse);
			setBookRespRecords(root, bookResponse);
			
			NodeList bookNodeList = root.getElementsByTagName(Attrs.FB2_BOOK.getValue());
			for (int i=0; i<bookNodeList.getLength(); i++){

				Element bookEl = (Element) bookNodeList.item(i);
				//	don't return DRMs
				if(isDrm(bookEl)) continue;
				
				Book book = new Book();
				book.setType(Integer.parseInt(bookEl.getAttribute(Attrs.TYPE.getValue())));
				// Media files are collected for PDF and audio books, and the reader nickname only
				// for audio books.
				if(book.getType() == Book.TYPE_PDF || book.getType() == Book.TYPE_AUDIO) buildMedia(book, bookEl);
				if(book.getType() == Book.TYPE_AUDIO) buildReader(book, bookEl);
				setBookHubId(book, bookEl);
				setBookTrialId(book,bookEl);
				setBookFileSize(book, bookEl);
				setBookTextSize(book, bookEl);
				book.setCoverUrl(bookEl.getAttribute(Attrs.COVER_PREVIEW.getValue()));
				book.setBigCoverUrl(bookEl.getAttribute(Attrs.COVER.getValue()));
				setBookPrice(book, bookEl);
				setRating(book, bookEl);
				setBookHasTrial(book, bookEl);
				setTitleInfo(book, bookEl);
				setDocumentInfo(book,bookEl);
				setPublisher(book, bookEl);
				// Annotation text is the flattened content of the first ANNOTATION element, with a
				// newline after each paragraph element (see getNodeTextContent).
				book.setAnnotation(getFirstElementText(bookEl, Attrs.ANNOTATION.getValue()));
				setBookInappName(book, bookEl);
				setBookInappPrice(book, bookEl);
				setImageNumber(book, bookEl);
				setBookCategories(book, bookEl);
				setCopyright(book, bookEl);
				book.setYear(getFirstElementText(bookEl, Attrs.DATE.getValue()));
				// Stored as the raw attribute string, or "" when the attribute is missing.
				book.setValidTill(bookEl.getAttribute("valid_till"));
				bookResponse.addBook(book);
			}
		}
		return bookResponse;
	}

	/**
	 * Walks every FILES element under the book and treats each element child as a file group.
	 * Every group must carry a numeric GROUP_ID, or parseInt throws. Only the listed PDF and audio
	 * group ids are kept, and each FILE element in such a group becomes one BookMedia tagged with
	 * that group id. FILE ID and SIZE are required numbers, while a malformed duration only prints
	 * a trace and leaves the duration at its default.
	 */
	private void buildMedia(Book book, Element el) {
		NodeList filesNodeList = el.getElementsByTagName(Attrs.FILES.getValue());
		for(int i = 0; i < filesNodeList.getLength(); i++){
			Node groupNode = filesNodeList.item(i);
			NodeList groupNodeList = groupNode.getChildNodes();
			for(int j = 0; j < groupNodeList.getLength(); j++){
				if (groupNodeList.item(j).getNodeType() == Node.ELEMENT_NODE) {
					Element groupElement = (Element)groupNodeList.item(j);

					int groupId = Integer.parseInt(groupElement.getAttribute(Attrs.GROUP_ID.getValue()));
					// only these file groups are collected as book media
					if(groupId == BookMedia.PDF_BOOK_GROUP_ID
						|| groupId == BookMedia.PDF_BOOK_TRIAL_GROUP_ID
						|| groupId == BookMedia.AUDIO_BOOK_MP3_64
						|| groupId == BookMedia.AUDIO_BOOK_MP3_128
						|| groupId == BookMedia.AUDIO_BOOK_MP3_192
						|| groupId == BookMedia.AUDIO_BOOK_MP4_16
						|| groupId == BookMedia.AUDIO_BOOK_MP4_32
						|| groupId == BookMedia.AUDIO_BOOK_MP4_64
					){
						NodeList fileNodeList = groupElement.getElementsByTagName(Attrs.FILE.getValue());
						for(int k = 0; k < fileNodeList.getLength(); k++){
							Element fileElement = (Element)fileNodeList.item(k);
							BookMedia bookMedia = new BookMedia();
							bookMedia.setMediaId(Integer.parseInt(fileElement.getAttribute(Attrs.ID.getValue())));
							bookMedia.setFilename(fileElement.getAttribute(Attrs.FILENAME.getValue()));
							bookMedia.setMimeType(fileElement.getAttribute(Attrs.MIME_TYPE.getValue()));
							bookMedia.setFileDescription(fileElement.getAttribute(Attrs.FILE_DESCRIPTION.getValue()));
							try{
								if(fileElement.hasAttribute(Attrs.FILE_DURATION.getValue()))
									bookMedia.setDuration(Integer.parseInt(fileElement.getAttribute(Attrs.FILE_DURATION.getValue())));
							}catch(NumberFormatException e){
								e.printStackTrace();
							}
							bookMedia.setSize(Long.parseLong(fileElement.getAttribute(Attrs.SIZE.getValue())));
							bookMedia.setGroupId(groupId);
							bookMedia.setBookHubId(book.getHubId());
							book.addBookMedia(bookMedia);
						}
					}					
				}
			}
		}
	}


	/**
	 * An absent or empty PAGES attribute leaves the page count unset. Any other non-numeric text
	 * throws NumberFormatException.
	 */
	private void setBookRespPages(Element root, BookResponse bookResponse) {
		if(root.hasAttribute(Attrs.PAGES.getValue())) {
			if (!root.getAttribute(Attrs.PAGES.getValue()).equals(""))
			bookResponse.setPageCount(Integer.parseInt(root.getAttribute(Attrs.PAGES.getValue())));
		}
	}

	/**
	 * Same rule as the page count: absent or empty leaves records unset, other non-numeric text
	 * throws.
	 */
	private void setBookRespRecords(Element root, BookResponse bookResponse) {
		if(root.hasAttribute(Attrs.RECORDS.getValue())) {
			if (!root.getAttribute(Attrs.RECORDS.getValue()).equals("")) {
				bookResponse.setRecords(Integer.parseInt(root.getAttribute(Attrs.RECORDS.getValue())));
			}
		}
	}

	/**
	 * Values such as "0", "true" or "" all count as non-DRM; only the exact string "1" marks a
	 * book as DRM.
	 */
	private boolean isDrm(Element bookEl) {
		return (bookEl.hasAttribute(Attrs.DRM.getValue()) && "1".equals(bookEl.getAttribute(Attrs.DRM.getValue())));
	}

	/**
	 * A present TRIAL_ID must be numeric; even an empty value throws, because Long.parseLong("")
	 * rejects it.
	 */
	private void setBookTrialId(Book book, Element el) {
		if (el.hasAttribute(Attrs.TRIAL_ID.getValue())) {
			book.setTrialId(Long.parseLong(el.getAttribute(Attrs.TRIAL_ID.getValue())));
		}
	}


	/**
	 * Only the first PUBLISH_INFO element is read. Its PUBLISHER text is set first and the YEAR
	 * text is then appended through Book.appendPublisherInfo. With no PUBLISH_INFO the field
	 * becomes "".
	 */
	private void setPublisher(Book book, Element bookEl) {
		NodeList publisherNodeList = bookEl.getElementsByTagName(Attrs.PUBLISH_INFO.getValue());
		if(publisherNodeList.getLength() == 0) {
			book.setPublisherInfo("");
		} else {
			Element publisherEl = (Element)publisherNodeList.item(0);
			book.setPublisherInfo(getFirstElementText(publisherEl, Attrs.PUBLISHER.getValue()));
			book.appendPublisherInfo(getFirstElementText(publisherEl, Attrs.YEAR.getValue()));
		}
	}

	/**
	 * A present HUB_ID must parse as a long, or NumberFormatException escapes to buildBookList.
	 */
	private void setBookHubId(Book book, Element el) {
		if (el.hasAttribute(Attrs.HUB_ID.getValue())) {
			book.setHubId(Long.parseLong(el.getAttribute(Attrs.HUB_ID.getValue())));
		}
	}

	/**
	 * Unlike most numeric setters here, a malformed rating does not throw; it is stored as 0. An
	 * absent RATING attribute leaves the book's default.
	 */
	private void setRating(Book book, Element el) {
		if (el.hasAttribute(Attrs.RATING.getValue())) {
			int rating = 0;
			try{
				rating = Integer.parseInt(el.getAttribute(Attrs.RATING.getValue()));
			}catch(NumberFormatException e){}
			book.setRating(rating);
		}
	}

	/**
	 * ZIP_SIZE is parsed as a long when present; malformed text throws.
	 */
	private void setBookFileSize(Book book, Element el) {
		if (el.hasAttribute(Attrs.ZIP_SIZE.getValue())) {
			book.setFileSize(Long.parseLong(el.getAttribute(Attrs.ZIP_SIZE.getValue())));
		}
	}




	/**
	 * CHARS is parsed as a long when present; malformed text throws.
	 */
	private void setBookTextSize(Book book, Element el) {
		if (el.hasAttribute(Attrs.CHARS.getValue())) {
			book.setTextSize(Long.parseLong(el.getAttribute(Attrs.CHARS.getValue())));
		}
	}

	/**
	 * Any non-zero integer means true, so "2" and "1" give true and "0" gives false. Non-numeric
	 * text throws.
	 */
	private void setBookHasTrial(Book book, Element bookEl) {
		if(bookEl.hasAttribute(Attrs.HAS_TRIAL.getValue())){
			book.setHasTrial(Integer.parseInt(bookEl.getAttribute(Attrs.HAS_TRIAL.getValue())) != 0);
		}

	}

	/**
	 * Double.parseDouble accepts decimals such as "99.90"; an empty or non-numeric price throws.
	 */
	private void setBookPrice(Book book, Element el) {
		if (el.hasAttribute(Attrs.PRICE.getValue())) {
			book.setPrice(Double.parseDouble(el.getAttribute(Attrs.PRICE.getValue())));
		}
	}

	/**
	 * Uses the first TITLE_INFO element found anywhere inside the book and sets nothing when there
	 * is none. Sequence name and number both come from the first SEQUENCE element. The number is
	 * set only when non-empty, and Integer.valueOf throws on text such as "2a".
	 */
	private void setTitleInfo(Book book, Element el) {
		Element titleInfo = (Element)el.getElementsByTagName(Attrs.TITLE_INFO.getValue()).item(0);
		if(titleInfo == null)return;
		// The search is recursive, so every AUTHOR element nested anywhere inside TITLE_INFO
		// becomes an author.
		this.setAuthor(book, titleInfo.getElementsByTagName(Attrs.AUTHOR.getValue()));
		book.setTitle(getFirstElementText(titleInfo, Attrs.BOOK_TITLE.getValue()));
		book.setSequence(getFirstElementAttributeValue(titleInfo, Attrs.SEQUENCE.getValue(), Attrs.NAME.getValue()));
		String seqNum = getFirstElementAttributeValue(titleInfo, Attrs.SEQUENCE.getValue(), Attrs.NUMBER.getValue());
		if(seqNum.length()>0) book.setSequenceNumber(Integer.valueOf(seqNum));
	}
	
	/**
	 * The book id is the text of the first ID element inside the first DOCUMENT_INFO. Without a
	 * DOCUMENT_INFO element the id is left unset.
	 */
	private void setDocumentInfo(Book book, Element el) {
		if(el.getElementsByTagName(Attrs.DOCUMENT_INFO.getValue()).getLength() == 0) return;
		Element documentInfo = (Element)el.getElementsByTagName(Attrs.DOCUMENT_INFO.getValue()).item(0);
		book.setBookId(getFirstElementText(documentInfo, Attrs.ID.getValue()));
	}

	/**
	 * Names and author id are read from child element text, each "" when missing. buildFullName is
	 * called only after the three name setters, so it sees the values filled here.
	 */
	private void setAuthor(Book book, NodeList authorNodeList) {
		for(int i = 0; i < authorNodeList.getLength(); i++){
			Element authorEl = (Element)authorNodeList.item(i);
			Author author = new Author();
			author.setFirstName(this.getFirstElementText(authorEl, Attrs.FIRST_NAME_TAG.getValue()));
			author.setLastName(this.getFirstElementText(authorEl, Attrs.LAST_NAME_TAG.getValue()));
			author.setMiddleName(this.getFirstElementText(authorEl, Attrs.MIDDLE_NAME_TAG.getValue()));
			author.setAuthorId(this.getFirstElementText(authorEl, Attrs.ID.getValue()));
			author.setFullName(Author.buildFullName(author));
			book.addAuthor(author);
		}
	}

	/**
	 * The in-app name is left unset, not set to "", when the attribute is absent.
	 */
	private void setBookInappName(Book book, Element el) {
		if (el.hasAttribute(Attrs.INAPP_NAME.getValue())) {
			book.setInappName(el.getAttribute(Attrs.INAPP_NAME.getValue()));
		}
	}

	/**
	 * A malformed in-app price prints a stack trace and leaves the price unset, instead of
	 * throwing as setBookPrice does.
	 */
	private void setBookInappPrice(Book book, Element el) {
		if (el.hasAttribute(Attrs.INAPP_PRICE.getValue())) {
			try {
				book.setInappPrice(Double.valueOf(el.getAttribute(Attrs.INAPP_PRICE.getValue())));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A malformed IMAGES value prints a stack trace and leaves the image count unset.
	 */
	private void setImageNumber(Book book, Element el){
		if(el.hasAttribute(Attrs.IMAGES.getValue())){
			try{
					book.setImageNumber(Integer.parseInt(el.getAttribute(Attrs.IMAGES.getValue())));
			}catch (NumberFormatException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the first CATEGORIES element is used, and every CATEGORY_ITEM beneath it with a numeric
	 * ID is added in document order. Items with a non-numeric ID are logged and skipped.
	 */
	private void setBookCategories(Book book, Element element) {
		Element categoriesElement;
		NodeList nodeList = element.getElementsByTagName(Attrs.CATEGORIES.getValue());
		if(nodeList.getLength() > 0){
			 categoriesElement = (Element)nodeList.item(0);
			NodeList categoryList = categoriesElement.getElementsByTagName(Attrs.CATEGORY_ITEM.getValue());
			for(int i = 0; i<categoryList.getLength(); i++){
				int categoryId;
				Element categoryElement = (Element)categoryList.item(i);
				// The braceless if guards the whole try/catch statement, so items without an ID
				// attribute are skipped silently.
				if(categoryElement.hasAttribute(Attrs.ID.getValue()))
				try{
					categoryId = Integer.valueOf(categoryElement.getAttribute(Attrs.ID.getValue()));
					book.addCategory(categoryId);
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Only the NICKNAME text of the first READER element is kept. No READER element leaves the
	 * reader name unset.
	 */
	private void buildReader(Book book, Element el) {
		NodeList nodeList = el.getElementsByTagName(Attrs.READER.getValue());
		if ( nodeList.getLength() > 0) {
			Element reader = (Element)nodeList.item(0);
			book.setReaderName(getFirstElementText(reader, Attrs.NICKNAME.getValue()));
		}
	}


	private void setCopyright(Book book, Element el) {
		book.setCopyright(el.getAttribute(Attrs.COPYRIGHT.getValue()));
	}

	/**
	 * Returns "" when no descendant has the tag. Otherwise it returns the flattened text of the
	 * first match in document order, which may be nested deeper than a direct child.
	 */
	private String getFirstElementText(Element element, String tagName){
		if(element.getElementsByTagName(tagName).getLength() == 0) return "";
		return this.getNodeTextContent(element.getElementsByTagName(tagName).item(0));
	}

	/**
	 * The tag and attribute both come from the first matching descendant. The result is "" both
	 * when the tag is absent and when it has no such attribute.
	 */
	private String getFirstElementAttributeValue(Element element, String tagName, String attrName){
		if(element.getElementsByTagName(tagName).getLength() == 0) return "";
		return ((Element)element.getElementsByTagName(tagName).item(0)).getAttribute(attrName);
	}

	/**
	 * Concatenates the node values of all descendants depth-first, adding "\n" after every
	 * PARAGRAPH element. For example, a node holding two PARAGRAPH elements with texts a and b
	 * yields "a\nb\n". Attribute values are not included because getChildNodes does not return
	 * attributes.
	 */
	private String getNodeTextContent(Node node){
		StringBuilder builder = new StringBuilder();
		NodeList childList = node.getChildNodes();
		for(int j=0; j<childList.getLength(); j++){
			Node child = childList.item(j);
			// Text, CDATA and comment nodes all have non-null node values, so comment text is
			// included as well. Element nodes return null and contribute only through the
			// recursion.
			if(child.getNodeValue() != null) builder.append(child.getNodeValue());
			if(child.hasChildNodes()) builder.append(getNodeTextContent(child));
			if(Node.ELEMENT_NODE == child.getNodeType()){
				if(child.getNodeName().equals(Attrs.PARAGRAPH.getValue()))builder.append("\n");
			}
		}
		return builder.toString();
	}


	/**
	 * Collects every RECENSE element anywhere under the root and skips those with no attributes at
	 * all. Numeric ids that are present but malformed throw out of this method. A missing ADDED
	 * attribute gives "", which fails to parse and is logged, leaving the date unset. The review
	 * text is the flattened content of the first HIDDEN element.
	 */
	List<Review> buildReviewList(Document doc) {
		Element root=doc.getDocumentElement();
		List<Review> reviewList = new ArrayList<Review>();
		NodeList reviewNodeList = root.getElementsByTagName(Attrs.RECENSE.getValue());
		for (int i=0; i<reviewNodeList.getLength(); i++){
			if (reviewNodeList.item(i).hasAttributes()){
				Review rev = new Review();
				Element revEl = (Element)reviewNodeList.item(i);
				this.setRevId(rev, revEl);
				this.setUserId(rev, revEl);
				this.setAnswerTo(rev, revEl);
				String revDateStr = revEl.getAttribute(Attrs.ADDED.getValue());
				if (revDateStr!=null){
					try{
						rev.setAddedDate(dateFormat.parse(revDateStr));
					}catch(ParseException e){
						Log.i("review data parse error", revDateStr);
					}
				}
				rev.setUserLogin(revEl.getAttribute(Attrs.LOGIN.getValue()));
				rev.setCaption(revEl.getAttribute(Attrs.CAPTION.getValue()));
				rev.setText(this.getFirstElementText(revEl, Attrs.HIDDEN.getValue()));
				reviewList.add(rev);
			}
		}
		return reviewList;
	}

	/**
	 * An absent ID leaves the review's default; present but non-numeric text throws.
	 */
	private void setRevId(Review rev, Element el) {
		if (el.hasAttribute(Attrs.ID.getValue())) {
			rev.setId(Integer.parseInt(el.getAttribute(Attrs.ID.getValue())));
		}
	}

	/**
	 * The USER attribute holds the numeric user id; malformed text throws.
	 */
	private void setUserId(Review rev, Element el) {
		if (el.hasAttribute(Attrs.USER.getValue())) {
			rev.setUserId(Integer.parseInt(el.getAttribute(Attrs.USER.getValue())));
		}
	}

	/**
	 * ANSWER_TO is parsed when present, so an absent attribute leaves the review's default value.
	 */
	private void setAnswerTo(Review rev, Element el) {
		if (el.hasAttribute(Attrs.ANSWER_TO.getValue())) {
			rev.setAnswerTo(Integer.parseInt(el.getAttribute(Attrs.ANSWER_TO.getValue())));
		}
	}

	/**
	 * Each SUBJECT element anywhere under the root becomes one Author. Unlike setAuthor, the id
	 * comes from the element's ID attribute rather than child text. Every SUBJECT is expected to
	 * contain a MAIN element; without one, getFirstChild returns null and the show-name lookup
	 * throws NullPointerException.
	 */
	List<Author> buildAuthor(Document doc) {
		Element root = doc.getDocumentElement();
		List<Author> authList = new ArrayList<Author>();
		NodeList authNodeList = root.getElementsByTagName(Attrs.SUBJECT.getValue());
		for (int i = 0; i < authNodeList.getLength(); i++) {
			Author author = new Author();
			Element authorEl = (Element) authNodeList.item(i);
			author.setShowName(this.getFirstElementText(getFirstChild(authorEl, Attrs.MAIN.getValue()),
									Attrs.TITLE.getValue()));
			author.setFirstName(this.getFirstElementText(authorEl, Attrs.FIRST_NAME_TAG.getValue()));
			author.setLastName(this.getFirstElementText(authorEl, Attrs.LAST_NAME_TAG.getValue()));
			author.setMiddleName(this.getFirstElementText(authorEl, Attrs.MIDDLE_NAME_TAG.getValue()));
			author.setFullName(Author.buildFullName(author));
			author.setAuthorId(authorEl.getAttribute(Attrs.ID.getValue()));
			author.setPhotoUrl(this.getFirstElementText(authorEl, Attrs.PHOTO.getValue()));
			author.setDescription(this.getFirstElementText(authorEl, Attrs.TEXT_DESCR_HTML.getValue()));
			authList.add(author);
		}
		return authList;
	}

	/**
	 * Returns the first descendant with the tag, which need not be a direct child. NodeList.item
	 * returns null when there are no matches.
	 */
	private Element getFirstChild(Element authorEl, String tagName) {
		return (Element)authorEl.getElementsByTagName(tagName).item(0);
	}

	/**
	 * LOCK_ID is copied from the root, and every SELECTION_TAG element under it becomes one
	 * MarkupSelection. A malformed GROUP prints a trace and leaves the group at its default.
	 */
	BookmarkResponse buildBookmarkResponse(Element root) {
		BookmarkResponse bookmarkResponse = new BookmarkResponse();
		bookmarkResponse.setLockId(root.getAttribute(Attrs.LOCK_ID.getValue()));
		NodeList selectionNodeList = root.getElementsByTagName(Attrs.SELECTION_TAG.getValue());
		List<MarkupSelection> markupSelectionList = new ArrayList<MarkupSelection>();

		for (int i=0; i<selectionNodeList.getLength(); i++){
			Element childEl = (Element)selectionNodeList.item(i);
			MarkupSelection selection = new MarkupSelection();
			selection.setBookId(childEl.getAttribute(Attrs.ART_ID.getValue()));
			selection.setLastUpdate(childEl.getAttribute(Attrs.LAST_UPDATE.getValue()));
			selection.setTitle(childEl.getAttribute(Attrs.TITLE.getValue()));
			// The DOM parser has already decoded entities once, so the selection attribute arrives
			// still escaped. It is decoded a second time here; the selection text below is
			// handled the same way.
			selection.setSelection(unquoteXML(childEl.getAttribute(Attrs.SELECTION.getValue())));
			try{
				selection.setGroup(Integer.valueOf(childEl.getAttribute(Attrs.GROUP.getValue())));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			NodeList noteNode = childEl.getElementsByTagName(Attrs.NOTE.getValue());
			// Note text is built only when exactly one NOTE element exists. Each direct PARAGRAPH
			// child adds its own text nodes plus "\n", and each EMPTY_LINE adds "\n". For example,
			// paragraph a, an empty line, then paragraph b give "a\n\nb\n". Text inside elements
			// nested within a paragraph is dropped.
			if (noteNode.getLength() == 1) {
				NodeList nodeList = noteNode.item(0).getChildNodes();
				String text = "";
				for (int j = 0; j < nodeList.getLength(); j++ ) {
					Node child = nodeList.item(j);
					if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(Attrs.PARAGRAPH.getValue())) {
						NodeList paraChild = child.getChildNodes();
						for(int k = 0; k < paraChild.getLength(); k++ ) {
							if(paraChild.item(k).getNodeType() == Node.TEXT_NODE)
								text +=  paraChild.item(k).getNodeValue();
						}
						text += "\n";
					} else if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(Attrs.EMPTY_LINE.getValue())) {
						text += "\n";
					}
				}
				selection.setNoteText(text);
			}
			NodeList extractNodeList = childEl.getElementsByTagName(Attrs.EXTRACT.getValue());

			// Location and selection text are read only when there is exactly one EXTRACT element;
			// with zero or several, both stay unset.
			if (extractNodeList != null && extractNodeList.getLength() == 1) {
				selection.setOriginalLocation(((Element)extractNodeList.item(0)).getAttribute(Attrs.ORIGINAL_LOCATION.getValue()));
				String selectionText = ((Element)extractNodeList.item(0)).getAttribute(Attrs.SELECTION_TEXT.getValue());
				selection.setSelectionText(unquoteXML(selectionText));
			}


			markupSelectionList.add(selection);
		}
		bookmarkResponse.setMarkupSelectionList(markupSelectionList);

		return bookmarkResponse;
	}

	/**
	 * The url, method, name, order id and term url come from the text of the first matching
	 * descendant of each tag. Each PARAM element becomes one map entry keyed by its NAME
	 * attribute, so a repeated name keeps the last value. The value joins the PARAM's direct text
	 * nodes and is "" when the element has a SUBSTITUTE attribute.
	 */
	ProcessingResponse buildProcessingParams(Element el) {
		ProcessingResponse response = new ProcessingResponse();
		response.url = getFirstElementText(el, Attrs.URL.getValue());
		response.method = getFirstElementText(el, Attrs.METHOD.getValue());
		response.name = getFirstElementText(el, Attrs.NAME.getValue());
		response.orderId = getFirstElementText(el, Attrs.ORDER_ID.getValue());
		response.termUrl = getFirstElementText(el, Attrs.TERM_URL.getValue());
		HashMap<String,String> params = new HashMap<String,String>();
		NodeList nodeList = el.getElementsByTagName(Attrs.PARAM.getValue());
		for (int i = 0; i < nodeList.getLength(); i++){
			Element childEl = (Element) nodeList.item(i);
			String nameVal = "";
			if(!childEl.hasAttribute(Attrs.SUBSTITUTE.getValue())){
				NodeList subChild = childEl.getChildNodes();
				for(int j = 0; j<subChild.getLength(); j++){
					if(subChild.item(j).getNodeType() == Node.TEXT_NODE)
						nameVal += subChild.item(j).getNodeValue();
				}
			}
			params.put(childEl.getAttribute(Attrs.NAME.getValue()),nameVal);
		}
		response.params = params;
		return response;
	}

	/**
	 * Fields are filled only when the element is a PAYORDER_PROCESSING_CHECK. Any other element
	 * yields an empty TopUpState. The account is parsed only when non-empty, and non-numeric text
	 * throws.
	 */
	TopUpState buildTopUpState(Element el) {
		TopUpState response = new TopUpState();
		if (el.getTagName().equals(Attrs.PAYORDER_PROCESSING_CHECK.getValue())) {
			response.status = el.getAttribute(Attrs.STATE.getValue());
			String account = el.getAttribute(Attrs.ACCOUNT.getValue());
			if(account != null && account.length()>0) response.account = Double.parseDouble(account);

		}
		return response;
	}


	/**
	 * Every COUNTRY element anywhere under the root becomes one SmsCountry with caption, code and
	 * money. buildOperators then fills that country's operators.
	 */
	List<SmsCountry> buildSmsInfo(Document doc) {
		Element root = doc.getDocumentElement();
		List<SmsCountry> smsCountryList= new ArrayList<SmsCountry>();
		NodeList countryNodeList =  root.getElementsByTagName(Attrs.COUNTRY.getValue());
		for(int i = 0; i < countryNodeList.getLength(); i++){
			Element countryEl = (Element)countryNodeList.item(i);
			SmsCountry smsCountry = new SmsCountry();
			smsCountry.setCaption(countryEl.getAttribute(Attrs.CAPTION.getValue()));
			smsCountry.setCode(countryEl.getAttribute(Attrs.COUNTRY_CODE.getValue()));
			smsCountry.setMoney(countryEl.getAttribute(Attrs.MONEY.getValue()));
			buildOperators(countryEl, smsCountry);
			smsCountryList.add(smsCountry);
		}
		return smsCountryList;
	}

	/**
	 * The recursive search means every OPERATOR nested anywhere inside the country element is
	 * included.
	 */
	private void buildOperators(Element el, SmsCountry smsCountry) {
		NodeList operatorNodeList = el.getElementsByTagName(Attrs.OPERATOR.getValue());
		for(int i = 0; i < operatorNodeList.getLength(); i++ ){
			Element operatorEl = (Element)operatorNodeList.item(i);
			Operator operator = new Operator();
			operator.setCaption(operatorEl.getAttribute(Attrs.CAPTION.getValue()));
			operator.setMoney(operatorEl.getAttribute(Attrs.MONEY.getValue()));
			operator.setMmcMnc(operatorEl.getAttribute(Attrs.MMC_MNC.getValue()));
			buildNumbers(operatorEl, operator, smsCountry);
			smsCountry.addOperator(operator);
		}
	}

	/**
	 * NUMBER, SUMM and COST are required numbers and throw when missing or malformed. Each number
	 * keeps references to both its operator and its country, so either can be reached from a
	 * selected number.
	 */
	private void buildNumbers(Element el, Operator operator, SmsCountry country) {
		NodeList numNodeList = el.getElementsByTagName(Attrs.NUM.getValue());
		for(int i = 0; i< numNodeList.getLength();i++){
			SmsNumber num = new SmsNumber();
			Element numEl = (Element)numNodeList.item(i);
			num.setNumber(Integer.parseInt(numEl.getAttribute(Attrs.NUMBER.getValue())));
			num.setSubPrefix(numEl.getAttribute(Attrs.SUBPREFIX.getValue()));
			num.setPrefix(numEl.getAttribute(Attrs.PREFIX.getValue()));
			num.setSum(Double.parseDouble(numEl.getAttribute(Attrs.SUMM.getValue())));
			num.setCost(Double.parseDouble(numEl.getAttribute(Attrs.COST.getValue())));
			num.setOperator(operator);
			num.setCountry(country);
			operator.addNumber(num);
		}		
	}
	
	/**
	 * The RESULT text is compared to "ok" ignoring case. On success the code is 0 and nothing else
	 * is read. Otherwise the transaction id, the numeric code and, when a THREED_SECURE element
	 * exists, its three fields are copied.
	 */
	public CardPaymentResponse buildCardPaymentResponse(Document document){
		Element root = document.getDocumentElement();
		CardPaymentResponse response = new CardPaymentResponse();
		response.setResult(getFirstElementText(root, Attrs.PAYONLINE_RESULT.getValue()));
		if ("ok".equalsIgnoreCase(response.getResult())){
			response.setCode(0);
		} else {
			response.setTransactionId(getFirstElementText(root, Attrs.PAYONLINE_TRANSACTION_ID.getValue()));
			// A missing code element gives "", which makes parseInt throw NumberFormatException.
			response.setCode(Integer.parseInt(getFirstElementText(root, Attrs.PAYONLINE_CODE.getValue())));
			Element threedSecure = getFirstChild(root, Attrs.PAYONLINE_THREED_SECURE.getValue());
			if (threedSecure != null) {
				response.setAscUrl(getFirstElementText(threedSecure, Attrs.PAYONLINE_ASCURL.getValue()));
				response.setPaReq(getFirstElementText(threedSecure, Attrs.PAYONLINE_PAREQ.getValue()));
				response.setPd(getFirstElementText(threedSecure, Attrs.PAYONLINE_PD.getValue()));
			}
		}
		return response;
	}
	
	/**
	 * Decodes one level of entity escaping, with "&amp;" replaced last so that "&amp;lt;" becomes
	 * the literal text "&lt;" and not "<". Moving the "&amp;" step earlier would decode twice.
	 * Null input throws.
	 */
	private static String unquoteXML(String xml) {
		return xml.replaceAll("&lt;", "<")
				  .replaceAll("&gt;", ">")
				  .replaceAll("&quot;", "\"")
				  .replaceAll("&apos;", "'")
				  .replaceAll("&amp;", "&");
	}


}
