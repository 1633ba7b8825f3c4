/*
 * Lists server endpoint paths and builds full URLs from them. getValue joins a scheme, a host
 * shared by every constant, and the path. Constants built with true use https and the rest use
 * http. setHost changes the host for all constants at once, and nothing caches the result, so the
 * change applies from the next getValue call.
 */
package ru.calvovel.android.catalit.client;

public enum RequestUrl {

    GENRES("/pages/catalit_genres/"),
    REGISTER(true, "/pages/catalit_register_user/"),
    LOGIN(true, "/pages/catalit_authorise/"),
    BOOKS("/pages/catalit_browser/"),
    TRIAL("/static/trials/"),
    DOWNLOAD_BOOK("/pages/catalit_download_book/"),
    GET_SUBSCRIPTION_BOOK("/pages/catalit_get_collection_book/"),
    BUY_BOOK(true, "/pages/purchase_book/"),
    INAPP_PURCHASE(true, "/pages/purchase_book_inapp/"),
    REVIEW("/pages/catalit_get_recenses/"),
    AUTHOR("/pages/catalit_persons/"),
    REVIEW_ADD("/pages/catalit_add_recense/"),
    RECOVER_PASS(true, "/pages/catalit_recover_pass/"),
    SMS_INFO("/pages/sms_billing_publ_info/"),
    UPDATE_USER(true, "/pages/catalit_update_user/"),
    DOWNLOAD_PDF_BOOK("/download_my_book/"),
    DOWNLOAD_PDF_TRIAL("/pages/download_prew/"),
    BOOKMARK_LOAD("/pages/catalit_load_bookmarks/"),
    BOOKMARK_STORE("/pages/catalit_store_bookmarks/"),
    MOBILE_TOP_UP("/pages/catalit_mcommerce_init/"),
    TOP_UP_CHECK("/pages/catalit_payorder_check_state/"),
    PROCESSING_PARAMS(true, "/pages/catalit_credit_card_init/"),
    ACTIVATE_COUPON(true, "/pages/catalit_activate_coupone/"),
    MERGE_USERS(true, "/pages/catalit_unite_user/"),
    MOVE_BOOK_TO_FOLDER("/pages/catalit_put_book_to_folder/"),
    COLLECTIONS("/pages/catalit_collections/"),
    GCM_NOTIFICATION("/pages/fake/"),

    PURGE_REBILLS("/pages/catalit_purge_rebills/");

    /**
     * Default host, replaced for every constant by setHost.
     */
    private static String host = "robot.calvovel.ru";

    private String value;
    /**
     * Defaults to false, so the one-argument constructor always yields http.
     */
    private boolean isHttps = false;

    private RequestUrl(String value){
        this.value = value;
    }

    RequestUrl(boolean isHttps, String value){
        this.isHttps = isHttps;
        this.value = value;
    }

    public String getValue(){
        String protocol = isHttps ? "https" : "http";
        // For example, LOGIN was built with true, so it gives https, then ://, the current host,
        // then /pages/catalit_authorise/. GENRES gives the same shape with http.
        return protocol + "://" + host + value;
    }

    public static void setHost(String host) {
        RequestUrl.host = host;
    }
}
