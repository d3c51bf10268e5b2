package com.belritro.privilegeplus.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.google.android.gms.gcm.GcmListenerService;

/**
 * This class provides a service that will receive GCM messages and build a notification accordingly
 */
public class PrivilegeGcmListenerService extends GcmListenerService
{
	//CONSTANTS-----------------------------------------------------------------------------------/

	// Notification attribute keys
	public static final String NOTIFICATION_ID_KEY = "NotificationId";
	public static final String MESSAGE_KEY = "Message";
	public static final String THEME_ID_KEY = "ThemeId";
	public static final String MOVIE_ID_KEY = "ParentProductId";


	//OVERRIDDEN METHODS--------------------------------------------------------------------------/

	/**
	 * Called when a message is received
	 *
	 * @param from A string indicating who the message is from
	 * @param data The data contained in the message
	 */
	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		Log.e("GCM Listener", "Message Received");

		// Retrieve attributes from message
		String message = data.getString(MESSAGE_KEY);
		// Missing keys fall back to 0 and -1, while a present but non-numeric value throws
		// NumberFormatException.
		int id = Integer.parseInt(data.getString(NOTIFICATION_ID_KEY, "0"));
		int themeId = Integer.parseInt(data.getString(THEME_ID_KEY, "-1"));
		int movieId = Integer.parseInt(data.getString(MOVIE_ID_KEY, "-1"));

		// Package up those attributes to be used when the user clicks on the notification
		Bundle bundle = new Bundle();
		bundle.putInt(NOTIFICATION_ID_KEY, id);
		bundle.putInt(THEME_ID_KEY, themeId);
		bundle.putInt(MOVIE_ID_KEY, movieId);
// Set the intent for launching the main activity
		Intent intent = new Intent(this, PMMainActivity.class);
		intent.putExtras(bundle);
		// If PMMainActivity is already in the task, the activities above it are closed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The notification's id is the request code, so each notification keeps its own extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent)
				.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(message));
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Messages with the same NotificationId replace each other, and messages without one all
		// use 0.
		notificationManager.notify(id, notificationBuilder.build());
	}
}
