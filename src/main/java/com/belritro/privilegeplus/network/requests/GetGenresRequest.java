/*
 * Fetches the genre list for a given app language and turns it into GenreItem entries holding an
 * id and a localized title. The language passed to the constructor goes into the query with the
 * API key, device model and OS release. No session is sent.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;
import com.belritro.privilegeplus.network.data.BaseItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGenresRequest extends ApiRequest {
	
    private static final String REQUEST_STRING = 
            "GetGenres" + 
            "?apiKey=%s" + 
            "&appLanguage=%s" + 
            "&deviceModel=%s" + 
            "&softwareVersion=%s";; 
    
    private String mAppLang;
    
    public GetGenresRequest(Context context, String appLang) {
        super(context);
        
        mAppLang = appLang;
    }

    @Override
	public String generateHttpRequestUrl(String nonce)
	{
		StringBuilder builder = new StringBuilder("https://api.content-host.example/ContentService.svc/");
		// Arguments match the four placeholders in order: key, language, model, release.
		builder.append(String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), 
				mAppLang, DataManager.getDeviceModel(), Build.VERSION.RELEASE));
		
		return builder.toString();
	}

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.GET_GENRES.ordinal();
    }
    

    @Override
    public ApiResponse getResponse() {
        return new Response();
    }

    public static class Response extends ApiResponse
    {
    	private static final String GENRE_LIST_KEY = "GenreList";
    	private static final String ID_KEY = "Id";
    	private static final String LOCALIZED_TITLE_KEY = "LocalisedTitle";
    	
    	
    	/**
    	 * Starts empty, so a missing GenreList yields no genres rather than null.
    	 */
    	public ArrayList<GenreItem> mGenres = new ArrayList<GenreItem>();
    	

        @Override
        protected String parseResponse(JSONObject response) throws JSONException
        {
        	JSONArray genreArray = response.optJSONArray(GENRE_LIST_KEY);
        	if (genreArray != null)
        	{
        		for (int i = 0; i < genreArray.length(); i++)
        		{
        			GenreItem item = new GenreItem();
        			// optJSONObject is called separately for the id and for the title of the same
        			// element. Missing fields default to 0 and an empty string.
        			item.mId = genreArray.optJSONObject(i).optInt(ID_KEY);
        			item.mLocalizedTitle = genreArray.optJSONObject(i).optString(LOCALIZED_TITLE_KEY);
        			mGenres.add(item);
        		}
        		
        	}
        	
            return null;
        }
        
        /**
         * Serializable holder. This parser fills mId and mLocalizedTitle, and mContent starts as
         * an empty list of content items.
         */
        public static class GenreItem implements Serializable {

			private static final long serialVersionUID = 7749423238313336398L;
			public int mId;
			public String mTitle;
			public String mLocalizedTitle;
			public ArrayList<BaseItem> mContent = new ArrayList<>();
        	
        }
    }
    
}
