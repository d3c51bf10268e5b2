/*
 * Lets the user change their password: three input fields are checked locally against the stored
 * password, then a change request is queued. mNewPassword carries the new value from onClick to
 * receivedResponse. On a success code, receivedResponse stores the new password in preferences,
 * hides the overlay and shows a confirmation popup that leads home when dismissed. Exceptions and
 * other codes are handed to the activity's handlers.
 */
package com.belritro.privilegeplus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.fragments.listeners.OnDismissedListener;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.ChangePasswordRequest;
import com.belritro.privilegeplus.ui.UiUtils;

public class ChangePasswordFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener {

	/**
	 * Set only after all local checks pass, and written to "pm.USER_PASSWORD" only on a success
	 * code.
	 */
	private String mNewPassword;

	// UI ----------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated with a null parent, so container does not shape the root's layout params.
		View view = inflater.inflate(R.layout.fragment_change_password, null);

		((PMMainActivity)getActivity()).showShadow();

		((TextView) view.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.change_password));
		((TextView) view.findViewById(R.id.email_label)).setText(StringManager.getString(StringManager.ID.email_address));
		((TextView) view.findViewById(R.id.email)).setText(DataManager.getStringPreference(getActivity(), "pm.USER_EMAIL"));
		((EditText) view.findViewById(R.id.current_edit_text)).setHint(StringManager.getString(StringManager.ID.old_password));
		((EditText) view.findViewById(R.id.new_edit_text)).setHint(StringManager.getString(StringManager.ID.new_password));
		((EditText) view.findViewById(R.id.confirm_edit_text)).setHint(StringManager.getString(StringManager.ID.confirm_new_password));
		((Button) view.findViewById(R.id.save_button)).setText(StringManager.getString(StringManager.ID.save));

		// The save button is the only view wired to onClick.
		view.findViewById(R.id.save_button).setOnClickListener(this);
		
		return view;
	}
		
	// Managers ---------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onDestroy() {
		// The soft keyboard is dismissed when the fragment is destroyed so it does not stay open
		// over the next screen.
		UiUtils.dismissIME(getActivity());
		
		super.onDestroy();
	}
	
	// Listeners -------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.save_button:
				
				// Each field's window token is used to hide the keyboard before it is read; fields
				// are read in the order current, new, confirm.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				EditText editText = null;

				editText = (EditText) getView().findViewById(R.id.current_edit_text);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				String oldPassword = editText.getText().toString();
					
				editText = (EditText) getView().findViewById(R.id.new_edit_text);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				String newPassword = editText.getText().toString();
					
				editText = (EditText) getView().findViewById(R.id.confirm_edit_text);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				String newConfirm = editText.getText().toString();
				
				// check to see if old password is correct
				String currPassword = DataManager.getStringPreference(getActivity(), "pm.USER_PASSWORD");
				// Checks run in a fixed order: wrong current password, then new and confirm
				// mismatch, then new equal to old. The first failing check shows its popup and
				// returns, so one tap shows at most one error.
				if (!currPassword.equals(oldPassword)) {

					PopupInfo info = new PopupInfo();
					info.mHeaderId = StringManager.ID.password_retry_error_header;
					info.mBodyIds.add(StringManager.ID.incorrect_password);
					// These error popups set only a negative button, labelled OK, and no listener.
					info.mNegativeId = StringManager.ID.ok;
					((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
					return;
				}
				
				// make sure passwords match
				if (newConfirm == null || !newConfirm.equals(newPassword)) {

					PopupInfo info = new PopupInfo();
					info.mHeaderId = StringManager.ID.password_retry_error_header;
					info.mBodyIds.add(StringManager.ID.entered_password_doesnt_match);
					info.mNegativeId = StringManager.ID.ok;
					((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
					return;
				}
				
				// make sure new password doesnt match old
				if (newConfirm.equals(oldPassword)) {

					// Reached for example when current, new and confirm are all "abc": the match
					// check passed, but the new password equals the old one.
					PopupInfo info = new PopupInfo();
					info.mHeaderId = StringManager.ID.password_retry_error_header;
					info.mBodyIds.add(StringManager.ID.new_old_pass_match);
					info.mNegativeId = StringManager.ID.ok;
					((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
					return;
				}

				// No check rejects an empty new password; with new and confirm both empty and a
				// non-empty current password, the request is still sent.
				mNewPassword = newPassword;
				// The request carries the old and new passwords plus a language derived from the
				// device locale.
				ChangePasswordRequest request = new ChangePasswordRequest(getActivity(), oldPassword, newPassword, LocationHelper.getLanguageForLocale(getActivity()));
				request.mResponseListener = this;

				((PMMainActivity)getActivity()).showLoadingOverlay();
		    	// The overlay is shown before queuing; on a success code receivedResponse hides
		    	// it.
		    	NetworkManager.getInstance().queueNetworkRequest(request);
	
				break;
		}
	}
	
	// NetworkResponseListener -------------------------------------------------------------------------------------------

	@Override
	public void failedWithException(ApiRequest request, Exception exception) {
		
		// The response may come after the fragment detaches; the guard keeps the activity cast
		// from failing.
		if (getActivity() == null) return;

		((PMMainActivity)getActivity()).handleNetworkExceptionFailure(exception);
	}

	@Override
	public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response) {
		if (getActivity() == null) return;
		
		// Same success range as elsewhere: codes 10000 through 19999 inclusive.
		if (10000 <= response.mResponseCode && response.mResponseCode <= 19999) {
			// The stored password is updated first, so a later change on this device compares
			// against the new value.
			DataManager.setPreference(getActivity(), "pm.USER_PASSWORD", mNewPassword);
			
			((PMMainActivity) getActivity()).hideLoadingOverlay();

			PopupInfo info = new PopupInfo();
			info.mHeaderId = StringManager.ID.confirm;
			info.mBodyIds.add(StringManager.ID.new_password_saved);
			info.mPositiveId = StringManager.ID.ok;
			((PMMainActivity) getActivity()).gotoPopup(info, false, new OnDismissedListener() {
				// getActivity is checked again because the popup can be dismissed after the
				// fragment has detached.
				@Override
				public void onDismissed() {
					if (getActivity() != null) {
						((PMMainActivity) getActivity()).gotoHome();
					}
				}
			}, null, null);
		} else {
			((PMMainActivity)getActivity()).handleNetworkApiResponse(request, response);
		}
	}
}
