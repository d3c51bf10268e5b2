/*
 * A borderless, title-less dialog that asks the user to pick between a 360-degree video theater
 * and a virtual reality theater. onCreateDialog supplies the bare dialog window and onCreateView
 * fills it with localized labels, routing taps on both choice areas to this fragment's onClick.
 */
package com.belritro.privilegeplus.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.StringManager;

public class TheaterPopup extends DialogFragment implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dialog_theater_popup, null);

		((TextView) v.findViewById(R.id.popup_360_text)).setText(StringManager.getString(StringManager.ID.video_360));
		((TextView) v.findViewById(R.id.popup_vr_text)).setText(StringManager.getString(StringManager.ID.virtual_reality));
		((TextView) v.findViewById(R.id.popup_title_text)).setText(StringManager.getString(StringManager.ID.select_theater));
		
		v.findViewById(R.id.clickable_360).setOnClickListener(this);
		v.findViewById(R.id.clickable_vr).setOnClickListener(this);

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), R.style.dialog_no_border);
		// requestFeature has to be called before the dialog's content is set, so the no-title flag
		// is requested here, before the view from onCreateView is attached.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onClick(View v)
	{
		v.getId();
	}
}
