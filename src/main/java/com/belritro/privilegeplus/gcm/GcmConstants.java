/*
 * String keys shared by the GCM registration code.
 */
package com.belritro.privilegeplus.gcm;

public class GcmConstants
{
	/**
	 * Action of the local broadcast sent after each registration attempt.
	 */
	public static final String REGISTRATION_COMPLETE =
			"registrationComplete";

	/**
	 * Preference key; set true when registration finishes, false when it throws.
	 */
	public static final String SENT_TOKEN_TO_SERVER =
			"sentTokenToServer";
}
