/*
 * Runs the app's startup sequence while a splash screen shows. It resolves the user's country,
 * gets a regional API key, loads translations, checks permissions and the app version, then
 * fetches registration options, notifications and download credit before handing off to the home,
 * welcome or redeem screens. Network replies arrive through receivedResponse and
 * failedWithException, and each reply queues the next request, so control hops between these
 * callbacks rather than following one method. Location falls back from SIM to IP lookup to GPS,
 * tracked by mRequestType and advanced by locationStep. A background Runnable holds the splash for
 * at least three seconds and then picks the destination from the login state and the stored credit
 * reply, with mThreadStarted keeping it from being launched twice.
 */
package com.belritro.privilegeplus.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.fragments.listeners.OnDismissedListener;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.fragments.listeners.TranslationListener;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.ContentLevelManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.GetDownloadCreditRequest;
import com.belritro.privilegeplus.network.requests.GetNotificationsRequest;
import com.belritro.privilegeplus.network.requests.GetRegistrationOptions;
import com.belritro.privilegeplus.network.requests.LanguagePackRequest;
import com.belritro.privilegeplus.network.requests.LocationRequest;
import com.belritro.privilegeplus.network.requests.RegionAPIKeyRequest;
import com.belritro.privilegeplus.network.requests.VersionCheckRequest;
import com.belritro.privilegeplus.retrieval.TranslationRetrievalThread;
import com.belritro.privilegeplus.ui.UiUtils;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

/**
 * Serves as the listener for network replies, location results and the translation thread, so each
 * callback completes one step of the startup chain and starts the next.
 */
public class SplashFragment extends PMFragment implements NetworkResponseListener, LocationHelper.LocationUpdateListener, TranslationListener
{
    /**
     * Holds the location source tried last. locationStep reads it to choose the next source: SIM
     * leads to IP lookup, IP leads to GPS, and GPS leads to the location_fail popup.
     */
    private int mRequestType = SIM_LOOKUP;
    private static final int SIM_LOOKUP = 0;
    private static final int GPS_LOOKUP = 1;
    private static final int IP_LOOKUP = 2;

    /**
     * Navigation thread states. Launch sites start mTask only when the state is not
     * THREAD_STARTED. mTask resets the state to THREAD_NOT_STARTED when it finishes, or sets
     * THREAD_RESTART_NEEDED when it finds no activity so that onResume can rerun it.
     */
    private static final int THREAD_STARTED = 0;
    private static final int THREAD_NOT_STARTED = 1;
    private static final int THREAD_RESTART_NEEDED = 2;

    /**
     * Set once when the view is created. mTask subtracts the elapsed time from 3000 ms to work out
     * how long the splash must still stay up.
     */
    private long mSplashStart;

    /**
     * Country code from whichever source answered last. It stays empty until a SIM, IP or GPS
     * lookup sets it, and it is saved through saveISOLocation once a region key reply succeeds.
     */
    private String mIsoLocation = "";

    private int mThreadStarted = THREAD_NOT_STARTED;

    /**
     * Null until a download credit reply arrives. mTask treats null as having no credit data,
     * which is the case for offline launches and launches without a stored session.
     */
    private GetDownloadCreditRequest.Response mCreditResponse = null;

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
     * START_UP_PERMISSION continues to the version check and GPS_PERMISSION continues to the GPS
     * lookup.
     */
    private static final int START_UP_PERMISSION = 0;
    private static final int GPS_PERMISSION = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Hides the header, logo and drawer so nothing but the splash layout is reachable during
        // startup.
        getActivity().findViewById(R.id.header_layout).setVisibility(View.GONE);
        getActivity().findViewById(R.id.header_logo).setVisibility(View.GONE);
        ((PMMainActivity)getActivity()).disableDrawer();

        View root = inflater.inflate(R.layout.fragment_splash, null);

        mSplashStart = System.currentTimeMillis();

