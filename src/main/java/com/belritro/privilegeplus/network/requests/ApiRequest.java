package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.text.TextUtils;

import com.belritro.privilegeplus.network.NetworkResponseListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiRequest class encapsulates an API request  and its response
 */
public abstract class ApiRequest {

    /**
     * Constants for request priority levels
     * Regular priority
     */
    public static final int REGULAR_PRIORITY = 1;
    /**
     * Constant for low priority
     */
    public static final int LOW_PRIORITY = 0;
    /**
     * Base URL for all the API calls
     */
    protected static final String BASE_URL = "https://api.privilegemovies.com/PrivilegeService.svc/";
    /**
     * The request's priority
     */
    public int mPriority = REGULAR_PRIORITY;
    /**
     * Context instance
     */
    protected Context mContext;
    /**
     * Network engine's listener
     */
    public NetworkResponseListener mResponseListener;
    /*
     * date format
     */
    private String DATE_FORMAT = "yyyy-MM-ddEhh:mm:ss";

    /** Instantiates a new API request.
     *
     * @param context the context
     */
    public ApiRequest(Context context) {
        mContext = context;
    }

    /**
     * Get the context
     * @return Context instance
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Returns a response instance for this type of APIRequest
     * 
     * @return A response instance for this type of APIRequest
     */
    public ApiResponse getResponse() {
        // The base response reads only Nonce, ResponseCode and ErrorMessage.
        return new ApiResponse();
    }

    /**
     * Returns the request type
     * 
     * @return the requestType The request type
     */
    public abstract int getRequestType();

    /**
     * Generates an HTTP request url
     * 
     * @return An HTTP request url
     */
    public abstract String generateHttpRequestUrl(String id);

    /**
     * Nested class ApiResponse - The api response class
     */
    public static class ApiResponse {

        /**
         * Constant for the Nonce key
         */
        public static final String NONCE_KEY = "Nonce";

        /**
         * Constant for the ErrorMessage key
         */
        public static final String ERROR_MESSAGE_KEY = "ErrorMessage";

		/**
         * Constant for the ResponseCode key
         */
        public static final String RESPONSE_CODE_KEY = "ResponseCode";

        /**
         * The error message from backend
         */
        public String mErrorMessage;

        /**
         * The response code from backend
         */
        public int mResponseCode;

        /**
         * Parses the JSON response and generate a nonce to be used in sequence
         * 
         * @param data the data
         * @return The nonce string
         */
        public String parseString(String data) {
            // Absent keys give a null nonce, code 0 and an empty message.
            String nonce = null;
            try {
                JSONObject responseJson = new JSONObject(data);
                nonce = responseJson.optString(NONCE_KEY, null);
                mResponseCode = responseJson.optInt(RESPONSE_CODE_KEY, 0);
		        mErrorMessage = responseJson.optString(ERROR_MESSAGE_KEY, "");

		        // Check if the request is valid
                if (!isInvalidRequest(mResponseCode)) {
                    parseResponse(responseJson);
                }
            } catch (JSONException e) {
                // Malformed JSON, or a JSONException thrown by subclass parsing, ends up here.
                // Fields set before the throw keep their values.
                e.printStackTrace();
                mResponseCode = -1;
                mErrorMessage = "There seems to be a network failure please try after some time.";
            }
            // This is null if the body was not a JSON object or had no Nonce. Otherwise it is
            // returned even when the code marks an error.
            return nonce;
        }

        /**
         * Is invalid request.
         * 
         * @param responseCode the response code
         * @return true, if is invalid request
         */
        private boolean isInvalidRequest(int responseCode) {
            // Codes of 19999 and above count as errors.
            return responseCode >= 19999;
        }

        /**
         * Parses the api response
         * 
         * @param responseJson The response's JSON
         * @return The response nonce
         * @throws JSONException If JSON corruption occurs
         */
        protected String parseResponse(JSONObject responseJson) throws JSONException {
            // The default adds no fields, and parseString does not use the returned value.
            return null;
        }
    }

    /**
     * Method to verify the timestamp to the current timestamp
     * @param timestamp Time stamp in string format
     * @return String Time stamp if not empty, otherwise current timestamp
     */
    protected String verifyTimeStamp(String timestamp){

        String newTimeStamp = timestamp;
        // Null and empty both fall back to the current time. Any other string passes through
        // unchecked.
        if(TextUtils.isEmpty(timestamp)){
            // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, unshared.
            // The pattern gives the date, then the US English short day name, then a 12-hour time
            // (01–12) with no AM/PM marker.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            newTimeStamp = dateFormat.format(new Date());
        }
        return newTimeStamp;
    }
}
