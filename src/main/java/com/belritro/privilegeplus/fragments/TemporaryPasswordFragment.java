/*
 * Replaces a temporary password with one the user types twice: the save button compares the two
 * entries, then sends a ChangeTemporaryPasswordRequest carrying the new password, the device
 * language and the activity's temporary password code, and waits for receivedResponse or
 * failedWithException. mNewPassword carries the accepted password from the click to the success
 * response, where it is saved to preferences. After the confirmation popup is dismissed, the
 * notification setting is sent again and the app returns home.
 */
package com.belritro.privilegeplus.fragments;

import android.app.Activity;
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
import com.belritro.privilegeplus.gcm.GcmManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.ChangeTemporaryPasswordRequest;
import com.belritro.privilegeplus.network.requests.PushNotificationsRequest;

public class TemporaryPasswordFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener
{
	/**
	 * Set only after the two entries match, and read in receivedResponse once the server accepts
	 * the change.
	 */
	private String mNewPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_temporary_password, null);

		((PMMainActivity) getActivity()).showShadow();

		((TextView) v.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.change_password));
		((TextView) v.findViewById(R.id.details_text)).setText(StringManager.getString(StringManager.ID.temporary_password));

		((EditText) v.findViewById(R.id.new_edit_text)).setHint(StringManager.getString(StringManager.ID.new_password));
		((EditText) v.findViewById(R.id.confirm_edit_text)).setHint(StringManager.getString(StringManager.ID.confirm_new_password));

		((Button) v.findViewById(R.id.save_button)).setText(StringManager.getString(StringManager.ID.save));
		v.findViewById(R.id.save_button).setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.save_button)
		{
			// The keyboard is hidden for both fields before reading them, so it is gone whether
			// the mismatch popup or the loading overlay follows.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

			EditText et = (EditText) getView().findViewById(R.id.new_edit_text);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			String newPass = et.getText().toString();

			et = (EditText) getView().findViewById(R.id.confirm_edit_text);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			String confirmPass = et.getText().toString();

			// On a mismatch the popup is shown and the method returns before mNewPassword, the
			// overlay or any request is touched.
			if ((confirmPass == null) || (!confirmPass.equals(newPass)))
			{
				PopupInfo popupInfo = new PopupInfo();
				popupInfo.mHeaderId = StringManager.ID.error;
				popupInfo.mBodyIds.add(StringManager.ID.password_match_fail);
				popupInfo.mNegativeId = StringManager.ID.ok;

				((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, null, null, null);
				return;
			}

			mNewPassword = newPass;
			ChangeTemporaryPasswordRequest request = new ChangeTemporaryPasswordRequest(getActivity(), newPass, LocationHelper.getLanguageForLocale(getActivity()), ((PMMainActivity) getActivity()).getTemporaryPasswordCode());
			request.mResponseListener = this;

			((PMMainActivity) getActivity()).showLoadingOverlay();
			NetworkManager.getInstance().queueNetworkRequest(request);
		}
	}

	@Override
	public void failedWithException(ApiRequest request, Exception e)
	{
		// The response can arrive after the fragment has left its activity; then nothing is shown.
		if (getActivity() == null)
		{
			return;
		}

		((PMMainActivity) getActivity()).handleNetworkExceptionFailure(e);
	}

	@Override
	public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
	{
		if (getActivity() == null)
		{
			return;
		}

		// response codes 10000-19999 indicate success
		if ((10000 <= response.mResponseCode) && (response.mResponseCode <= 19999))
		{
			// The stored password is updated only after the server confirms, so a failed request
			// leaves the old value in place.
			DataManager.setPreference(getActivity(), "pm.USER_PASSWORD", mNewPassword);

			((PMMainActivity) getActivity()).hideLoadingOverlay();

			PopupInfo popupInfo = new PopupInfo();
			popupInfo.mHeaderId = StringManager.ID.change_password;
			popupInfo.mBodyIds.add(StringManager.ID.new_password_saved);
			popupInfo.mNegativeId = StringManager.ID.ok;

			((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, new OnDismissedListener()
			{
				@Override
				public void onDismissed()
				{
					// Dismissal can happen after the fragment is detached, in which case no
					// request is sent and no navigation occurs.
					if (getActivity() == null)
					{
						return;
					}

					// Sent with priority 0 after the new password is stored, then home is shown
					// without waiting for its reply.
					PushNotificationsRequest request = new PushNotificationsRequest(getActivity(), GcmManager.mToken, DataManager.getNotificationPref(getActivity()));
					request.mPriority = 0;
					NetworkManager.getInstance().queueNetworkRequest(request);

					((PMMainActivity) getActivity()).gotoHome();
				}
			}, null, null);
		}
		else
		{
			((PMMainActivity) getActivity()).handleNetworkApiResponse(request, response);
		}
	}
}
