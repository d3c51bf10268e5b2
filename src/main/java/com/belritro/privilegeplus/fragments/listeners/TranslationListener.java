/*
 * Callback with separate success and failure methods, neither carrying data.
 */
package com.belritro.privilegeplus.fragments.listeners;

public interface TranslationListener
{
	void onSuccess();
	void onFailure();
}
