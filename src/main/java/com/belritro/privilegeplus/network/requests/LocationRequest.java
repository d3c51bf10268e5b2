/*
 * Looks up the device's country through an external location service instead of the media API.
 * Each generated URL gets the current time in milliseconds as its timestamp, plus a hash built
 * from the username, that timestamp and the password. A URL built later therefore carries a new
 * timestamp and hash. The nonce argument is ignored. Response keeps the countryShort field as
 * countryCode.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import com.belritro.privilegeplus.network.ServiceConstants;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationRequest extends ApiRequest {

	private static final String BASE_LOCATION_URL = "https://location.eagleeyetechnology.com/api/mylocation?username=YOUR_USERNAME&timestamp=";
	private final static String PASSWORD = "YOUR_PASSWORD";
	private static final String USERNAME = "YOUR_USERNAME";

	public LocationRequest(Context context) {
		super(context);
	}

	@Override
	public String generateHttpRequestUrl(String nonce) {
		String request;
		String timestamp = "" + System.currentTimeMillis();
		request = BASE_LOCATION_URL + timestamp;
		// The hash must come from the same timestamp string that is placed in the URL.
		request += "&hash=" + createHash(timestamp);
		return request;
	}

	@Override
	public int getRequestType() {
		return ServiceConstants.ApiRequestCode.REQUEST_LOCATION.ordinal();
	}


	@Override
	public ApiResponse getResponse() {
		return new Response();
	}

	private String createHash(String timestamp) {
		try {
			String data = USERNAME + timestamp + PASSWORD;
			MessageDigest digest = MessageDigest.getInstance("SHA-512");
			byte[] result = digest.digest(data.getBytes("UTF-8"));
			// SHA-512 yields 64 bytes, so the width is 128 hex digits. Zero padding keeps leading
			// zero bytes that BigInteger would drop; a digest starting 0x0A prints as 0a…, not a….
			// Signum 1 keeps the value positive, and the result is lowercased.
			String hash = String.format("%0" + (result.length * 2) + "X", new BigInteger(1, result)).toLowerCase(Locale.US);
			return hash;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	public static class Response extends ApiResponse implements Serializable {

		private static final long serialVersionUID = -7799895821703283573L;

		private static final String COUNTRY_SHORT = "countryShort";

		public String countryCode;

		@Override
		protected String parseResponse(JSONObject response) throws JSONException {
			// optString gives an empty string when countryShort is absent. The method returns
			// null.
			countryCode = response.optString(COUNTRY_SHORT);
			return null;
		}
	}
}
