package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;
import com.belritro.privilegeplus.network.data.ForcedItem;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FacebookRegisterRequest class- it is a subclass for ApiRequest
 * Facebook register API is used to register users
 */
public class FacebookRegisterRequest extends ApiRequest {

    /**
     * API request string
     */
    private static final String REQUEST_STRING = "FacebookRegister?apiKey=%s" +
            "&deviceIdentifier=%s&deviceModel=%s&softwareVersion=%s&ageChecked=%b" +
            "&acceptTC=%b&acceptPrivacy=%b" +
            "&notificationOptIn=%b&year=%s&month=%s&appLanguage=%s" +
            "&voucherCode=%s&accessToken=%s&imei=%s";


    /**
     * Language
     */
    public final String mLang;

    /**
     * Accepted
     */
    public final boolean mAccepted;

    /**
     * Notification opt in
     */
    public final boolean mOptIn;

    /**
     * Unique id
     */
    public final String mUniqueId;

    /**
     * Voucher code
     */
    public final String mVoucherCode;

    /**
     * Month
     */
    public final int mMonth;

    /**
     * Year
     */
    public final int mYear;

    /**
     * Facebook acess token
     */
    public String mAccessToken;

    /**
     * IMEI number
     */
    public final String mImei;


    /**
     * Constructor for the FacebookRegisterRequest
     * @param language      language
     * @param accepted      accepted
     * @param optIn         optIn
     * @param accessToken   accessToken
     */
    public FacebookRegisterRequest(Context context, String language, boolean accepted, boolean optIn,
            String voucherCode, int year, int month, String accessToken) {
        super(context);
        mLang = language;
        mAccepted = accepted;
        mOptIn = optIn;
        // The device identifier is fixed at construction and sent as deviceIdentifier.
        mUniqueId = DataManager.getUniqueId(context);
        mVoucherCode = voucherCode;
        mMonth = month;
        mYear = year;

        String tempAccessToken = accessToken;
        try {
            // Any failure here, including a null token, is only logged. mAccessToken then stays
            // null and the URL carries the text "null".
            mAccessToken = URLEncoder.encode(tempAccessToken, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This value is sent as the imei parameter.
        mImei = DataManager.getUUID(context);
    }


    @Override
    public String generateHttpRequestUrl(String uniqueId) {
        // The template has no nonce placeholder. mAccepted fills ageChecked, acceptTC and
        // acceptPrivacy, each printed by %b as "true" or "false". Month 7 prints as "7", with no
        // zero padding. Language and voucher code go in without URL encoding.
        String requestString = String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext
        ), mUniqueId, DataManager.getDeviceModel(),
                Build.VERSION.RELEASE, mAccepted, mAccepted, mAccepted, mOptIn,
                mYear, mMonth, mLang, mVoucherCode, mAccessToken, mImei);
        return BASE_URL + requestString;

    }

    /**
     * Method to fetch the response
     */
    @Override
    public ApiResponse getResponse() {
        // The register reply carries session and account fields on top of the base fields.
        return new Response();
    }

    @Override
    public int getRequestType() {
        // This is the enum ordinal, so reordering ApiRequestCode changes it.
        return ServiceConstants.ApiRequestCode.REGISTER.ordinal();
    }

    /**
     * The register response
     */
    public static class Response extends ApiResponse {

        /**
         * Constant for the Session key
         */
        private static final String SEESSION_ID_KEY = "Session";

        /**
         * Constant for the Email key
         */
        private static final String EMAIL_KEY = "Email";

        /**
         * Constant for the CreditsAvailable key
         */
        private static final String CREDITS_AVAILABLE_KEY = "CreditsAvailable";

        /**
         * Constant for the UserLevel key
         */
        private static final String USER_LEVEL_KEY = "UserLevel";

        /**
         * Constant for the HDUpgrade key
         */
        private static final String HD_UPGRADE_KEY = "HDUpgrade";

        /**
         * Constant for the ForcedCredits key
         */
        private static final String FORCED_CREDITS_KEY = "ForcedCredits";

        /**
         * Constant for the Nonce key
         */
        private static final String NOUNCE_KEY = "Nonce";

        /**
         * The user api session id
         */
        public String mSessionId;

        /**
         * the user email id
         */
        public String mEmail;

        /**
         * The total credits available
         */
        public int mCreditsAvailable;

        /**
         * The user account level
         */
        public int mUserLevel;

        /**
         * indicates support for HD version of the service
         */
        public boolean mHdUpgrade = false;

        /**
         * Forced credit items
         */
        public ArrayList<ForcedItem> mForcedContent;

        /**
         * Constructor
         */
        public Response() {
            // The list starts empty and is never null.
            mForcedContent = new ArrayList<>();
        }

        /**
         * Parses the API reply
         *
         * @param responseJson The reply JSON
         * @return The reply nonce
         */
        @Override
        protected String parseResponse(JSONObject responseJson) throws JSONException {
            // Session Id
            mSessionId = responseJson.getString(SEESSION_ID_KEY);

            // Credits
            mCreditsAvailable = responseJson.optInt(CREDITS_AVAILABLE_KEY,0);

            // User level
            mUserLevel = responseJson.optInt(USER_LEVEL_KEY);

            // HD Upgrade
            mHdUpgrade = responseJson.optBoolean(HD_UPGRADE_KEY, false);

            // Email
            mEmail = responseJson.optString(EMAIL_KEY, "");
            
            // Forced Content
            JSONArray jsonArray = responseJson.optJSONArray(FORCED_CREDITS_KEY);
            // Session and Nonce are read with getString, so a reply missing either throws and
            // parseString sets code -1. Fields read before the throw keep their values. A missing
            // ForcedCredits array leaves the list empty.
            if (jsonArray!= null){
                for (int index = 0; index < jsonArray.length(); index++) {
                    ForcedItem forcedItem = new ForcedItem();
                    // A non-object element throws, leaving the items added so far in the list.
                    forcedItem.parseItem(jsonArray.getJSONObject(index));
                    mForcedContent.add(forcedItem);
                }
            }

            // Nonce
            return responseJson.getString(NOUNCE_KEY);
        }
    }
}
