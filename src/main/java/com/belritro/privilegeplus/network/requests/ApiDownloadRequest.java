package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiDownloadRequest class-  it is a abstract class extends ApiRequest.
 * This class is a super class for requests whose response is an ApiDownloadResponse
 */
public abstract class ApiDownloadRequest extends ApiRequest {

    /**
     * Constructor
     * @param context
     */
    public ApiDownloadRequest(Context context) {
        super(context);
    }

    /*
     * This method returns ApiDownloadResponse
     */
    @Override
    public ApiResponse getResponse() {
        // Requests that do not override this get a response that requires a Nonce field.
        return new ApiDownloadResponse();
    }

    /**
     * ApiDownloadResponse class- it is a subclass for ApiResponse
     * Is defines the structure of the API response that contains a nonce
     */
    public static class ApiDownloadResponse extends ApiResponse {

        /**
         * Constant for the Nonce key
         */
        public static final String NOUNCE_KEY = "Nonce";

        /**
         * Parses the JSON response and generate a nonce to be used in sequence
         */
        @Override
        protected final String parseResponse(JSONObject responseJson) throws JSONException {
            // getString throws when Nonce is missing, so parseApiResponse is skipped and
            // parseString marks the response with code -1.
            String nonce = responseJson.getString(NOUNCE_KEY);
            // Subclasses add their fields here, since parseResponse is final.
            parseApiResponse(responseJson);
            return nonce;
        }

        /**
         * Parse the API response
         */
        protected void parseApiResponse(JSONObject responseJson) throws JSONException {}
    }
}
