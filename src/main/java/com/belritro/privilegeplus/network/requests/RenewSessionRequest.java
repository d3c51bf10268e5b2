/*
 * Requests a fresh session from the RenewSession call, sending the current key, session and nonce
 * along with the device details. Response reads only the new session id, through parseApiResponse,
 * because it extends ApiDownloadResponse.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RenewSessionRequest extends ApiDownloadRequest {
    
    private static final String REQUEST_STRING = "RenewSession?apiKey=%s&session=%s&nonce=%s&deviceModel=%s&softwareVersion=%s";
    
    public RenewSessionRequest(Context context) {
        super(context);
    }

    @Override
    public String generateHttpRequestUrl(String nonce) {
        StringBuilder urlBuilder = new StringBuilder("https://api.filmstore.example/PrivilegeService.svc/");
        String request = String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), 
                DataManager.getSession(mContext), nonce, DataManager.getDeviceModel(), 
                android.os.Build.VERSION.RELEASE);
        urlBuilder.append(request);
        return urlBuilder.toString();
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.RENEW_SESSION.ordinal();
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }
    
    public static class Response extends ApiDownloadResponse {
        
        /**
         * The reply key here is "SessionId", while RegisterRequest reads "Session", so the two
         * response parsers cannot share the key.
         */
        public static final String SESSION_ID_KEY    =    "SessionId";

        public String mSessionId;
        
        @Override
        protected void parseApiResponse(JSONObject jsonObject) throws JSONException {
            // getString throws JSONException when SessionId is absent, so such a reply fails to
            // parse instead of leaving mSessionId null.
            mSessionId  =   jsonObject.getString(SESSION_ID_KEY);
        }
    }
}
