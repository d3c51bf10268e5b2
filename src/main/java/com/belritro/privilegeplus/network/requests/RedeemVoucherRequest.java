/*
 * Sends a voucher code to the RedeemVoucher call and collects what it grants. The code is
 * percent-encoded only when the URL is built, together with the stored API key and session, the
 * nonce, the app language and the device details. Response, an ApiDownloadResponse, reads the
 * additional credits, the user level, an HD upgrade flag and any forced-credit items.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;
import com.belritro.privilegeplus.network.data.ForcedItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemVoucherRequest extends ApiDownloadRequest {
    
    /**
     * Placeholder order is apiKey, session, voucherCode, nonce, appLanguage, deviceModel,
     * softwareVersion, and the format arguments below follow that order.
     */
    private static final String REQUEST_STRING = "RedeemVoucher?apiKey=%s&session=%s&voucherCode=%s&nonce=%s&appLanguage=%s&deviceModel=%s&softwareVersion=%s";
    public final String mVoucherCode;
    public final String mAppLang;
    
    public RedeemVoucherRequest(Context context, String code, String lang) {
        super(context);
        this.mVoucherCode   =   code;
        this.mAppLang       =   lang;
    }

    @Override
    public String generateHttpRequestUrl(String nonce) {
    	StringBuilder urlBuilder = new StringBuilder("https://api.filmstore.example/PrivilegeService.svc/");
    	// Only the voucher code goes through encodeParam, and mAppLang is inserted as given.
    	final String request = String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), 
        		DataManager.getSession(mContext), encodeParam(mVoucherCode), nonce, this.mAppLang,DataManager.getDeviceModel(), 
        		android.os.Build.VERSION.RELEASE);
        urlBuilder.append(request);
        return urlBuilder.toString();
    }

    /**
     * A null value stays null, and String.format then writes the text "null" into the query. If
     * the charset is unsupported, the raw value is used instead.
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
    public ApiResponse getResponse() {
        return new Response();
    }

    @Override
    public int getRequestType() {
        return ServiceConstants.ApiRequestCode.REDEEM_VOUCHER.ordinal();
    }
    
    public static class Response extends ApiDownloadResponse {

    	public int mDownloadsObtained;
        public int mUserLevel; 
        public boolean mHdUpgrade = false;
        
        private static final String ADDITIONAL_CREDITS_KEY  = "AdditionalCredits";
        
        private static final String USER_LEVEL_KEY          = "UserLevel";

        private static final String HD_UPGRADE_KEY         = "HDUpgrade";
        
    	private static final String FORCED_CREDITS_KEY     ="ForcedCredits";
    	
    	//for forcedCredits
    	public ArrayList<ForcedItem> mForcedContent = new ArrayList<ForcedItem>();

	    
	    /**
	     * An absent AdditionalCredits key yields 0 and an absent HDUpgrade key yields false. Items
	     * from ForcedCredits are appended to mForcedContent, so parsing the same instance twice
	     * leaves both sets of items in the list.
	     */
	    @Override
        protected void parseApiResponse(JSONObject jsonObject) throws JSONException {
	    	mDownloadsObtained  =   jsonObject.optInt(ADDITIONAL_CREDITS_KEY,0);
		    mUserLevel          =   jsonObject.optInt(USER_LEVEL_KEY);
		    
		    mHdUpgrade         =   jsonObject.optBoolean(HD_UPGRADE_KEY, false);
		    
		    final JSONArray ForcedCreditsArray  =   jsonObject.optJSONArray(FORCED_CREDITS_KEY);
		    if (ForcedCreditsArray != null){
		    	for (int i=0; i<ForcedCreditsArray.length(); i++){
		    		final ForcedItem item = new ForcedItem();
		    		// ForcedItem.parseItem reads each array entry, and an entry that is not a JSON
		    		// object throws and stops the parse.
		    		item.parseItem(ForcedCreditsArray.getJSONObject(i));
		    		mForcedContent.add(item);
		    	}
		    }
        }
        
    }
}