        // An empty API key means no region has been resolved yet, so the SIM country is tried
        // first. If the SIM gives nothing, locationStep moves from SIM_LOOKUP to an IP lookup.
        if(DataManager.getApiKey(getActivity()).length() == 0)
        {
            mIsoLocation = LocationHelper.getSimLocation(getActivity());

            if(mIsoLocation != null && mIsoLocation.length() != 0)
            {
                AnalyticsManager.getInstance().locationSim(getActivity());

                RegionAPIKeyRequest request = new RegionAPIKeyRequest(getActivity(), mIsoLocation);
                request.mResponseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(request);
            }
            else
            {
                locationStep();
            }
        }
        else
        {
            // A key is stored. If a saved country also exists, startup skips straight to loading
            // translations. Otherwise the same SIM-then-fallback lookup runs, and the stored key
            // survives because the region reply only sets a key when none is stored.
            String iso = LocationHelper.getISOLocation(getActivity());

            if(iso != null && iso.length() != 0)
            {
                languageCheck();
            }
            else
            {
                mIsoLocation = LocationHelper.getSimLocation(getActivity());

                if(mIsoLocation != null && mIsoLocation.length() != 0)
                {
                    AnalyticsManager.getInstance().locationSim(getActivity());

                    RegionAPIKeyRequest request = new RegionAPIKeyRequest(getActivity(), mIsoLocation);
                    request.mResponseListener = this;
                    NetworkManager.getInstance().queueNetworkRequest(request);
                }
                else
                {
                    locationStep();
                }
            }
        }

        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // mTask returned early while the fragment was detached, so it is restarted now. By then
        // mSplashStart is usually more than 3000 ms old, so diff is negative and navigation
        // happens at once.
        if(mThreadStarted == THREAD_RESTART_NEEDED)
        {
            new Thread(mTask).start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Any single denial fails the whole request. An empty grantResults array, as when the
        // dialog is cancelled, is handled as a denial.
        boolean result = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++)
        {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                result = false;
            }
        }

        if(result)
        {
            // Storage and phone-state permissions were granted, so startup continues with the same
            // version check that onSuccess queues after its permission test.
            if(requestCode == START_UP_PERMISSION)
            {
                try {
                    PackageInfo pi = getActivity()
                            .getPackageManager()
                            .getPackageInfo(
                                    getActivity().getPackageName(), 0);

                    String version = UiUtils
                            .getVersion(pi.versionName);

                    VersionCheckRequest request = new VersionCheckRequest(
                            getActivity(),
                            version,
                            LocationHelper
                                    .getLanguageForLocale(getActivity()));

                    request.mResponseListener = SplashFragment.this;
                    NetworkManager.getInstance()
                            .queueNetworkRequest(
                                    request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // Location permission was granted, so the GPS lookup that locationStep deferred
                // starts now. Its result returns through receivedLocation or locationFailed.
                mRequestType = GPS_LOOKUP;
                LocationHelper.initialGPSRequest(getActivity(), this);
            }
        }
        else
        {
            // A refused or cancelled permission request closes the activity, because startup
            // cannot continue without it.
            getActivity().finish();
        }

        // The superclass is called after this fragment's own handling, for both request codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Keeps the splash visible for at least 3 seconds, then navigates onward
    private Runnable mTask = new Runnable()
    {
        @Override
        public void run()
        {
            // If setup took 1200 ms, diff is 1800 and the thread sleeps for 1.8 s. If it took 4000
            // ms, diff is -1000, Thread.sleep throws IllegalArgumentException for a negative
            // value, the catch below swallows it, and navigation proceeds immediately.
            long diff = 3000 - (System.currentTimeMillis() - mSplashStart);

            try
            {
                Thread.sleep(diff);
            }
            catch(Exception e)
            {

            }

            // The fragment is detached from its activity, so there is nowhere to navigate. The
            // state is marked so that onResume starts the task again.
            if(getActivity() == null)
            {
                mThreadStarted = THREAD_RESTART_NEEDED;
                return;
            }

            if(((PMMainActivity) getActivity()).isLoggedIn())
            {
                // A logged-in user with credit data gets an access level from the reply's user
                // level. With forced content, a first entry holding exactly one item goes to the
                // user-level screen with the welcome_back message, and any other case goes to the
                // redeem list. Without forced content the user goes home.
                if(mCreditResponse != null)
                {
                    ContentLevelManager.setAccessLevel(mCreditResponse.mUserLevel, (PMMainActivity) getActivity());

                    if(mCreditResponse.mForcedContent.size() > 0)
                    {
                        if(mCreditResponse.mForcedContent.get(0).mContent.size() == 1)
                        {
                            ((PMMainActivity) getActivity()).gotoUserLevel(
                                    StringManager.ID.welcome_back,
                                    mCreditResponse.mUserLevel,
                                    mCreditResponse.mAvailableDownloads,
                                    mCreditResponse.mHdUpgrade,
                                    mCreditResponse.mForcedContent,
                                    true);
                        }
                        else
                        {
                            ((PMMainActivity) getActivity()).gotoRedeemList(
                                    mCreditResponse.mForcedContent);
                        }
                    }
                    else
                    {
                        ((PMMainActivity) getActivity())
                                .gotoHome();
                    }
                }
                else
                {
                    // A logged-in user without credit data, for example after an offline launch,
                    // gets an access level worked out from the activity alone and then goes home.
                    ContentLevelManager.setAccessLevel((PMMainActivity) getActivity());

                    ((PMMainActivity) getActivity()).gotoHome();
                }
            }
            else
            {
                ((PMMainActivity) getActivity())
                        .gotoWelcome();
            }

            // The reset lets a later success or failure callback start the navigation thread
            // again.
            mThreadStarted = THREAD_NOT_STARTED;
        }
    };

    @Override
    public void failedWithException(ApiRequest request, final Exception e)
    {
        // Replies can arrive after the fragment has left its activity, and every branch below
        // needs the activity.
        if(getActivity() == null)
        {
            return;
        }

        // An SSL handshake failure on any request is checked before the request-specific branches.
        // It shows request_time_error and closes the app when the popup is dismissed.
        if(e instanceof SSLHandshakeException)
        {
            PopupInfo info = new PopupInfo();
            info.mHeaderId = StringManager.ID.network_error;
            info.mBodyIds.add(StringManager.ID.request_time_error);
            info.mPositiveId = StringManager.ID.ok;
            ((PMMainActivity) getActivity())
                    .gotoPopup(info, false, new OnDismissedListener()
                    {
                        @Override
                        public void onDismissed()
                        {
                            if(getActivity() != null)
                            {
                                getActivity().finish();
                            }
                        }
                    }, null, null);

            return;
        }
        else if(request instanceof RegionAPIKeyRequest)
        {
            // The region key request failed. While the state is SIM or IP, locationStep schedules
            // another source and returns true, so nothing more is done here. In the GPS state it
            // shows location_fail and returns false; the country is then saved and control falls
            // through to the exception checks below.
            if(locationStep())
            {
                return;
            }
            else
            {
                LocationHelper.saveISOLocation(getActivity(), mIsoLocation);
            }
        }
        else if(request instanceof LocationRequest)
        {
            // An IP lookup failure always moves to the next location source, whatever the
            // exception.
            locationStep();

            return;
        }
        else if(request instanceof LanguagePackRequest)
        {
            // The translation download failed, but the string manager is still initialised from
            // what it holds. Users with a stored key and session then fetch credit, and everyone
            // else goes straight to navigation.
            StringManager.initManager(getActivity());

            if(DataManager.getApiKey(getActivity()).length() > 0 && DataManager.getSession(getActivity()).length() > 0)
            {
                GetDownloadCreditRequest credit_request = new GetDownloadCreditRequest(getActivity());
                credit_request.mResponseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(credit_request);
            }
            else
            {
                if(mThreadStarted != THREAD_STARTED)
                {
                    mThreadStarted = THREAD_STARTED;
                    new Thread(mTask).start();
                }
            }

            return;
        }

        // The server cannot be reached, but a key and session are stored, so the app launches
        // offline. mTask runs without a credit reply, so a logged-in user goes home.
        if((e instanceof UnknownHostException || e instanceof ConnectException) &&
                DataManager.getApiKey(getActivity()).length() > 0 && DataManager.getSession(getActivity()).length() > 0)
        {
            AnalyticsManager.getInstance().offlineLaunch(getActivity());
            if(mThreadStarted != THREAD_STARTED)
            {
                mThreadStarted = THREAD_STARTED;
                new Thread(mTask).start();
            }
        }
        else if(e instanceof UnknownHostException ||
                e instanceof ConnectException)
        {
            // The server cannot be reached and no credentials are stored, so the app cannot start.
            // It shows wifi_lost and closes when the popup is dismissed.
            PopupInfo info = new PopupInfo();
            info.mHeaderId = StringManager.ID.error;
            info.mBodyIds.add(StringManager.ID.wifi_lost);
            info.mPositiveId = StringManager.ID.ok;
            ((PMMainActivity) getActivity())
                    .gotoPopup(info, false, new OnDismissedListener()
                    {
                        @Override
                        public void onDismissed()
                        {
                            if(getActivity() != null)
                            {
                                getActivity().finish();
                            }
                        }
                    }, null, null);
        }
        else
        {
            // Any other exception for the remaining request types shows generic_network_failure
            // and closes the app when the popup is dismissed.
            PopupInfo info = new PopupInfo();
            info.mHeaderId = StringManager.ID.error;
            info.mBodyIds.add(StringManager.ID.generic_network_failure);
            info.mPositiveId = StringManager.ID.ok;
            ((PMMainActivity) getActivity())
                    .gotoPopup(info, false, new OnDismissedListener()
                    {
                        @Override
                        public void onDismissed()
                        {
                            if(getActivity() != null)
                            {
                                getActivity().finish();
                            }
                        }
                    }, null, null);
        }
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
    {
        // Replies can arrive after detachment; every branch below needs the activity.
        if(getActivity() == null)
        {
            return;
        }

        // This response code is handled before the success range. It reinitialises strings and
        // queues the version check directly, without the storage and phone-state permission test
        // that onSuccess performs.
        if(response.mResponseCode == 40025)
        {
            StringManager.initManager(getActivity());

            // Check version
            try {
                PackageInfo pi = getActivity()
                        .getPackageManager()
                        .getPackageInfo(
                                getActivity().getPackageName(), 0);

                String version = UiUtils
                        .getVersion(pi.versionName);

                VersionCheckRequest request2 = new VersionCheckRequest(
                        getActivity(),
                        version,
                        LocationHelper
                                .getLanguageForLocale(getActivity()));

                request2.mResponseListener = SplashFragment.this;
                NetworkManager.getInstance()
                        .queueNetworkRequest(
                                request2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        // Codes from 10000 to 19999 count as success. Each reply type below advances the chain one
        // step: region key, translations, version check, registration options, notifications,
        // credit, then navigation.
        if(10000 <= response.mResponseCode &&
                response.mResponseCode <= 19999) // Normal API Response
        {
            // A stored API key is kept, so only the first key received is stored. The campaign id
            // is overwritten on every successful region reply. The country is then saved and
            // translations are loaded.
            if(response instanceof RegionAPIKeyRequest.Response)
            {
                // Set API key and campaign
                String campaign = DataManager.getApiKey(getActivity());
                if(campaign == null || campaign.length() == 0) {
                    DataManager.setApiKey(getActivity(), ((RegionAPIKeyRequest.Response) response).mAPIKey);
                }
                DataManager.setPreference(getActivity(), "pm.CAMPAIGN_ID", ((RegionAPIKeyRequest.Response) response).mWhiteLabelCampaign);

                LocationHelper.saveISOLocation(getActivity(), mIsoLocation);

                languageCheck();
            }
            else if(response instanceof VersionCheckRequest.Response)
            {
                // A version value of 3 forces an upgrade. The popup opens the store listing and
                // closes the app on dismissal. Any other value continues to the registration
                // options request.
                int ret = ((VersionCheckRequest.Response) response).mVersion;

                // 3 is forced

                if(ret == 3)
                {
                    PopupInfo info = new PopupInfo();
                    info.mHeaderId = StringManager.ID.forced_upgrade_title;
                    info.mBodyIds.add(StringManager.ID.force_upgrade);
                    info.mPositiveId = StringManager.ID.ok;
                    ((PMMainActivity) getActivity())
                            .gotoPopup(info, false, new OnDismissedListener()
                            {
                                @Override
                                public void onDismissed()
                                {
                                    if(getActivity() != null)
                                    {
                                        Uri uri = Uri.parse("market://details?id=com.belritro.privilegeplus");
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                        getActivity().finish();
                                    }
                                }
                            }, null, null);
                }
                else
                {

                    String language = LocationHelper.getLanguageForLocale(getActivity());
                    GetRegistrationOptions options = new GetRegistrationOptions(getActivity(), language);
                    options.mResponseListener = this;
                    NetworkManager.getInstance().queueNetworkRequest(options);
                }
            }
            else if(response instanceof GetRegistrationOptions.Response)
            {
                // Each known option name maps to one preference. The four flags store mStatus and
                // the three order options store mDetails. Unknown names are ignored, and if a name
                // repeats, the later entry overwrites the earlier one.
                ArrayList<GetRegistrationOptions.Response.Option> options = ((GetRegistrationOptions.Response)response).mOptions;

                for(int i = 0; i < options.size(); i++)
                {
                    GetRegistrationOptions.Response.Option action = options.get(i);

                    if(action.mOption.equals("OptIn"))
                    {
                        DataManager.setPreference(getActivity(), "pm.OPT_IN", action.mStatus);
                    }
                    else if(action.mOption.equals("RateApp"))
                    {
                        DataManager.setPreference(getActivity(), "pm.DISPLAY_RATE_APP", action.mStatus);
                    }
                    else if(action.mOption.equals("GAnalytics"))
                    {
                        DataManager.setPreference(getActivity(), "pm.GOOGLE_ANALYTICS_ENABLED", action.mStatus);
                    }
                    else if(action.mOption.equals("Streaming"))
                    {
                        DataManager.setPreference(getActivity(), "pm.STREAMING_ENABLED", action.mStatus);
                    }
                    else if(action.mOption.equals("SilverOrder"))
                    {
                        DataManager.setPreference(getActivity(), "pm.SILVER_ORDER", action.mDetails);
                    }
                    else if(action.mOption.equals("GoldOrder"))
                    {
                        DataManager.setPreference(getActivity(), "pm.GOLD_ORDER", action.mDetails);
                    }
                    else if(action.mOption.equals("GoldPlusOrder"))
                    {
                        DataManager.setPreference(getActivity(), "pm.GOLD_PLUS_ORDER", action.mDetails);
                    }
                }

                // Analytics is initialised only after all the option preferences above have been
                // written.
                AnalyticsManager.getInstance().init(getActivity());

                // On first launch the flag is set and both subtitle preferences default to 1, so
                // these defaults apply only once per install.
                if(!DataManager.getBooleanPreference(getActivity(), "pm.NOT_FIRST_LAUNCH"))
                {
                    DataManager.setPreference(getActivity(), "pm.NOT_FIRST_LAUNCH", true);

                    DataManager.setPreference(getActivity(), "pm.SUBTITLE_BACKGROUND", 1);
                    DataManager.setPreference(getActivity(), "pm.SUBTITLE_CAPTION_COLOR", 1);

                    AnalyticsManager.getInstance().firstLaunch(getActivity());
                }
                else
                {
                    AnalyticsManager.getInstance().regularLaunch(getActivity());
                }

                // With a key and session, the chain continues through notifications to credit, and
                // the credit reply starts navigation. Without them, navigation starts now with no
                // credit data.
                if(DataManager.getApiKey(getActivity()).length() > 0 && DataManager.getSession(getActivity()).length() > 0)
                {
                    GetNotificationsRequest notifications_request = new GetNotificationsRequest(getActivity());
                    notifications_request.mResponseListener = this;
                    NetworkManager.getInstance().queueNetworkRequest(notifications_request);
                }
                else
                {
                    if(mThreadStarted != THREAD_STARTED)
                    {
                        mThreadStarted = THREAD_STARTED;
                        new Thread(mTask).start();
                    }
                }
            }
            else if(response instanceof GetNotificationsRequest.Response)
            {
                // Notifications are kept in a static field on DataManager. Credit is then
                // requested, and its reply starts mTask.
                DataManager.sNotifications = ((GetNotificationsRequest.Response) response).mNotifications;

                GetDownloadCreditRequest credit_request = new GetDownloadCreditRequest(getActivity());
                credit_request.mResponseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(credit_request);
            }
            else if(response instanceof GetDownloadCreditRequest.Response)
            {
                // The reply is kept for mTask to read when it chooses the destination. The credit
                // count is pushed to the activity before the thread starts.
                mCreditResponse = (GetDownloadCreditRequest.Response) response;

                ((PMMainActivity) getActivity()).setCreditCount(mCreditResponse.mAvailableDownloads);

                if(mThreadStarted != THREAD_STARTED)
                {
                    mThreadStarted = THREAD_STARTED;
                    new Thread(mTask).start();
                }
            }
        }
        else
        {
            // Replies outside the success range reach this point. A LocationRequest reply is used
            // whatever its code. A debug locale overrides the reported country, and mIsoLocation
            // changes only when there is no override.
            if(response instanceof LocationRequest.Response)
            {
                String iso = LocationHelper.getDebugLocale();

                if(iso == null)
                {
                    iso = ((LocationRequest.Response) response).countryCode;
                    mIsoLocation = iso;
                }

                AnalyticsManager.getInstance().locationIP(getActivity());

                RegionAPIKeyRequest region_request = new RegionAPIKeyRequest(getActivity(), iso);
                region_request.mResponseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(region_request);
            }
            else if(response instanceof RegionAPIKeyRequest.Response)
            {
                // A region key reply with a non-success code is treated like a failed lookup and
                // moves to the next location source.
                locationStep();
            }
            else
            {
                if(response instanceof RegionAPIKeyRequest.Response)
                {
                    LocationHelper.saveISOLocation(getActivity(), mIsoLocation);
                }

                ((PMMainActivity)getActivity()).handleNetworkApiResponse(request, response);
            }
        }
    }

    /**
     * The translation thread reports back through this fragment's TranslationListener methods,
     * onSuccess and onFailure.
     */
    private void languageCheck()
    {
        TranslationRetrievalThread thread = new TranslationRetrievalThread(
                getActivity(), this);
        thread.start();
    }

    /**
     * Advances the SIM, IP, GPS fallback. The lookup work runs through runOnUiThread. The method
     * returns true when the state checked below is SIM or IP. In the GPS state there is no source
     * left, so it shows location_fail, exits on dismissal and returns false.
     */
    private boolean locationStep()
    {
        getActivity()
                .runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The SIM lookup was used or failed, so the state moves to IP and a
                        // LocationRequest is queued. Its reply or failure comes back to this
                        // fragment.
                        if (mRequestType == SIM_LOOKUP) {
                            Log.e("Splash", "response fail for sim, use IP");

                            mRequestType = IP_LOOKUP;

                            LocationRequest location_request = new LocationRequest(
                                    getActivity());
                            location_request.mResponseListener = SplashFragment.this;
                            NetworkManager.getInstance()
                                    .queueNetworkRequest(
                                            location_request);
                        } else if (mRequestType == IP_LOOKUP) {
                            // The IP lookup failed, so the next source is GPS. Without fine
                            // location permission a popup asks first: Exit closes the app, and OK
                            // requests fine and coarse location under GPS_PERMISSION, with the
                            // result continuing in onRequestPermissionsResult.
                            Log.e("Splash", "response fail for ip, gps request");

                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                                    PackageManager.PERMISSION_GRANTED) {

                                PopupInfo info = new PopupInfo();
                                info.mHeaderId = StringManager.ID.alert;
                                info.mBodyIds.add(StringManager.ID.single_permission);
                                info.mNegativeId = StringManager.ID.exit;
                                info.mPositiveId = StringManager.ID.ok;

                                ((PMMainActivity) getActivity()).gotoPopup(info, false, null,
                                        new OnPopupClickListener() {
                                    @Override
                                    public void onClick() {
                                        getActivity().finish();
                                    }
                                }, new OnPopupClickListener() {
                                    @Override
                                    public void onClick() {
                                        String[] permissions = new String[] {
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                        };

                                        SplashFragment.this.requestPermissions(permissions, GPS_PERMISSION);
                                    }
                                }, false);
                            } else {
                                // Permission is already held, so the GPS lookup starts directly.
                                // Its outcome arrives in receivedLocation or locationFailed.
                                mRequestType = GPS_LOOKUP;

                                LocationHelper.initialGPSRequest(getActivity(), SplashFragment.this);
                            }
                        }
                    }

                });

        if (mRequestType == SIM_LOOKUP) {
            return true;
        } else if (mRequestType == IP_LOOKUP) {
            return true;
        }

        // Only the GPS state reaches this point, meaning every source has been tried.
        PopupInfo info = new PopupInfo();
        info.mHeaderId = StringManager.ID.error;
        info.mBodyIds.add(StringManager.ID.location_fail);
        info.mPositiveId = StringManager.ID.ok;
        ((PMMainActivity) getActivity())
                .gotoPopup(info, false, new OnDismissedListener() {
                    @Override
                    public void onDismissed() {
                        getActivity().finish();
                    }
                }, null, null);

        return false;
    }

    /**
     * A GPS fix was received. The state is GPS, so if this region key request fails, locationStep
     * shows location_fail instead of retrying.
     */
    @Override
    public void receivedLocation(String location)
    {
        Log.e("Splash", "received location");
        mIsoLocation = location;
        mRequestType = GPS_LOOKUP;
        AnalyticsManager.getInstance().locationGPS(getActivity());
        RegionAPIKeyRequest region_request = new RegionAPIKeyRequest(
                getActivity(), location);
        region_request.mResponseListener = SplashFragment.this;
        NetworkManager.getInstance().queueNetworkRequest(region_request);
    }

    /**
     * GPS failed. The activity check guards locationStep, which needs the activity for
     * runOnUiThread and the popups.
     */
    @Override
    public void locationFailed()
    {
        Log.e("Splash", "location failed");
        if(getActivity() == null)
        {
            return;
        }

        locationStep();
    }

    /**
     * Translations have loaded. Storage and phone-state permissions are required before the
     * version check. If any is missing, a popup offers to request all three: Exit closes the app,
     * and OK requests them under START_UP_PERMISSION.
     */
    @Override
    public void onSuccess()
    {
        if(getActivity() == null)
        {
            return;
        }

        StringManager.initManager(getActivity());

        if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            PopupInfo info = new PopupInfo();
            info.mHeaderId = StringManager.ID.alert;
            info.mBodyIds.add(StringManager.ID.multiple_permissions);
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
                    String[] permissions = new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE,
                    };

                    SplashFragment.this.requestPermissions(permissions, START_UP_PERMISSION);
                }
            }, false);

            return;
        }

        // Check version
        try {
            // The installed versionName goes through UiUtils.getVersion and is sent with the
            // locale's language. If anything here throws, the trace is printed and no request is
            // queued, so the chain stops at the splash.
            PackageInfo pi = getActivity()
                    .getPackageManager()
                    .getPackageInfo(
                            getActivity().getPackageName(), 0);

            String version = UiUtils
                    .getVersion(pi.versionName);

            VersionCheckRequest request = new VersionCheckRequest(
                    getActivity(),
                    version,
                    LocationHelper
                            .getLanguageForLocale(getActivity()));

            request.mResponseListener = SplashFragment.this;
            NetworkManager.getInstance()
                    .queueNetworkRequest(
                            request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A translation failure queues nothing and does not start mTask.
     */
    @Override
    public void onFailure() {

    }
}
