/*
 * Shows the account-creation form, checks its birthday and email input, and registers the user
 * through a chain of network requests. onCreateView fills the localized labels, the tappable
 * privacy and terms links, and the month and year spinners. onClick routes the buttons and gates
 * creation on the phone-state permission and a legal popup. The register request and the follow-up
 * notifications request both report to receivedResponse. That method reuses mRegisterResponse from
 * the first reply when the second arrives, so the two replies must come in that order.
 */
package com.belritro.privilegeplus.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.KeyListener;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.gcm.GcmManager;
import com.belritro.privilegeplus.managers.AnalyticsManager;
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
import java.util.ArrayList;

public class RegisterFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener {

    /**
     * Argument key for the voucher code that onCreateView reads into mCode; if the key is absent,
     * mCode stays null.
     */
    public static final String EXTRA_VOUCHER = "String.EXTRA_VOUCHER";
    /**
     * Argument key for an email used to pre-fill the email field.
     */
    public static final String EXTRA_EMAIL = "String.EXTRA_EMAIL";

    /**
     * Year spinner entries. Index 0 is a placeholder label and index n (n >= 1) holds the year
     * 2016 - n as text, so position 1 is "2015" and position 115 is "1901".
     */
    private ArrayList<String> mYears;

    /**
     * Voucher code from the arguments, passed unchanged to the Facebook, opt-in and register
     * paths.
     */
    private String mCode = null;
    /**
     * Register reply kept so that the later notifications reply can open the user-level screen
     * with its level, credits and content fields.
     */
    private RegisterRequest.Response mRegisterResponse = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Both keys are read from this bundle without a check, so the fragment must be created
        // with arguments; a null bundle would throw on the next line.
        Bundle bundle = getArguments();

        mCode = bundle.getString(EXTRA_VOUCHER);

        AnalyticsManager.getInstance().navCreateAccount(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_register, null);

        ((PMMainActivity)getActivity()).showShadow();
        ((PMMainActivity)getActivity()).disableDrawer();
        
        ((TextView)rootView.findViewById(R.id.welcome_title_text)).setText(StringManager.getString(StringManager.ID.create_account));
        ((EditText)rootView.findViewById(R.id.pass_edit_text)).setHint(StringManager.getString(StringManager.ID.password));
        ((EditText)rootView.findViewById(R.id.confirm_edit_text)).setHint(StringManager.getString(StringManager.ID.confirm_password_label));
        ((EditText)rootView.findViewById(R.id.email_edit_text)).setHint(StringManager.getString(StringManager.ID.email_address));
        ((TextView)rootView.findViewById(R.id.birthday_text)).setText(StringManager.getString(StringManager.ID.birthday));
        ((TextView)rootView.findViewById(R.id.or_text)).setText(StringManager.getString(StringManager.ID.or));

        // The empty default keeps setText from getting null when no email was passed.
        String email = bundle.getString(EXTRA_EMAIL, "");

        EditText editText = (EditText)rootView.findViewById(R.id.email_edit_text);
        editText.setHint(StringManager.getString(StringManager.ID.email_address));
        editText.setText(email);

