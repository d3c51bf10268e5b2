/*
 * Final step of sign-up: it asks whether the user accepts marketing, then registers the account
 * with that answer and the form values passed in as arguments. Either button calls createAccount,
 * which queues a RegisterRequest with this fragment as its listener. A successful register
 * response saves login state and chains a GetNotificationsRequest. The notifications response then
 * sends push preferences and moves to the user level screen, using the register response kept in
 * mRegisterResponse. Any failure is handed to the activity, and the back stack is popped.
 */
package com.belritro.privilegeplus.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.gcm.GcmManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.GetNotificationsRequest;
import com.belritro.privilegeplus.network.requests.PushNotificationsRequest;
import com.belritro.privilegeplus.network.requests.RegisterRequest;

import java.net.URLEncoder;

/**
 * Marketing Opt In Fragment
 *
 */
public class MarketingOptInFragment extends PMFragment implements View.OnClickListener, NetworkResponseListener {
    /**
     * Set by the register response and read later when the notifications response arrives, so the
     * two replies must come in that order.
     */
    private RegisterRequest.Response mRegisterResponse = null;

    private String mEmail;
    private String mPassword;
    private String mConfirmPassword;
    private boolean mToS;
    private String mCode;
    private int mYear;
    private int mMonth;

    /**
     * Argument keys the caller must use when building this fragment's Bundle; onCreate reads each
     * one.
     */
    public static final String MARKETING_EMAIL = "ccp.MARKETING_EMAIL";
    public static final String MARKETING_PASS = "ccp.MARKETING_PASS";
    public static final String MARKETING_CONF = "ccp.MARKETING_CONF";
    public static final String MARKETING_CODE = "ccp.MARKETING_CODE";
    public static final String MARKETING_YEAR = "ccp.MARKETING_YEAR";
    public static final String MARKETING_MONTH = "ccp.MARKETING_MONTH";
    public static final String MARKETING_TOS = "ccp.MARKETING_TOS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must not return null here. Missing keys give null for the strings, 0 for
        // year and month, and false for the ToS flag.
        Bundle bundle = getArguments();

