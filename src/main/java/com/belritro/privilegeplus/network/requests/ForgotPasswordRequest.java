package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * ForgotPasswordRequest class- it is a subclass for ApiRequest
 *  This class handles the forgotten password API request for the given email
 */
public class ForgotPasswordRequest extends ApiRequest {

    /**
     * API request string
     */
    private static final String REQUEST_STRING = "ForgottenPassword?" +
            "ApiKey=%s&Email=%s&AppLanguage=%s" +
            "&deviceModel=%s&softwareVersion=%s";


    /**
     * The email entered by users
     */
    public final String mEmail;

    /**
     * The application language
     */
    public final String mLang;

    /**
     * Constructor for the ForgotPasswordRequest
     * @param email email - instance of email
     * @param language language - instance of language
     */
    public ForgotPasswordRequest(Context context, String email, String language){
        super(context);
        mEmail = email;
        mLang = language;
    }


    /*
     * Method to generate API request string
     */
    @Override
    public String generateHttpRequestUrl(String uniqueId) {
        // Only the email is URL-encoded, and the language goes in as given. No session or nonce is
        // sent, and ApiKey, Email and AppLanguage are capitalised, unlike deviceModel and other
        // requests' keys.
        String requestString = String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext),
                        encodeParam(mEmail),
                        mLang, DataManager.getDeviceModel(),Build.VERSION.RELEASE);
        return BASE_URL + requestString;
    }

    /**
     * Null passes through, and %s prints it as "null". For example, "a+b c" becomes "a%2Bb+c".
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

    @Override
    public int getRequestType() {
        // This is the enum ordinal, so reordering ApiRequestCode changes it.
        return ServiceConstants.ApiRequestCode.FORGOTTEN_PASSWORD.ordinal();
    }
}
