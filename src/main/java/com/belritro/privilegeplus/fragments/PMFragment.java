/*
 * Base fragment that keeps its instance across configuration changes, turns on the activity's
 * drawer when created, and returns the host cast to PMMainActivity.
 */
package com.belritro.privilegeplus.fragments;

import android.app.Fragment;
import android.os.Bundle;

import com.belritro.privilegeplus.PMMainActivity;

public class PMFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		PMMainActivity activity = (PMMainActivity)getActivity();
		activity.enableDrawer();
	}

	public PMMainActivity getPMActivity()
	{
		return (PMMainActivity)getActivity();
	}
}
