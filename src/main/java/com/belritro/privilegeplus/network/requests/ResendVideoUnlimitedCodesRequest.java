/*
 * Asks the ResendVideoUnlimitedCodes call to send the codes again, using the stored key and
 * session, the nonce and the app language. Its Response reads no fields from the reply.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendVideoUnlimitedCodesRequest extends ApiDownloadRequest {
	
	/**
	 * This template names the language parameter appLang, while RedeemVoucherRequest uses
	 * appLanguage.
	 */
	private static final String REQUEST_STRING = "ResendVideoUnlimitedCodes?apiKey=%s&session=%s&nonce=%s&appLang=%s&deviceModel=%s&softwareVersion=%s";

	/**
	 * The language is inserted into the query as given, without URL encoding.
	 */
	private String mAppLang;
	
	public ResendVideoUnlimitedCodesRequest(Context context, String appLang) {
		super(context);
		this.mAppLang	=	appLang;
	}

	@Override
	public String generateHttpRequestUrl(String nonce) {
		StringBuilder urlBuilder = new StringBuilder("https://api.filmstore.example/PrivilegeService.svc/");
		String request = String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), 
				DataManager.getSession(mContext), nonce,this.mAppLang, DataManager.getDeviceModel(), 
				android.os.Build.VERSION.RELEASE);
		urlBuilder.append(request);
		return urlBuilder.toString();
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.RESEND_VIDEO_UNLIMITED_CODES.ordinal();
	}

	public static class Response extends ApiDownloadRequest.ApiDownloadResponse {

	    /**
	     * The empty body stores nothing, so a successful reply leaves this Response without any
	     * data fields.
	     */
	    @Override
	    protected void parseApiResponse(JSONObject jsonObject) throws JSONException {
	    }
	}
}
