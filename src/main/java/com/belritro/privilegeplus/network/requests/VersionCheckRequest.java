/*
 * Sends the app's version and language to the VersionCheck endpoint and reads back a single status
 * number. The constructor stores both strings, and generateHttpRequestUrl adds the API key, device
 * model and Android release. The nested Response keeps AppSoftwareStatus in mVersion.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckRequest extends ApiRequest
{
    private static final String REQUEST_STRING = "VersionCheck?apiKey=%s&appLanguage=%s&appVersion=%s&deviceModel=%s&softwareVersion=%s";

    private String mAppVersion;
    private String mAppLang;

    public VersionCheckRequest(Context context, String appVersion, String appLang)
    {
        super(context);

        mAppVersion = appVersion;
        mAppLang = appLang;
    }

    @Override
    public String generateHttpRequestUrl(String nonce)
    {
        String requestUrl = "https://api.streaming-platform.example/PrivilegeService.svc/";
        // The language is passed before the version, the reverse of the constructor's parameter
        // order, to match the appLanguage-then-appVersion order in REQUEST_STRING.
        requestUrl += String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext),
                mAppLang, mAppVersion, DataManager.getDeviceModel(), Build.VERSION.RELEASE);

        return requestUrl;
    }

    @Override
    public int getRequestType()
    {
        return ServiceConstants.ApiRequestCode.VERSION_CHECK.ordinal();
    }

    @Override
    public ApiRequest.ApiResponse getResponse()
    {
        return new Response();
    }

    public static class Response extends ApiResponse
    {
        private static final String APP_SOFTWARE_STATUS_KEY = "AppSoftwareStatus";

        public int mVersion;

        @Override
        protected String parseResponse(JSONObject json) throws JSONException
        {
            // optInt leaves mVersion at 0 when AppSoftwareStatus is absent or not numeric.
            mVersion = json.optInt(APP_SOFTWARE_STATUS_KEY);

            return null;
        }
    }
}
