/*
 * Click callback with no arguments: no view or text is passed.
 */
package com.belritro.privilegeplus.fragments.listeners;

public interface OnPopupClickListener
{
	void onClick();
}
