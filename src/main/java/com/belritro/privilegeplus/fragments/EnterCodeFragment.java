/*
 * Redeems a voucher code for a signed-in user and shows the result on the user-level screen.
 * onClick checks the trimmed entry, sets mRedeeming and queues a RedeemVoucherRequest carrying the
 * locale's language. Both listener callbacks clear mRedeeming before doing anything else. While
 * the flag is set, further taps are ignored and onBackPressed reports the press as consumed, so
 * the user cannot leave or resend during the request. A success adds the credits through the
 * activity, then chooses which credit figure the user-level screen shows.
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
import com.belritro.privilegeplus.managers.ContentLevelManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.RedeemVoucherRequest;

/**
 * Code redemption for a logged-in user, opened from the drawer. The credits a code adds go to the
 * credit count, then the user-level screen shows what the code unlocked.
 */
public class EnterCodeFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener
{
    /** Set while the redeem request is in flight; back is held until it answers. */
    private boolean mRedeeming = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_enter_code, null);

        ((PMMainActivity) getActivity()).showShadow();
        ((PMMainActivity) getActivity()).disableDrawer();
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

        ((TextView) v.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.enter_voucher));
        ((TextView) v.findViewById(R.id.details_text)).setText(StringManager.getString(StringManager.ID.enter_code_messaging));
        EditText edit = v.findViewById(R.id.code_edit_text);
        edit.setHint(StringManager.getString(StringManager.ID.code_popup));
        // The same length cap as on the new-user code screen.
        edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Constants.CODE_LENGTH)});

        ((TextView) v.findViewById(R.id.redeem_button)).setText(StringManager.getString(StringManager.ID.redeem));
        v.findViewById(R.id.redeem_button).setOnClickListener(this);

        return v;
    }

    /**
     * Called by PMMainActivity on back; true means the press was consumed.
     */
    public boolean onBackPressed()
    {
        // Back is held only while a redeem request is outstanding; false leaves the press to the
        // activity.
        return mRedeeming;
    }

    @Override
    public void onClick(View view)
    {
        // A second tap during a request does nothing, so at most one redeem is queued at a time.
        if (mRedeeming)
            return;

        EditText edit = getView().findViewById(R.id.code_edit_text);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

        // Empty input shows the invalid-code popup locally and leaves mRedeeming false, so the
        // user can try again at once.
        String code = edit.getText().toString().trim();
        if (code.length() == 0)
        {
            PopupInfo info = new PopupInfo();
            info.mHeaderId = StringManager.ID.error;
            info.mBodyIds.add(StringManager.ID.invalid_code_redemption);
            info.mPositiveId = StringManager.ID.ok;
            ((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
            return;
        }

        // Set before the request is queued and cleared in whichever callback answers.
        mRedeeming = true;
        RedeemVoucherRequest request = new RedeemVoucherRequest(getActivity(), code, LocationHelper.getLanguageForLocale(getActivity()));
        request.mResponseListener = this;
        ((PMMainActivity) getActivity()).showLoadingOverlay();
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    @Override
    public void failedWithException(ApiRequest request, Exception ex)
    {
        // Cleared before the detached check, so the flag does not stay set after the request has
        // ended even if the fragment is gone.
        mRedeeming = false;
        if (getActivity() == null)
            return;

        ((PMMainActivity) getActivity()).handleNetworkExceptionFailure(ex);
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
    {
        mRedeeming = false;
        if (getActivity() == null)
            return;

        PMMainActivity activity = (PMMainActivity) getActivity();
        activity.hideLoadingOverlay();

        if (10000 <= response.mResponseCode && response.mResponseCode <= 19999)
        {
            RedeemVoucherRequest.Response redeem = (RedeemVoucherRequest.Response) response;
            // The credit update runs before the credit figure below is chosen; that figure reads
            // the activity's available downloads.
            activity.updateCreditCount(redeem.mDownloadsObtained);
            // A level message shows the account's credits; "code unlocks" shows those added.
            int credits = redeem.mUserLevel != ContentLevelManager.getUserLevel() ? activity.getAvailableDownloads() : redeem.mDownloadsObtained;
            // Example: the level stays at 2 and the code gave 5 credits, so 5 is shown; if the
            // level moves from 2 to 3, the account's full available count is shown instead.
            activity.gotoUserLevel(StringManager.ID.credit_added, redeem.mUserLevel, credits,
                    redeem.mHdUpgrade, redeem.mForcedContent, true);
        }
        else
        {
            // Codes outside the success range go to the activity's shared handler, along with
            // whatever special handling it gives them.
            activity.handleNetworkApiResponse(request, response);
        }
    }
}
