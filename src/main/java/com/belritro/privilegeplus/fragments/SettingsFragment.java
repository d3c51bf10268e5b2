/*
 * Builds the settings screen. Its two on/off spinners store the mobile data and push notification
 * preferences, and its subtitle options entry opens the subtitle settings. Each spinner starts at
 * the saved preference. Its selection listener is attached only in a posted runnable, so the
 * initial selection does not fire onItemSelected. A change to the notification spinner saves the
 * choice and also sends it to the server with the stored push token. Turning mobile data on can
 * show a one-time popup.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.adapters.SpinnerAdapter;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.gcm.GcmManager;
import com.belritro.privilegeplus.managers.ClosedCaptionManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.OptionalDialogDisplayManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.requests.PushNotificationsRequest;

import java.util.ArrayList;

/**
 * This class displays the app settings.
 */
public class SettingsFragment extends PMFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    public static final String OPTIONS = "pm.OPTIONS";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_settings, null);

        // Need to redisplay the header bar.
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
        ((PMMainActivity)getActivity()).showShadow();

        TextView txt = (TextView) v.findViewById(R.id.title_text);
        txt.setText(StringManager.getString(StringManager.ID.settings));

        txt = (TextView) v.findViewById(R.id.network_text);
        txt.setText(StringManager.getString(StringManager.ID.allow_mobile));

        txt = (TextView) v.findViewById(R.id.push_notifications_text);
        txt.setText(StringManager.getString(StringManager.ID.gcm_allow_notifications));

        // Hide the subtitle options when closed caption options are not enabled.
        if (ClosedCaptionManager.areCcOptionsEnabled(getActivity()))
        {
            txt = (TextView) v.findViewById(R.id.subtitle_options_text);
            txt.setText(StringManager.getString(StringManager.ID.subtitle_option));
        }
        else
            v.findViewById(R.id.subtitle_options_text).setVisibility(View.GONE);

        v.findViewById(R.id.subtitle_options_text).setOnClickListener(this);

        // Despite its name this is the user's font scale; dividing the pixel size by it keeps the
        // spinner text from growing with that setting, e.g. 30 px at scale 1.5 gives 20 px.
        float density = getActivity().getResources().getConfiguration().fontScale;
        float textSize = getActivity().getResources().getDimension(R.dimen.download_spinner_text_size);
        textSize = textSize / density;

        // Position 0 means off and position 1 means on; both spinners share this list, and
        // onItemSelected maps position 1 to true.
        ArrayList<String> options = new ArrayList<String>();
        options.add(StringManager.getString(StringManager.ID.off));
        options.add(StringManager.getString(StringManager.ID.on));

        final Spinner sp = (Spinner) v.findViewById(R.id.network_selector);
        sp.setAdapter(new SpinnerAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, options, textSize));
        // The saved boolean picks the starting position; this runs before the listener is
        // attached, so it does not trigger a save.
        sp.setSelection(DataManager.getMobilePref(getActivity()) ? 1 : 0);
        // The listener must be set after the spinners default view is created, otherwise the listener is triggered
        // when the spinner is first initialized.
        sp.post(new Runnable()
        {

            public void run()
            {
                sp.setOnItemSelectedListener(SettingsFragment.this);
            }
        });


        final Spinner sp2 = (Spinner) v.findViewById(R.id.push_notifications_selector);
        sp2.setAdapter(new SpinnerAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, options, textSize));
        sp2.setSelection(DataManager.getNotificationPref(getActivity()) ? 1 : 0);
        // The listener must be set after the spinners default view is created, otherwise the listener is triggered
        // when the spinner is first initialized.
        sp2.post(new Runnable()
        {
            public void run()
            {
                sp2.setOnItemSelectedListener(SettingsFragment.this);
            }
        });

        return v;
    }

    @Override
    public void onClick(View v)
    {
        // A click can arrive while the fragment is detached, when there is no activity to navigate
        // with.
        if (getActivity() == null)
            return;

        int id = v.getId();
        switch (id)
        {
            case R.id.subtitle_options_text:
            {
                ((PMMainActivity)getActivity()).gotoSubtitleOptions();
                break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
    {
        // Both spinners share this listener, so the parent's view id tells which preference
        // changed.
        if (parent == null)
            return;

        switch (parent.getId())
        {
            case R.id.network_selector:
            {
                // The preference is saved on every selection, on or off; the popup below only
                // appears when switching to on.
                DataManager.setMobilePref(getActivity(), position == 1);
                if (position == 1)
                {
                    // The popup appears only while its display flag for this key is still enabled;
                    // the listener given to the popup turns that flag off.
                    if(OptionalDialogDisplayManager.getInstance().getDisplay("pm.SETTINGS_CELlULAR_NOTIFICATION"))
                    {
                        PopupInfo info = new PopupInfo();
                        info.mBodyIds.add(StringManager.ID.cellular_data);
                        info.mPositiveId = StringManager.ID.ok;
                        info.mNegativeId = StringManager.ID.dont_show_me;

                        ((PMMainActivity)getActivity()).gotoPopup(info, false, null, new OnPopupClickListener()
                        {

                            public void onClick()
                            {
                                // The user doesn't want this dialog to pop up again.
                                OptionalDialogDisplayManager.getInstance().disableDisplay(getActivity(), "pm.SETTINGS_CELlULAR_NOTIFICATION");
                            }
                        }, null);
                    }
                }

                break;
            }
            // Either position saves the preference locally and queues a request carrying the
            // current push token and the new state; no response listener is set, so the outcome is
            // not handled here.
            case R.id.push_notifications_selector:
            {
                if (position == 1)
                {
                    DataManager.setNotificationPref(getActivity(), true);
                    PushNotificationsRequest pn = new PushNotificationsRequest(getActivity(), GcmManager.mToken, true);
                    NetworkManager.getInstance().queueNetworkRequest(pn);
                }
                else
                {
                    DataManager.setNotificationPref(getActivity(), false);
                    PushNotificationsRequest pn = new PushNotificationsRequest(getActivity(), GcmManager.mToken, false);
                    NetworkManager.getInstance().queueNetworkRequest(pn);
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // Do nothing.
    }
}
