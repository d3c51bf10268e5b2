/*
 * Asks the service where the app wording files are and records each language's URL plus a
 * last-updated value. The URL holds only the API key, device model and OS release, with no session
 * or nonce. Response.parseResponse copies each UrlList entry into a TranslationInfo with its Url
 * and Language, then reads LastUpdated. It returns null.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguagePackRequest extends ApiRequest {
	private static final String REQUEST_STRING = "RequestAppWordingContent?apiKey=%s&deviceModel=%s&softwareVersion=%s";

	public LanguagePackRequest(Context context) {
		super(context);
	}

	@Override
	public String generateHttpRequestUrl(final String nonce) {
		return "https://api.video-store.example/MediaService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), DataManager.getDeviceModel(), Build.VERSION.RELEASE);
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.REQUEST_PURCHASE_LOCATIONS.ordinal();
	}

	@Override
	public ApiResponse getResponse() {
		return new Response();
	}

	public static class Response extends ApiResponse {
		private static final String URL_KEY = "Url";
		private static final String LANGUAGE_KEY = "Language";
		private static final String URL_LIST_KEY = "UrlList";
		private static final String LAST_UPDATED_KEY = "LastUpdated";

		public ArrayList<TranslationInfo> mLangInfo = new ArrayList<TranslationInfo>();
		public String mLastUpdated = null;

		@Override
		protected String parseResponse(final JSONObject response) throws JSONException {
			// A missing UrlList leaves mLangInfo empty. An entry that is not an object makes
			// getJSONObject throw JSONException.
			JSONArray locationsList = response.optJSONArray(URL_LIST_KEY);
			if(locationsList != null) {
				for (int i = 0; i < locationsList.length(); i++) {
					JSONObject item = locationsList.getJSONObject(i);
					TranslationInfo locationItem = new TranslationInfo();
					// A missing Url or Language becomes an empty string, not null.
					locationItem.mUrl = item.optString(URL_KEY);
					locationItem.mLanguage = item.optString(LANGUAGE_KEY);
					mLangInfo.add(locationItem);
				}
			}
			// mLastUpdated starts as null, but after a completed parse it holds a string, which is
			// empty if LastUpdated is absent.
			mLastUpdated = response.optString(LAST_UPDATED_KEY);
			return null;
		}
	}

	/**
	 * A plain holder filled by Response.parseResponse; its fields stay null until set.
	 */
	public static class TranslationInfo {
		public String mUrl;
		public String mLanguage;
	}

}
