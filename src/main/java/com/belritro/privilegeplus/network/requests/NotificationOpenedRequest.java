/*
 * Tells the catalog service that the user opened a push notification. The URL sends the
 * notification id along with the api key, the caller's nonce, the stored session and device
 * details. Only the request type and the URL are supplied here.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.util.Locale;

public class NotificationOpenedRequest extends ApiDownloadRequest
{
	private static final String REQUEST_STRING        = "NotificationOpened?apiKey=%s&nonce=%s&session=%s&deviceModel=%s&softwareVersion=%s&notificationMessageId=%s";

	public int mNotificationId;

	public NotificationOpenedRequest(final Context context, final int notificationId)
	{
		super(context);

		mNotificationId = notificationId;
	}

	@Override
	public int getRequestType()
	{
		return ServiceConstants.ApiRequestCode.PUSH_NOTIFICATION_OPENED.ordinal();
	}

	@Override
	public String generateHttpRequestUrl(final String nonce)
	{
		// The int id is formatted through %s as plain decimal text, for example
		// notificationMessageId=17.
		return "https://api.catalog.example/CatalogService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext), nonce,
				DataManager.getSession(mContext), DataManager.getDeviceModel(), android.os.Build.VERSION.RELEASE, mNotificationId);
	}

}
