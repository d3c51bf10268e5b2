/*
 * Requests one theme's details and content, keeping only the content items that DataManager
 * already returns for their ids. generateHttpRequestUrl fills the template with the API key, app
 * language, session, theme id and device info; the nonce argument is not put in the URL.
 * Response.parseResponse reads the title, description and image URLs. It then builds mMoviesList
 * by creating a SeriesItem, MovieItem or BonusItem for each entry, based on its ContentType, and
 * letting that item parse itself.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.BonusItem;
import com.belritro.privilegeplus.network.data.MovieItem;
import com.belritro.privilegeplus.network.data.SeriesItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetThemeInfoRequest extends ApiDownloadRequest {
	private static final String REQUEST_STRING = "GetThemeInfo?apiKey=%s&appLanguage=%s&session=%s&themeId=%s&deviceModel=%s&softwareVersion=%s";
	private long mThemeId;
	private String mAppLang;

	public GetThemeInfoRequest(Context context, long themeId, String appLang) {
		super(context);
		mThemeId = themeId;
		mAppLang = appLang;
	}

	@Override
	public String generateHttpRequestUrl(final String nonce) {

		return "https://api.video-store.example/MediaService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), mAppLang, DataManager.getSession(mContext), mThemeId, DataManager.getDeviceModel(), Build.VERSION.RELEASE);
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.REQUEST_MOVIE_LIST.ordinal();
	}

	@Override
	public ApiResponse getResponse() {
		return new Response();
	}

	public static class Response extends ApiResponse {
		private static final String TITLE_KEY = "Title";
		private static final String DESCRIPTION_KEY = "Description";
		private static final String CONTENT_KEY = "Content";
		private static final String CONTENT_TYPE_KEY = "ContentType";
		private static final String THEME_BANNER_URL_KEY = "ThemeBannerUrl";
		private static final String THEME_BG_URL_KEY = "ThemeBackgroundUrl";
		public List<BaseItem> mMoviesList;
		public String mTitle;
		public String mDescription;
		public String mThemeBannerUrl;
		public String mThemeBackgroundUrl;

		@Override
		protected String parseResponse(final JSONObject response) throws JSONException {
			// Title and Description become null when absent. The two URLs become empty strings,
			// because only the first pair passes a null fallback.
			mTitle = response.optString(TITLE_KEY, null);
			mDescription = response.optString(DESCRIPTION_KEY, null);
			mThemeBannerUrl = response.optString(THEME_BANNER_URL_KEY);
			mThemeBackgroundUrl = response.optString(THEME_BG_URL_KEY);

			JSONArray list = response.optJSONArray(CONTENT_KEY);
			// Without a Content array, mMoviesList stays null rather than empty, so readers must
			// check for null.
			if (list == null) {
				return null;
			}
			int length = list.length();
			// The capacity is the entry count, but filtered entries can leave the list shorter.
			mMoviesList = new ArrayList<BaseItem>(length);
			for (int i = 0; i < length; i++) {
				JSONObject item = list.optJSONObject(i);
				// Parsing stops at the first entry that is not an object. Items added before it
				// stay in the list, and later entries are skipped.
				if (item == null) {
					return null;
				}
				BaseItem movie;
				// getInt throws JSONException when ContentType is missing or not numeric, which
				// aborts the whole parse.
				int contentType = item.getInt(CONTENT_TYPE_KEY);
				// 2 = series, 1 = film, anything else is bonus content
				if (contentType == 2) {
					movie = new SeriesItem();
				} else if (contentType == 1) {
					movie = new MovieItem();
				} else {
					movie = new BonusItem();
				}
				movie.parseItem(item);
				// The lookup uses the mMovieId set by parseItem. The parsed item is kept only when
				// DataManager returns a non-null item for that id; for example, ids 5 and 9 with
				// only 5 known give a one-element list. The looked-up item serves only as this
				// test, and the freshly parsed one is stored.
				BaseItem associatedMovieItem = DataManager.getItem(movie.mMovieId);
				if(associatedMovieItem != null){
					mMoviesList.add(movie);
				}
			}
			return null;
		}
	}
}
