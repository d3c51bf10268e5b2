package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * This class is a child class of ApiDownloadRequest
 * Sends the old and the new password to the server to change the user's password
 */
public class ChangePasswordRequest extends ApiDownloadRequest {

    /**
     * API request string
     */
    private static final String REQUEST_STRING = "ChangePassword?apiKey=%s&session=%s&oldPassword=%s" +
            "&newPassword=%s&confirmNewPassword=%s&appLanguage=%s&nonce=%s" +
            "&deviceModel=%s&softwareVersion=%s";


    /**
     * Language
     */
    public final String mAppLanguage;

    /**
     * Old Password
     */
    public final String mOldPassword;

    /**
     * New Password
     */
    public final String mNewPassword;

    /**
     * Constructor for the ChangePasswordRequest
     * @param oldPassword oldPassword instance
     * @param newPassword newPassword instance
     * @param language language instance
     * */
    public ChangePasswordRequest(Context context, String oldPassword, String newPassword, String language) {
        // Both passwords are URL-encoded once here, so the fields hold encoded text and must not
        // be encoded again when the URL is built. For example, "a b&c" is stored as "a+b%26c".
        super(context);
        String localOldPassword = oldPassword;
        try {
            // URLEncoder.encode rejects null, so both passwords must be non-null.
            localOldPassword = URLEncoder.encode(oldPassword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // keep the unencoded value
        }
        mOldPassword = localOldPassword;

        String localNewPassword = newPassword;
        try {
            localNewPassword = URLEncoder.encode(newPassword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // keep the unencoded value
        }
        mNewPassword = localNewPassword;
        mAppLanguage = language;

    }

    /*
     * Method to generate API request string
     */
    @Override
    public String generateHttpRequestUrl(String uniqueId) {
        // mNewPassword fills both newPassword and confirmNewPassword. The language is inserted
        // without encoding.
        String requestString = String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext),
                DataManager.getSession(mContext), mOldPassword,
                mNewPassword, mNewPassword,
                mAppLanguage, uniqueId, DataManager.getDeviceModel(), Build.VERSION.RELEASE);
        return BASE_URL + requestString;

    }

    @Override
    public int getRequestType() {
        // This is the enum ordinal, so reordering ApiRequestCode changes it.
        return ServiceConstants.ApiRequestCode.CHANGE_PASSWORD.ordinal();
    }
}
