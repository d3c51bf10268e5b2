/*
 * Gathers the shared constants of the network layer: file endings and numeric type codes for
 * media, content, quality and registration kinds, campaign option and ordering keys, the numeric
 * response codes in the nested CallbackConstants, and the ApiRequestCode enum naming request
 * kinds. Every field is implicitly public static final and a compile-time constant, so its value
 * is copied into each class that reads it, and a changed value only reaches callers once they are
 * recompiled. The type holds no state and no methods; implementing it brings the names into scope
 * without qualification.
 */
package com.belritro.privilegeplus.network;

public interface ServiceConstants
{

    /**
     * Each ending keeps its leading dot, so appending it to a bare name gives a full file name,
     * e.g. "movie" + FILE_ENDING_VIDEO gives "movie.ismv"; adding another dot would double it.
     */
    String  FILE_ENDING_VIDEO = ".ismv";
    String  FILE_ENDING_VIDEO_MP4 = ".mp4";
    String  FILE_ENDING_AUDIO = ".isma";
    String  FILE_ENDING_SUBTITLE_SRT = ".srt";
    String  FILE_ENDING_SUBTITLE_VTT = ".vtt";
    String  FILE_ENDING_SUBTITLE_ISMT = ".ismt";
    String  FILE_ENDING_TRACK = ".ismc";
    /**
     * Quality labels are strings, not numbers, so "720" must be compared with equals and cannot be
     * ordered numerically without parsing; they are separate from the int QUALITY_ codes below.
     */
    String  DOWNLOAD_QUALITY_720 = "720";
    String  DOWNLOAD_QUALITY_480 = "480";
    String  DOWNLOAD_QUALITY_240 = "240";
    // File types
    int     FILE_TYPE_VIDEO = 1;
    int     FILE_TYPE_AUDIO = 2;
    int     FILE_TYPE_SUBTITLE_VTT = 3;
    int     FILE_TYPE_SUBTITLE_SRT = 4;
    int     FILE_TYPE_SUBTITLE_ISMT = 5;
    int     FILE_TYPE_MSS = 6;
    int     FILE_TYPE_TRACK = 7;
    int     FILE_TYPE_FORCED_SRT = 8;
    int     FILE_TYPE_FORCED_VTT = 9;
    int     FILE_TYPE_VIDEO_MP4 = 10;
    int     FILE_TYPE_DASH = 11;
    /**
     * DASH2 breaks the run 1 to 11 with 23, so a check that treats file types as the contiguous
     * range 1..11 misses it; 12 to 22 are unused here.
     */
    int     FILE_TYPE_DASH2 = 23;
    // Content types
    int     CONTENT_TYPE_MOVIE = 1;
    int     CONTENT_TYPE_SERIES = 2;
    int     CONTENT_TYPE_BONUS = 3;

    // Version
    int     VERSION_OK = 1;  // Version is up to date
    int     VERSION_AVAILABLE = 2;  // Newer version is available
    int     VERSION_FORCED = 3;  // Update mandatory

    // Quality
    int     QUALITY_LOW = 1;
    int     QUALITY_STANDARD = 2;
    int     QUALITY_HIGH = 3;
    int     QUALITY_ULTRA_HIGH = 4;

    // Registration types
    int     REGISTRATION_TYPE_NORMAL = 1;
    int     REGISTRATION_TYPE_FACEBOOK = 2;

    /**
     * Bonus kinds run 1 to 7 and overlap the CONTENT_TYPE_ values 1 to 3, e.g. 2 is both
     * CONTENT_TYPE_SERIES and BONUS_CONTENT_TYPE_EPISODE, so a stored int only has meaning
     * together with its group.
     */
    int     BONUS_CONTENT_TYPE_SHORT_FILM =1;
    int     BONUS_CONTENT_TYPE_EPISODE =2;
    int     BONUS_CONTENT_TYPE_TRAILER =3;
    int     BONUS_CONTENT_TYPE_AV =4;
    int     BONUS_CONTENT_TYPE_MUSIC =5;
    int     BONUS_CONTENT_TYPE_VR =6;
    int     BONUS_CONTENT_TYPE_360 =7;

    /**
     * Definition codes form a two-value scale apart from QUALITY_, where 2 is QUALITY_STANDARD but
     * DEFINITION_HD, so the two must not be mixed.
     */
    int     DEFINITION_SD =1;
    int     DEFINITION_HD =2;

