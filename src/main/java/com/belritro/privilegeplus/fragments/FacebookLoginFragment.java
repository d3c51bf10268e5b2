/*
 * Logs in with Facebook by reusing LoginFragment's response chain. onCreate sets
 * mRequiresFacebook, so that chain stores the email from the response and skips the password. A
 * button press checks the phone permission, then sends the token of an active session that is
 * already open, or opens a session and waits for the callback to send it. Each lifecycle event is
 * forwarded to FacebookManager. sendToken builds a LoginRequest from the voucher code and the
 * token and hands it to sendLogin.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.FacebookManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.requests.LoginRequest;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Facebook log-in screen. The button opens a Facebook session; its access token is sent as a
 * LoginRequest, and the response runs the same chain as LoginFragment with REQUIRES_FACEBOOK set.
 */
@SuppressWarnings("deprecation")
public class FacebookLoginFragment extends LoginFragment
{
    /** Set while the user's button press waits for the session to open. */
    private boolean mWaitingForSession = false;

    /**
     * Given to FacebookManager in onCreate and to openActiveSession in onClick, so either of them
     * may call it for the same session.
     */
    private Session.StatusCallback mSessionCallback = new Session.StatusCallback()
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            // The helper and openActiveSession may both report the same opening; only one sends.
            if (mWaitingForSession && session.isOpened() && getActivity() != null)
            {
                mWaitingForSession = false;
                // The flag is cleared before sending, so a second report that the same session
                // opened sends nothing.
                sendToken(session.getAccessToken());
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
        // Set before any request can be sent; LoginFragment reads it when it stores credentials
        // and preferences.
        mRequiresFacebook = true;
        FacebookManager.getInstance().onCreate(savedInstanceState, getActivity(), mSessionCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_facebook_login, null);
        // LoginFragment.onCreateView is overridden, so the voucher is read here as well; it goes
        // into each LoginRequest this screen sends.
        mVoucherCode = getArguments().getString(EXTRA_VOUCHER);

        AnalyticsManager.getInstance().navFacebookLogin(getActivity());

        ((PMMainActivity) getActivity()).showShadow();
        ((PMMainActivity) getActivity()).disableDrawer();
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

        ((TextView) v.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.log_in));
        ((TextView) v.findViewById(R.id.facebook_button)).setText(StringManager.getString(StringManager.ID.login_facebook));
        v.findViewById(R.id.facebook_button).setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every lifecycle callback here forwards to FacebookManager after the superclass call.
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
        // Overrides LoginFragment.onClick without calling it, so only the Facebook button counts;
        // without the permission, the popup is shown and nothing is sent.
        if (view.getId() != R.id.facebook_button || !hasPhonePermission(this))
            return;

        Session session = Session.getActiveSession();
        // An open session skips the login UI and its token is sent directly.
        if (session != null && session.isOpened())
        {
            sendToken(session.getAccessToken());
        }
        else
        {
            // The login UI's result comes back through PMMainActivity.onActivityResult.
            mWaitingForSession = true;
            Session.openActiveSession(getActivity(), true, mSessionCallback);
        }
    }

    private void sendToken(String token)
    {
        // Analytics, the unique-id refresh and the send run in this order on both the direct path
        // and the callback path.
        AnalyticsManager.getInstance().loggedIn(getActivity());
        DataManager.updateUniqueId(getActivity());
        sendLogin(new LoginRequest(getActivity(), mVoucherCode, token));
    }
}
