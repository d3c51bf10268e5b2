/*
 * Builds the ChangeTemporaryPassword URL from a new password and a temporary code, sending the
 * password as both newPassword and confirmNewPassword. The constructor stores the raw values, and
 * encoding happens only when the URL is built, through encodeParam. The reply is parsed by the
 * ApiDownloadResponse inherited from ApiDownloadRequest, which reads its Nonce.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * ChangeTemporaryPasswordRequest class- it is a subclass for ApiDownloadRequest
 */
public class ChangeTemporaryPasswordRequest extends ApiDownloadRequest {

    /**
     * API request string
     */
    private static final String REQUEST_STRING = "ChangeTemporaryPassword?" +
            "apiKey=%s&session=%s&newPassword=%s" +
            "&confirmNewPassword=%s&temporarypasswordcode=%s&appLanguage=%s" +
            "&nonce=%s&deviceModel=%s&softwareVersion=%s";

    /**
     * Language
     */
    public String mAppLanguage;

    /**
     * New Password
     */
    public String mNewPassword;

    /**
     * Temporary code
     */
    public String mTemporaryCode;

    /**
     * Constructor for the ChangeTemporaryPasswordRequest
     * @param newPassword newPassword instance
     * @param language language instance
     * @param tempCode tempCode instance
     */
    public ChangeTemporaryPasswordRequest(Context context, String newPassword, String language, String tempCode) {
        super(context);

        mNewPassword = newPassword;
        mAppLanguage = language;
        mTemporaryCode = tempCode;
    }

    /*
     * Method to generate API request string
     */
    @Override
    public String generateHttpRequestUrl(String uniqueId) {

        // The API key, session and language go in unencoded, while the password and code pass
        // through encodeParam; a password "a b&c", for example, becomes "a+b%26c".
        String requestString = String.format(Locale.ENGLISH, REQUEST_STRING,
                DataManager.getApiKey(mContext), DataManager.getSession(mContext),
                encodeParam(mNewPassword), encodeParam(mNewPassword), encodeParam(mTemporaryCode), mAppLanguage,
                uniqueId, DataManager.getDeviceModel(), Build.VERSION.RELEASE);

        return BASE_URL + requestString;
    }

    /**
     * Null input returns null, which String.format writes as the text "null" in the query; if
     * UTF-8 encoding is unsupported, the raw value is used.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /*
     * method to fetch the requestcode
     */
    @Override
    public int getRequestType() {
        // The request type is the enum constant's ordinal, so reordering ApiRequestCode changes
        // this number.
        return ServiceConstants.ApiRequestCode.CHANGE_TEMPORARY_PASSWORD.ordinal();
    }


}