    // Campaign specific options
    String  OPTION_RATE = "RateApp";
    /**
     * Option keys are mixed-case strings, and String.equals treats "rateapp" and "RateApp" as
     * different values.
     */
    String  OPTION_OPT_IN = "OptIn";
    String  OPTION_SILVER_ORDER = "SilverOrder";
    String  OPTION_GOLD_ORDER = "GoldOrder";
    String  OPTION_GOLD_PLUS_ORDER = "GoldPlusOrder";
    String  OPTION_GOOGLE_ANALYTICS = "GAnalytics";
    String  OPTION_STREAMING = "Streaming";

    // Notification types
    int     NOTIFICATION_TYPE_WELCOME = 1;
    int     NOTIFICATION_TYPE_REGULAR = 2;

    // Language types
    int     LANGUAGE_TYPE_AUDIO = 1;
    int     LANGUAGE_TYPE_SUBS = 2;

    // Display style
    int     DISPLAY_TYPE_LIST = 1;
    int     DISPLAY_TYPE_GRID = 2;

    String  ORDER_CONTENT = "Content";
    String  ORDER_SELECTION = "Selection";
    String  ORDER_BONUS = "Bonus";
    String  ORDER_BRICKS = "Bricks";

    // Response codes
    interface CallbackConstants
    {