        // Opens the privacy page with ACTION_VIEW. Any exception, such as no app handling the
        // link, is swallowed, so the tap then does nothing.
        ClickableSpan spanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try{
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(String.format("https://legal.contentportal.example/PrivacyPolicy?wlc=7&country=%s&lang=en",
                        LocationHelper.getISOLocation(getActivity()),
                        LocationHelper.getLanguageForLocale(getActivity()))));
                startActivity(i);
                }catch(Exception d){}
            }
        };

        // Same as the privacy link, but for the terms page.
        ClickableSpan spanTerms =  new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try{
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(String.format("https://legal.contentportal.example/TermsOfService?wlc=7&country=%s&lang=en",
                        LocationHelper.getISOLocation(getActivity()),
                        LocationHelper.getLanguageForLocale(getActivity()))));
                startActivity(i);
                }catch(Exception d){}
            }
        };

        String privacyPolicy = StringManager.getString(StringManager.ID.privacy);
        String termsConditions = StringManager.getString(StringManager.ID.terms);
        String tos = StringManager.getString(StringManager.ID.terms_of_service);

        SpannableString span = new SpannableString(tos);

        // A link is attached only if its localized label appears inside the localized terms
        // sentence. If a translation differs, indexOf returns -1 and that part stays plain text.
        // Only the first occurrence is linked.
        int indexPrivacy = tos.indexOf(privacyPolicy);
        if(indexPrivacy != -1){
            span.setSpan(spanPrivacy, indexPrivacy, indexPrivacy+privacyPolicy.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        int indexTerms = tos.indexOf(termsConditions);
        if(indexTerms != -1){
            span.setSpan(spanTerms, indexTerms, indexTerms+termsConditions.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        TextView text = (TextView)rootView.findViewById(R.id.confirm_text);

        text.setText(span);
        // ClickableSpan taps reach onClick only with LinkMovementMethod set on the TextView.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        Spinner monthSpinner = (Spinner)rootView.findViewById(R.id.month_spinner);

        // Position 0 is the placeholder label, so positions 1 to 12 are January to December and
        // the selected position works directly as a 1-based month number.
        ArrayList<String> months = new ArrayList<String>();
        months.add(StringManager.getString(StringManager.ID.month));
        months.add(StringManager.getString(StringManager.ID.january));
        months.add(StringManager.getString(StringManager.ID.february));
        months.add(StringManager.getString(StringManager.ID.march));
        months.add(StringManager.getString(StringManager.ID.april));
        months.add(StringManager.getString(StringManager.ID.may));
        months.add(StringManager.getString(StringManager.ID.june));
        months.add(StringManager.getString(StringManager.ID.july));
        months.add(StringManager.getString(StringManager.ID.august));
        months.add(StringManager.getString(StringManager.ID.september));
        months.add(StringManager.getString(StringManager.ID.october));
        months.add(StringManager.getString(StringManager.ID.november));
        months.add(StringManager.getString(StringManager.ID.december));

        ArrayAdapter adapter1 = new ArrayAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, months);
        monthSpinner.setAdapter(adapter1);
        monthSpinner.setOnTouchListener(mSpinnerListener);

        Spinner yearSpinner = (Spinner)rootView.findViewById(R.id.year_spinner);

        mYears = new ArrayList<>();
        mYears.add(StringManager.getString(StringManager.ID.year));

        // Counts down from 2015 to 1901 inclusive, adding 115 entries after the placeholder.
        for(int i = 2015; i > 1900; i--){
            mYears.add(""+i);
        }

        ArrayAdapter adapter2 = new ArrayAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, mYears);
        yearSpinner.setAdapter(adapter2);
        yearSpinner.setOnTouchListener(mSpinnerListener);

        Button create = (Button)rootView.findViewById(R.id.create_button);
        create.setText(StringManager.getString(StringManager.ID.create_account));
        Button cancel = (Button)rootView.findViewById(R.id.cancel_button);
        cancel.setText(StringManager.getString(StringManager.ID.cancel));

        rootView.findViewById(R.id.create_button).setOnClickListener(this);
        rootView.findViewById(R.id.cancel_button).setOnClickListener(this);
        rootView.findViewById(R.id.facebook_button).setOnClickListener(this);

        // The Facebook button keeps its click listener but is hidden together with its "or"
        // divider, so that case in onClick cannot be reached from this screen.
        rootView.findViewById(R.id.facebook_button).setVisibility(View.GONE);
        rootView.findViewById(R.id.or_text).setVisibility(View.GONE);

        // The wrapper forwards every call to the field's original key listener, so typing behaves
        // exactly as before.
        final KeyListener originalListener = editText.getKeyListener();
        KeyListener keyListener = new KeyListener() {

            @Override
            public int getInputType() {
                return originalListener.getInputType();
            }

            @Override
            public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
                return originalListener.onKeyUp(view, text, keyCode, event);
            }

            @Override
            public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
                return originalListener.onKeyDown(view, text, keyCode, event);
            }

            @Override
            public boolean onKeyOther(View view, Editable text, KeyEvent event) {
                return originalListener.onKeyOther(view, text, event);
            }

            @Override
            public void clearMetaKeyState(View view, Editable content, int states) {
                originalListener.clearMetaKeyState(view, content, states);
            }
        };

        editText.setKeyListener(keyListener);


        // The header belongs to the activity's layout, not rootView, so it is looked up through
        // getActivity.
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult ( int requestCode,  String[] permissions,  int[] grantResults ) {
        // Starts true and turns false on any denied entry, so a single denial is enough to close
        // the whole activity. An empty result array leaves it true.
        boolean granted = true;
        for(int i=0; i<grantResults.length; i++){
            granted = (grantResults[i] != PackageManager.PERMISSION_GRANTED ) ? false : granted;
        }

        if(!granted) getActivity().finish();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Hides the soft keyboard for each of the three text fields. getView is dereferenced directly,
     * so this only works while the fragment's view exists.
     */
    private void dismissVM(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText) getView().findViewById(R.id.email_edit_text)).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(((EditText)getView().findViewById(R.id.pass_edit_text)).getWindowToken(), 0);
        imm.hideSoftInputFromWindow(((EditText)getView().findViewById(R.id.confirm_edit_text)).getWindowToken(), 0);
    }

    @Override
    public void onClick(View button) {
        // The keyboard is hidden before any branch runs, including before any popup appears.
        dismissVM();

        switch(button.getId()){
            case R.id.facebook_button: {
                ((PMMainActivity)getActivity()).gotoFacebookRegister(mCode);
            } break;
            case R.id.cancel_button: {
                ((PMMainActivity)getActivity()).popFragmentBackStack();
            } break;
            case R.id.create_button:
                // Creating an account requires READ_PHONE_STATE. Without it, a popup appears whose
                // two listeners either finish the activity or request the permission with code 0,
                // and the answer arrives in onRequestPermissionsResult.
                if(ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    PopupInfo info = new PopupInfo();
                    info.mHeaderId = StringManager.ID.alert;
                    info.mBodyIds.add(StringManager.ID.single_permission);
                    info.mNegativeId = StringManager.ID.exit;
                    info.mPositiveId = StringManager.ID.ok;

                    ((PMMainActivity) getActivity()).gotoPopup(info, false, null, new OnPopupClickListener() {
                        @Override
                        public void onClick() {
                            getActivity().finish();
                        }
                    }, new OnPopupClickListener() {
                        @Override
                        public void onClick() {
                            String[] strarray = {android.Manifest.permission.READ_PHONE_STATE};
                            requestPermissions(strarray, 0);
                        }
                    }, false);
                }else{
                    ((PMMainActivity)getActivity()).gotoLegalPopup(new OnPopupClickListener() {
                        @Override
                        public void onClick() {
                            // Runs once the legal popup is accepted and reads the form at that
                            // moment.
                            boolean checked = ((CheckBox)getView().findViewById(R.id.confirm_check_box)).isChecked();
                            int month = ((Spinner)getView().findViewById(R.id.month_spinner)).getSelectedItemPosition();
                            int year = ((Spinner)getView().findViewById(R.id.year_spinner)).getSelectedItemPosition();

                            // Both spinners must be off their placeholder at position 0; otherwise
                            // the select_age error popup is shown and nothing is sent.
                            if(month != 0 && year != 0){
                                // Turns the spinner position into the year itself; for example,
                                // position 3 becomes 2013.
                                year = Integer.parseInt(mYears.get(year));

                                String email = ((EditText)getView().findViewById(R.id.email_edit_text)).getText().toString();
                                email = (email != null) ? email.trim() : email;
                                int at = email.indexOf('@');
                                int dot = email.lastIndexOf('.');

                                if(at<1 || dot<(at+2) || dot>=(email.length()-2) ){
                                    PopupInfo popupInfo = new PopupInfo();
                                    popupInfo.mHeaderId = StringManager.ID.error;
                                    popupInfo.mBodyIds.add(StringManager.ID.invalid_email_try_again);
                                    popupInfo.mPositiveId = StringManager.ID.ok;

                                    ((PMMainActivity)getActivity()).gotoPopup(popupInfo, false, null, null, null);
                                }else {
                                    // The email is saved and passed to the activity before
                                    // branching, so it is kept even if registration later fails.
                                    DataManager.setPreference(getActivity(), "pm.USER_EMAIL", email);
                                    ((PMMainActivity) getActivity()).updateEmail(email);

                                    String password = ((EditText) (getView().findViewById(R.id.pass_edit_text))).getText().toString();
                                    password = (password != null) ? password.trim() : password;

                                    String confirmPassword = ((EditText) (getView().findViewById(R.id.confirm_edit_text))).getText().toString();
                                    confirmPassword = (confirmPassword != null) ? confirmPassword.trim() : confirmPassword;

                                    // With the opt-in preference set, no request is sent here. The
                                    // opt-in screen receives every collected value instead.
                                    if (DataManager.getBooleanPreference(getActivity(), "pm.OPT_IN")) {
                                        getPMActivity().gotoMarketingOptin(email, password, confirmPassword, mCode, year, month, checked);
                                    } else {
                                        // The password is saved and the unique id refreshed before
                                        // the request is built and queued.
                                        DataManager.setPreference(getActivity(), "pm.USER_PASSWORD", password);
                                        DataManager.updateUniqueId(getActivity());

                                        // Only the email is URL-encoded here; the trimmed
                                        // passwords are passed as they are.
                                        RegisterRequest request = new RegisterRequest(getActivity(),
                                                URLEncoder.encode(email),
                                                password,
                                                confirmPassword,
                                                LocationHelper.getLanguageForLocale(getActivity()),
                                                checked,
                                                false,
                                                mCode,
                                                year,
                                                month);
                                        // Sends the reply to receivedResponse. The loading overlay
                                        // shown next is hidden there once the notifications reply
                                        // arrives.
                                        request.mResponseListener = RegisterFragment.this;

                                        ((PMMainActivity) getActivity()).showLoadingOverlay();
                                        NetworkManager.getInstance().queueNetworkRequest(request);
                                    }
                                }
                            } else {
                                PopupInfo popupInfo = new PopupInfo();
                                popupInfo.mHeaderId = StringManager.ID.error;
                                popupInfo.mBodyIds.add(StringManager.ID.select_age);
                                popupInfo.mPositiveId = StringManager.ID.ok;

                                ((PMMainActivity)getActivity()).gotoPopup(popupInfo, false, null, null, null);
                            }
                        }
                    }, null);
                }
                break;
        }
    }

    /**
     * On finger-up it hides the keyboard. Returning false lets the spinner still handle the touch
     * and open its list.
     */
    private View.OnTouchListener mSpinnerListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){
                case MotionEvent.ACTION_UP: dismissVM(); break;
            }
            return false;
        }
    };

    @Override
    public void failedWithException(ApiRequest request, Exception e) {
        // A reply can arrive after the fragment has left its activity; in that case there is
        // nothing to update.
        if(getActivity() == null) return;
        ((PMMainActivity)getActivity()).handleNetworkExceptionFailure(e);
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response) {
        if(getActivity() == null) return;

        // Code 10003 lies inside the 10000 to 19999 success range, so it is checked first and
        // sends the user to the temporary-password screen instead of fetching notifications. Codes
        // outside the range go to the activity's generic handler.
        if(response.mResponseCode == 10003){
            RegisterRequest.Response registerResponse = (RegisterRequest.Response)response;
            ((PMMainActivity) getActivity()).setLoginInfo(registerResponse.mCreditsAvailable, registerResponse.mSessionId);
            ((PMMainActivity) getActivity()).setTemporaryPasswordCode(registerResponse.mTemporaryPasswordCode);
            ((PMMainActivity) getActivity()).gotoTemporaryPassword();
        } else if(10000 <= response.mResponseCode && response.mResponseCode <= 19999){
            // Success replies arrive in two steps. The register reply stores login state and
            // queues the notifications request. The notifications reply then finishes the flow. A
            // success reply of any other type is ignored.
            if(response instanceof RegisterRequest.Response){

                DataManager.setPreference(getActivity(), "pm.HAS_LOGGED_IN", true);
                DataManager.setPreference(getActivity(), "pm.REQUIRES_FACEBOOK", false);

                mRegisterResponse = (RegisterRequest.Response)response;
                ((PMMainActivity) getActivity()).setLoginInfo(0, mRegisterResponse.mSessionId);
                ((PMMainActivity) getActivity()).setCreditCount(mRegisterResponse.mCreditsAvailable);

                // This listener is also this fragment, so its reply comes back here and takes the
                // next branch.
                GetNotificationsRequest getNotification = new GetNotificationsRequest(getActivity());
                getNotification.mResponseListener = RegisterFragment.this;

                NetworkManager.getInstance().queueNetworkRequest(getNotification);
            } else if(response instanceof  GetNotificationsRequest.Response){
                // Push registration is queued with priority 0 and no listener is assigned here, so
                // its result does not return to this fragment.
                PushNotificationsRequest pushNotificationsRequest = new PushNotificationsRequest(getActivity(), GcmManager.mToken, DataManager.getNotificationPref(getActivity()));
                pushNotificationsRequest.mPriority = 0;
                NetworkManager.getInstance().queueNetworkRequest(pushNotificationsRequest);

                ((PMMainActivity) getActivity()).hideLoadingOverlay();

                // Notifications are stored in shared static state before the activity is told to
                // refresh them.
                DataManager.sNotifications = ((GetNotificationsRequest.Response)response).mNotifications;
                ((PMMainActivity)getActivity()).updateNotifications();

                ((PMMainActivity) getActivity()).gotoUserLevel(StringManager.ID.welcome_to_privilege_plus, mRegisterResponse.mUserLevel, mRegisterResponse.mCreditsAvailable, mRegisterResponse.mHdUpgrade,
                        mRegisterResponse.mForcedContent);

                // Needs mRegisterResponse from the earlier register reply; a notifications reply
                // without it would throw above.
                return;
            }
        } else {
            ((PMMainActivity) getActivity()).handleNetworkApiResponse(request, response);
        }
    }
}
