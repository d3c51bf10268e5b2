/*
 * Builds the GET URL that reports acceptance of the legal terms. The caller passes the nonce as
 * generateHttpRequestUrl's argument, and the other values come from DataManager and the fixed flag
 * list. The reply is parsed by the base ApiResponse, since getResponse is not overridden.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

/**
 * Request sending the user's acceptance of the legal terms
 */
public class AcceptLegalsRequest extends ApiRequest {

    /**
     * API request string
     */
    private static final String REQUEST_STRING = "AcceptLegals?apiKey=%s&nonce=%s&session=%s&deviceModel=%s&softwareVersion=%s&acceptance=%s";

    /**
     * Sent as the acceptance parameter without URL encoding, and every instance sends this same
     * value.
     */
    private String mFlags = "true-1,true-2,true-3,true-4,true-5";
    /**
     * Class constructor
     *
     * @param context context
     */
    public AcceptLegalsRequest(Context context) {
        super(context);
    }

    /*
     * Method to generate API request string
     */
    @Override
    public String generateHttpRequestUrl(String uniqueId) {
        // Placeholders fill in order: apiKey, nonce, session, deviceModel, softwareVersion,
        // acceptance; Locale.ENGLISH keeps the result the same whatever the device locale.
        String requestString = String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext),
            uniqueId, DataManager.getSession(mContext), DataManager.getDeviceModel(), Build.VERSION.RELEASE,
                mFlags
        );

        return BASE_URL + requestString;
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.ACCEPT_LEGALS.ordinal();
    }
}
