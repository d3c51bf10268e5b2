/*
 * Signs a user in with email and password and carries the login through to the first screen. login
 * checks the fields and the phone permission, stores the entered values and hands a LoginRequest
 * to sendLogin, which FacebookLoginFragment also calls with its own request. receivedResponse runs
 * the chain. A LoginRequest success stores preferences and session, sends codes 10008 and 10003
 * elsewhere, and otherwise keeps the response and queues GetNotificationsRequest. That answer
 * queues push registration, stores the notifications and chooses between the user-level screen and
 * home. hasPhonePermission is shared with the code and registration screens.
 */
package com.belritro.privilegeplus.fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.gcm.GcmManager;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.ContentLevelManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.GetNotificationsRequest;
import com.belritro.privilegeplus.network.requests.LoginRequest;
import com.belritro.privilegeplus.network.requests.PushNotificationsRequest;

import java.net.URLEncoder;

/**
 * Log-in screen: email and password, with links to forgot password and Facebook login. A login
 * stores the credentials, fetches notifications and registers for push, then opens the user-level
 * screen when the login brought something new (forced content, credits, a level change), else
 * home. FacebookLoginFragment reuses the response chain with mRequiresFacebook set.
 */
public class LoginFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener
{
    /**
     * Bundle key for an email to prefill; when it is absent, the field starts empty.
     */
    public static final String EXTRA_EMAIL = "String.EXTRA_EMAIL";
    /**
     * Bundle key for the voucher code, read here and by FacebookLoginFragment.
     */
    public static final String EXTRA_VOUCHER = "String.EXTRA_VOUCHER";

    /** May be null; sent with the login so the code is redeemed on the account. */
    protected String mVoucherCode = null;
    /**
     * Set true only by FacebookLoginFragment; it decides which email is stored and whether a
     * password is stored.
     */
    protected boolean mRequiresFacebook = false;

