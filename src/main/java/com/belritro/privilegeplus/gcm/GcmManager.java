package com.belritro.privilegeplus.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Manages Google Cloud Messaging events
 */

public class GcmManager
{
	//CONSTANTS-----------------------------------------------------------------------------------/

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


	//MEMBERS-------------------------------------------------------------------------------------/

	// The singleton instance
	private static GcmManager sInstance;

	// The GCM token
	public static String mToken;

	// The GCM instance ID
	public static String mInstanceId;

	// The broadcast receiver
	private BroadcastReceiver mRegistrationBroadcastReceiver;


	//CONSTRUCTORS & INITIALIZERS-----------------------------------------------------------------/

	// Hide singleton constructor
	private GcmManager()
	{
	}

	/**
	 * @return The singleton instance
	 */
	public static GcmManager getInstance()
	{
		// Created lazily on the first call; every later call returns the same instance.
		if (sInstance == null)
			sInstance = new GcmManager();

		return sInstance;
	}

	/**
	 * Initializes the manager
	 *
	 * @param activity The activity
	 */
	public void initialize(Activity activity)
	{
		// The broadcast receiver
		mRegistrationBroadcastReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				SharedPreferences sharedPreferences
					= PreferenceManager.getDefaultSharedPreferences(context);

				// RegistrationIntentService writes this flag before it broadcasts, so the value
				// read here belongs to the attempt that just finished.
				boolean sentToken = sharedPreferences.getBoolean(GcmConstants.SENT_TOKEN_TO_SERVER, false);
				if (sentToken)
					Log.e("GcmManager", "GCM Token Sent");
				else
					Log.e("GcmManager", "GCM Token Failed to Send");
			}
		};

		// Start GCM Registration Intent Service
		if (checkPlayServices(activity))
		{
			// Registration starts only when Play Services is fully available; recoverable errors
			// also skip it.
			Intent intent = new Intent(activity, RegistrationIntentService.class);
			activity.startService(intent);
		}
	}

	/**
	 * Called when the app resumes
	 */
	public void onResume(Context context)
	{
		// initialize must have run first so the receiver exists. The receiver is registered only
		// between onResume and onPause, so broadcasts sent while paused are not delivered.
		LocalBroadcastManager.getInstance(context).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter(GcmConstants.REGISTRATION_COMPLETE));
	}

	/**
	 * Called when the app pauses
	 */
	public void onPause(Context context)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mRegistrationBroadcastReceiver);
	}


	//HELPERS-------------------------------------------------------------------------------------/

	/**
	 * Checks to see if the device supports google play services
	 *
	 * @param activity The activity
	 * @return True if the services exist, false if not
	 */
	private boolean checkPlayServices(Activity activity)
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// Any non-success code returns false, but only non-recoverable codes are logged.
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				Log.e("GcmManager", "This device is not supported.");
			}

			return false;
		}

		return true;
	}

	/**
	 * Placeholder for sending an upstream message to GCM; currently sends nothing
	 *
	 * @param context Context object
	 */
	public void sendUpstreamMessage(Context context)
	{
		GoogleCloudMessaging.getInstance(context);
		new Bundle();
	}
}
