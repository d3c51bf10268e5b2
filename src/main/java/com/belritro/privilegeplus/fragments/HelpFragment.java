/*
 * Builds the help screen and handles its taps. onCreateView inflates the layout and fills each
 * label from StringManager. It turns the support email address into a tappable span that opens a
 * mail chooser, shows the app version, hides the lost-code row and registers this fragment as the
 * click listener for four views. onClick then dispatches on the tapped view's id: FAQ, privacy and
 * terms each open a browser at a country-filled address, and lost-code shows a popup through the
 * host activity. The host activity must be a PMMainActivity, since both methods cast to it.
 */
package com.belritro.privilegeplus.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;

/**
 * Help screen fragment that also serves as the OnClickListener for its own rows, so every tap
 * lands in the single onClick switch.
 */
public class HelpFragment extends PMFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class's returned view is discarded; the call is kept only for whatever setup
        // PMFragment performs.
        super.onCreateView( inflater, container, savedInstanceState );

        // Inflating with a null parent means the root element's layout parameters from the XML are
        // not applied.
        final View view = inflater.inflate( R.layout.fragment_help, null );

        // This cast throws ClassCastException if the fragment is attached to any other activity.
        PMMainActivity pmActivity = (PMMainActivity) getActivity();
        pmActivity.showShadow();
        AnalyticsManager.getInstance().navHelp( getActivity() );

        // Set info text
        View layout = getActivity().findViewById( R.id.header_layout );
        // header_layout belongs to the activity, not this fragment's view, so it is looked up
        // through getActivity().
        layout.setVisibility( View.VISIBLE );
        TextView textView = (TextView) view.findViewById( R.id.title_text );
        textView.setText( StringManager.getString( StringManager.ID.help ) );

        textView = (TextView) view.findViewById( R.id.faqs_text );
        textView.setText( StringManager.getString( StringManager.ID.faqs ) );

        textView = (TextView) view.findViewById( R.id.lost_code_text );
        textView.setText( StringManager.getString( StringManager.ID.cant_find_code ) );

        textView = (TextView) view.findViewById( R.id.terms_text );
        textView.setText( StringManager.getString( StringManager.ID.terms ) );

        textView = (TextView) view.findViewById( R.id.privacy_text );
        textView.setText( StringManager.getString( StringManager.ID.privacy ) );

        // build the spannable text and make click able
        final String emailString = StringManager.formatString( StringManager.ID.contact_address, LocationHelper
                .getISOLocation( getActivity() ) );
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick( View textView ) {
                Intent email = new Intent( Intent.ACTION_SENDTO, Uri.fromParts( "mailto", emailString, null ) );
                startActivity( Intent.createChooser( email, null ) );
            }
        };
        int indexStart = StringManager.getString( StringManager.ID.support_contact ).length() + 1;
        SpannableString spannableString = new SpannableString( StringManager
                .getString( StringManager.ID.support_contact ) + " " + emailString );
        spannableString.setSpan( clickableSpan, indexStart, indexStart + emailString.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE );

        textView = (TextView) view.findViewById( R.id.support_contact_text );
        textView.setText( spannableString );
        // Without LinkMovementMethod the TextView would not route touches to the ClickableSpan,
        // and the address would not respond.
        textView.setMovementMethod( LinkMovementMethod.getInstance() );

        // Set versions
        String about = getString( R.string.about_info );
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo( getActivity().getPackageName(), 0 );
            // The about_info string resource supplies the %s pattern that receives the installed
            // versionName.
            about = String.format( about, pInfo.versionName );
            textView = (TextView) view.findViewById( R.id.about_info );
            textView.setText( about );
        } catch ( Exception ignored ) {
            // If the package lookup fails, the about view keeps whatever text the layout gives it.
            ignored.printStackTrace();
        }

        // hide the lost code entry
        view.findViewById( R.id.lost_code_text ).setVisibility( View.GONE );
        // The divider is hidden along with the row so no orphan separator line remains.
        view.findViewById( R.id.lost_code_div ).setVisibility( View.GONE );

        textView = (TextView) view.findViewById( R.id.help_legal_text );
        textView.setText( StringManager.getString( StringManager.ID.help_legal ) );

        // set up the click listeners
        view.findViewById( R.id.faqs_text ).setOnClickListener( this );
        view.findViewById( R.id.lost_code_text ).setOnClickListener( this );
        view.findViewById( R.id.privacy_clickable ).setOnClickListener( this );
        view.findViewById( R.id.terms_clickable ).setOnClickListener( this );

        return view;
    }

    @Override
    public void onClick( View v ) {
        // Each case matches one of the ids registered at the end of onCreateView; any other id
        // falls to default and does nothing.
        switch ( v.getId() ) {
            case R.id.faqs_text:
                try {
                    Intent faqIntent = new Intent( Intent.ACTION_VIEW );
                    String fAqUrl = "https://legal.sample-site.example/FAQ?wlc=7&country=%s&lang=en";
                    // The country code from LocationHelper fills the %s in the address before
                    // parsing.
                    faqIntent.setData( Uri.parse( String.format( fAqUrl, LocationHelper.getISOLocation( getActivity() ),
                            LocationHelper.getLanguageForLocale( getActivity() ) ) ) );
                    // Any exception here, such as having no app to handle ACTION_VIEW, is
                    // swallowed, so the tap silently does nothing.
                    startActivity( faqIntent );
                } catch ( Exception ignored ) {
                }
                break;
            case R.id.lost_code_text:
                // getActivity() returns null once the fragment is detached, so the popup is
                // skipped rather than crashing.
                if ( getActivity() != null ) {
                    // The popup shows the cant_find_code header, an OK button and two instruction
                    // lines, in the order they are added.
                    PopupInfo info = new PopupInfo();
                    info.mHeaderId = StringManager.ID.cant_find_code;
                    info.mNegativeId = StringManager.ID.ok;
                    info.mBodyIds.add( StringManager.ID.cant_find_code_instruction_one );
                    info.mBodyIds.add( StringManager.ID.cant_find_code_instruction_two );
                    ((PMMainActivity) getActivity()).gotoDisplayPopup( info, null );
                }
                break;
            case R.id.privacy_clickable:
                try {
                    Intent privacyIntent = new Intent( Intent.ACTION_VIEW );
                    String privUrl = "https://legal.sample-site.example/PrivacyPolicy?wlc=7&country=%s&lang=en";
                    privacyIntent.setData( Uri.parse( String.format( privUrl, LocationHelper
                            .getISOLocation( getActivity() ), LocationHelper.getLanguageForLocale( getActivity() ) ) ) );
                    // Like the FAQ case, this opens the browser with the country substituted, and
                    // any failure is silently ignored.
                    startActivity( privacyIntent );
                } catch ( Exception ignored ) {
                }
                break;
            case R.id.terms_clickable:
                try {
                    Intent termsIntent = new Intent( Intent.ACTION_VIEW );
                    String url = "https://legal.sample-site.example/TermsOfService?wlc=7&country=%s&lang=en";
                    termsIntent.setData( Uri.parse( String.format( url, LocationHelper.getISOLocation( getActivity() ),
                            LocationHelper.getLanguageForLocale( getActivity() ) ) ) );
                    // This is the same browser-launch pattern for the terms page, with failures
                    // ignored.
                    startActivity( termsIntent );
                } catch ( Exception ignored ) {
                }
                break;
            default:
                break;
        }
    }
}
