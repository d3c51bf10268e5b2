/*
 * Requests the user's credit expiration dates and parses each entry into a serializable
 * CreditDate. The URL carries the API key, session, device model and OS release. The Response
 * fills mCreditDates from the CreditDates array.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCreditExpirationDatesRequest extends ApiRequest
{

	private static final String REQUEST_STRING = 
			"GetCreditExpirationDates" +
			"?apiKey=%s" +
			"&session=%s" + 
			"&deviceModel=%s" + 
			"&softwareVersion=%s";
	
	public GetCreditExpirationDatesRequest(Context context)
	{
		super(context);
	}

	@Override
	public ApiResponse getResponse()
	{
		return new Response();
	}

	@Override
	public int getRequestType()
	{
		return ServiceConstants.ApiRequestCode.GET_CREDIT_EXPIRATION.ordinal();
	}

	@Override
	public String generateHttpRequestUrl(String nonce)
	{
		StringBuilder builder = new StringBuilder("https://api.content-host.example/ContentService.svc/");
		// Arguments follow the placeholder order of REQUEST_STRING: key, session, model, release.
		builder.append(String.format(Locale.ENGLISH, REQUEST_STRING, 
				DataManager.getApiKey(mContext),
				DataManager.getSession(mContext), 
				DataManager.getDeviceModel(), 
				Build.VERSION.RELEASE));
		
		return builder.toString();
	}
	
public static class Response extends ApiResponse
{
	private static final String CREDIT_DATES_KEY = "CreditDates";
	private static final String NUM_CREDITS_KEY = "NumCredits";
	private static final String DATE_KEY = "Date";
	private static final String CODE_KEY = "Code";

	/**
	 * Created empty, so callers get an empty list rather than null when CreditDates is absent or
	 * is not an array.
	 */
	public ArrayList<CreditDate> mCreditDates = new ArrayList<CreditDate>();
	
	 @Override
	    protected String parseResponse(JSONObject response) throws JSONException
	    {
		 JSONArray array =  response.optJSONArray(CREDIT_DATES_KEY);
		 
		 if (array != null)
		 {
			 JSONObject date;
			 CreditDate temp;
			 for (int i = 0; i < array.length(); i++)
			 {
				 // An element that is not an object throws JSONException, and only the entries
				 // before it remain in mCreditDates.
				 date = array.getJSONObject(i);
				 
				 temp = new CreditDate();
				 // Missing fields default to an empty code, a date of 0 and 0 credits.
				 temp.mCode = date.optString(CODE_KEY);
				 temp.mDate = date.optLong(DATE_KEY);
				 temp.mNumCredits = date.optInt(NUM_CREDITS_KEY);
				 
				 mCreditDates.add(temp);
			 }
		 }
		 // Sometimes there is nothing in this array and that's ok. As long as the return code is success it will have been
		 // successfully determined that the user has no credit expiration dates.
		 
	        return null;
	    }
	 
	 /**
	  * Implements Serializable with a fixed serialVersionUID. mDate holds the raw long from the
	  * reply.
	  */
	 public static class CreditDate implements Serializable{

		
		private static final long serialVersionUID = -2644302532039966490L;
		public String mCode;
		 public int mNumCredits;
		 public long mDate; 

	 }

}
}
