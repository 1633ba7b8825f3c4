/*
 * Names every string key the client exchanges with the catalog server, with each constant wrapping
 * one literal that getValue returns. LitresRequest.setProperty takes a constant and writes its
 * value as the name of a URL-encoded form field, so the request-side constants become POST
 * parameter names. The rest spell element names, header names or response codes as the server
 * writes them. Several constants share a spelling or differ only in case, underscore or hyphen, so
 * the constant you pick decides exactly which string goes on the wire.
 */
package ru.calvovel.android.catalit.client;

/**
 * Changing a literal here changes the name that is sent or expected. The shown code never puts the
 * constant's own name on the wire, only its value.
 */
public enum Attrs {

    /* --------------------- Common attrs ----------------------- */

    /** password */
    PWD("pwd"),
    /** new password */
    NEW_PWD1("new_pwd1"),
    /** new login */
    NEW_LOGIN("new_login"),

    /** user first name */
    FIRST_NAME("first_name"),
    /** user last name */
    LAST_NAME("last_name"),
    /** user middle name */
    MIDDLE_NAME("middle_name"),

    /** sites id */
    SITE("site"),
    /** uuid of user or book */
    UUID("uuid"),

    /** if lock item need to be set */
    SET_LOCK("set_lock"),
    /** mapping lfrom parameter to value*/
    LFROM("lfrom"),
    /** content of response message */
    MESSAGE("message"),

    /* ------------------- Common filter attrs ---------------------- */
    PERSON("person"),
    /**
     * Filter constants are plain parameter names. setProperty skips any parameter whose value is
     * null, so an unset filter is left out of the request entirely rather than sent empty.
     */
    SEARCH("search"),
    SEARCH_INSIDE("search_inside"),
    SEARCH_TYPES("search_types"),
    MY("my"),
    MIN_PERSON_RATING("min_person_rating"),

    ART("art"),
    LIMIT("limit"),
    BOOKS("books"),
    HOT("hot"),
    GENRE("genre"),
    SUM("sum"),
    SORT("sort"),
    /**
     * Spelled as one word with no separator, unlike most multiword keys in this enum.
     */
    PREVENT_REBILL("preventrebill"),

    /* ---------------------- Bought Book Attrs ----------------------*/
    OPERATION("operation"),
    DATA("data"),
    /**
     * Sends lock_id with an underscore. LOCK_ID further down carries the hyphenated lock-id, so
     * the two are not interchangeable.
     */
    QLOCK_ID("lock_id"),
    /**
     * The value is order_id with an underscore, while ORDER_ID in the sms group is order-id with a
     * hyphen.
     */
    TOP_UP_ORDER_ID("order_id"),

    /* --------------------- Qlock book attrs ------------------------- */
    COLLECTION("collection"),
    LANG("lang"),
    CURRENCY("currency"),
    APP("app"),

    /**
     * PAYONLINE_TRANSACTION_ID wraps the same string id, so either constant produces identical
     * output.
     */
    ID("id"),
    TITLE("title"),

    /** auth fail header */
    AUTH_FAIL("catalit-authorization-failed"),

    /** user account tag  */
    ACCOUNT("account"),
    /** session id */
    SID("sid"),
    /** user id */
    USER_ID("user-id"),
    /** first name */
    FIRST_NAME_TAG("first-name"),
    /** last name*/
    LAST_NAME_TAG("last-name"),
    /** middle name*/
    MIDDLE_NAME_TAG("middle-name"),
    /** mail */
    MAIL("mail"),
    /** phone */
    PHONE("phone"),
    /** www home page*/
    WWW("www"),
    /** birth day */
    BIRTH_DAY("birth_day"),
    /** male flag */
    MALE("male"),
    /** current password */
    CURPASS("curpass"),
    /** content file tag */
    FB2_BOOK("fb2-book"),
    /** type */
    TYPE("type"),

    /** tag cover preview */
    COVER_PREVIEW("cover_preview"),

    /** book cover node */
    COVER("cover"),
    /** book annotation */
    ANNOTATION("annotation"),
    /** book files */
    FILES("files"),
    /** chars */
    CHARS("chars"),
    /** file description */
    FILE_DESCRIPTION("file_description"),
    /** file size */
    SIZE("size"),
    /** file */
    FILE("file"),
    /** group_id  */
    GROUP_ID("group_id"),
    /** filename attr */
    FILENAME("filename"),
    /** mime_type attr */
    MIME_TYPE("mime_type"),
    /** book pages */
    PAGES("pages"),
    /** records count */
    RECORDS("records"),
    /** drm attr */
    DRM("drm"),

