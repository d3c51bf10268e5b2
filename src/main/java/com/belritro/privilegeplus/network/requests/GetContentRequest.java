/*
 * Requests one of three content lists from the content service, optionally narrowed to a genre,
 * and parses the reply into typed items. The constructor stores the language, list type, genre and
 * a content hash. generateHttpRequestUrl chooses the genre or plain query template depending on
 * whether the genre is null, and getRequestType maps the list type to a request code. The Response
 * reads the update stamps on every reply but builds the item list only when the server reports a
 * change.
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

public class GetContentRequest extends ApiDownloadRequest
{
	/**
	 * Eight %s slots. listType is an int formatted through %s, so USER_CONTENT_LIST appears as
	 * listType=1. imageWidth is fixed at 300.
	 */
	private static final String REQUEST_STRING =
			"GetContent"
					+ "?apiKey=%s"
					+ "&appLanguage=%s"
					+ "&session=%s"
					+ "&listType=%s"
					+ "&contentHash=%s"
					+ "&timeStamp=%s"
					+ "&deviceModel=%s"
					+ "&softwareVersion=%s"
					+ "&imageWidth=300";

	/**
	 * Same as REQUEST_STRING with genre inserted after session, so the argument list for this
	 * template carries one extra value at that position.
	 */
	private static final String GENRE_REQUEST_STRING =
			"GetContent"
					+ "?apiKey=%s"
					+ "&appLanguage=%s"
					+ "&session=%s"
					+ "&genre=%s"
					+ "&listType=%s"
					+ "&contentHash=%s"
					+ "&timeStamp=%s"
					+ "&deviceModel=%s"
					+ "&softwareVersion=%s"
					+ "&imageWidth=300";

	/**
	 * These codes are sent as listType and read by getRequestType. Any other value is still sent
	 * as given and maps to the bonus request code.
	 */
	public static final int REDEEMABLE_CONTENT_LIST = 0;
	public static final int USER_CONTENT_LIST = 1;
	public static final int BONUS_CONTENT_LIST = 2;

	private int mListType;

	private String mAppLang;
	private String mGenre;
	private String mContentHash;

	public GetContentRequest(Context context, String appLang, int listType,
			String genre, String contentHash)
	{
		super(context);

		mAppLang = appLang;
		mGenre = genre;

		mListType = listType;

		mContentHash = contentHash;
	}

	@Override
	public String generateHttpRequestUrl(String nonce)
	{
		// Current epoch milliseconds as text, so URLs built at different moments differ in
		// timeStamp even when every other argument is the same.
		String timestamp = System.currentTimeMillis() + "";
		StringBuilder builder = new StringBuilder("https://api.content-host.example/ContentService.svc/");
		// A null genre selects the template without a genre parameter. Any non-null value,
		// including an empty string, selects GENRE_REQUEST_STRING.
		if (mGenre == null)
		{

			builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
					DataManager.getApiKey(mContext), mAppLang,
					DataManager.getSession(mContext), mListType, mContentHash,
					timestamp, DataManager.getDeviceModel(),
					Build.VERSION.RELEASE));
		}
		else
		{
			builder.append(String.format(Locale.ENGLISH, GENRE_REQUEST_STRING,
					DataManager.getApiKey(mContext), mAppLang,
					DataManager.getSession(mContext), mGenre, mListType,
					mContentHash, timestamp, DataManager.getDeviceModel(),
					Build.VERSION.RELEASE));

		}
		return builder.toString();
	}

	@Override
	public int getRequestType()
	{
		// For example, 0 gives GET_REDEEMABLE_CONTENT and 1 gives GET_USER_CONTENT. 2, or any
		// other value such as 5, falls through to GET_BONUS_CONTENT.
		if (mListType == REDEEMABLE_CONTENT_LIST)
		{
			return ServiceConstants.ApiRequestCode.GET_REDEEMABLE_CONTENT.ordinal();
		}
		else if (mListType == USER_CONTENT_LIST)
		{
			return ServiceConstants.ApiRequestCode.GET_USER_CONTENT.ordinal();
		}
		else
		{
			return ServiceConstants.ApiRequestCode.GET_BONUS_CONTENT.ordinal();
		}
	}

	@Override
	public ApiResponse getResponse()
	{

		return new Response();
	}

	public static class Response extends ApiResponse
	{
		private static final String CONTENT_LIST_KEY = "ContentList";
		private static final String CONTENT_TYPE_KEY = "ContentType";
		private static final String CONTENT_HASH_KEY = "ContentHash";
		private static final String CONTENT_CHANGED_KEY = "ContentChanged";

		private static final String LAST_UPDATED_BRICKS_KEY = "LastUpdatedBricks";
		private static final String LAST_UPDATED_FEATURES_KEY = "LastUpdatedFeatures";

		/**
		 * Raw strings from LastUpdatedBricks and LastUpdatedFeatures, set on every successful
		 * parse whether or not the content changed.
		 */
		public String mBrickLastUpdated;
		public String mFeatureLastUpdated;

		// Contents of this list will differ for the respective request
		// types.
		public List<BaseItem> mContentList = null;
		
		// Stays null unless the content has changed.
		public String mHash = null;

		@Override
		protected String parseResponse(JSONObject response)
				throws JSONException
		{

			// getBoolean and getString throw JSONException when a key is missing, so
			// ContentChanged and both update stamps are required fields.
			boolean contentChanged = response.getBoolean(CONTENT_CHANGED_KEY);
			mBrickLastUpdated = response.getString(LAST_UPDATED_BRICKS_KEY);
			mFeatureLastUpdated = response.getString(LAST_UPDATED_FEATURES_KEY);

			// When the content is unchanged, mContentList stays null. A changed reply with an
			// empty ContentList gives an empty list instead.
			if (contentChanged)
			{
				mHash = response.getString(CONTENT_HASH_KEY);

				JSONArray contentItemArray = response.getJSONArray(CONTENT_LIST_KEY);

				if (contentItemArray != null)
				{
					int arraySize = contentItemArray.length();
					mContentList = new ArrayList<BaseItem>(arraySize);

					for (int i = 0; i < arraySize; i++)
					{

						JSONObject item = contentItemArray.getJSONObject(i);
						BaseItem resultItem;

						// Type 1 becomes a MovieItem and 2 a SeriesItem. Anything else becomes a
						// BonusItem, including a missing ContentType, which optInt reads as 0.
						int contentType = item.optInt(CONTENT_TYPE_KEY);
						if (contentType == 1)
						{
							resultItem = new MovieItem();
						}
						else if (contentType == 2)
						{
							resultItem = new SeriesItem();
						}
						else
						{
							resultItem = new BonusItem();
						}
						// The chosen item reads the remaining fields from the same JSON element.
						resultItem.parseItem(item);

						mContentList.add(resultItem);
					}
				}
			}

			return null;
		}

	}

}
