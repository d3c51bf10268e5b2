/*
 * Abstract click callback that also passes a text string; it is Serializable, so it can be written
 * into serialized state such as saved arguments.
 */
package com.belritro.privilegeplus.fragments.listeners;

import android.view.View;

import java.io.Serializable;

public abstract class OnEditClickListener implements Serializable
{
	private static final long serialVersionUID = 146504848893285757L;

	abstract public void onClick(View v, String text);
}