        /**
         * Negative, so it lies outside every band below and cannot be confused with any code from
         * 10000 to 40072.
         */
        int     GENERIC_NETWORK_ERROR = -1;
        /**
         * SUCCESS and SUCCESS_END bracket the 10000 to 19999 band, so a test SUCCESS <= code &&
         * code <= SUCCESS_END accepts 10004 SUCCESS_INVALID_VOUCHER as well as 10000, while 20000
         * and up fall outside; 10009 is unused.
         */
        int         SUCCESS = 10000;
        int         SUCCESS_INVALID_LANGUAGE = 10001;
        int         SUCCESS_ALREAD_REDEEMED = 10002;
        int         SUCCESS_TEMPORARY_PASSWORD_USED = 10003;
        int         SUCCESS_INVALID_VOUCHER = 10004;
        int         SUCCESS_FAILED_EMAIL = 10005;
        int         SUCCESS_REDEEMED = 10006;
        int         SUCCESS_FAILED_REDEEMED = 10007;
        int         SUCCESS_ACCEPTANCE_REQUIRED = 10008;
        int         SUCCESS_OK_INVALID_NOTIFICATION_MESSAGE = 10010;
        int         SUCCESS_OK_ALREADY_REDEEMED_VOUCHER_CODE = 10011;
        int         SUCCESS_END = 19999;
        /**
         * The band starting at SERVER_ERROR has no end marker, so its upper bound is only implied
         * by the next band at 30000; its codes run 20000 to 20020.
         */
        int     SERVER_ERROR = 20000;
        int         UNKNOWN_WHITE_LABEL_ERROR = 20001;
        int         UNKNOWN_CAMPAIN_GROUP_ERROR = 20002;
        int         UNKNOWN_DEVICE_ERROR = 20003;
        int         UNKNOWN_CONSUMER_ERROR = 20004;
        int         UNKNOWN_SESSION_ERROR = 20005;
        int         CODE_GENERATION_ERROR = 20006;
        int         PRODUCT_UNKNOWN_ERROR = 20007;
        int         SESSION_ERROR = 20008;
        int         REGISTRATION_FAILED = 20009;
        int         FAILED_TO_REGISTER_DEVICE = 20010;
        int         FAILED_TO_UPDATE_DOWNLOAD_STATE = 20011;
        int         FAILED_TO_SEND_EMAIL = 20012;
        int         FAILED_TO_REDEEM_VOUCHER = 20013;
        /**
         * A distinct value from UNKNOWN_SESSION_ERROR at 20005, so a check against one of them
         * does not catch the other.
         */
        int         UNKNOWN_SESSION_ERROR_2 = 20014;
        int         SPDID_NO_SETUP = 20015;
        int         UNKNOWN_THEME_ERROR = 20016;
        int         UNKNOWN_WHITE_LABEL_CAMPAIGN_ERROR = 20017;
        int         PROMO_STATE_NOT_FOUND = 20018;
        int         SOFTWARE_VERSION_NOT_FOUND = 20019;
        int         DEVICE_MEMBERSHIP_NOT_FOUND = 20020;
        /**
         * This band has no end marker either; its four codes run 30000 to 30003.
         */
        int     THIRD_PARTY_INACTIVE = 30000;
        int     INVALID_API_KEY = 30001;
        int     FACEBOOK_LOGIN_DISABLED = 30002;
        int     VIDEO_UNLIMITED_NOT_SUPPORTED = 30003;
        /**
         * The 40000 band runs from 40000 to 40072 without gaps, one code per value.
         */
        int     INVALID_NONCE = 40000;
        int     INVALID_SESSION_ID = 40001;
        int     INVALID_TEMPORARY_PASSWORD = 40002;
        int     INVALID_PASSWORD = 40003;
        int     INVALID_VOUCHER_CODE = 40004;
        int     INVALID_USERNAME_OR_PASSWORD = 40005;
        int     INVALID_DOWNLOAD_REQUEST_CODE = 40006;
        int     INVALID_LICENSE_REQUEST_CODE = 40007;
        int     INVALID_EMAIL_FORMAT = 40008;
        int     INVALID_PASSWORD_FORMAT = 40009;
        int     INVALID_COUNTRY_CODE = 40010;
        int     SESSION_EXPIRED = 40011;
        int     DEVICE_ID_REQUIRED = 40012;
        int         DECLINED_PRIVACY_POLICY = 40013;
        int         DECLINED_TERMS_AND_CONDITIONS = 40014;
        int     AGE_NOT_CHECKED = 40015;
        int     ACCOUNT_EXISTS = 40016;
        int     VOUCHER_CODE_REQUIRED = 40017;
        /**
         * Distinct from INVALID_VOUCHER_CODE at 40004 and SUCCESS_INVALID_VOUCHER at 10004;
         * similar names do not share values, so match the exact constant.
         */
        int     VOUCHER_CODE_INVALID = 40018;
        int     VOUCHER_CODE_EXPIRED = 40019;
        int     VOUCHER_CODE_USED = 40020;
        int     NOT_ENOUGH_CREDITS = 40021;
        int     DEVICE_MODEL_REQUIRED = 40022;
        int     FAILED_TO_REDEEM_PRODUCT = 40023;
        int     PASSWORDS_DO_NOT_MATCH = 40024;
        int     NO_CONTENT_FOUND = 40025;
        int     INVALID_REDEMPTION = 40026;
        int     AUTO_REDEMPTION_UNAVAILABLE = 40027;
        int     DELIVERY_TYPE_NOT_ALLOWED = 40028;
        int     PARENT_PRODUCT_NOT_REDEEMED = 40029;
        int     PURCHASE_LOCATION_REQUIRED = 40030;
        int     CHILD_PRODUCT_NOT_ACTIVE = 40031;
        int     DOWNLOAD_LIMIT_EXCEEDED = 40032;
        int     NOT_PRIMARY_DEVICE = 40033;
        int     VOUCHER_REDEMPTION_UNAVAILABLE = 40034;
        int     PROMOTION_UNAVAILABLE = 40035;
        int     MOVIE_CREDIT_REDEMPTION_UNAVAILABLE = 40036;
        int     DOWNLOAD_UNAVAILABLE = 40037;
        int     INVALID_IP_COUNTRY = 40038;
        int     NO_CONTENT_PATH = 40039;
        int     SPDID_REQUIRED = 40040;
        int     INVALID_SPDID = 40041;
        int     SPDID_EXPIRED = 40042;
        int     SPDID_RAW_DEVICE_INVALID = 40043;
        int     PARENT_PRODUCT_UNAVAILABLE = 40044;
        int     DEVICE_NO_LONGER_ACTIVE = 40045;
        int     INVALID_SOFTWARE_VERSION = 40046;
        int     CONSUMER_BLACK_LISTED = 40047;
        int     EMAIL_BLACK_LISTED = 40048;
        int     DEVICE_BLACK_LISTED = 40049;
        int     IP_BLACK_LISTED = 40050;
        int     INVALID_FACEBOOK_TOKEN = 40051;
        int     VOUCHER_CODE_INVALID_USER_TYPE = 40052;
        int     INVALID_CONTENT_SELECTION_TYPE = 40053;
        int     VOUCHER_CODE_INVALID_COUNTRY = 40054;
        int     VOUCHER_CODE_HASNT_STARTED = 40055;
        int     PARENT_PRODUCT_NOT_ACTIVE = 40056;
        int     VOUCHER_BUNDLE_NOT_ACTIVE = 40057;
        int     PARENT_PRODUCT_DOES_NOT_EXIST = 40058;
        int     FAILED_TO_REDEEM_PRODUCT_DEFINITION = 40059;
        int     INVALID_QUALITY = 40060;
        int     PARENT_PRODUCT_DEFINITION_NOT_REDEEMED = 40061;
        int     OUT_DATED_SOFTWARE_VERSION = 40062;
        int     PARENT_PRODUCT_IDS_MISSING = 40063;
        int     FORCED_REDEMPTION_DOES_NOT_EXIST = 40064;
        int     DEFINITION_REQUIRED = 40065;
        int     WHITE_LABEL_CAMPAIGN_DOWNLOAD_DISABLED = 40066;
        int     VOUCHER_RULE_INVALID_DEVICE = 40067;
        int     PARENT_PRODUCT_ID_REQUIRED = 40068;
        int     NO_EMAIL_ADDRESS_RETRIEVED_FROM_FACEBOOK = 40069;
        /**
         * Separate from SUCCESS_ACCEPTANCE_REQUIRED at 10008, which lies in the success band, so
         * the two fall on opposite sides of a SUCCESS to SUCCESS_END test.
         */
        int     ACCEPTANCE_REQUIRED= 40070;
        int     INVALID_ACCEPTANCE_FORMAT= 40071;
        int     FACEBOOK_LOGIN_REQUIRED = 40072;

    }

