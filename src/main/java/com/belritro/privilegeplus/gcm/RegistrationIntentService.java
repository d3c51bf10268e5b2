package com.belritro.privilegeplus.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.belritro.privilegeplus.Logger;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.requests.PushNotificationsRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * This class is an {@link IntentService} that registers the device with Google Cloud Messaging
 * and then transmits that token to the server.
 */

public class RegistrationIntentService extends IntentService
{
	//CONSTANTS-----------------------------------------------------------------------------------/

	private static final String TAG = "RegistrationIntentService";


	//CONSTRUCTORS & INITIALIZERS-----------------------------------------------------------------/

	public RegistrationIntentService()
	{
		super("RegistrationIntentService");
	}


	//OVERRIDDEN METHODS--------------------------------------------------------------------------/

	/**
	 * Called when we are to request a GCM token and send it to the server
	 *
	 * @param intent The intent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Any failure, including the token fetch, marks the token unsent, and the broadcast below
		// still follows.
		try
		{
			// Serialize the GCM token requests
			synchronized (TAG)
			{
				// Get the GCM Token
				InstanceID instanceID = InstanceID.getInstance(this);
				// TAG is a constant string, so this lock is one interned object shared by every
				// instance.
				GcmManager.mInstanceId = instanceID.getId();

				String senderId = getString(R.string.gcm_sender_id);
				// getToken blocks on the network, so it runs here on the IntentService worker
				// thread.
				String token = instanceID.getToken(senderId,
						GoogleCloudMessaging.INSTANCE_ID_SCOPE,
						null);
				// Stored statically, so the value is lost when the process dies until this service
				// runs again.
				GcmManager.mToken = token;

				Logger.protectedError("GCM", "token - " + token);
				Logger.protectedError("GCM", "instanceId - " +  GcmManager.mInstanceId);

				String session = DataManager.getSession(this);
				String nonce = DataManager.getNonce(this);

				// Register the token with the server when a session exists
				if (session != null && !session.isEmpty() && nonce != null && !nonce.isEmpty())
				{
					// Without both a session and a nonce no request is queued, yet the flag below
					// is still set to true.
					PushNotificationsRequest request = new PushNotificationsRequest(this, token, DataManager.getNotificationPref(this));
					request.mPriority = 0;
					NetworkManager.getInstance().queueNetworkRequest(request);
				}

				// Record that token registration completed
				sharedPreferences.edit().putBoolean(GcmConstants.SENT_TOKEN_TO_SERVER, true).apply();
			}
		}
		catch (Exception e)
		{
			sharedPreferences.edit().putBoolean(GcmConstants.SENT_TOKEN_TO_SERVER, false).apply();
			e.printStackTrace();
		}

		// Notify the completion of the GCM token acquisition broadcast
		Intent registrationComplete = new Intent(GcmConstants.REGISTRATION_COMPLETE);
		// Sent after both success and failure, so receivers must read SENT_TOKEN_TO_SERVER to
		// learn the outcome.
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}
}
