/*
 * Fetches the theatre skins for the current session and turns each entry into a TheaterSkinItem.
 * The URL carries the API key, session, nonce, device model and OS release. The nested response
 * class is itself named ApiDownloadResponse. Inside this class that name, including in
 * getResponse, therefore means the nested type, which extends ApiResponse directly.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;
import com.belritro.privilegeplus.network.data.TheaterSkinItem;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTheatreSkinsRequest extends ApiDownloadRequest {
	private static final String REQUEST_STRING = "GetTheatreSkins?apiKey=%s&session=%s&nonce=%s&deviceModel=%s&softwareVersion=%s";

	public GetTheatreSkinsRequest(Context context) {
		super(context);
	}

	@Override
	public String generateHttpRequestUrl(final String nonce) {
		return "https://api.video-store.example/MediaService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), DataManager.getSession(mContext), nonce, DataManager.getDeviceModel(), Build.VERSION.RELEASE);
	}

	@Override
	public ApiResponse getResponse() {
		return new ApiDownloadResponse();
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.GET_THEATRE_SKINS.ordinal();
	}

	public static class ApiDownloadResponse extends ApiResponse {
		private static final String THEATRE_SKINS_KEY = "TheatreSkins";
		public ArrayList<TheaterSkinItem> mSkinList = new ArrayList<>();

		@Override
		protected final String parseResponse(final JSONObject response) throws JSONException {
			// With no TheatreSkins array the list stays empty, but the Nonce is still read.
			JSONArray list = response.optJSONArray(THEATRE_SKINS_KEY);
			if (list != null) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					TheaterSkinItem skin = new TheaterSkinItem(item);
					mSkinList.add(skin);
				}
			}
			// Returns the reply's Nonce, or null when it is absent.
			String nonce = response.optString("Nonce", null);
			return nonce;
		}
	}

}
