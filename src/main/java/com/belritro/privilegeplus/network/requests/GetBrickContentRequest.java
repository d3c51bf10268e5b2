/*
 * Builds the GetBrickContent URL for the content service and turns the BrickList in its reply into
 * FeatureItem objects. generateHttpRequestUrl fills the query from the stored API key and session,
 * the language LocationHelper picks for the device locale, the device model and the OS release.
 * getResponse hands out a fresh ApiDownloadResponse, and its parseResponse appends one FeatureItem
 * to mBrickList for each element of the array.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.network.ServiceConstants;
import com.belritro.privilegeplus.network.data.FeatureItem;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBrickContentRequest extends ApiDownloadRequest
{
	/**
	 * The five %s slots are filled in this order: key, session, language, model, release. Changing
	 * the placeholders without changing the format arguments would swap query values.
	 */
	private static final String REQUEST_STRING =
			"GetBrickContent"
					+ "?apiKey=%s"
					+ "&session=%s"
					+ "&appLanguage=%s"
					+ "&deviceModel=%s"
					+ "&softwareVersion=%s";

	public GetBrickContentRequest(Context context)
	{
		super(context);
	}

	@Override
	public String generateHttpRequestUrl(String nonce)
	{
		String homeLang = LocationHelper.getLanguageForLocale(mContext);
		StringBuilder builder = new StringBuilder("https://api.content-host.example/ContentService.svc/");
		// Locale.ENGLISH fixes the formatting locale. The language actually sent is the one
		// returned by LocationHelper.
		builder.append(String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), DataManager.getSession(mContext), homeLang, DataManager.getDeviceModel(), Build.VERSION.RELEASE));

		return builder.toString();
	}

	@Override
	public int getRequestType()
	{
		// The request code is the enum constant's ordinal, so reordering
		// ServiceConstants.ApiRequestCode changes the value returned here.
		return ServiceConstants.ApiRequestCode.GET_BRICK_CONTENT.ordinal();
	}

	@Override
	public ApiResponse getResponse()
	{
		return new ApiDownloadResponse();
	}

	public static class ApiDownloadResponse extends ApiResponse
	{
		private static final String BRICK_LIST_KEY = "BrickList";
		private static final String PRODUCT_ID_KEY = "ParentProductId";
		private static final String BRICK_ID_KEY = "BrickId";
		private static final String ORDER_KEY = "Order";
		private static final String IMAGE_URL_KEY = "ImageURL";
		private static final String THEME_ID_KEY = "ThemeId";
		private static final String TITLE_KEY = "Title";
		private static final String DISPLAY_TYPE_KEY = "DisplayType";
		private static final String EXTERNAL_URL_KEY = "ExternalUrl";
		private static final String VR_CONTENT_KEY = "IsVRContent";

		/**
		 * Starts empty rather than null, so callers get an empty list when no bricks are parsed.
		 */
		public ArrayList<FeatureItem> mBrickList = new ArrayList<>();

		@Override
		protected final String parseResponse(JSONObject response) throws JSONException
		{

			// If BrickList is missing or is not an array, parsing ends early and mBrickList stays
			// empty.
			JSONArray brickArray = response.optJSONArray(BRICK_LIST_KEY);
			if (brickArray == null)
			{
				return null;
			}
			JSONObject obj;

			for (int i = 0; i < brickArray.length(); i++)
			{
				// getJSONObject throws JSONException for an element that is not an object, and the
				// items added before it stay in the list.
				obj = brickArray.getJSONObject(i);
				FeatureItem item = new FeatureItem();
				// Absent fields fall back to defaults: id, order and theme to 0; image URL and
				// title to an empty string; external URL to null; display type to 1; VR flag to
				// false; parent product id to -1.
				item.mFeatureId = obj.optLong(BRICK_ID_KEY);
				item.mOrder = obj.optInt(ORDER_KEY);
				item.mFeatureImageUrl = obj.optString(IMAGE_URL_KEY);
				item.mExternalUrl = obj.optString(EXTERNAL_URL_KEY, null);
				item.mThemeId = obj.optLong(THEME_ID_KEY);
				item.mTitle = obj.optString(TITLE_KEY);
				item.mDisplayType = obj.optInt(DISPLAY_TYPE_KEY, 1);
				item.mIsVrContent = obj.optBoolean(VR_CONTENT_KEY, false);
				item.mParentProductId = obj.optInt(PRODUCT_ID_KEY, -1);

				mBrickList.add(item);
			}

			return null;
		}

	}
}
