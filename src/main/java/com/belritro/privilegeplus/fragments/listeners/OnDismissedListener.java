package com.belritro.privilegeplus.fragments.listeners;

/**
 * A callback that fires when dismiss() is executed
 */

public interface OnDismissedListener
{
	/**
	 * Takes no arguments, so implementers must hold any state they need themselves.
	 */
	void onDismissed();
}
