/*
 * Creates an account with Facebook in three server steps, with this fragment as the listener for
 * each. onClick requires a chosen month and year and the phone permission. It then uses an open
 * session's token, or opens a session and waits for mSessionCallback; register reads the form and
 * queues a FacebookRegisterRequest. A successful register stores the login preferences and
 * session, keeps the response in mRegisterResponse and queues GetNotificationsRequest. That answer
 * queues push registration, stores the notifications and opens the user-level screen from the kept
 * response. Every other response goes to the activity's shared handler.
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.gcm.GcmManager;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.FacebookManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.FacebookRegisterRequest;
import com.belritro.privilegeplus.network.requests.GetNotificationsRequest;
import com.belritro.privilegeplus.network.requests.PushNotificationsRequest;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;

/**
 * Account creation with Facebook: birthday and terms as on RegisterFragment, then a Facebook
 * session whose token is sent as a FacebookRegisterRequest. Success runs the registration chain:
 * notifications, push registration, user level.
 */
@SuppressWarnings("deprecation")
public class FacebookRegisterFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener
{
    /** PMMainActivity reads the voucher back from the request on 40016, under the same name. */
    private String mVoucherCode = null;
    /**
     * Year labels in spinner order, kept so register can turn the selected position back into a
     * number.
     */
    private ArrayList<String> mYears;
    /**
     * True from the openActiveSession call until the awaited session opens, or until the active
     * session closes.
     */
    private boolean mWaitingForSession = false;
    /**
     * Written by the register response and read by the notifications response, so the two must
     * arrive in that order.
     */
    private FacebookRegisterRequest.Response mRegisterResponse = null;

    private Session.StatusCallback mSessionCallback = new Session.StatusCallback()
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            // Only a session that opens while the fragment is waiting and attached starts
            // registration; clearing the flag first stops a repeated report from registering
            // twice.
            if (mWaitingForSession && session.isOpened() && getActivity() != null)
            {
                mWaitingForSession = false;
                register(session.getAccessToken());
            }
            else if (state.isClosed() && session == Session.getActiveSession())
            {
                // Opening a new session closes the helper's: only the one waited for ends the wait.
                mWaitingForSession = false;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The same callback that onClick passes to openActiveSession.
        FacebookManager.getInstance().onCreate(savedInstanceState, getActivity(), mSessionCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_facebook_register, null);
        // Read under RegisterFragment's key; when the voucher is absent, it is null and is passed
        // to the request as null.
        mVoucherCode = getArguments().getString(RegisterFragment.EXTRA_VOUCHER);

        AnalyticsManager.getInstance().navFacebookCreateAccount(getActivity());

        ((PMMainActivity) getActivity()).showShadow();
        ((PMMainActivity) getActivity()).disableDrawer();
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

        ((TextView) v.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.create_account));
        ((TextView) v.findViewById(R.id.birthday_text)).setText(StringManager.getString(StringManager.ID.birthday));

        // Terms text with its privacy and terms parts linked, as on RegisterFragment.
        String tos = StringManager.getString(StringManager.ID.terms_of_service);
        SpannableString span = new SpannableString(tos);
        // Each link covers the first place its part appears in the terms text; the page name fills
        // the link's path.
        addLink(span, tos, StringManager.getString(StringManager.ID.privacy), "PrivacyPolicy");
        addLink(span, tos, StringManager.getString(StringManager.ID.terms), "TermsOfService");
        TextView text = v.findViewById(R.id.confirm_text);
        text.setText(span);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        // Item 0 of each spinner is its label; January to December are consecutive IDs.
        ArrayList<String> months = new ArrayList<>();
        months.add(StringManager.getString(StringManager.ID.month));
        // Relies on january to december being consecutive in StringManager.ID: with ordinals k to
        // k+11, twelve months are added at positions 1 to 12, so the selected position equals the
        // month number.
        for (int i = StringManager.ID.january.ordinal(); i <= StringManager.ID.december.ordinal(); i++)
            months.add(StringManager.getString(StringManager.ID.values()[i]));
        ((Spinner) v.findViewById(R.id.month_spinner)).setAdapter(new ArrayAdapter<>(getActivity(), R.layout.view_spinner, R.id.textView1, months));

        mYears = new ArrayList<>();
        mYears.add(StringManager.getString(StringManager.ID.year));
        // Counts down from 2015 to 1901, giving 115 years after the label, so position 1 is 2015.
        for (int i = 2015; i > 1900; i--)
            mYears.add("" + i);
        ((Spinner) v.findViewById(R.id.year_spinner)).setAdapter(new ArrayAdapter<>(getActivity(), R.layout.view_spinner, R.id.textView1, mYears));

        ((TextView) v.findViewById(R.id.facebook_button)).setText(StringManager.getString(StringManager.ID.create_facebook));
        v.findViewById(R.id.facebook_button).setOnClickListener(this);

