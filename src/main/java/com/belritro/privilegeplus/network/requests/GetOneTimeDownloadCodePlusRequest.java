/*
 * Builds the GetOneTimeDownloadCode query URL for a movie, or for one episode of it, and reads the
 * returned code. The constructor used decides whether an episode is sent: the three-argument form
 * stores -1, and generateHttpRequestUrl takes -1 to mean the shorter template without an episode.
 * The URL joins the API key and session from DataManager, the caller's nonce, the ids, the device
 * model and the OS release. getResponse hands out a fresh Response, which keeps the Code value.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOneTimeDownloadCodePlusRequest extends ApiDownloadRequest {
	/**
	 * Placeholders are filled in order: three strings, then the integers, then two strings. The
	 * episodic template puts episode between parentProductId and definition, so the format
	 * arguments must follow that order.
	 */
	private static final String REQUEST_STRING = "GetOneTimeDownloadCode?apiKey=%s&session=%s&nonce=%s&parentProductId=%d&definition=%d&deviceModel=%s&softwareVersion=%s";
	private static final String EPISODIC_REQUEST_STRING = "GetOneTimeDownloadCode?apiKey=%s&session=%s&nonce=%s&parentProductId=%d&episode=%d&definition=%d&deviceModel=%s&softwareVersion=%s";

	public final int mMovieId;
	public final int mEpisodeNum;
	public final int mDefinition;

	public GetOneTimeDownloadCodePlusRequest(Context context, int movieId, int definition) {
		super(context);
		mMovieId = movieId;
		mDefinition = definition;
		mEpisodeNum = -1;
	}

	public GetOneTimeDownloadCodePlusRequest(Context context, int movieId, int definition, int episode) {
		super(context);
		mMovieId = movieId;
		mDefinition = definition;
		mEpisodeNum = episode;
	}

	@Override
	public String generateHttpRequestUrl(final String nonce) {
		StringBuilder result = new StringBuilder();
		result.append("https://api.video-store.example/MediaService.svc/");
		// For movie 42 at definition 1 this gives parentProductId=42&definition=1; with episode 3
		// it gives parentProductId=42&episode=3&definition=1. Locale.ENGLISH keeps %d output in
		// ASCII digits whatever the device locale.
		if (mEpisodeNum == -1) {
			result.append(String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), DataManager.getSession(mContext), nonce, mMovieId, mDefinition, DataManager.getDeviceModel(), Build.VERSION.RELEASE));
		} else {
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
		return ServiceConstants.ApiRequestCode.GET_ONE_TIME_DOWNLOAD_REQUEST_CODE.ordinal();
	}

	public static class Response extends ApiDownloadResponse {
		private static final String MOVIE_DOWNLOAD_CODE_KEY = "Code";
		public String mRequestCode;

		@Override
		protected void parseApiResponse(JSONObject data) throws JSONException {
			// getString throws JSONException when Code is missing, so parsing fails instead of
			// leaving a null code.
			mRequestCode = data.getString(MOVIE_DOWNLOAD_CODE_KEY);
		}
	}
}
