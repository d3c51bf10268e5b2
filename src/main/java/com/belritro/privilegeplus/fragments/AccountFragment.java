/*
 * Builds the account menu screen and decides whether to show the video-unlimited row from a
 * network check that runs once per fragment. onCreate shows a loading overlay and queues the
 * request with this fragment as listener. The response hides the overlay, records the outcome in
 * mVuState and toggles the row on the live view. onCreateView reads mVuState, so a view rebuilt
 * after the answer keeps the same visibility, while an unanswered check leaves the layout default.
 * Taps go to the activity's navigation methods, and logout is confirmed through a popup when the
 * user is logged in.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.VideoUnlimitedCountrySupportedRequest;

public class AccountFragment extends PMFragment implements View.OnClickListener, NetworkResponseListener {

    /**
     * Three-way state of the country-support check: VU_UNKNOWN means no usable answer yet, and
     * onCreateView then leaves the ecopy row at its layout default.
     */
    private static final int VU_UNKNOWN = 0;
    private static final int VU_AVAILABLE = 1;
    private static final int VU_UNAVAILABLE = 2;
    /**
     * Written only inside the UI-thread runnables posted by receivedResponse, and read by
     * onCreateView.
     */
    private int mVuState = VU_UNKNOWN;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AnalyticsManager.getInstance().navAccount(getActivity());

        // check video unlimited
        ((PMMainActivity)getActivity()).showLoadingOverlay(); // hide this in response
        // Queued in onCreate rather than onCreateView, so recreating the view does not send the
        // request again; the overlay shown just before is hidden in either listener callback.
        VideoUnlimitedCountrySupportedRequest request = new VideoUnlimitedCountrySupportedRequest(getActivity());
        // Registering this fragment routes the answer to receivedResponse or failedWithException
        // below.
        request.mResponseListener = this;
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the XML root's layout params are not resolved against
        // container.
        View view = inflater.inflate(R.layout.fragment_account, null);

        // The header lives in the activity's layout, so it is looked up through getActivity rather
        // than the fragment's view.
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
        ((PMMainActivity)getActivity()).showShadow();

        ((TextView) view.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.my_account));
        ((TextView) view.findViewById(R.id.expiration_dates_text)).setText(StringManager.getString(StringManager.ID.code_expiration_dates));
        ((TextView) view.findViewById(R.id.change_password_text)).setText(StringManager.getString(StringManager.ID.change_password));
        ((TextView) view.findViewById(R.id.ecopy_text)).setText(StringManager.getString(StringManager.ID.ecopy));
        ((TextView) view.findViewById(R.id.log_out_text)).setText(StringManager.getString(StringManager.ID.logout));
        ((TextView) view.findViewById(R.id.sphe_callout)).setText(StringManager.getString(StringManager.ID.sphe_callout_about_menu));

        // show or hide video unlimited option
        if (mVuState == VU_AVAILABLE) { // api returned success
            // Row and divider always change together, so no divider is left alone after a hidden
            // row.
            view.findViewById(R.id.ecopy_text).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ecopy_divider).setVisibility(View.VISIBLE);
        } else if (mVuState == VU_UNAVAILABLE) { // api returned unavailable country
            view.findViewById(R.id.ecopy_text).setVisibility(View.GONE);
            view.findViewById(R.id.ecopy_divider).setVisibility(View.GONE);
        }

        // no password change for accounts that require facebook
        if (DataManager.getBooleanPreference(getActivity(), "pm.REQUIRES_FACEBOOK")) {
            // Driven by the stored "pm.REQUIRES_FACEBOOK" boolean preference; when it is true,
            // password change is not offered.
            view.findViewById(R.id.change_password_text).setVisibility(View.GONE);
            view.findViewById(R.id.change_password_divider).setVisibility(View.GONE);
        } else {
            // Set explicitly in both branches rather than relying on the layout default.
            view.findViewById(R.id.change_password_text).setVisibility(View.VISIBLE);
            view.findViewById(R.id.change_password_divider).setVisibility(View.VISIBLE);
        }

        // Listeners are attached even to rows set to GONE; a gone view takes no taps.
        view.findViewById(R.id.change_password_text).setOnClickListener(this);
        view.findViewById(R.id.log_out_text).setOnClickListener(this);
        view.findViewById(R.id.expiration_dates_text).setOnClickListener(this);
        view.findViewById(R.id.ecopy_text).setOnClickListener(this);

        return view;
    }

    // ClickListener

    @Override
    public void onClick(View v) {
        // Ids not listed below fall through with no action.
        switch (v.getId()) {
            case R.id.change_password_text:
                ((PMMainActivity)getActivity()).gotoChangePassword();
                break;

            case R.id.expiration_dates_text:
                ((PMMainActivity)getActivity()).gotoCreditExpiration();
                break;

            case R.id.ecopy_text:
                ((PMMainActivity)getActivity()).gotoECopy();
                break;

            case R.id.log_out_text:
                // go to welcome fragment
                if (((PMMainActivity) getActivity()).isLoggedIn()) {
                    // The confirmation popup is built only when logged in; otherwise the user goes
                    // straight to the welcome screen.
                    PopupInfo info = new PopupInfo();
                    info.mHeaderId = StringManager.ID.logout;
                    info.mBodyIds.add(StringManager.ID.log_out_confirmation);
                    info.mPositiveId = StringManager.ID.ok;
                    info.mNegativeId = StringManager.ID.cancel;
                    ((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, new OnPopupClickListener() {
                        // Login info is cleared before navigating to the welcome screen.
                        @Override
                        public void onClick() {
                            ((PMMainActivity) getActivity()).clearLoginInfo();
                            ((PMMainActivity) getActivity()).gotoWelcome();
                        }
                    }, -1, -1, true, 1);
                } else {
                    ((PMMainActivity) getActivity()).gotoWelcome();
                }
                break;
        }
    }


    @Override
    public void failedWithException(ApiRequest request, Exception exception) {
        // The callback can arrive after the fragment detaches; without this guard the activity
        // casts below would throw NullPointerException.
        if (getActivity() == null) return;

        ((PMMainActivity) getActivity()).hideLoadingOverlay();

        // A failure leaves mVuState unchanged, so the row keeps whatever visibility it already
        // had.
        PopupInfo info = new PopupInfo();
        info.mHeaderId = StringManager.ID.warning;
        info.mBodyIds.add(StringManager.ID.offline_features_confirm);
        info.mPositiveId = StringManager.ID.ok;
        ((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response) {
        // Same detach guard as in failedWithException.
        if (getActivity() == null) return;

        ((PMMainActivity)getActivity()).hideLoadingOverlay();

        // Every code from 10000 to 19999 inclusive counts as success: 10000 and 19999 pass, 20000
        // does not.
        if (10000 <= response.mResponseCode && response.mResponseCode <= 19999) {
            // View changes are posted to the UI thread because the shown code does not fix the
            // thread this callback runs on.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the view is gone, this returns before mVuState is set, so the state stays
                    // unknown and the next onCreateView leaves the default.
                    if (getView() == null) return;

                    getView().findViewById(R.id.ecopy_text).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.ecopy_divider).setVisibility(View.VISIBLE);
                    mVuState = VU_AVAILABLE;
                }
            });
        } else if (response.mResponseCode == 30003) {
            // Only code 30003 hides the row; any other non-success code is handed to the activity
            // and the state is left unchanged.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) return;

                    getView().findViewById(R.id.ecopy_text).setVisibility(View.GONE);
                    getView().findViewById(R.id.ecopy_divider).setVisibility(View.GONE);
                    mVuState = VU_UNAVAILABLE;
                }
            });
        } else {
            ((PMMainActivity)getActivity()).handleNetworkApiResponse(request, response);
        }
    }
}