        mEmail = bundle.getString(MARKETING_EMAIL);
        mPassword = bundle.getString(MARKETING_PASS);
        mConfirmPassword = bundle.getString(MARKETING_CONF);
        mCode = bundle.getString(MARKETING_CODE);
        mYear = bundle.getInt(MARKETING_YEAR);
        mMonth = bundle.getInt(MARKETING_MONTH);
        mToS = bundle.getBoolean(MARKETING_TOS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ((PMMainActivity)getActivity()).disableDrawer();
        View view = inflater.inflate(R.layout.fragment_marketing_optin, null);

        Button yesButton = (Button) view.findViewById(R.id.marketing_yes_button);
        yesButton.setOnClickListener(this);
        yesButton.setText(StringManager.getString(StringManager.ID.accept));
        Button noButton = (Button) view.findViewById(R.id.marketing_no_button);
        noButton.setOnClickListener(this);
        noButton.setText(StringManager.getString(StringManager.ID.decline));

        // Opens the privacy policy page externally, with the ISO location as the country
        // parameter. Exceptions, such as no app being able to open it, are swallowed.
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(String.format("https://legals.example/PrivacyPolicy?wlc=7&country=%s&lang=en", LocationHelper.getISOLocation(getActivity()), LocationHelper.getLanguageForLocale(getActivity()))));
                    startActivity(i);
                } catch (Exception e) {

                }
            }
        };
        String privacy = StringManager.getString(StringManager.ID.privacy);
        String displayText = StringManager.getString(StringManager.ID.marketing_opt_in_display);
        SpannableString spannableString = new SpannableString(displayText);
        // Links only the first occurrence of the privacy phrase, and links nothing if the phrase
        // is missing from the display text.
        int pIndex = displayText.indexOf(privacy);
        if (pIndex != -1) {
            spannableString.setSpan(privacySpan, pIndex, pIndex + privacy.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        ((TextView)view.findViewById(R.id.marketing_text)).setText(spannableString);
        ((TextView)view.findViewById(R.id.marketing_text)).setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.marketing_yes_button:
                createAccount(true);
                break;
            case R.id.marketing_no_button:
                createAccount(false);
                break;
            default:
                break;
        }
    }

    private void createAccount(boolean accepted) {
        // The password is stored and the unique id updated before the request is built, so both
        // are already set when registration is sent.
        DataManager.setPreference(getActivity(), "pm.USER_PASSWORD", mPassword);
        DataManager.updateUniqueId(getActivity());

        // The email is URL-encoded with URLEncoder's single-argument form, which uses the platform
        // default charset. The accepted flag carries the marketing answer.
        RegisterRequest request = new RegisterRequest(getActivity(),
                URLEncoder.encode(mEmail),
                mPassword,
                mConfirmPassword,
                LocationHelper.getLanguageForLocale(getActivity()),
                mToS,
                accepted,
                mCode,
                mYear,
                mMonth);
        // Replies come back to failedWithException and receivedResponse below. Within this
        // fragment, the loading overlay shown here is hidden only in the notifications step.
        request.mResponseListener = this;
        ((PMMainActivity) getActivity()).showLoadingOverlay();
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    /////////////////////////////////////////////////////////////////////////
    ////////////  Network Responses
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void failedWithException(ApiRequest request, Exception exception) {
        // Returns early if the fragment was detached before the request failed. Otherwise the
        // activity reports the error and this screen is popped.
        if (getActivity() == null) return;
        ((PMMainActivity) getActivity()).handleNetworkExceptionFailure(exception);
        getPMActivity().popFragmentBackStack();
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response) {
        if (getActivity() == null) return;
        // Codes 10000 to 19999 inclusive count as success. For example, 10000 and 19999 pass,
        // while 9999 or 20000 go to the else branch.
        if (10000 <= response.mResponseCode
                && response.mResponseCode <= 19999) {
            if (response instanceof RegisterRequest.Response) {
                DataManager.setPreference(getActivity(), "pm.HAS_LOGGED_IN", true);
                DataManager.setPreference(getActivity(), "pm.REQUIRES_FACEBOOK", false);
                mRegisterResponse = (RegisterRequest.Response) response;
                ((PMMainActivity) getActivity()).setLoginInfo(0, mRegisterResponse.mSessionId);
                ((PMMainActivity) getActivity()).setCreditCount(mRegisterResponse.mCreditsAvailable);

                // get notifications
                GetNotificationsRequest req = new GetNotificationsRequest(getActivity());
                // The follow-up request uses this fragment as its listener, so its reply comes
                // back to the branch below.
                req.mResponseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(req);

            } else if (response instanceof GetNotificationsRequest.Response) {
                // send push notification preferences
                PushNotificationsRequest req = new PushNotificationsRequest(getActivity(), GcmManager.mToken, DataManager.getNotificationPref(getActivity()));
                // This request gets priority 0 and no response listener, so its reply is not
                // handled here.
                req.mPriority = 0;
                NetworkManager.getInstance().queueNetworkRequest(req);

                ((PMMainActivity) getActivity()).hideLoadingOverlay();
                // mRegisterResponse, kept from the earlier branch, supplies the level, credits, HD
                // and forced content for the next screen.
                DataManager.sNotifications = ((GetNotificationsRequest.Response) response).mNotifications;
                ((PMMainActivity) getActivity()).updateNotifications();
                ((PMMainActivity)getActivity()).gotoUserLevel(StringManager.ID.welcome_to_privilege_plus,
                        mRegisterResponse.mUserLevel,
                        mRegisterResponse.mCreditsAvailable,
                        mRegisterResponse.mHdUpgrade,
                        mRegisterResponse.mForcedContent);
            }
        } else {
            ((PMMainActivity) getActivity()).handleNetworkApiResponse(request, response);
            // Any non-success code from either request ends the flow and removes this screen.
            getPMActivity().popFragmentBackStack();
        }
    }
}
