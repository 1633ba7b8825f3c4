package ru.calvovel.android.catalit.client;

public final class R {
    public static final class string {
        public static final int app_name=2131427360;
        public static final int unknown_error_exc=2131427355;
        public static final int client_io_exc=2131427353;
        public static final int client_xml_exc=2131427354;
        public static final int no_book_exc=2131427371;
        public static final int no_money_exc=2131427370;
        public static final int book_not_purchased_exc=2131427356;
        public static final int book_already_bought=2131427372;
        public static final int file_download_error=2131427359;
        public static final int server_error_exc=2131427358;
        public static final int book_reached_limit_exc=2131427357;
        public static final int login_exc=2131427361;
        public static final int login_already_use_exc=2131427362;
        public static final int login_not_specify_exc=2131427363;
        public static final int password_not_specify_exc=2131427364;
        public static final int wrong_mail_exc=2131427365;
        public static final int too_many_reg_try_exc=2131427366;
        public static final int email_busy=2131427367;
        public static final int incorrect_phone=2131427368;
        public static final int no_such_mail_exc=2131427369;
        public static final int incorrect_partner_id=2131427373;
        public static final int incorrect_phone_num=2131427374;
        public static final int can_not_top_up_from_phone=2131427376;
        public static final int previous_payment_not_confirmed=2131427375;
        public static final int coupon_activation_error=2131427377;
        public static final int coupon_error_incorrect=2131427378;
        public static final int coupon_error_activated=2131427379;
        public static final int coupon_error_sum=2131427380;
        public static final int coupon_error_expired=2131427381;
        public static final int coupon_error_repeat=2131427382;
        public static final int login_merge_error=2131427383;
        public static final int no_available_book_in_collection=2131427384;
    }
}