    /**
     * As an enum, ordinal() follows declaration order and valueOf() needs the exact name, so
     * inserting, reordering or renaming a constant changes those results for anything that relies
     * on them.
     */
    enum ApiRequestCode
    {
        IS_THIRD_PARTY_ACTIVE, IS_INFO_CONTENT_UP_TO_DATE, REQUEST_WHITELABEL_SPECIFIC_INFO_CONTENT, IS_MOVIE_LIST_UP_TO_DATE,
        REQUEST_MOVIE_LIST, GET_MOVIE_OF_THE_MONTH, IS_MOVIE_METADATA_UP_TO_DATE, REQUEST_MOVIE_METADATA, REQUEST_MOVIE_METADATA_USING_DRM_CONTENT_ID,
        REQUEST_PURCHASE_LOCATIONS, REQUEST_AGE_CHECK_SETTINGS, REGISTER, FORGOTTEN_PASSWORD, LOGIN, REDEEM_VOUCHER, CHANGE_PASSWORD,
        CHANGE_TEMPORARY_PASSWORD, REQUEST_DOWNLOADED_MOVIES, GET_ONE_TIME_LICENSE_REQUEST_CODE, REQUEST_LICENSE_URL, GET_DOWNLOAD_CREDITS,
        GET_ONE_TIME_DOWNLOAD_REQUEST_CODE, DOWNLOAD_MOVIE, STREAM_MOVIE, REPORT_DOWNLOADED_MOVIE, RENEW_SESSION, REPORT_ERROR, REQUEST_LOCATION,
        REPORT_DOWNLOAD_STATE, REQUEST_LEGALS_CONTENT, GET_LANGUAGE_OPTIONS, REDEEM_PARENT_PRODUCTS,
        AUTOMATIC_VOUCHER_REDEMPTION, AUTOMATIC_REDEEMED_PARENTS, VERSION_CHECK, IS_PRIVILEGE_ACTIVE, FEATURED_CONTENT, GET_USER_CONTENT,
        GET_REDEEMABLE_CONTENT, GET_BONUS_CONTENT, GET_BRICK_CONTENT, GET_THEME_INFO, PRODUCT_REDEMPTION_ACCEPTANCE,GET_GENRES,GET_CREDIT_EXPIRATION,
        GET_NOTIFICATIONS, NOTIFICATION_RECEIVED, RESEND_VIDEO_UNLIMITED_CODES, VIDEO_UNLIMITED_COUNTRY_SUPPORTED, GET_REGISTRATION_OPTIONS,
        /**
         * Appending new kinds after the last constant leaves the ordinals of all existing ones
         * unchanged.
         */
        ACCEPT_LEGALS,PUSH_NOTIFICATIONS,PUSH_NOTIFICATION_OPENED, GET_THEATRE_SKINS, VALIDATE_VOUCHER
    }

}
