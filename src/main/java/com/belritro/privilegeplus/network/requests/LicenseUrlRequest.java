/*
 * Exchanges a licence request code for licence details. The code given to the constructor is sent
 * together with the API key, session, nonce, device model and OS release. The reply's Url,
 * CustomData and WidevineUrl are stored on Response through the parseApiResponse hook of
 * ApiDownloadResponse.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseUrlRequest extends ApiDownloadRequest {
	private static final String REQUEST_STRING = "RequestLicenseUrl?apiKey=%s&session=%s&code=%s&nonce=%s&deviceModel=%s&softwareVersion=%s";
	public final String mLicenceRequestCode;

	public LicenseUrlRequest(Context context, String licenceRequestCode) {
		super(context);
		mLicenceRequestCode = licenceRequestCode;
	}

	@Override
	public String generateHttpRequestUrl(final String nonce) {
		// The template puts code before nonce, so the format arguments follow that order.
		String request = "https://api.video-store.example/MediaService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), DataManager.getSession(mContext), mLicenceRequestCode, nonce, DataManager.getDeviceModel(), Build.VERSION.RELEASE);
		return request;
	}

	@Override
	public ApiResponse getResponse() {
		return new Response();
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.REQUEST_LICENSE_URL.ordinal();
	}

	public static class Response extends ApiDownloadResponse {
		private static final String LICENCE_URL_KEY = "Url";
		private static final String CUSTOM_DATA_KEY = "CustomData";
		private static final String WIDEVINE_URL_KEY = "WidevineUrl";

		public String mLicenceUrl;
		public String mCustomData;
		public String mWidevineUrl;

		@Override
		protected void parseApiResponse(JSONObject response) throws JSONException {
			// All three fields use getString, so a missing key throws JSONException and the fields
			// after it stay unset. For example, a body without WidevineUrl still leaves
			// mLicenceUrl and mCustomData assigned.
			mLicenceUrl = response.getString(LICENCE_URL_KEY);
			mCustomData = response.getString(CUSTOM_DATA_KEY);
			mWidevineUrl = response.getString(WIDEVINE_URL_KEY);
		}
	}
}
