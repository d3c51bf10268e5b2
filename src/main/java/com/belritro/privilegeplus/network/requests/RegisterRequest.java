/*
 * Creates an account through the RegisterUser call. The constructor captures the form values,
 * URL-encodes both password fields right away, and takes a device unique id and a UUID from
 * DataManager. generateHttpRequestUrl then encodes the email and the voucher code and fills the
 * sixteen-placeholder template. The parsed Response holds the new session, credits, user level, HD
 * flag, a temporary password code and forced-credit items, and it returns the server nonce.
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

public class RegisterRequest extends ApiRequest {
    
    /**
     * %b placeholders print true or false. Year and month are ints formatted with %s, so 1990 and
     * 7 appear as "1990" and "7".
     */
    private static final String REQUEST_STRING = "RegisterUser?apiKey=%s&deviceIdentifier=%s&deviceModel=%s&softwareVersion=%s&email=%s&password=%s&confirmPassword=%s&ageChecked=%b&acceptTC=%b&acceptPrivacy=%b&notificationOptIn=%b&year=%s&month=%s&appLanguage=%s&voucherCode=%s&imei=%s";
    
    public final boolean mAccepted;
    public final String mEmail;
    public final String mPassword;
    public final boolean mOptIn;
    public final String mConfirmPassword;
    public final String mUniqueId;
    public final String mVoucherCode;
    public final String mLang;
    public final int mMonth;
    public final int mYear;
    /**
     * Holds the value from DataManager.getUUID and fills the imei parameter.
     */
    public final String mImei;
    
    public RegisterRequest(Context context, String email, String password, String confirmPassword, String language, boolean acceptTC, 
    		boolean optIn, String voucherCode, int year, int month) {
    	super(context);
    	this.mEmail    		=   email;
    	String tempPassword;
    	try {
    		// The passwords are encoded here, once, so generateHttpRequestUrl passes them through
    		// unchanged. Encoding them again there would escape them twice: "a b" first becomes
    		// "a+b", and a second pass would turn it into "a%2Bb".
    		tempPassword = URLEncoder.encode(password, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		tempPassword = password;
    	}
    	this.mPassword 	    =   tempPassword;
        this.mLang          =  	language;
    	try {
    		// The same encoding with the same fallback to the raw text applies to the confirmation
    		// password.
    		tempPassword =   URLEncoder.encode(confirmPassword, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		tempPassword = confirmPassword;
    	}
    	this.mConfirmPassword   =   tempPassword;
    	this.mAccepted          =   acceptTC;
    	this.mOptIn             =   optIn;
    	this.mUniqueId          =   DataManager.getUniqueId(context);
    	this.mVoucherCode       =   voucherCode;
        this.mMonth             =   month;
        this.mYear              =   year;
        this.mImei		 	    =   DataManager.getUUID(context); 
    }
    
    @Override
    public String generateHttpRequestUrl(String nonce) {
    	StringBuilder urlBuilder = new StringBuilder("https://api.filmstore.example/PrivilegeService.svc/");
    	// The nonce argument is not part of this template. mAccepted fills ageChecked, acceptTC
    	// and acceptPrivacy alike, so one boolean answers all three.
    	String request = String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), 
    			mUniqueId, DataManager.getDeviceModel(), 
    			android.os.Build.VERSION.RELEASE, encodeParam(mEmail), mPassword, 
    			mConfirmPassword, mAccepted,mAccepted,mAccepted, mOptIn,
                mYear, mMonth, mLang, encodeParam(mVoucherCode), mImei);
        urlBuilder.append(request);
        return urlBuilder.toString();
    }

    /**
     * A null email or voucher code stays null and is formatted into the query as the text "null".
     * If the charset is unsupported, the raw value is used instead.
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
        return ServiceConstants.ApiRequestCode.REGISTER.ordinal();
    }
    
    public static class Response extends ApiResponse {
        
        public String mSessionId;
        public int mCreditsAvailable;
        public int mUserLevel; 
        public boolean mHdUpgrade = false;
        public String mTemporaryPasswordCode;
        
        private static final String SEESSION_ID_KEY = "Session";
        
        private static final String NOUNCE_KEY = "Nonce";
        
        private static final String CREDITS_AVAILABLE_KEY   = "CreditsAvailable";
        
        private static final String USER_LEVEL_KEY          = "UserLevel";

        private static final String HD_UPGRADE_KEY         = "HDUpgrade";
        
        private static final String FORCED_CREDITS_KEY     ="ForcedCredits";

        private static final String TEMPORARY_PASSWORD_CODE_KEY = "TemporaryPasswordCode";

	    //for forcedCredits
    	public ArrayList<ForcedItem> mForcedContent = new ArrayList<ForcedItem>(); 
        
	    /**
	     * Session and Nonce are both mandatory, and a missing one throws JSONException. Missing
	     * credits and user level default to 0, a missing HDUpgrade defaults to false, and a
	     * missing TemporaryPasswordCode becomes the empty string from optString.
	     */
	    @Override
        protected String parseResponse(JSONObject jsonObject) throws JSONException {
		    mSessionId          =   jsonObject.getString(SEESSION_ID_KEY);
		    mCreditsAvailable   =   jsonObject.optInt(CREDITS_AVAILABLE_KEY,0);
		    mUserLevel          =   jsonObject.optInt(USER_LEVEL_KEY);
		    mHdUpgrade         =   jsonObject.optBoolean(HD_UPGRADE_KEY, false);
		    mTemporaryPasswordCode = jsonObject.optString(TEMPORARY_PASSWORD_CODE_KEY);
		    final JSONArray ForcedCreditsArray  =   jsonObject.optJSONArray(FORCED_CREDITS_KEY);
		    if (ForcedCreditsArray != null){
		    	for (int i=0; i<ForcedCreditsArray.length(); i++){
		    		final ForcedItem item = new ForcedItem();
		    		// Each ForcedCredits entry is parsed by ForcedItem.parseItem and appended to
		    		// mForcedContent. An entry that is not an object throws and ends the parse.
		    		item.parseItem(ForcedCreditsArray.getJSONObject(i));
		    		mForcedContent.add(item);
		    	}
		    }
		    
		    return jsonObject.getString(NOUNCE_KEY);
		    
        }
    }

}
