/*
 * Builds the catalog service's login URL in one of four shapes and parses the reply into session,
 * credit and level data. Three constructors cover email plus password, email plus password plus
 * voucher, and voucher plus access token. The password and token are URL-encoded when the request
 * is constructed, while the email and voucher are encoded by encodeParam only when the URL is
 * built. generateHttpRequestUrl picks a template by which of mVoucherCode and mAccessToken are
 * null, and Response returns the reply's nonce.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;
import com.belritro.privilegeplus.network.data.ForcedItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends ApiRequest
{

	/**
	 * Placeholders are filled by position, so the argument order in generateHttpRequestUrl must
	 * match each template: nine arguments here and eight for the template without a code.
	 */
	private static final String REQUEST_STRING             = "Login?apiKey=%s&deviceIdentifier=%s&deviceModel=%s&softwareVersion=%s&email=%s&password=%s&appLanguage=%s&voucherCode=%s&imei=%s";
	private static final String REQUEST_STRING_WITHOUT_CODE             = "Login?apiKey=%s&deviceIdentifier=%s&deviceModel=%s&softwareVersion=%s&email=%s&password=%s&appLanguage=%s&imei=%s";
	/**
	 * The FacebookLogin templates carry no email, password or appLanguage, and they are used
	 * whenever mAccessToken is non-null.
	 */
	private static final String REQUEST_STRING_FACEBOOK    = "FacebookLogin?apiKey=%s&deviceIdentifier=%s&deviceModel=%s&softwareVersion=%s&voucherCode=%s&accessToken=%s&imei=%s";
	private static final String REQUEST_STRING_FACEBOOK_WITHOUT_CODE    = "FacebookLogin?apiKey=%s&deviceIdentifier=%s&deviceModel=%s&softwareVersion=%s&accessToken=%s&imei=%s";
	public final String         mEmail;
	public final String         mPassword;
	public final String         mVoucherCode;
	/**
	 * Not final because the third constructor assigns it inside a try block, and that assignment
	 * can fail.
	 */
	public String               mAccessToken;
	public final String         mUniqueId;
	public final String			mImei;
	public final String         mAppLang;

	public LoginRequest(final Context context, final String email, String password, String language)
	{
		super(context);

		mEmail = email;
		try {
			// Encoded here, so mPassword already holds the URL form and goes into the URL without
			// encodeParam. For example, p@ss w becomes p%40ss+w.
			password = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		mPassword = password;
		mUniqueId = DataManager.getUniqueId(context);
		mAppLang = language;
		// Both stay null, so generateHttpRequestUrl takes the REQUEST_STRING_WITHOUT_CODE branch.
		mVoucherCode = null;
		mAccessToken = null;
		mImei= DataManager.getUUID(context);

	}

	public LoginRequest(final Context context, final String email, String password, final String voucherCode, String language)
	{
		super(context);

		mEmail = email;
		try {
			password = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		mPassword = password;
		// The voucher is kept raw and is encoded at URL time. A null voucher makes this request
		// build the same URL as the first constructor.
		mVoucherCode = voucherCode;
		mUniqueId = DataManager.getUniqueId(context);
		mAppLang = language;
		mAccessToken = null;
		mImei= DataManager.getUUID(context);
	}

	public LoginRequest(final Context context, final String voucherCode, final String accessToken)
	{
		super(context);

		mEmail = null;
		mPassword = null;
		mVoucherCode = voucherCode;
		mUniqueId = DataManager.getUniqueId(context);
		mAppLang = null;
		try {
			// If encoding throws, for example on a null token, the trace is printed and
			// mAccessToken keeps its default null.
			mAccessToken = URLEncoder.encode(accessToken, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mImei= DataManager.getUUID(context);
	}

	@Override
	public int getRequestType()
	{
		// The request is identified by the enum's ordinal, so reordering ApiRequestCode changes
		// this value.
		return ServiceConstants.ApiRequestCode.LOGIN.ordinal();
	}

	@Override
	public ApiResponse getResponse()
	{
		return new Response();
	}

	@Override
	public String generateHttpRequestUrl(final String nonce)
	{
		final StringBuilder builder = new StringBuilder("https://api.catalog.example/CatalogService.svc/");
		// With neither field set this is a plain email login. A voucher alone uses REQUEST_STRING.
		// A token uses a FacebookLogin template, with or without voucherCode.
		if(mVoucherCode == null && mAccessToken == null)
		{
			builder.append(String.format(REQUEST_STRING_WITHOUT_CODE, DataManager.getApiKey(mContext), mUniqueId, DataManager.getDeviceModel(), android.os.Build.VERSION.RELEASE, encodeParam(mEmail), mPassword, mAppLang, mImei));
		}
		else
		{
			if (mAccessToken == null) {
				builder.append(String.format(REQUEST_STRING, DataManager.getApiKey(mContext), mUniqueId, DataManager.getDeviceModel(), android.os.Build.VERSION.RELEASE, encodeParam(mEmail), mPassword, mAppLang, encodeParam(mVoucherCode), mImei));
			} else {
				if (mVoucherCode == null) {
					builder.append(String.format(REQUEST_STRING_FACEBOOK_WITHOUT_CODE, DataManager.getApiKey(mContext), mUniqueId, DataManager.getDeviceModel(), android.os.Build.VERSION.RELEASE, mAccessToken, mImei));
				} else {
					builder.append(String.format(REQUEST_STRING_FACEBOOK, DataManager.getApiKey(mContext), mUniqueId, DataManager.getDeviceModel(), android.os.Build.VERSION.RELEASE, encodeParam(mVoucherCode), mAccessToken, mImei));
				}
			}
		}

		return builder.toString();
	}

	/**
	 * A null input returns null, which String.format prints as the text null. UTF-8 is always
	 * available, so the fallback is not reached in practice.
	 */
	private static String encodeParam(final String value)
	{
		if (value == null)
			return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static class Response extends ApiResponse
	{
		private static final String NOUNCE_KEY       = "Nonce";
		private static final String SESSION_ID_KEY   = "Session";
		private static final String REGISTRATION_TYPE   = "RegistrationType";

		private static final String AVAILABLE_DOWNLOAD_KEY   = "CreditsAvailable";
		private static final String EMAIL_KEY = "Email";

		private static final String ADDITION_CREDITS_KEY = "AdditionalCredits";
		private static final String TEMPORARY_PASSWORD_CODE_KEY = "TemporaryPasswordCode";
		private static final String USER_LEVEL_KEY = "UserLevel";
		private static final String PREVIOUS_USER_LEVEL_KEY = "PreviousUserLevel";
		private static final String HD_UPGRADE_KEY = "HDUpgrade";
		private static final String FORCED_CREDITS_KEY = "ForcedCredits";

		public String mSessionId;
		public int mAvailableDownloads;
		public int mAdditionalCredits;
		public String mTemporaryPasswordCode;
		public int mUserLevel;
		public String mEmail;
		public int mPreviousUserLevel;
		public boolean mHdUpgrade = false;
		public boolean mRequiresFacebook = false;
		public ArrayList<ForcedItem> mForcedContent = new ArrayList<>();

		/**
		 * Session and Nonce are required, because getString throws JSONException if either is
		 * missing. Every other field falls back to a default.
		 */
		@Override
		protected String parseResponse(final JSONObject jsonObject) throws JSONException
		{
			mAvailableDownloads = jsonObject.optInt(AVAILABLE_DOWNLOAD_KEY, 0);
			mAdditionalCredits = jsonObject.optInt(ADDITION_CREDITS_KEY, 0);
			mSessionId = jsonObject.getString(SESSION_ID_KEY);
			mTemporaryPasswordCode = jsonObject.optString(TEMPORARY_PASSWORD_CODE_KEY);
			mUserLevel = jsonObject.optInt(USER_LEVEL_KEY, 0);
			// The default is -1 rather than 0, so an absent previous level differs from level 0.
			mPreviousUserLevel = jsonObject.optInt(PREVIOUS_USER_LEVEL_KEY, -1);
			mHdUpgrade = jsonObject.optBoolean(HD_UPGRADE_KEY, false);
			mEmail = jsonObject.optString(EMAIL_KEY,  "");
			// This is true only when RegistrationType is exactly 2. An absent key or any other
			// value gives false.
			mRequiresFacebook = jsonObject.optInt(REGISTRATION_TYPE, 0) == 2;
			JSONArray arr = jsonObject.optJSONArray(FORCED_CREDITS_KEY);
			// The list is not cleared first, so a second parse appends after existing items. Each
			// element must be a JSON object, or getJSONObject throws.
			if(arr != null)
				for(int i = 0; i < arr.length(); i++)
				{
					ForcedItem fi = new ForcedItem();
					fi.parseItem(arr.getJSONObject(i));;
					mForcedContent.add(fi);
				}

			// This nonce string is what this Response hands back from parsing.
			return jsonObject.getString(NOUNCE_KEY);
		}
	}

}
