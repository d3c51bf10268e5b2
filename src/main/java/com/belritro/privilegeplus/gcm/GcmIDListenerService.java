package com.belritro.privilegeplus.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * An ID callback service that is used for refreshing the GCM token
 */

public class GcmIDListenerService extends InstanceIDListenerService
{
	//OVERRIDDEN METHODS--------------------------------------------------------------------------/

	/**
	 * Called when the GCM token needs to be refreshed
	 */
	@Override
	public void onTokenRefresh()
	{
		// Re-runs the whole registration, so the new token replaces GcmManager.mToken and is
		// queued to the server again when a session exists.
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
	}
}
