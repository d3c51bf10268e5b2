/*
 * Holds app-wide constants: two boolean switches, three server environment ids, a code length, an
 * invalid-id sentinel, one megabyte in bytes and a network timeout.
 */
package com.belritro.privilegeplus;

public final class Constants {

	public static final boolean 	FORCED_DEVICE    = false;

	public static final boolean 	LOCAL_STRINGS 	 = false;

	// Server environments
	public static final int         SERVER_PRODUCTION = 0;
	public static final int         SERVER_QA         = 1;
	public static final int         SERVER_STAGE 	  = 2;
	
	public static final int 		CODE_LENGTH 	 = 23;

	public static final int         INVALID_ID       = -1;

	/**
	 * 1024 * 1024 is computed as int, giving 1048576, then widened to long.
	 */
	public static final long MEGABYTE  = 1024 * 1024;
	public static final int  NETWORK_TIMEOUT = 60000;
}
