/*
 * Builds the GetOneTimeLicenseCode query URL for a movie, or for one episode of it, and reads back
 * the licence request code. The three-argument constructor stores -1 as the episode, which selects
 * the template without an episode parameter. Any other value, including 0, is sent as the episode.
 * The URL carries the API key and session from DataManager, the caller's nonce, the ids and device
 * info. Response extends ApiResponse directly, stores Code in mRequestCode and returns the reply's
 * Nonce from parseResponse.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOneTimeLicenseCodePlusRequest extends ApiDownloadRequest {
	private static final String REQUEST_STRING = "GetOneTimeLicenseCode?apiKey=%s&session=%s&nonce=%s&parentProductId=%d&definition=%d&deviceModel=%s&softwareVersion=%s";
	private static final String EPISODIC_REQUEST_STRING = "GetOneTimeLicenseCode?apiKey=%s&session=%s&nonce=%s&parentProductId=%d&episode=%d&definition=%d&deviceModel=%s&softwareVersion=%s";

	public final int mMovieId;
	public final int mEpisodeNum;
	public final int mDefinition;

	public GetOneTimeLicenseCodePlusRequest(final Context context, final int movieId, final int definition) {
		super(context);
		mMovieId = movieId;
		mDefinition = definition;
		// -1 is the marker that generateHttpRequestUrl checks; the four-argument constructor
		// stores its episode unchanged.
		mEpisodeNum = -1;
	}

	public GetOneTimeLicenseCodePlusRequest(final Context context, final int movieId, final int definition, final int episode) {
		super(context);
		mMovieId = movieId;
		mDefinition = definition;
		mEpisodeNum = episode;
	}

	@Override
	public String generateHttpRequestUrl(final String nonce) {
		StringBuilder result = new StringBuilder();
		result.append("https://api.video-store.example/MediaService.svc/");
		// Movie 7 at definition 2 gives parentProductId=7&definition=2; with episode 4 it gives
		// parentProductId=7&episode=4&definition=2.
		if(mEpisodeNum == -1){
			result.append(String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), DataManager.getSession(mContext), nonce, mMovieId, mDefinition, DataManager.getDeviceModel(), Build.VERSION.RELEASE));
		}else{
			result.append(String.format(Locale.ENGLISH, EPISODIC_REQUEST_STRING, DataManager.getApiKey(mContext), DataManager.getSession(mContext), nonce, mMovieId, mEpisodeNum, mDefinition, DataManager.getDeviceModel(), Build.VERSION.RELEASE));
		}
		return result.toString();
	}

	@Override
	public ApiResponse getResponse() {
		return new Response();
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.GET_ONE_TIME_LICENSE_REQUEST_CODE.ordinal();
	}

	public static class Response extends ApiResponse {
		private static final String REQUEST_CODE_KEY = "Code";
		private static final String NONCE_KEY = "Nonce";

		public String mRequestCode;

		@Override
		protected String parseResponse(final JSONObject response) throws JSONException {
			// A missing Code makes getString throw JSONException, so the nonce below is not read.
			mRequestCode = response.getString(REQUEST_CODE_KEY);
			// The null fallback makes this null, not an empty string, when Nonce is absent, and
			// that value becomes parseResponse's result.
			String nonce = response.optString(NONCE_KEY, null);
			return nonce;
		}
	}
}