    /**
     * The email and password are saved when the request is sent and written to preferences when a
     * success arrives.
     */
    private String mEmail;
    private String mPassword;
    /**
     * Login response held between the login step and the notifications step.
     */
    private LoginRequest.Response mLoginResponse = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_login, null);
        // A bundle without the voucher key leaves mVoucherCode null.
        mVoucherCode = getArguments().getString(EXTRA_VOUCHER);

        AnalyticsManager.getInstance().navLogin(getActivity());

        ((PMMainActivity) getActivity()).showShadow();
        ((PMMainActivity) getActivity()).disableDrawer();
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

        ((TextView) v.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.log_in));
        EditText email = v.findViewById(R.id.email_edit_text);
        email.setHint(StringManager.getString(StringManager.ID.email_address));
        email.setText(getArguments().getString(EXTRA_EMAIL, ""));
        ((EditText) v.findViewById(R.id.pass_edit_text)).setHint(StringManager.getString(StringManager.ID.password));

        ((TextView) v.findViewById(R.id.log_in_button)).setText(StringManager.getString(StringManager.ID.log_in));
        ((TextView) v.findViewById(R.id.forgot_password_text)).setText(StringManager.getString(StringManager.ID.forgot_password));
        ((TextView) v.findViewById(R.id.or_text)).setText(StringManager.getString(StringManager.ID.or));
        ((TextView) v.findViewById(R.id.facebook_button)).setText(StringManager.getString(StringManager.ID.login_facebook));

        v.findViewById(R.id.log_in_button).setOnClickListener(this);
        v.findViewById(R.id.forgot_password_text).setOnClickListener(this);
        v.findViewById(R.id.facebook_button).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.forgot_password_text:
                ((PMMainActivity) getActivity()).gotoForgotPassword();
                break;

            case R.id.facebook_button:
                ((PMMainActivity) getActivity()).gotoFacebookLogin(mVoucherCode);
                break;

            case R.id.log_in_button:
                login();
                break;
        }
    }

    private void login()
    {
        EditText emailEdit = getView().findViewById(R.id.email_edit_text);
        EditText passEdit = getView().findViewById(R.id.pass_edit_text);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
        // Hiding is done for each field's window, covering whichever field had focus.
        imm.hideSoftInputFromWindow(passEdit.getWindowToken(), 0);

        String email = emailEdit.getText().toString().trim();
        // The password is trimmed as well, so leading and trailing spaces are not sent.
        String password = passEdit.getText().toString().trim();

        // Empty fields get the app's own popups and nothing is sent.
        if (email.length() == 0 || password.length() == 0)
        {
            PopupInfo info = new PopupInfo();
            info.mHeaderId = StringManager.ID.error;
            // The email is checked first: if both fields are empty, the email message is shown.
            info.mBodyIds.add(email.length() == 0 ? StringManager.ID.invalid_email_try_again : StringManager.ID.invalid_password);
            info.mPositiveId = StringManager.ID.ok;
            ((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, null);
            return;
        }

        // The request sends the telephony device id.
        if (!hasPhonePermission(this))
            return;

        // Stored only after validation; receivedResponse writes them to preferences only on
        // success.
        mEmail = email;
        mPassword = password;
        AnalyticsManager.getInstance().loggedIn(getActivity());
        DataManager.updateUniqueId(getActivity());

        // The email is URL-encoded with the platform's default charset; the password is passed as
        // entered.
        LoginRequest request = new LoginRequest(getActivity(), URLEncoder.encode(email), password, mVoucherCode,
                LocationHelper.getLanguageForLocale(getActivity()));
        sendLogin(request);
    }

    protected void sendLogin(LoginRequest request)
    {
        // This fragment becomes the listener, so the chain below runs for both kinds of login.
        request.mResponseListener = this;
        ((PMMainActivity) getActivity()).showLoadingOverlay();
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    /**
     * True when READ_PHONE_STATE is granted. Otherwise shows the permission popup RegisterFragment
     * shows (Exit finishes, OK asks for it) and returns false; the user sends again once granted.
     */
    static boolean hasPhonePermission(final PMFragment fragment)
    {
        // Checked against the fragment's activity, so the fragment must be attached.
        if (ActivityCompat.checkSelfPermission(fragment.getActivity(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            return true;

        PopupInfo info = new PopupInfo();
        info.mHeaderId = StringManager.ID.alert;
        info.mBodyIds.add(StringManager.ID.single_permission);
        info.mNegativeId = StringManager.ID.exit;
        info.mPositiveId = StringManager.ID.ok;

        // Exit finishes the activity; OK asks for the permission with request code 0. Either way
        // the caller returns without sending, and the user taps again after granting.
        fragment.getPMActivity().gotoPopup(info, false, null, new OnPopupClickListener()
        {
            @Override
            public void onClick()
            {
                fragment.getActivity().finish();
            }
        }, new OnPopupClickListener()
        {
            @Override
            public void onClick()
            {
                fragment.requestPermissions(new String[] {android.Manifest.permission.READ_PHONE_STATE}, 0);
            }
        }, false);
        return false;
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
        boolean success = 10000 <= response.mResponseCode && response.mResponseCode <= 19999;

        if (success && response instanceof LoginRequest.Response)
        {
            LoginRequest.Response login = (LoginRequest.Response) response;
            // A Facebook login has no password; its email comes back in the response.
            String email = mRequiresFacebook ? login.mEmail : mEmail;

            // Preferences are written before the 10008 and 10003 checks, so those paths also keep
            // the stored email and the session.
            DataManager.setPreference(activity, "pm.USER_EMAIL", email);
            if (!mRequiresFacebook)
                DataManager.setPreference(activity, "pm.USER_PASSWORD", mPassword);
            DataManager.setPreference(activity, "pm.HAS_LOGGED_IN", true);
            DataManager.setPreference(activity, "pm.REQUIRES_FACEBOOK", mRequiresFacebook);
            // The session and available downloads reach the activity on every success code,
            // including the two that are sent elsewhere below.
            activity.setLoginInfo(login.mAvailableDownloads, login.mSessionId);
            activity.updateEmail(email);

            // 10008: the legal terms must be accepted first. The activity shows them, sends
            // AcceptLegals on this session and then sends this login again.
            if (response.mResponseCode == 10008)
            {
                activity.handleNetworkApiResponse(request, response);
                return;
            }

            // 10003: the account has a temporary password that must be changed first.
            if (response.mResponseCode == 10003)
            {
                activity.setTemporaryPasswordCode(login.mTemporaryPasswordCode);
                activity.gotoTemporaryPassword();
                return;
            }

            // Kept only on the normal path; the notifications branch reads it.
            mLoginResponse = login;
            GetNotificationsRequest notifications = new GetNotificationsRequest(activity);
            notifications.mResponseListener = this;
            NetworkManager.getInstance().queueNetworkRequest(notifications);
        }
        else if (success && response instanceof GetNotificationsRequest.Response)
        {
            // Sent without a listener, so the answer to push registration is not awaited.
            PushNotificationsRequest push = new PushNotificationsRequest(activity, GcmManager.mToken, DataManager.getNotificationPref(activity));
            push.mPriority = 0;
            NetworkManager.getInstance().queueNetworkRequest(push);

            // The overlay shown when the login was sent is hidden only after this second step.
            activity.hideLoadingOverlay();
            DataManager.sNotifications = ((GetNotificationsRequest.Response) response).mNotifications;
            activity.updateNotifications();

            LoginRequest.Response login = mLoginResponse;
            // Any new state opens the user-level screen. For example, no forced content, 0 extra
            // credits, no HD upgrade and an unchanged level go home, while 3 extra credits alone
            // open the user-level screen.
            if (login.mForcedContent.size() > 0 || login.mAdditionalCredits > 0 || login.mHdUpgrade
                    || login.mUserLevel != ContentLevelManager.getUserLevel())
            {
                // A level message shows the account's credits; "code unlocks" shows those added.
                int credits = login.mUserLevel != ContentLevelManager.getUserLevel() ? login.mAvailableDownloads : login.mAdditionalCredits;
                // For a level change, the account's available downloads are shown; otherwise the
                // credits added by this login are shown.
                activity.gotoUserLevel(StringManager.ID.welcome_back, login.mUserLevel, credits,
                        login.mHdUpgrade, login.mForcedContent, true);
            }
            else
            {
                // The access level is set here only on the home path; on the other path the level
                // is passed to gotoUserLevel instead.
                ContentLevelManager.setAccessLevel(login.mUserLevel, activity);
                activity.gotoHome();
            }
        }
        else
        {
            activity.handleNetworkApiResponse(request, response);
        }
    }
}
