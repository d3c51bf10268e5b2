/*
 * Entry screen offering new-account or existing-user paths: it disables the drawer, shows the
 * activity's header and logo, sets localized texts, and routes button taps to the login or
 * code-entry screens.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.StringManager;

public class WelcomeFragment extends PMFragment implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_welcome, null);

		// Disables the drawer while this screen is shown; nothing in this class enables it again.
		getPMActivity().disableDrawer();

		// The header and logo belong to the activity's layout, not this fragment's, so they are
		// found through getActivity.
		getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.header_logo).setVisibility(View.VISIBLE);

		((TextView) rootView.findViewById(R.id.welcome_title_text))
			.setText(StringManager.getString(StringManager.ID.welcome_to_privilege_plus));

		((TextView) rootView.findViewById(R.id.welcome_text))
			.setText(StringManager.getString(StringManager.ID.welcome_create_account));

		((Button) rootView.findViewById(R.id.create_button)).setText(StringManager.getString(StringManager.ID.new_user));

		((Button) rootView.findViewById(R.id.log_in_button)).setText(StringManager
			.getString(StringManager.ID.exisiting_user));

		rootView.findViewById(R.id.create_button).setOnClickListener(this);
		rootView.findViewById(R.id.log_in_button).setOnClickListener(this);
		// These buttons get the listener but are hidden below, and onClick has no case for their
		// ids, so taps on them do nothing.
		rootView.findViewById(R.id.facebook_create_button).setOnClickListener(this);
		rootView.findViewById(R.id.facebook_log_in_button).setOnClickListener(this);

		// INVISIBLE keeps the buttons' space in the layout, unlike GONE.
		rootView.findViewById(R.id.facebook_create_button).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.facebook_log_in_button).setVisibility(View.INVISIBLE);

		return rootView;
	}

	@Override
	public void onClick(View view)
	{
		// Only the log-in and create buttons are handled; any other id falls through the switch.
		switch (view.getId())
		{
			case R.id.log_in_button:
			{
				// Go to the login screen.
				((PMMainActivity) getActivity()).gotoLogin(null);
			}
			break;

			case R.id.create_button:
			{
				// Go to the code entry screen.
				((PMMainActivity) getActivity()).gotoCodeEntry(false);
			}
			break;
		}
	}
}
