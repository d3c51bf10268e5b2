/*
 * Builds the RedeemParentProducts service call for a list of parent product ids and parses the
 * server's reply for each product. A constructor URL-encodes the id list once and may store a
 * forced id. generateHttpRequestUrl later fills one of two query templates with the API key and
 * session from DataManager, the caller's nonce, the device model and the OS release. Response
 * reads the remaining credit count and one ProductResponse per array entry, and it returns the
 * reply's Nonce value.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemParentProductsRequest extends ApiDownloadRequest {
	/**
	 * The two templates differ only by the forcedId parameter placed after nonce, so the argument
	 * order in each format call must match its own template.
	 */
	private static final String REQUEST_STRING                = "RedeemParentProducts?apiKey=%s&session=%s&parentProductIds=%s&nonce=%s&deviceModel=%s&softwareVersion=%s";
	private static final String FORCED_REQUEST_STRING         = "RedeemParentProducts?apiKey=%s&session=%s&parentProductIds=%s&nonce=%s&forcedId=%s&deviceModel=%s&softwareVersion=%s";
	public String mProductIds;
	/**
	 * -1 means there is no forced id and selects the shorter template, so a caller that passes -1
	 * gets the same URL as the two-argument constructor.
	 */
	public long mForcedId = -1;
	
	
	public RedeemParentProductsRequest(Context context, String parentProductIds) {
		super(context);
		String parentProducts = parentProductIds;
        try
        {
        	// Encoding turns separators such as commas into percent escapes, so "12,34" becomes
        	// "12%2C34" and travels as one query value. If the charset is unsupported, the
        	// unencoded text is kept.
        	parentProducts = URLEncoder.encode(parentProductIds, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }
		this.mProductIds = parentProducts;
	}
	
	public RedeemParentProductsRequest(Context context, String parentProductIds, long forcedId) {
		super(context);
		String parentProducts = parentProductIds;
        try
        {
        	parentProducts = URLEncoder.encode(parentProductIds, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }
		this.mProductIds = parentProducts;
		this.mForcedId = forcedId;
	}
	
	
	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.REDEEM_PARENT_PRODUCTS.ordinal();
	}

	@Override
	public String generateHttpRequestUrl(String nounce) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("https://api.filmstore.example/PrivilegeService.svc/");
		if (mForcedId == -1){
			urlBuilder.append(String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), 
					DataManager.getSession(mContext), mProductIds, nounce, DataManager.getDeviceModel(), 
					android.os.Build.VERSION.RELEASE));
		}
		else{
			// The long mForcedId is formatted with %s, so an id of 57 appears in the query as
			// "57".
			urlBuilder.append(String.format(Locale.ENGLISH, FORCED_REQUEST_STRING, DataManager.getApiKey(mContext), 
					DataManager.getSession(mContext), mProductIds, nounce,mForcedId, DataManager.getDeviceModel(), 
					android.os.Build.VERSION.RELEASE));
		}
		return urlBuilder.toString();
	}

	@Override
	public ApiResponse getResponse() {
		return new Response();
	}
	
	public static class Response extends ApiResponse {
		
		public int mCreditsAvailable;
		
		public List<ProductResponse> mResponses;
		
		public class ProductResponse {
			public int mParentProductId;
			public int mDefinition;
			public int mResponseCode;
		}


		private static final String CREDITS_AVAILABLE_KEY       =    "CreditsAvailable";
		private static final String PRODUCT_RESPONSE_CODES_KEY  =    "ProductResponseCodes";
		private static final String PARENT_PRODUCT_ID_KEY       =    "ParentProductId";
		private static final String RESPONSE_CODE_KEY           =    "ResponseCode";
		private static final String DEFINITION_KEY              =    "Definition";
		private static final String NONCE_KEY                   =    "Nonce";
        
		/**
		 * A missing CreditsAvailable key or a missing per-entry key becomes 0 through optInt. A
		 * missing ProductResponseCodes array leaves mResponses null rather than empty, so readers
		 * must check for null. A missing Nonce throws JSONException because getString is used.
		 */
		@Override
		protected String parseResponse(JSONObject jsonObject) throws JSONException {
			// Get the number of credits:
			mCreditsAvailable   =   jsonObject.optInt(CREDITS_AVAILABLE_KEY);
            
			// Parse the response codes:
			final JSONArray responsesArray  =   jsonObject.optJSONArray(PRODUCT_RESPONSE_CODES_KEY);
			if (responsesArray != null){
				final int numResponses = responsesArray.length();
				mResponses = new ArrayList<RedeemParentProductsRequest.Response.ProductResponse>(numResponses);
				for (int i=0; i<numResponses; i++){
					final ProductResponse response	= new ProductResponse();
					// getJSONObject throws if an entry is not an object, which stops the whole
					// parse part way through the list.
					final JSONObject responseJson   = responsesArray.getJSONObject(i);
					response.mParentProductId       = responseJson.optInt(PARENT_PRODUCT_ID_KEY);
					response.mResponseCode          = responseJson.optInt(RESPONSE_CODE_KEY);
					response.mDefinition            = responseJson.optInt(DEFINITION_KEY);
					mResponses.add(response);
				}
			}
            
			// The nonce string is handed back to the caller of parseResponse. Other Response
			// classes return null here when the reply carries no nonce.
			return jsonObject.getString(NONCE_KEY);
		}
        
	}

}
