/*
 * Fetches the user's download credit status and forced-credit items. generateHttpRequestUrl builds
 * the GetCredits query from the key, session, locale language, device model and OS release. The
 * Response reads the credit count, user level and HD upgrade flag, then passes each ForcedCredits
 * element to ForcedItem.parseItem.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.network.ServiceConstants;
import com.belritro.privilegeplus.network.data.ForcedItem;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDownloadCreditRequest extends ApiRequest {

	private static final String REQUEST_STRING = 
			"GetCredits" + 
			"?apiKey=%s" + 
			"&session=%s" + 
			"&appLanguage=%s" + 
			"&deviceModel=%s" + 
			"&softwareVersion=%s";

    public GetDownloadCreditRequest(Context context) {
        super(context);
        
    }

    @Override
    public ApiResponse getResponse() {
    	
        return new Response();
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.GET_DOWNLOAD_CREDITS.ordinal();
    }
    

	@Override
	public String generateHttpRequestUrl(String nonce) {
		// The language comes from the device locale through LocationHelper, not from a constructor
		// argument.
		String homeLang = LocationHelper.getLanguageForLocale(mContext);
        StringBuilder builder = new StringBuilder("https://api.content-host.example/ContentService.svc/");
        builder.append(String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), DataManager.getSession(mContext), homeLang, DataManager.getDeviceModel(), Build.VERSION.RELEASE));
        
        return builder.toString();
	}


    public static class Response extends ApiResponse {
    	private static final String USER_LEVELS_KEY = "UserLevel";
    	private static final String DOWNLOADS_AVAILABLE_KEY = "CreditsAvailable";
    	private static final String HD_UPGRADE_KEY = "HDUpgrade";
    	private static final String FORCED_CREDITS_KEY = "ForcedCredits";

    	/**
    	 * Plain values overwritten on each parse. They hold 0 or false when the reply lacks the
    	 * matching keys.
    	 */
    	public int mAvailableDownloads;
    	public int mUserLevel;
    	public boolean mHdUpgrade;
    	public ArrayList<ForcedItem> mForcedContent = new ArrayList<>();
    	
    
        @Override
        protected String parseResponse(JSONObject response) throws JSONException
        {
        	// Because of these defaults, a reply without CreditsAvailable, UserLevel or HDUpgrade
        	// parses as 0 downloads, level 0 and no upgrade rather than failing.
        	mAvailableDownloads = response.optInt(DOWNLOADS_AVAILABLE_KEY, 0);
        	mUserLevel = response.optInt(USER_LEVELS_KEY, 0);
        	mHdUpgrade = response.optBoolean(HD_UPGRADE_KEY, false);
        	
        	// ForcedCredits is optional. When it is absent or not an array, mForcedContent stays
        	// empty.
        	JSONArray array = response.optJSONArray(FORCED_CREDITS_KEY);
        	
        	if (array != null)
        	{
        		for(int i=0; i < array.length(); i++)
        		{
        			// An element that is not an object throws JSONException, and the items added
        			// before it stay in the list.
        			JSONObject obj = array.getJSONObject(i);
        			ForcedItem item = new ForcedItem();
        			item.parseItem(obj);
        			mForcedContent.add(item);
        		}
        	}
        	
        	return null;
        }
    }

}
