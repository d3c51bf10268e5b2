/*
 * Registers the device's push token with the catalog service and reports whether notifications are
 * allowed. The URL also carries the api key, the caller's nonce, the stored session and device
 * details.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

public class PushNotificationsRequest extends ApiDownloadRequest
{
	private static final String REQUEST_STRING        = "PushNotifications?apiKey=%s&nonce=%s&session=%s&deviceModel=%s&softwareVersion=%s&pushDeviceId=%s&notificationsAllowed=%s";

	public String               mToken;

	public boolean mNotificationsAllowed;

	public PushNotificationsRequest(final Context context, final String token, boolean notificationsAllowed)
	{
		super(context);

		mToken = token;
		mNotificationsAllowed = notificationsAllowed;
	}

	@Override
	public int getRequestType()
	{
		return ServiceConstants.ApiRequestCode.PUSH_NOTIFICATIONS.ordinal();
	}

	@Override
	public String generateHttpRequestUrl(final String nonce)
	{
		// A boolean passed to %s prints as true or false, so a device with notifications off sends
		// notificationsAllowed=false. mToken fills pushDeviceId as given.
		return "https://api.catalog.example/CatalogService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), nonce,
				DataManager.getSession(mContext), DataManager.getDeviceModel(), android.os.Build.VERSION.RELEASE, mToken, mNotificationsAllowed);
	}

}