        return v;
    }

    private void addLink(SpannableString span, String text, String part, final String page)
    {
        // A part that is missing from the text, or empty, gets no link; an empty part would
        // otherwise match at index 0.
        int index = text.indexOf(part);
        if (index == -1 || part.length() == 0)
            return;

        // The span covers exactly the characters of part.
        span.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                try
                {
                    // Opens the page in whatever app handles ACTION_VIEW; any exception, such as
                    // no app being found, is caught and the tap does nothing.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The country value comes from LocationHelper, while the language in the query
                    // is fixed.
                    i.setData(Uri.parse(String.format("https://legal.contentportal.example/%s?wlc=7&country=%s&lang=en",
                            page, LocationHelper.getISOLocation(getActivity()))));
                    startActivity(i);
                }
                catch (Exception e) {}
            }
        }, index, index + part.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        FacebookManager.getInstance().onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        FacebookManager.getInstance().onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        FacebookManager.getInstance().onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        FacebookManager.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view)
    {
        // Position 0 of each spinner is its label, so leaving either one on its label shows the
        // age popup and sends nothing.
        if (((Spinner) getView().findViewById(R.id.month_spinner)).getSelectedItemPosition() == 0
                || ((Spinner) getView().findViewById(R.id.year_spinner)).getSelectedItemPosition() == 0)
        {
            PopupInfo info = new PopupInfo();
            info.mHeaderId = StringManager.ID.error;
            info.mBodyIds.add(StringManager.ID.select_age);
            info.mPositiveId = StringManager.ID.ok;
            ((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
            return;
        }

        // The request sends the telephony device id.
        if (!LoginFragment.hasPhonePermission(this))
            return;

        // An open session is used directly; otherwise the wait flag is set, the session is opened
        // and registration waits for the callback.
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
            register(session.getAccessToken());
        }
        else
        {
            // The login UI's result comes back through PMMainActivity.onActivityResult.
            mWaitingForSession = true;
            Session.openActiveSession(getActivity(), true, mSessionCallback);
        }
    }

    private void register(String token)
    {
        // The checkbox state is sent as it is; an unchecked box does not stop the request here.
        boolean accepted = ((CheckBox) getView().findViewById(R.id.confirm_check_box)).isChecked();
        // Because the label sits at 0, positions 1 to 12 are the month numbers.
        int month = ((Spinner) getView().findViewById(R.id.month_spinner)).getSelectedItemPosition();
        // The label at position 0 is the only entry that is not a number, and onClick returned on
        // it; for example, position 1 parses to 2015.
        int year = Integer.parseInt(mYears.get(((Spinner) getView().findViewById(R.id.year_spinner)).getSelectedItemPosition()));

        // The unique id is refreshed before the request, as on the Facebook login path.
        DataManager.updateUniqueId(getActivity());
        FacebookRegisterRequest request = new FacebookRegisterRequest(getActivity(), LocationHelper.getLanguageForLocale(getActivity()),
                accepted, false, mVoucherCode, year, month, token);
        request.mResponseListener = this;
        ((PMMainActivity) getActivity()).showLoadingOverlay();
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    @Override
    public void failedWithException(ApiRequest request, Exception ex)
    {
        if (getActivity() == null)
            return;

        ((PMMainActivity) getActivity()).handleNetworkExceptionFailure(ex);
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
    {
        if (getActivity() == null)
            return;

        PMMainActivity activity = (PMMainActivity) getActivity();
        // Success is any code from 10000 to 19999; the response type shows which step answered.
        boolean success = 10000 <= response.mResponseCode && response.mResponseCode <= 19999;

        if (success && response instanceof FacebookRegisterRequest.Response)
        {
            mRegisterResponse = (FacebookRegisterRequest.Response) response;
            // Stored with REQUIRES_FACEBOOK true; the email comes from the response, since the
            // form has no email field.
            DataManager.setPreference(activity, "pm.HAS_LOGGED_IN", true);
            DataManager.setPreference(activity, "pm.REQUIRES_FACEBOOK", true);
            DataManager.setPreference(activity, "pm.USER_EMAIL", mRegisterResponse.mEmail);
            // The credit count is passed here as 0 and then set on the next line from
            // mCreditsAvailable.
            activity.setLoginInfo(0, mRegisterResponse.mSessionId);
            activity.setCreditCount(mRegisterResponse.mCreditsAvailable);
            activity.updateEmail(mRegisterResponse.mEmail);

            // The same listener, so the answer comes back into this method.
            GetNotificationsRequest notifications = new GetNotificationsRequest(activity);
            notifications.mResponseListener = this;
            NetworkManager.getInstance().queueNetworkRequest(notifications);
        }
        else if (success && response instanceof GetNotificationsRequest.Response)
        {
            // Push registration has no listener, so its result is not awaited.
            PushNotificationsRequest push = new PushNotificationsRequest(activity, GcmManager.mToken, DataManager.getNotificationPref(activity));
            push.mPriority = 0;
            NetworkManager.getInstance().queueNetworkRequest(push);

            // The overlay shown when register was sent is hidden only here, after the second step.
            activity.hideLoadingOverlay();
            DataManager.sNotifications = ((GetNotificationsRequest.Response) response).mNotifications;
            activity.updateNotifications();

            // Reads the mRegisterResponse saved by the first step; the credits shown are the
            // account's available count.
            activity.gotoUserLevel(StringManager.ID.welcome_to_privilege_plus, mRegisterResponse.mUserLevel,
                    mRegisterResponse.mCreditsAvailable, mRegisterResponse.mHdUpgrade, mRegisterResponse.mForcedContent);
        }
        else
        {
            // Failures of either step, and successes of any other type, go to the activity.
            activity.handleNetworkApiResponse(request, response);
        }
    }
}
