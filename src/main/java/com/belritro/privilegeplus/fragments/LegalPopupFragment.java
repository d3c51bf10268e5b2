/*
 * Shows a borderless, title-less terms dialog whose text links to the privacy policy page and
 * whose two buttons record an accept or a decline. A button click only stores the choice in
 * mResponseState and asks the host activity to handle back. The listener set through
 * setAcceptListener or setDeclineListener is called later, from onDestroy, so listeners must be
 * set before the dialog is torn down. The host must be a PMMainActivity, which is told to reset
 * its popup during teardown.
 */
package com.belritro.privilegeplus.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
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
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;

public class LegalPopupFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Response codes for mResponseState. DISMISSED means neither button was pressed, so closing
     * the dialog any other way calls no listener.
     */
    private static final int RESPONSE_DISMISSED = 0;
    private static final int RESPONSE_ACCEPT = 1;
    private static final int RESPONSE_DECLINE = 2;

    private int mResponseState = RESPONSE_DISMISSED;

    private OnPopupClickListener mAcceptListener;
    private OnPopupClickListener mDeclineListener;

    public void setDeclineListener(OnPopupClickListener listener) {
        mDeclineListener = listener;
    }

    public void setAcceptListener(OnPopupClickListener listener) {
        mAcceptListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a plain Dialog with the no-border style. requestFeature has to be called before
        // any content is set on the window, so it is done here while the dialog is still empty.
        Dialog dialog = new Dialog(getActivity(), R.style.dialog_no_border);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Button captions and the title come from StringManager rather than from the layout, so
        // they follow its string table.
        View view = inflater.inflate(R.layout.dialog_terms_popup, null);
        view.findViewById(R.id.accept_button).setOnClickListener(this);
        view.findViewById(R.id.decline_button).setOnClickListener(this);

        ((Button)view.findViewById(R.id.accept_button)).setText(StringManager.getString(StringManager.ID.accept));
        ((Button)view.findViewById(R.id.decline_button)).setText(StringManager.getString(StringManager.ID.decline));
        ((TextView)view.findViewById(R.id.popup_title_text)).setText(StringManager.getString(StringManager.ID.confirm));

        // Opens the privacy policy URL in whatever app handles ACTION_VIEW, with the ISO location
        // put into the country parameter. Any exception, such as no app being able to open the
        // link, is caught and dropped, so the tap then does nothing.
        ClickableSpan cookiesSpan = new ClickableSpan() {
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

        // Performs the same action as cookiesSpan, attached to the "here" link text.
        ClickableSpan hereSpan = new ClickableSpan() {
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

        // Joins the two confirmation messages with a newline, then looks up each link phrase in
        // the combined text.
        String displayString = StringManager.getString(StringManager.ID.legal_confirm_popup) + "\n" + StringManager.getString(StringManager.ID.data_collect_confirm);
        String cookies = StringManager.getString(StringManager.ID.cookies_policy_hyperlink);
        String here = StringManager.getString(StringManager.ID.here_hyperlink);
        // The spans respond to taps only because the movement method is set to LinkMovementMethod
        // below. Without it the text still shows, but the links do nothing.
        SpannableString spannableString = new SpannableString(displayString);
        // indexOf finds only the first occurrence, and an absent phrase (-1) gets no link.
        // Example: in "Read our Cookies Policy" with the phrase "Cookies Policy", cIndex is 9 and
        // the span covers 9 to 23.
        int cIndex = displayString.indexOf(cookies);
        if (cIndex != -1) {
            spannableString.setSpan(cookiesSpan, cIndex, cIndex + cookies.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        int hIndex = displayString.indexOf(here);
        if (hIndex != -1) {
            spannableString.setSpan(hereSpan, hIndex, hIndex + here.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        ((TextView)view.findViewById(R.id.policy_text)).setText(spannableString);
        ((TextView)view.findViewById(R.id.policy_text)).setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onDestroy() {
        ((PMMainActivity)getActivity()).resetPopup();
        // The stored choice becomes a callback only at teardown, after resetPopup on the host. A
        // choice with no listener set is skipped.
        if (mResponseState == RESPONSE_ACCEPT && mAcceptListener != null) {
            mAcceptListener.onClick();
        }
        if (mResponseState == RESPONSE_DECLINE && mDeclineListener != null) {
            mDeclineListener.onClick();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accept_button:
                // The null check skips clicks that arrive after the fragment is detached. The
                // state is set before onBackPressed so it is already in place when onDestroy reads
                // it.
                if (getActivity() != null) {
                    mResponseState = RESPONSE_ACCEPT;
                    getActivity().onBackPressed();
                }
                break;
            case R.id.decline_button:
                if (getActivity() != null) {
                    mResponseState = RESPONSE_DECLINE;
                    getActivity().onBackPressed();
                }
                break;
            default:
                break;
        }
    }
}