    /** publish info */
    PUBLISH_INFO("publish-info"),
    /** publisher */
    PUBLISHER("publisher"),
    /** city **/
    CITY("city"),

    /**
     * Hyphenated like the response tags, not underscored like the request parameters.
     */
    CAN_REBILL("can-rebill"),
    /** year */
    YEAR("year"),
    /** sequence */
    SEQUENCE("sequence"),
    /** hub id */
    HUB_ID("hub_id"),
    /** trial flag */
    HAS_TRIAL("has_trial"),

    /** book price */
    PRICE("price"),
    /** book rating */
    RATING("rating"),
    /** access token */
    TOKEN("token"),

    /** title info */
    BOOK_TITLE("book-title"),
    /**
     * Carries title-info. The title info comment above belongs to BOOK_TITLE, whose value is
     * book-title.
     */
    TITLE_INFO("title-info"),
    /** zip size */
    ZIP_SIZE("zip_size"),


    /** author */
    AUTHOR("author"),
    /** author name */
    NAME("name"),

    /** в этом узле идет мета информация по книге */
    DOCUMENT_INFO("document-info"),

    /** For inapp purchase */
    INAPP_PRICE("inapp_price"),
    /**
     * Shares the in-app purchase grouping with INAPP_PRICE just above.
     */
    INAPP_NAME("inapp_name"),

    /** images */
    IMAGES("images"),
    /** categories */
    CATEGORIES("categories"),
    /** category item */
    CATEGORY_ITEM("categorie"),

    /** p element */
    PARAGRAPH("p"),
    /** recense element */
    RECENSE("recense"),
    /** selection element */
    SELECTION("selection"),
    /** Selection element */
    SELECTION_TAG("Selection"),
    /** added date */
    ADDED("added"),
    /** is hidden */
    HIDDEN("hidden"),

    /** answer */
    ANSWER_TO("answer_to"),
    /** subject */
    SUBJECT("subject"),
    /**
     * A bare main key with no prefix, so it is easy to confuse with other short keys.
     */
    MAIN("main"),

    /** user login */
    LOGIN("login"),
    /** user caption */
    CAPTION("caption"),
    /** current user */
    USER("user"),

    /** user photo */
    PHOTO("photo"),

    /** text_descr_html */
    TEXT_DESCR_HTML("text_descr_html"),

    /** catalit attributes  */

    LOCK_ID("lock-id"),

    /**
     * Success and failure arrive as two distinct strings, so seeing one says nothing about the
     * presence of the other.
     */
    CATALIT_STORE_BOOKMARKS_OK("catalit-store-bookmarks-ok"),
    CATALIT_STORE_BOOKMARKS_FAILED("catalit-store-bookmarks-failed"),
    /**
     * Keeps the capital E, the same as NOTE keeps its capital N. The lowercase spelling is a
     * different string.
     */
    EXTRACT("Extract"),
    ORIGINAL_LOCATION("original-location"),
    LAST_UPDATE("last-update"),
    GROUP("group"),
    SELECTION_TEXT("selection-text"),
    NOTE("Note"),
    /**
     * Hyphenated art-id, distinct from the plain ART key art.
     */
    ART_ID("art-id"),

    /* empty line tag <empty-line></empty-line>*/
    EMPTY_LINE("empty-line"),

    /** error tag within catalit server response */
    ERROR("error"),

    /**
     * The value is comment, so the error description travels under that key and not under any name
     * containing error.
     */
    ERROR_DESCRIPTION("comment"),

    USER_UPDATE_OK("catalit-updateuser-ok"),
    /** pass restore headers */
    PASS_RECOVER_FAIL("catalit-pass-recover-failed"),
    PASS_RECOVER_OK("catalit-pass-recover-ok"),
    /** reader subscriptions */
    READER_SUBSCRIPTION("reader_subscription"),

    /** add review error */
    ADD_REVIEW_FAIL("catalit-add-recenses-fail"),
    /** download file error */
    CATALIT_DOWNLOAD_FAILED("catalit-download-failed"),
    /** get book from subscription headers */
    GET_COLLECTION_BOOK_OK("catalit-get-collection-book-ok"),
    /**
     * Failure counterpart of the success code above. Both are full strings, not a shared prefix.
     */
    GET_COLLECTION_BOOK_FAILED("catalit-get-collection-book-failed"),

    /** purchase book headers */
    PURCHASE_OK("catalit-purchase-ok"),
    /**
     * Paired with PURCHASE_OK. The two differ only in the trailing ok versus failed.
     */
    PURCHASE_FAIL("catalit-purchase-failed"),

