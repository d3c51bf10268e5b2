/*
 * Asks the GetAPIKey call for the API key of a given territory. It authenticates with the master
 * key from the app's string resources instead of a stored session. No nonce enters the URL, and
 * Response reads the key and a white-label campaign number without returning a nonce.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to represent the request for the GetAPIKey API call, which fetches the API key for a territory.
 *
 */
public class RegionAPIKeyRequest extends ApiRequest {

    private static final String REQUEST_STRING            =    "GetAPIKey?masterApiKey=%s&country=%s&deviceModel=%s&softwareVersion=%s";

    private String mTerritory;

    public RegionAPIKeyRequest(Context context, String territoryId) {
        super(context);
        this.mTerritory=territoryId;
    }

    @Override
    public String generateHttpRequestUrl(String nonce) {
        final Context context = mContext;
        // The master key is read from R.string.api_key, not from DataManager, which the other
        // requests use for the key.
        final String apiKey   =   context.getString(R.string.api_key);
        // The nonce parameter is not used in this URL, and the territory id is inserted without
        // URL encoding.
        return "https://api.filmstore.example/PrivilegeService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING,
                apiKey,
                mTerritory,
                DataManager.getDeviceModel(),
                android.os.Build.VERSION.RELEASE
                );
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REQUEST_AGE_CHECK_SETTINGS.ordinal();
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    public static class Response extends ApiResponse {

        public String mAPIKey;
        public int mWhiteLabelCampaign;

        private static final String API_KEY               = "ApiKey";
        private static final String WHITE_LABEL_CAMPAIGN_KEY = "WhiteLabelCampaign";

        /**
         * ApiKey is required, and getString throws if it is absent. WhiteLabelCampaign defaults to
         * 1 when missing. Returning null passes no nonce back.
         */
        @Override
        protected String parseResponse(JSONObject jsonObject) throws JSONException {
            mAPIKey               =   jsonObject.getString(API_KEY);
            mWhiteLabelCampaign   =   jsonObject.optInt(WHITE_LABEL_CAMPAIGN_KEY,1);
            return null;
        }

    }
}
