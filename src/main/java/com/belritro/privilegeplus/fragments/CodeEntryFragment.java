/*
 * Takes a voucher code from a new user, checks it with the server and passes a valid code on to
 * registration or to login. onCreateView builds the screen and reads the NEXT_FRAG argument.
 * onClick trims the entry, requires the phone permission and queues a ValidateVoucherRequest with
 * this fragment as its listener. receivedResponse then routes on the response code, using the code
 * held in mCode between the click and the answer.
 */
package com.belritro.privilegeplus.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belritro.privilegeplus.Constants;
import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.ValidateVoucherRequest;

/**
 * New-user code entry. The code is checked with ValidateVoucherRequest; a valid code opens
 * registration, or login when NEXT_FRAG is set.
 */
public class CodeEntryFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener
{
    /**
     * Argument key read in onCreateView; true sends a valid code to login instead of registration.
     */
    public static final String NEXT_FRAG = "pm.NEXT_FRAG";

    private boolean mNextLogin = false;
    /**
     * Code of the most recently queued request, kept for navigation once the server answers; null
     * until a request has been sent.
     */
    private String mCode = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_code_entry, null);
        // The fragment needs an argument bundle here, or getArguments returns null; a bundle
        // without this key reads as false, which means registration.
        mNextLogin = getArguments().getBoolean(NEXT_FRAG);

        ((PMMainActivity) getActivity()).showShadow();
        ((PMMainActivity) getActivity()).disableDrawer();
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

        ((TextView) v.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.code_entry_title));
        ((TextView) v.findViewById(R.id.details_text)).setText(StringManager.getString(StringManager.ID.code_entry_desc));
        EditText edit = v.findViewById(R.id.code_edit_text);
        edit.setHint(StringManager.getString(StringManager.ID.enter_voucher));
        // Typed and pasted text is capped at Constants.CODE_LENGTH characters; a shorter code is
        // still sent.
        edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Constants.CODE_LENGTH)});

        ((TextView) v.findViewById(R.id.send_button)).setText(StringManager.getString(StringManager.ID.submit));
        v.findViewById(R.id.send_button).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view)
    {
        EditText edit = getView().findViewById(R.id.code_edit_text);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is dismissed before any popup or loading overlay appears.
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

        // Input made only of whitespace trims to empty, so it gets the same popup as a code the
        // server rejects, and no request is sent.
        String code = edit.getText().toString().trim();
        if (code.length() == 0)
        {
            showInvalidCode();
            return;
        }

        // The request reads the telephony device id.
        if (!LoginFragment.hasPhonePermission(this))
            return;

        // Saved only after both checks pass, so an entry that is turned away does not replace the
        // code of an earlier request.
        mCode = code;
        ValidateVoucherRequest request = new ValidateVoucherRequest(getActivity(), code);
        request.mResponseListener = this;
        ((PMMainActivity) getActivity()).showLoadingOverlay();
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    private void showInvalidCode()
    {
        PopupInfo info = new PopupInfo();
        info.mHeaderId = StringManager.ID.error;
        info.mBodyIds.add(StringManager.ID.invalid_code_redemption);
        info.mPositiveId = StringManager.ID.ok;
        ((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
    }

    @Override
    public void failedWithException(ApiRequest request, Exception ex)
    {
        // Once the fragment is detached, getActivity is null and the failure is dropped rather
        // than reported.
        if (getActivity() == null)
            return;

        ((PMMainActivity) getActivity()).handleNetworkExceptionFailure(ex);
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
    {
        if (getActivity() == null)
            return;

        ((PMMainActivity) getActivity()).hideLoadingOverlay();

        // Codes 10000 to 19999 count as success; for example 10000 and 19999 both enter this
        // branch, while 20000 goes to the activity's shared handler.
        if (10000 <= response.mResponseCode && response.mResponseCode <= 19999)
        {
            // The cast matches because ValidateVoucherRequest is the only request this fragment
            // registers itself on.
            if (!((ValidateVoucherRequest.Response) response).mIsValid)
                showInvalidCode();
            else if (mNextLogin)
                ((PMMainActivity) getActivity()).gotoLogin(mCode);
            else
                ((PMMainActivity) getActivity()).gotoRegister(mCode);
        }
        else
        {
            ((PMMainActivity) getActivity()).handleNetworkApiResponse(request, response);
        }
    }
}
