/*
 * Lets the user request a password reset email. The view disables the drawer, shows the header and
 * prefills the email field from the pm.USER_EMAIL preference. Pressing submit hides the keyboard,
 * trims the address and saves it back to that preference. It then URL-encodes the address and
 * queues a reset request with the locale's language while the loading overlay shows. A success
 * code shows a confirmation popup with the saved address, and its button pops this screen. Other
 * codes go to the activity's response handler, and exceptions go to its exception handler.
 */
package com.belritro.privilegeplus.fragments;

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
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.ForgotPasswordRequest;

import java.net.URLEncoder;

public class ForgotPasswordFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        View v = inflater.inflate(R.layout.fragment_forgot_password, null);

        ((PMMainActivity)getActivity()).disableDrawer();

        TextView tv = v.findViewById(R.id.title_text);
        tv.setText(StringManager.getString(StringManager.ID.forgot_password));
        ((PMMainActivity)getActivity()).showShadow();

        EditText edit = v.findViewById(R.id.email_edit_text);
        edit.setHint(StringManager.getString(StringManager.ID.email_address));
        // The field is prefilled only when an address was stored earlier.
        String email = DataManager.getStringPreference(getActivity(), "pm.USER_EMAIL");
        if (email != null)
            edit.setText(email);

        TextView text = v.findViewById(R.id.details_text);
        text.setText(StringManager.getString(StringManager.ID.enter_email));

        Button button = v.findViewById(R.id.send_button);
        button.setText(StringManager.getString(StringManager.ID.submit));
        v.findViewById(R.id.send_button).setOnClickListener(this);

        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.send_button)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            EditText edit = getView().findViewById(R.id.email_edit_text);
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

            String email = edit.getText().toString();
            if (email != null)
                email = email.trim();

            // Saved before sending because the success popup reads this preference, so it shows
            // exactly the address that was submitted.
            DataManager.setPreference(getActivity(), "pm.USER_EMAIL", email);
            String encodedEmail = URLEncoder.encode(email);

            String language = LocationHelper.getLanguageForLocale(getActivity());
            ForgotPasswordRequest request = new ForgotPasswordRequest(getActivity(), encodedEmail, language);
            request.mResponseListener = this;
            ((PMMainActivity) getActivity()).showLoadingOverlay();
            NetworkManager.getInstance().queueNetworkRequest(request);
        }
    }

    @Override
    public void failedWithException(ApiRequest request, Exception ex)
    {
        // The exception is forwarded only while the fragment is still attached to an activity.
        if (getActivity() == null)
            return;

        ((PMMainActivity) getActivity()).handleNetworkExceptionFailure(ex);
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
    {
        if (getActivity() == null)
            return;

        ((PMMainActivity)getActivity()).hideLoadingOverlay();

        if (10000 <= response.mResponseCode && response.mResponseCode <= 19999) //success
        {
            // Codes 10000 through 19999 reach this popup; for example, 20000 goes to
            // handleNetworkApiResponse instead.
            PopupInfo info = new PopupInfo();

            info.mHeaderId = StringManager.ID.confirm;
            info.mBodyIds.add(StringManager.ID.email_sent);
            info.mBodyParts.add(DataManager.getStringPreference(getActivity(), "pm.USER_EMAIL"));
            // The popup's button uses the negative slot, carrying the OK text.
            info.mNegativeId = StringManager.ID.ok;

            ((PMMainActivity)getActivity()).gotoPopup(info, false, null, new OnPopupClickListener()
            {
                // Tapping the popup's button calls the activity's popFragmentBackStack, which
                // leaves the reset screen.
                @Override
                public void onClick()
                {
                    ((PMMainActivity) getActivity()).popFragmentBackStack();
                }
            }, null);
        }
        else
        {
            ((PMMainActivity)getActivity()).handleNetworkApiResponse(request, response);
        }
    }
}
