/*
 * Tells the catalog service that a notification reached the device. The URL is built from the api
 * key, stored session, caller's nonce, the notification id and device details. Only the request
 * type and URL are supplied here.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

public class NotificationReceivedRequest extends ApiDownloadRequest
{
	private static final String REQUEST_STRING        = "NotificationReceived?apiKey=%s&session=%s&nonce=%s&notificationId=%s&notificationMessageId=%s&deviceModel=%s&softwareVersion=%s";

	private long mNotificationId;

	public NotificationReceivedRequest(final Context context, final long notificationId)
	{
		super(context);

		mNotificationId = notificationId;
	}

	@Override
	public int getRequestType()
	{
		return ServiceConstants.ApiRequestCode.NOTIFICATION_RECEIVED.ordinal();
	}

	@Override
	public String generateHttpRequestUrl(final String nonce)
	{
		// The same id fills both notificationId and notificationMessageId. In this template
		// session precedes nonce, so the argument order must follow it.
		return "https://api.catalog.example/CatalogService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), DataManager.getSession(mContext), nonce, mNotificationId,
				mNotificationId, DataManager.getDeviceModel(), android.os.Build.VERSION.RELEASE);
	}

}
