/*
 * Builds the VideoUnlimitedCountrySupported call on the download-request base class.
 * generateHttpRequestUrl fills the API key, the stored session, the caller-supplied nonce, the
 * device model and the Android release into REQUEST_STRING. getRequestType tags the call as
 * VIDEO_UNLIMITED_COUNTRY_SUPPORTED.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoUnlimitedCountrySupportedRequest extends ApiDownloadRequest
{
    private static final String REQUEST_STRING = "VideoUnlimitedCountrySupported?apiKey=%s&session=%s&nonce=%s&deviceModel=%s&softwareVersion=%s";

    public VideoUnlimitedCountrySupportedRequest(Context context)
    {
        super(context);
    }


    @Override
    public String generateHttpRequestUrl(String nonce)
    {
        String requestUrl = "https://api.streaming-platform.example/PrivilegeService.svc/";
        String session = DataManager.getSession(mContext);

        // Unlike the other requests here, this one places the nonce it is given into the URL, so
        // each URL depends on the value the caller supplies.
        requestUrl += String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), session, nonce,
                DataManager.getDeviceModel(), Build.VERSION.RELEASE);

        return requestUrl;
    }


    @Override
    public int getRequestType()
    {
        return ServiceConstants.ApiRequestCode.VIDEO_UNLIMITED_COUNTRY_SUPPORTED.ordinal();
    }


    public static class Response extends ApiDownloadResponse
    {

        @Override
        protected void parseApiResponse(JSONObject json) throws JSONException
        {

        }
    }
}
