/*
 * Click callback that gets the clicked view and a text string.
 */
package com.belritro.privilegeplus.fragments.listeners;

import android.view.View;

public interface OnInfoPopupClickListener
{
	void onClick(View v, String text);
}
