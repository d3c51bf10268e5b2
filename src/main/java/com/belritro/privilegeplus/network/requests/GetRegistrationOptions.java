/*
 * Requests the registration options for a given app language and parses them into Option objects.
 * The URL carries only the API key, the language given to the constructor, the device model and
 * the OS release; it has no session, and the nonce argument is not used. Response.parseResponse
 * walks the RegistrationOptions array and appends one Option per entry to mOptions. Every path
 * through it returns null.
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

public class GetRegistrationOptions extends ApiRequest {
	private static final String REQUEST_STRING = "GetRegistrationOptions?apiKey=%s&appLanguage=%s&deviceModel=%s&softwareVersion=%s";
	private String mAppLang;

	public GetRegistrationOptions(final Context context, final String appLanguage) {
		super(context);
		mAppLang = appLanguage;
	}

	@Override
	public String generateHttpRequestUrl(final String nonce) {
		String request = "https://api.video-store.example/MediaService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), mAppLang, DataManager.getDeviceModel(), Build.VERSION.RELEASE);
		return request;
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.GET_REGISTRATION_OPTIONS.ordinal();
	}

	@Override
	public ApiResponse getResponse() {
		return new Response();
	}

	public static class Response extends ApiResponse {

		private static final String REGISTRATION_OPTIONS_KEY = "RegistrationOptions";
		private static final String OPTION_KEY = "Option";
		private static final String STATUS_KEY = "Status";
		private static final String DETAIL_KEY = "Detail";

		public ArrayList<Option> mOptions = new ArrayList<Option>();

		@Override
		protected String parseResponse(final JSONObject response) throws JSONException {
			// If the array is missing, mOptions stays empty instead of parsing failing. An entry
			// that is not an object still makes getJSONObject throw.
			JSONArray list = response.optJSONArray(REGISTRATION_OPTIONS_KEY);
			if (list == null) {
				return null;
			}
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				Option option = new Option();
				// Each Option parses its own fields, so adding a field means changing parseItem
				// only.
				option.parseItem(item);
				mOptions.add(option);
			}
			return null;
		}

		public static class Option implements Serializable {
			private static final long serialVersionUID = -6579557681697070861L;

			public String mOption;
			public boolean mStatus;
			public String mDetails;


			/**
			 * Missing fields fall back to org.json defaults: empty strings for Option and Detail,
			 * and false for Status.
			 */
			public void parseItem(final JSONObject option) throws JSONException {
				mOption = option.optString(OPTION_KEY);
				mStatus = option.optBoolean(STATUS_KEY);
				mDetails = option.optString(DETAIL_KEY);
			}
		}
	}


}