    /** sms mmc sms attrs */
    URL("url"),
    /**
     * Wraps the plain word method, the same spelling as a form field name.
     */
    METHOD("method"),
    /**
     * Hyphenated order-id, not the underscored order_id of TOP_UP_ORDER_ID.
     */
    ORDER_ID("order-id"),
    PARAM("param"),
    SUBSTITUTE("substitute"),
    /**
     * Wraps the bare word state with no prefix.
     */
    STATE("state"),

    /** payment processing check response code */
    PAYORDER_PROCESSING_CHECK("catalit-payorder-processing-check"),

    /** country sms Attributes */
    PREFIX("prefix"),
    /**
     * Companion to PREFIX above, with its own separate string.
     */
    SUBPREFIX("subprefix"),

    /** country code within billing server response */
    COUNTRY_CODE("country_code"),
    /**
     * A separate key from SUM, SUMM and COST, even though all of them deal in amounts.
     */
    MONEY("money"),

    /** sms check type processing operators */
    OPERATOR("operator"),
    /**
     * The value is only mnc, whatever the constant name suggests.
     */
    MMC_MNC("mnc"),

    /** sms number operators */
    NUM("num"),
    /**
     * NUM and NUMBER are separate keys, num and number, and must not be swapped.
     */
    NUMBER("number"),
    /**
     * Spelled with a double m, so it is a different key from SUM's sum.
     */
    SUMM("summ"),
    COST("cost"),
    COUNTRY("country"),

    /**
     * Underscored trial_id, unlike the hyphenated response tags.
     */
    TRIAL_ID("trial_id"),

    /**
     * Plain reader, distinct from READER_SUBSCRIPTION's reader_subscription.
     */
    READER("reader"),
    NICKNAME("nickname"),
    COPYRIGHT("copyright"),

    DATE("date"),
    /**
     * The value is seconds, so the duration is keyed by its unit rather than by a name containing
     * duration.
     */
    FILE_DURATION("seconds"),
    /**
     * PAYONLINE_CODE wraps the same string code.
     */
    CODE("code"),

    /** activate coupon */
    ACTIVATE_COUPONE_FAILED("catalit-activate-coupone-failed"),
    /**
     * Success counterpart of ACTIVATE_COUPONE_FAILED. The coupone spelling is part of the literal.
     */
    ACTIVATE_COUPONE_OK("catalit-activate-coupone-ok"),

    /** merge users */
    USER_LOGIN("user_login"),
    /**
     * Uses user_passwd, not the pwd of PWD.
     */
    USER_PASSWD("user_passwd"),
    UNITE_USER_OK("catalit-unite-user-ok"),
    /**
     * Failure counterpart of UNITE_USER_OK just above.
     */
    UNITE_USER_FAILED("catalit-unite-user-failed"),

    /** move book to folder */
    MY_FOLDER("my_folder"),
    /**
     * Plain folder, distinct from MY_FOLDER's my_folder.
     */
    FOLDER("folder"),
    /**
     * Only a success code for this operation appears in the enum.
     */
    PUT_BOOK_TO_FOLDER_OK("catalit-put-book-to-folder-ok"),

    /**
     * Wraps items_left with an underscore.
     */
    ITEMS_LEFT("items_left"),

    ACTION("action"),
    MAC("mac"),
    EVENT("event"),

    /**
     * PAYONLINE_RESULT wraps the same string result.
     */
    RESULT("result"),
    VALID_TILL("valid_till"),
    /**
     * Mixed case TermUrl. Any other casing is a different string.
     */
    TERM_URL("TermUrl"),

    /** payonline processing attrs*/
    PAYONLINE_RESULT("result"),
    /**
     * Same string as ID, namely id.
     */
    PAYONLINE_TRANSACTION_ID("id"),
    PAYONLINE_CODE("code"),
    /**
     * Camel-case threedSecure, unlike the lowercase payment keys around it.
     */
    PAYONLINE_THREED_SECURE("threedSecure"),
    PAYONLINE_PAREQ("pareq"),
    /**
     * The value is acsurl. Copy the literal when you need the spelling, not the constant name.
     */
    PAYONLINE_ASCURL("acsurl"),
    PAYONLINE_PD("pd"),
    /**
     * The semicolon ends the constant list. Add new constants before it.
     */
    PARTNER_PIN("partner_pin");


    /**
     * Set once by the constructor and never reassigned in the shown code.
     */
    private String value;

    /**
     * Runs once per constant when the enum class initialises, storing the literal as given.
     */
    private Attrs(String value){
        this.value = value;
    }

    /**
     * Returns the literal unchanged. setProperty URL-encodes only the parameter's value, never
     * this name.
     */
    public String getValue(){
        return value;
    }
}
