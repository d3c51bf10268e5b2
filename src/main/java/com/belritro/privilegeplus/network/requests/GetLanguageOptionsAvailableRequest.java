/*
 * Asks the content service which application and movie languages exist and collects their names
 * into two string lists. The query carries only the API key, device model and OS release. The
 * Response builds on the download response base and overrides parseApiResponse, filling the lists
 * only when the reply's UpToDate reads as false.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles requesting the languages supported by the service center.
 */
public class GetLanguageOptionsAvailableRequest extends ApiRequest {

    /**
     * Three %s slots filled in order with key, model and release. No session or language is sent.
     */
    private static final String REQUEST_STRING = "GetLanguageOptionsAvailable"
            + "?ApiKey=%s" + "&deviceModel=%s" + "&softwareVersion=%s";

    public GetLanguageOptionsAvailableRequest(Context context) {
        super(context);
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.GET_LANGUAGE_OPTIONS.ordinal();
    }

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    @Override
    public String generateHttpRequestUrl(String nonce) {
        StringBuilder builder = new StringBuilder("https://api.content-host.example/ContentService.svc/");
        builder.append(String.format(
                Locale.ENGLISH,
                REQUEST_STRING,
                DataManager.getApiKey(mContext),
                DataManager.getDeviceModel(),
                Build.VERSION.RELEASE));

        return builder.toString();
    }

    public static class Response extends ApiDownloadRequest.ApiDownloadResponse {

        private static final String UP_TO_DATE = "UpToDate";
        private static final String APPLICATION_LANGUAGE = "ApplicationLanguage";
        private static final String MOVIE_LANGUAGE = "MovieLanguage";
        private static final String LANGUAGE = "Language";
        
        /**
         * null here means no list was received. An empty array in the reply gives an empty list
         * instead.
         */
        public List<String> mAppLanguages = null;
        public List<String> mMovieLanguages = null;

        @Override
        protected void parseApiResponse(JSONObject response)
                throws JSONException {
            JSONArray array = null;
        	// optString returns an empty string for a missing key, so a reply without UpToDate
        	// parses nothing. Only the text false, whether sent as a string or a JSON boolean,
        	// enters the branch.
        	if (response.optString(UP_TO_DATE).equals("false"))
            {
        		// Each array is handled on its own, so one list can be filled while the other
        		// stays null.
        		array = response.optJSONArray(APPLICATION_LANGUAGE);
            	if (array != null)
            	{
            		mAppLanguages = new ArrayList<>(array.length());
            		JSONObject obj;
            		for(int i = 0; i < array.length(); i++)
            		{
            			// An element that is not an object throws JSONException. An object without
            			// Language adds an empty string.
            			obj = array.getJSONObject(i);
            			mAppLanguages.add(obj.optString(LANGUAGE));
            		}
            	}
                
                array = response.optJSONArray(MOVIE_LANGUAGE);
            	if (array != null)
            	{
            		mMovieLanguages = new ArrayList<>(array.length());
            		JSONObject obj;
            		for(int i = 0; i < array.length(); i++)
            		{
            			obj = array.getJSONObject(i);
            			mMovieLanguages.add(obj.optString(LANGUAGE));
            		}
            	}
            	
            }

        }
    }
}
