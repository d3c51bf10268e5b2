/*
 * Shows a details screen for one bonus item and lets the user download, play, stream or delete it,
 * and pick its audio, subtitle and quality. onResume loads the item by id from DataManager, fills
 * the selectors and gets movie metadata from the cache or from a MovieMetadataRequest whose result
 * comes back through receivedResponse or failedWithException. RetrieveDownloadInfo reports back
 * through onSuccess, and mInfo records which action (download, confirm, check, language or
 * quality) should resume once the details arrive. A shared PopupWindow serves the audio, subtitle
 * and quality lists, and an options panel switches between regular, download and stream modes. A
 * broadcast receiver, registered in onResume and removed in onPause, feeds download progress into
 * the view.
 */
package com.belritro.privilegeplus.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belritro.privilegeplus.Logger;
import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.ProductDetails;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.adapters.LanguageAdapter;
import com.belritro.privilegeplus.adapters.QualityAdapter;
import com.belritro.privilegeplus.download.ContentManager;
import com.belritro.privilegeplus.download.DownloadInitiater;
import com.belritro.privilegeplus.download.OnDownloadError;
import com.belritro.privilegeplus.fragments.listeners.DownloadInfoListener;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.OptionalDialogDisplayManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.BonusItem;
import com.belritro.privilegeplus.network.data.ProductTrack;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.MovieMetadataRequest;
import com.belritro.privilegeplus.network.requests.RedeemParentProductsRequest;
import com.belritro.privilegeplus.network.requests.StreamingParentProductRequest;
import com.belritro.privilegeplus.retrieval.RetrieveDownloadInfo;
import com.belritro.privilegeplus.ui.UiUtils;

import java.util.ArrayList;

/**
 * The fragment is its own listener for network responses, view clicks, download-info results and
 * download errors, so every callback and asynchronous result returns here and updates the shared
 * fields.
 */
public class ExtraDetailsFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener,
        DownloadInfoListener, OnDownloadError {
    /**
     * Argument key holding the DataManager item id. onResume reads it and turns it into
     * mBonusItem.
     */
    public static final String BONUS_ID = "pm.BONUS_ID";
    /**
     * Argument key for the screen state. onCreateView copies it into mState.
     */
    public static final String DETAILS_STATE = "pm.DETAILS_STATE";
    /**
     * Argument keys for the audio language indices. onDestroyView writes them and onResume reads
     * them back, so a pending language choice survives when the view is rebuilt.
     */
    public static final String OLD_LANGUAGE = "pm.OLD_LANGUAGE";
    public static final String NEW_LANGUAGE = "pm.NEW_LANGUAGE";

    /**
     * When mState equals this value, a successful metadata response goes on to
     * RetrieveDownloadInfo. Any other state only hides the loading overlay.
     */
    public static final int DETAILS_STATE_REGULAR = 0;

    /**
     * Values for mInfo. Each names the action that onSuccess runs once download details arrive.
     * INFO_DEFAULT means onSuccess only refreshes the buttons.
     */
    private static final int INFO_DEFAULT = 0;
    private static final int INFO_DOWNLOAD = 1;
    private static final int INFO_LANGUAGE = 2;
    private static final int INFO_QUALITY = 3;
    private static final int INFO_DOWNLOAD_CHECK = 4;
    private static final int INFO_DOWNLOAD_CONFIRM = 5;

    /**
     * Values for mAudioState, set by showMenu. They choose which parts of the options panel are
     * visible, and in stream mode an audio pick changes only the streaming language.
     */
    private static final int OPTIONS_REGULAR = 0;
    private static final int OPTIONS_DOWNLOAD = 1;
    private static final int OPTIONS_STREAM = 2;

    /**
     * Values for mWindowState. They tell setupLanguageWindow which list to build in the shared
     * popup.
     */
    private static final int WINDOW_AUDIO = 0;
    private static final int WINDOW_SUB = 1;
    private static final int WINDOW_QUALITY = 2;

    /**
     * Reloaded from DataManager on each onResume. Almost every handler dereferences it, so it must
     * be non-null before any click or callback that uses it.
     */
    private BonusItem mBonusItem;
    /**
     * Metadata taken from the cache or from the network. processMetaData reads it inside a posted
     * runnable, so it must be set before that method is called.
     */
    private MovieMetadataRequest.Response mResponseData = null;
    /**
     * Download details delivered by onSuccess. It stays null until the first retrieval, which is
     * why several click paths fetch details first and resume through mInfo.
     */
    private ProductDetails mDetails = null;
    /**
     * Holds the DETAILS_STATE argument. receivedResponse uses it to decide whether metadata
     * success also starts RetrieveDownloadInfo.
     */
    private int mState = DETAILS_STATE_REGULAR;
    /**
     * Index into mAudioLanguages of the last committed audio language. Cancel and failure paths
     * restore the selection from it.
     */
    private int mOldLanguage;
    /**
     * Index of the audio language just picked but not yet committed. languageChange commits it
     * when the user confirms.
     */
    private int mNewLanguage;
    /**
     * Starts at -1, so failedWithException does not revert the audio language until a selector has
     * set this field.
     */
    private int mWindowState = -1;
    /**
     * Starts at -1, so none of the three panel branches in showMenu match until a real mode is
     * stored.
     */
    private int mAudioState = -1;
    /**
     * Set just before a RetrieveDownloadInfo call and reset by onSuccess after it has dispatched
     * the pending action.
     */
    private int mInfo = INFO_DEFAULT;
    /**
     * Created in onResume and reused for every selector. setupLanguageWindow replaces its grid
     * adapter each time the popup opens.
     */
    private PopupWindow mLanguageWindow;

    /**
     * Reacts to "DOWNLOAD_UPDATE" broadcasts while the fragment is resumed and mirrors the
     * progress of this item's download into the view.
     */
    private BroadcastReceiver mDownloadUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive while the activity is finishing or before the view or item
            // exists. Returning here avoids null views and a null item.
            if (getActivity() == null || getActivity().isFinishing() || getView() == null || mBonusItem == null) {
                return;
            }
            // Missing extras default to zero progress and download state 1.
            float progress = intent.getFloatExtra("DOWNLOAD_PROGRESS", 0.0f);
            int downloadState = intent.getIntExtra("DOWNLOAD_STATE", 1);
            String uri = intent.getStringExtra("DOWNLOAD_URI");
            Logger.protectedLog("", "download update - " + progress);
            // Updates for other items are ignored. compareManifest matches the broadcast URI
            // against this item's manifest.
            if (mBonusItem.compareManifest(uri)) {
                // Only a received state of 1 is copied onto the item. Other states leave the
                // item's state unchanged.
                if (downloadState == 1) {
                    mBonusItem.setDownloadState(1);
                }
                ((TextView) getView().findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(StringManager.ID.downloading));
                ProgressBar bar = (ProgressBar) getView().findViewById(R.id.downloading_bar);
                // The bar takes an int, so the float progress is truncated. For example, 42.7 sets
                // the bar to 42.
                if (bar.getProgress() != progress) {
                    bar.setProgress((int) progress);
                }
                // Refreshes the action buttons, because the item's download state may have just
                // changed.
                stateUi();
            }
        }
    };


    /**
     * Builds the layout and wires the click listeners. Content that depends on the item is filled
     * in later by onResume, because mBonusItem is not loaded yet at this point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Inflated without a parent, so the layout's root layout parameters are not applied from a
        // container here.
        View toReturn = inflater.inflate(R.layout.fragment_details_extra, null);
        // getArguments() must be non-null. Arguments are read again in onResume and written in
        // onDestroyView.
        mState = getArguments().getInt(DETAILS_STATE, DETAILS_STATE_REGULAR);

        ((PMMainActivity) getActivity()).showShadow();
        // The header lives in the activity's layout, not in this fragment's view.
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

        // Every clickable view is routed to the single onClick switch below, which dispatches on
        // the view id.
        toReturn.findViewById(R.id.stream_clickable).setOnClickListener(this);
        toReturn.findViewById(R.id.delete_clickable).setOnClickListener(this);
        toReturn.findViewById(R.id.download_movie_clickable).setOnClickListener(this);
        toReturn.findViewById(R.id.play_clickable).setOnClickListener(this);
        toReturn.findViewById(R.id.downloading_progress).setOnClickListener(this);
        toReturn.findViewById(R.id.paused_progress).setOnClickListener(this);
        toReturn.findViewById(R.id.progressive_play_clickable).setOnClickListener(this);
        toReturn.findViewById(R.id.downloading_progress).setOnClickListener(this);
        toReturn.findViewById(R.id.paused_progress).setOnClickListener(this);
        toReturn.findViewById(R.id.options_button).setOnClickListener(this);
        toReturn.findViewById(R.id.popup_background).setOnClickListener(this);
        toReturn.findViewById(R.id.menu_popup).setOnClickListener(this);
        toReturn.findViewById(R.id.download_continue_clickable).setOnClickListener(this);
        toReturn.findViewById(R.id.stream_continue_clickable).setOnClickListener(this);

        // poster and progress bars must not react to touches
        toReturn.findViewById(R.id.movie_poster_image).setClickable(false);
        toReturn.findViewById(R.id.movie_poster_image).setEnabled(false);
        toReturn.findViewById(R.id.movie_poster_image).setFocusable(false);
        toReturn.findViewById(R.id.downloading_bar).setClickable(false);
        toReturn.findViewById(R.id.downloading_bar).setFocusable(false);
        toReturn.findViewById(R.id.paused_bar).setClickable(false);
        toReturn.findViewById(R.id.paused_bar).setFocusable(false);

        ((TextView) toReturn.findViewById(R.id.stream_clickable)).setText(StringManager.getString(StringManager.ID.stream));
        ((TextView) toReturn.findViewById(R.id.download_movie_clickable)).setText(StringManager.getString(StringManager.ID.download));
        ((TextView) toReturn.findViewById(R.id.delete_clickable)).setText(StringManager.getString(StringManager.ID.delete));
        ((TextView) toReturn.findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(StringManager.ID.downloading));
        ((TextView) toReturn.findViewById(R.id.paused_progress_text)).setText(StringManager.getString(StringManager.ID.paused));
        ((Button) toReturn.findViewById(R.id.options_button)).setText(StringManager.getString(StringManager.ID.options));
        ((Button) toReturn.findViewById(R.id.play_clickable)).setText(StringManager.getString(StringManager.ID.play));
        ((TextView) toReturn.findViewById(R.id.download_continue_clickable)).setText(StringManager.getString(StringManager.ID.continue_on));
        ((TextView) toReturn.findViewById(R.id.stream_continue_clickable)).setText(StringManager.getString(StringManager.ID.continue_on));


        ((TextView) toReturn.findViewById(R.id.title_text)).setSelected(true);

        // The three selectors open the shared popup, each in its own mWindowState mode.
        toReturn.findViewById(R.id.sub_selector).setOnClickListener(this);
        toReturn.findViewById(R.id.audio_selector).setOnClickListener(this);
        toReturn.findViewById(R.id.quality_selector).setOnClickListener(this);

        return toReturn;
    }

    /**
     * Loads the item, adapts the layout to small devices, creates the selector popup, restores the
     * language indices and starts loading metadata.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registered before the early return below, so that onPause always has it to remove.
        getActivity().registerReceiver(mDownloadUpdateReceiver, new IntentFilter("DOWNLOAD_UPDATE"));
        // Without a BONUS_ID argument the id defaults to 0.
        int id = getArguments().getInt(BONUS_ID);
        // Must be a BonusItem. A different item type stored under this id would make this cast
        // throw.
        mBonusItem = (BonusItem) DataManager.getItem(id);

        // With no item, the screen keeps only the static labels from onCreateView and no metadata
        // is requested.
        if (mBonusItem == null) {
            return;
        }

        // The streaming quality label depends only on mUserDefinition: quality string 4 when it is
        // 2, otherwise quality string 2.
        if (mBonusItem.mUserDefinition == 2) {
            ((TextView) getView().findViewById(R.id.stream_quality_selector)).setText(UiUtils.getQualityString(4));
        } else {
            ((TextView) getView().findViewById(R.id.stream_quality_selector)).setText(UiUtils.getQualityString(2));
        }

        AnalyticsManager.getInstance().navBonusDetails(getActivity(), id);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The popup height comes from a dimension, except on small devices, which use a fixed 275
        // pixels.
        int lang_height = getResources().getDimensionPixelSize(R.dimen.language_selector_height);
        if (UiUtils.isSmallDevice()) {
            lang_height = 275;
            // A single LayoutParams object is given to all five views, so they share the same
            // params, including the height taken from stream_clickable.
            ViewGroup.LayoutParams params = getView().findViewById(R.id.stream_clickable).getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            getView().findViewById(R.id.stream_clickable).setLayoutParams(params);
            getView().findViewById(R.id.download_movie_clickable).setLayoutParams(params);
            getView().findViewById(R.id.progress_holder).setLayoutParams(params);
            getView().findViewById(R.id.play_clickable).setLayoutParams(params);
            getView().findViewById(R.id.options_button).setLayoutParams(params);


            ((TextView) getView().findViewById(R.id.paused_progress_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_details_progress_text_size));
            ((TextView) getView().findViewById(R.id.downloading_progress_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_details_progress_text_size));
        }

        // The popup's content view is inflated once here. setupLanguageWindow only swaps its
        // adapter and title.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_language_selector, null);
        mLanguageWindow = new PopupWindow(v, getResources().getDimensionPixelSize(R.dimen.language_selector_width),
                lang_height);


        // A null subtitle language means subtitles are off.
        if (mBonusItem.mCurrentSubLanguage == null) {
            ((TextView) getView().findViewById(R.id.sub_selector)).setText(StringManager.getString(StringManager.ID.off));
        } else {
            ((TextView) getView().findViewById(R.id.sub_selector)).setText(StringManager.getTranslationForLanguage(
                    mBonusItem.mCurrentSubLanguage, getActivity()));
        }
        (((TextView) getView().findViewById(R.id.audio_selector))).setText(
                StringManager.getTranslationForLanguage(mBonusItem.mCurrentAudioLanguage, getActivity()));

        // When mUserDefinition is 1, a stored quality of 3 drops to 2 and the current download is
        // cancelled. The quality list only offers a third entry when mUserDefinition is 2.
        if (mBonusItem.mUserDefinition == 1 && mBonusItem.mCurrentQuality == 3) {
            mBonusItem.mCurrentQuality = 2;
            ContentManager.getInstance().cancelDownload(getActivity(), mBonusItem);
        }

        (((TextView) getView().findViewById(R.id.quality_selector))).setText(
                UiUtils.getQualityString(mBonusItem.mCurrentQuality));


        // When the current audio language is not in the list, mOldLanguage keeps its earlier
        // value, which is 0 on a new fragment.
        int index = mBonusItem.mAudioLanguages.indexOf(mBonusItem.mCurrentAudioLanguage);
        if (index != -1) {
            mOldLanguage = index;
        }
        // Indices saved by onDestroyView take precedence over the one derived from the item. -1
        // means nothing was saved.
        int old = getArguments().getInt(OLD_LANGUAGE, -1);
        int neww = getArguments().getInt(NEW_LANGUAGE, -1);
        if (old != -1) {
            mOldLanguage = old;
        }
        if (neww != -1) {
            mNewLanguage = neww;
        }

        // The buttons are set up from the item right away, before metadata arrives.
        stateUi();

        // Cached metadata is used only if needUpdatedMetaData says it is still current. Stale or
        // missing data leads to a network request.
        MovieMetadataRequest.Response cachedMetaData = DataManager.getCachedMetaData(getActivity(), mBonusItem.mMovieId);
        boolean needMetaData = true;
        if (cachedMetaData != null) {
            if (!cachedMetaData.needUpdatedMetaData(getActivity())) {
                needMetaData = false;
                mResponseData = cachedMetaData;
                processMetaData();
            }
        }

        // The overlay stays up until receivedResponse or failedWithException hides it or passes
        // control on.
        if (needMetaData) {
            ((PMMainActivity) getActivity()).showLoadingOverlay();
            MovieMetadataRequest metdataRequest = new MovieMetadataRequest(getActivity(), mBonusItem.mMovieId,
                    LocationHelper.getLanguageForLocale(getActivity()));
            metdataRequest.mResponseListener = this;
            NetworkManager.getInstance().queueNetworkRequest(metdataRequest);
        }

    }

    /**
     * Unregistering here pairs with the registration at the start of onResume.
     */
    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mDownloadUpdateReceiver);
        // An open selector popup is dismissed, so the fragment is never paused with it still
        // showing.
        if (mLanguageWindow != null) {
            if (mLanguageWindow.isShowing()) {
                mLanguageWindow.dismiss();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Saves the language indices into the arguments bundle so that onResume can restore them
        // after the view is recreated.
        getArguments().putInt(OLD_LANGUAGE, mOldLanguage);
        getArguments().putInt(NEW_LANGUAGE, mNewLanguage);
        super.onDestroyView();
    }

    /**
     * Handles the request made from checkPermissions. If any permission is denied, the activity is
     * finished.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array leaves this true, so the activity is not finished.
        boolean permission = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permission = false;
            }
        }
        if (!permission) {
            getActivity().finish();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Handles request failures, and networkError forwards here as well. A failed non-metadata
     * request made after the audio selector was used rolls the audio language back. A failed
     * metadata request falls back to any cached copy.
     */
    @Override
    public void failedWithException(ApiRequest request, final Exception e) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!(request instanceof MovieMetadataRequest)) {
            // Rolls the audio language back to mOldLanguage and saves it, so the selector again
            // matches the last committed choice.
            if (mWindowState == WINDOW_AUDIO) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBonusItem.mCurrentAudioLanguage = mBonusItem.mAudioLanguages.get(mOldLanguage);
                        DataManager.cacheContentLists(activity);
                        ((TextView) getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(
                                mBonusItem.mCurrentAudioLanguage, activity));
                    }
                });
            }
        } else {
            MovieMetadataRequest metadata = (MovieMetadataRequest) request;
            // After a network failure, the cache is used even if needUpdatedMetaData would call it
            // outdated.
            MovieMetadataRequest.Response cachedMetaData = DataManager.getCachedMetaData(activity, metadata.mMovieId);
            if (cachedMetaData != null) {
                mResponseData = cachedMetaData;
                processMetaData();
                ((PMMainActivity) activity).hideLoadingOverlay();
                // Returning here means the activity's error handler is not called when cached data
                // could be shown.
                return;
            }
        }
        if (activity != null)
            ((PMMainActivity) activity).handleNetworkExceptionFailure(e);
    }

    /**
     * Uses the current view. If the view is gone, the posted runnable returns without doing
     * anything.
     */
    private void processMetaData() {
        processMetaData(getView());
    }

    /**
     * Posts all view work to the UI thread, so callers on any thread can use it. The view
     * reference is captured now and checked when the runnable runs.
     */
    private void processMetaData(final View toRetrun) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The runnable runs later, so the activity is checked again here.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (toRetrun == null) {
                    return;
                }

                ImageView poster = (ImageView) toRetrun.findViewById(R.id.movie_poster_image);
                poster.setTag(0);
                // With no pack shots, an empty URL is handed to the image loader.
                String poster_url = "";
                if (mResponseData.mPackShots.size() > 0) {
                    poster_url = mResponseData.mPackShots.get(0).mPackShotUrl;
                }
                ImageLoader.queueImageRequest(getActivity(), poster, null, 0, poster_url, mBonusItem.mMovieId);

                ((TextView) toRetrun.findViewById(R.id.synopsis_title_text)).setText(StringManager.getString(StringManager.ID.synopsis));
                ((TextView) toRetrun.findViewById(R.id.genre_title_text)).setText(StringManager.getString(StringManager.ID.genre));
                ((TextView) toRetrun.findViewById(R.id.released_title_text)).setText(StringManager.getString(StringManager.ID.release_date));
                ((TextView) toRetrun.findViewById(R.id.duration_title_text)).setText(StringManager.getString(StringManager.ID.duration));
                ((TextView) toRetrun.findViewById(R.id.rating_title_text)).setText(StringManager.getString(StringManager.ID.rating));
                ((TextView) toRetrun.findViewById(R.id.cast_title_text)).setText(StringManager.getString(StringManager.ID.cast_and_crew));

                ((TextView) toRetrun.findViewById(R.id.title_text)).setText(mResponseData.mMovieName);
                ((TextView) toRetrun.findViewById(R.id.year_text)).setText("" + mResponseData.mYear);
                ((TextView) toRetrun.findViewById(R.id.rating_text)).setText(mResponseData.mRating);
                ((TextView) toRetrun.findViewById(R.id.duration_text)).setText(mResponseData.mDuration);
                ((TextView) toRetrun.findViewById(R.id.synopsis_text)).setText(mResponseData.mLongSynopsis);
                ((TextView) toRetrun.findViewById(R.id.copyright_text)).setText(mResponseData.mCopyRight);

                // Joins the genre titles with ", " and then cuts the last two characters. For
                // example, Drama and Crime give "Drama, Crime, ", which becomes "Drama, Crime".
                // With no genres, genre_text keeps its layout visibility.
                if (mBonusItem.mGenres.size() > 0) {
                    StringBuilder genreBuilder = new StringBuilder();
                    for (int i = 0; i < mBonusItem.mGenres.size(); i++) {
                        genreBuilder.append(mBonusItem.mGenres.get(i).mLocalizedTitle);
                        genreBuilder.append(", ");
                    }
                    genreBuilder = new StringBuilder(genreBuilder.substring(0, genreBuilder.length() - 2));
                    ((TextView) toRetrun.findViewById(R.id.genre_text)).setText(genreBuilder.toString());
                    toRetrun.findViewById(R.id.genre_text).setVisibility(View.VISIBLE);
                }

                // Takes the first crew member whose role is exactly "Director". If there is none,
                // the text is the label followed by ": " with no name.
                String director = (StringManager.getString(StringManager.ID.director) + ": ");
                for (MovieMetadataRequest.Response.CrewMember crew : mResponseData.mCrewMembers) {
                    if (crew.mRole.compareTo("Director") == 0) {
                        director += crew.mName;
                        break;
                    }
                }
                ((TextView) toRetrun.findViewById(R.id.director_text)).setText(director);

                // The cast list is trimmed the same way. With no cast members, the cut removes the
                // ": " separator itself, so only the "starring" label remains.
                StringBuilder castBuilder = new StringBuilder(StringManager.getString(StringManager.ID.starring) + ": ");

                for (MovieMetadataRequest.Response.CastMember cast : mResponseData.mCastMembers) {
                    castBuilder.append(cast.mName);
                    castBuilder.append(", ");
                }
                castBuilder = new StringBuilder(castBuilder.substring(0, castBuilder.length() - 2));
                ((TextView) toRetrun.findViewById(R.id.starring_text)).setText(castBuilder.toString());

            }
        });
    }

    /**
     * Handles successful responses for the three request types this screen sends. Response codes
     * outside the success range are passed to the activity.
     */
    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response) {

        if (getActivity() == null) {
            return;
        }

        // Codes from 10000 to 19999, both inclusive, take the success path.
        if (10000 <= response.mResponseCode && response.mResponseCode <= 19999) {
            if (response instanceof MovieMetadataRequest.Response) {
                // Fresh metadata is cached under the movie id before it is shown, so a later
                // onResume may skip the request.
                mResponseData = (MovieMetadataRequest.Response) response;
                if (getActivity() != null) {
                    DataManager.cacheMetaData(getActivity(), mResponseData, mBonusItem.mMovieId);
                    processMetaData();
                    // In the regular state the overlay stays up. RetrieveDownloadInfo ends in
                    // onSuccess, which hides it, and mInfo is still INFO_DEFAULT there, so
                    // onSuccess only refreshes the buttons.
                    if (mState != DETAILS_STATE_REGULAR) {
                        ((PMMainActivity) getActivity()).hideLoadingOverlay();
                    } else {
                        new RetrieveDownloadInfo().execute(getActivity(), mBonusItem, this, this);
                    }
                }
            } else if (response instanceof RedeemParentProductsRequest.Response) {
                // Only the first entry of the redeem response is used for the definition.
                final int quality = ((RedeemParentProductsRequest.Response) response).mResponses.get(0).mDefinition;
                // Lowers the credit count by one, records the redemption, hides the overlay and
                // leaves the screen through the activity's back handling.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PMMainActivity) getActivity()).updateCreditCount(-1);
                        DataManager.redeemMovie(mBonusItem, quality, getActivity());
                        ((PMMainActivity) getActivity()).hideLoadingOverlay();
                        getActivity().onBackPressed();
                    }
                });
            } else if (response instanceof StreamingParentProductRequest.Response) {
                // Picks the first track with file type 11 or 23 as the movie stream and removes it
                // from the list. The tracks left over become the item's streaming subtitle tracks.
                StreamingParentProductRequest.Response streamResponse = (StreamingParentProductRequest.Response) response;
                ProductTrack track = null;
                ArrayList<ProductTrack> tracks = streamResponse.mTracks;
                for (int i = 0; i < tracks.size(); i++) {
                    if (tracks.get(i).mFileType == 11 || tracks.get(i).mFileType == 23) {
                        track = tracks.remove(i);
                        break;
                    }
                }
                // With no matching track, the screen shows content-unavailable and does not start
                // streaming.
                if (track == null) {
                    dataMissing();
                    return;
                }
                // Stores the stream URL, expiry and id on the item. The stream-continue path
                // reuses the URL while it is present and the item has not expired.
                mBonusItem.mStreamingUrl = track.mMovieUrl;
                mBonusItem.mStreamingExpiration = streamResponse.mExpiryDate;
                mBonusItem.mStreamingId = streamResponse.mMovieId;
                mBonusItem.mStreamSubTracks = tracks;
                ((PMMainActivity) getActivity()).hideLoadingOverlay();
                startStreaming();
            }
        } else {
            if (getActivity() != null)
                ((PMMainActivity) getActivity()).handleNetworkApiResponse(request, response);
        }
    }

    /**
     * Dispatches every click registered in onCreateView. Paths that need download details fetch
     * them first, set mInfo, and continue from onSuccess.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // mWindowState is set before the toggle check, so tapping an open selector closes the
            // popup but still changes the recorded mode.
            case R.id.sub_selector:
                mWindowState = WINDOW_SUB;
                if (mLanguageWindow != null) {
                    if (mLanguageWindow.isShowing()) {
                        mLanguageWindow.dismiss();
                        break;
                    }
                }
                ((PMMainActivity) getActivity()).closeDrawer();
                setupLanguageWindow();
                break;
            case R.id.progressive_play_clickable:
            case R.id.play_clickable:
                // For any download state other than 2, tapping starts or resumes the download,
                // fetching details first if needed. State 2 opens the player instead.
                if (mBonusItem.getDownloadState() != 2) {
                    if (mDetails == null) {
                        // INFO_DOWNLOAD makes onSuccess call startDownload(false) once details
                        // arrive.
                        mInfo = INFO_DOWNLOAD;
                        ((PMMainActivity) getActivity()).showLoadingOverlay();
                        new RetrieveDownloadInfo().execute(getActivity(), mBonusItem, this, this);
                        break;
                    }
                    startDownload(false);
                } else {
                    ((PMMainActivity) getActivity()).gotoPlayer(mBonusItem, -1);
                }
                break;
            // These three buttons only open the options panel in different modes. The actual
            // action waits for the continue buttons.
            case R.id.download_movie_clickable:
                showMenu(OPTIONS_DOWNLOAD);
                break;
            case R.id.audio_selector:
                mWindowState = WINDOW_AUDIO;
                if (mLanguageWindow != null) {
                    if (mLanguageWindow.isShowing()) {
                        mLanguageWindow.dismiss();
                        break;
                    }
                }
                ((PMMainActivity) getActivity()).closeDrawer();
                setupLanguageWindow();
                break;
            case R.id.popup_background:
                hideMenu();
                break;
            case R.id.options_button:
                showMenu(OPTIONS_REGULAR);
                break;
            case R.id.stream_clickable:
                showMenu(OPTIONS_STREAM);
                break;
            case R.id.quality_selector:
                mWindowState = WINDOW_QUALITY;
                if (mLanguageWindow != null) {
                    if (mLanguageWindow.isShowing()) {
                        mLanguageWindow.dismiss();
                        break;
                    }
                }
                ((PMMainActivity) getActivity()).closeDrawer();
                setupLanguageWindow();
                break;
            case R.id.paused_progress:
                // Resuming a paused download needs the details, the chosen video, the track and
                // the metadata. If any is missing, everything is fetched and onSuccess calls
                // checkDownload.
                if (mDetails == null
                        || mDetails.mVideo == null
                        || mDetails.mTrack == null
                        || mResponseData == null) {
                    mInfo = INFO_DOWNLOAD_CHECK;
                    ((PMMainActivity) getActivity()).showLoadingOverlay();
                    new RetrieveDownloadInfo().execute(getActivity(), mBonusItem, this, this);
                    break;
                }
                checkDownload();
                break;
            // The in-progress indicator and the delete button share one confirmation. Confirming
            // cancels the item's download and refreshes the buttons.
            case R.id.downloading_progress:
            case R.id.delete_clickable:
                PopupInfo toShow = new PopupInfo();
                toShow.mHeaderId = StringManager.ID.delete;
                toShow.mHeaderPart = mBonusItem.mTitle;

                toShow.mBodyIds.add(StringManager.ID.delete_confirm);
                toShow.mBodyParts.add(mBonusItem.mTitle);

                toShow.mNegativeId = StringManager.ID.cancel;
                toShow.mPositiveId = StringManager.ID.delete;
                ((PMMainActivity) getActivity()).gotoPopup(toShow, false, null, null, new OnPopupClickListener() {
                    @Override
                    public void onClick() {
                        ContentManager.getInstance().cancelDownload(getActivity(), mBonusItem);
                        stateUi();
                    }
                });
                break;
            // The panel is hidden first. A missing prerequisite leads to a fetch with
            // INFO_DOWNLOAD_CONFIRM, so the confirmation opens after onSuccess.
            case R.id.download_continue_clickable:
                hideMenu();
                if (mDetails == null
                        || mDetails.mVideo == null
                        || mResponseData == null) {
                    ((PMMainActivity) getActivity()).showLoadingOverlay();
                    mInfo = INFO_DOWNLOAD_CONFIRM;
                    new RetrieveDownloadInfo().execute(getActivity(), mBonusItem, this, this);
                    break;
                }
                confirmDownload();
                break;
            // Shows a warning first. On continue, a new streaming product is requested only if
            // there is no stored URL or the item has expired, and otherwise the stored URL is
            // played.
            case R.id.stream_continue_clickable:
                hideMenu();
                PopupInfo streamInfo = new PopupInfo();
                streamInfo.mHeaderId = StringManager.ID.alert;
                streamInfo.mBodyIds.add(StringManager.ID.stream_warning);
                streamInfo.mHeaderId = StringManager.ID.alert;
                streamInfo.mPositiveId = StringManager.ID.continue_on;
                streamInfo.mNegativeId = StringManager.ID.cancel;
                ((PMMainActivity) getActivity()).gotoPopup(streamInfo, false, null, null, new OnPopupClickListener() {
                    @Override
                    public void onClick() {
                        if (mBonusItem.mStreamingUrl == null || mBonusItem.hasExpired()) {
                            ((PMMainActivity) getActivity()).showLoadingOverlay();
                            StreamingParentProductRequest streamingRequest = new StreamingParentProductRequest(getActivity(),
                                    mBonusItem.mMovieId);
                            // The outer instance is the listener, so the response arrives in
                            // receivedResponse's streaming branch.
                            streamingRequest.mResponseListener = ExtraDetailsFragment.this;
                            NetworkManager.getInstance().queueNetworkRequest(streamingRequest);
                        } else {
                            startStreaming();
                        }
                    }
                });

                break;
        }
    }

    /**
     * Asks before switching the audio language, which requires a download. Confirming commits
     * mNewLanguage and starts the download. Cancelling goes through mNegativeListener, which
     * restores mOldLanguage.
     */
    private void languageChange() {
        PopupInfo languageInfo = new PopupInfo();
        languageInfo.mHeaderId = StringManager.ID.download;
        languageInfo.mBodyIds.add(StringManager.ID.language_setting_change);
        languageInfo.mBodyIds.add(StringManager.ID.download_language);
        languageInfo.mNegativeId = StringManager.ID.cancel;
        languageInfo.mPositiveId = StringManager.ID.download;
        ((PMMainActivity) getActivity()).gotoPopup(languageInfo, false, null, mNegativeListener, new OnPopupClickListener() {
            @Override
            public void onClick() {
                // mNewLanguage must be a valid index into mAudioLanguages. mAudClickListener sets
                // it from the tapped entry's tag.
                mBonusItem.mCurrentAudioLanguage = mBonusItem.mAudioLanguages.get(mNewLanguage);
                AnalyticsManager.getInstance().changeAudio(getActivity(), mBonusItem.mCurrentAudioLanguage);
                DataManager.cacheContentLists(getActivity());
                // Once committed, the new index becomes the rollback point for later cancels and
                // failures.
                mOldLanguage = mNewLanguage;
                ((TextView) getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(
                        mBonusItem.mCurrentAudioLanguage, getActivity()));
                stateUi();
                ((TextView) getView().findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(StringManager.ID.downloading));
                startDownload(true);
            }
        }, false);
    }

    /**
     * Cancel action for languageChange. It restores the last committed audio language, saves the
     * lists and resets the selector text.
     */
    OnPopupClickListener mNegativeListener = new OnPopupClickListener() {
        @Override
        public void onClick() {
            mBonusItem.mCurrentAudioLanguage = mBonusItem.mAudioLanguages.get(mOldLanguage);
            DataManager.cacheContentLists(getActivity());
            ((TextView) getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(
                    mBonusItem.mCurrentAudioLanguage, getActivity()));
        }
    };

    /**
     * Handles a tap in the audio grid. The view tag is the index into mAudioLanguages, and the
     * outcome depends on the panel mode and on whether that language's audio still needs
     * downloading.
     */
    View.OnClickListener mAudClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = (int) v.getTag();
            mNewLanguage = tag;
            if (mLanguageWindow != null) {
                mLanguageWindow.dismiss();
            }

            // In stream mode only the streaming audio language changes, with no download handling
            // and no change to mOldLanguage.
            if (mAudioState == OPTIONS_STREAM) {
                mBonusItem.setCurrentStreamingAudioLanguage(mBonusItem.mAudioLanguages.get(tag));

                DataManager.cacheContentLists(getActivity());
                if (getView() != null) {
                    if (getView().findViewById(R.id.audio_selector) != null) {
                        ((TextView) getView().findViewById(R.id.audio_selector)).setText(
                                StringManager.getTranslationForLanguage(mBonusItem.getCurrentStreamingAudioLanguage(), getActivity()));
                    }
                }
                return;
            }

            // Picking the language that is already current does nothing.
            if (mBonusItem.mAudioLanguages.get(tag).equals(mBonusItem.mCurrentAudioLanguage)) {
                return;
            }

            // A download state of 0 for the chosen language goes through languageChange, fetching
            // details first if needed. Any other value switches the language immediately.
            if (mBonusItem.mAudioDownloadState.get(tag) == 0) {
                if (mDetails == null) {
                    mInfo = INFO_LANGUAGE;
                    ((PMMainActivity) getActivity()).showLoadingOverlay();
                    new RetrieveDownloadInfo().execute(getActivity(), mBonusItem, ExtraDetailsFragment.this, ExtraDetailsFragment.this);
                } else {
                    languageChange();
                }
            } else {
                // Both the download and the streaming audio language are set to the chosen entry,
                // and it becomes the new rollback point.
                mBonusItem.mCurrentAudioLanguage = mBonusItem.mAudioLanguages.get(tag);
                mBonusItem.setCurrentStreamingAudioLanguage(mBonusItem.mAudioLanguages.get(tag));
                AnalyticsManager.getInstance().changeAudio(getActivity(), mBonusItem.mCurrentAudioLanguage);
                DataManager.cacheContentLists(getActivity());
                if (getView() != null) {
                    if (getView().findViewById(R.id.audio_selector) != null) {
                        ((TextView) getView().findViewById(R.id.audio_selector)).setText(
                                StringManager.getTranslationForLanguage(mBonusItem.mCurrentAudioLanguage, getActivity()));
                    }
                }
                stateUi();
                mOldLanguage = tag;
            }
        }
    };

    /**
     * Rebuilds the shared popup for the current mWindowState and shows it centered on the screen.
     * It needs mLanguageWindow from onResume, and mWindowState must already be set by the caller.
     */
    private void setupLanguageWindow() {
        View content = mLanguageWindow.getContentView();
        GridView gridView = (GridView) content.findViewById(R.id.language_grid);
        gridView.setNumColumns(2);
        if (mWindowState == WINDOW_AUDIO) {
            ((TextView) content.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.audio));

            // In stream mode the grid highlights the streaming audio language, and otherwise the
            // download audio language.
            if (mAudioState == OPTIONS_STREAM) {
                LanguageAdapter adapter = new LanguageAdapter(mBonusItem.mAudioLanguages, getActivity(),
                        mBonusItem.getCurrentStreamingAudioLanguage(), mAudClickListener);
                gridView.setAdapter(adapter);
            } else {
                LanguageAdapter adapter = new LanguageAdapter(mBonusItem.mAudioLanguages, getActivity(),
                        mBonusItem.mCurrentAudioLanguage, mAudClickListener);
                gridView.setAdapter(adapter);
            }

        } else if (mWindowState == WINDOW_SUB) {
            ((TextView) content.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.subtitle_language));
            // the leading null entry means subtitles off
            ArrayList<String> sideBarList = new ArrayList<String>(mBonusItem.mSubtitleLanguages);
            sideBarList.add(0, null);
            LanguageAdapter adapter = new LanguageAdapter(sideBarList, getActivity(),
                    mBonusItem.mCurrentSubLanguage, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tag 0 is the leading null entry and turns subtitles off. Tag n selects
                    // mSubtitleLanguages entry n-1, so tag 2 picks the second subtitle language.
                    int tag = (int) v.getTag();
                    if (tag == 0) {
                        mBonusItem.mCurrentSubLanguage = null;
                        AnalyticsManager.getInstance().changedSubs(getActivity(), "OFF");
                    } else {
                        mBonusItem.mCurrentSubLanguage = mBonusItem.mSubtitleLanguages.get(tag - 1);
                        AnalyticsManager.getInstance().changedSubs(getActivity(), mBonusItem.mCurrentSubLanguage);
                    }
                    DataManager.cacheContentLists(getActivity());
                    if (mBonusItem.mCurrentSubLanguage == null) {
                        ((TextView) getView().findViewById(R.id.sub_selector)).setText(StringManager.getString(StringManager.ID.off));
                    } else {
                        ((TextView) getView().findViewById(R.id.sub_selector)).setText(StringManager.getTranslationForLanguage(
                                mBonusItem.mCurrentSubLanguage, getActivity()));
                    }
                    mLanguageWindow.dismiss();
                }
            });
            gridView.setAdapter(adapter);
        } else {
            // Lists qualities 1 and 2, and adds 3 only when mUserDefinition is 2. List position p
            // corresponds to quality p+1.
            ArrayList<String> list = new ArrayList<String>();
            list.add(UiUtils.getQualityString(1));
            list.add(UiUtils.getQualityString(2));
            if (mBonusItem.mUserDefinition == 2) {
                list.add(UiUtils.getQualityString(3));
            }
            ((TextView) content.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.quality));

            gridView.setNumColumns(1);

            String qualToSelect = UiUtils.getQualityString(mBonusItem.mCurrentQuality);
            QualityAdapter adapter = new QualityAdapter(list, getActivity(),
                    qualToSelect, mBonusItem.mUserDefinition == 2,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int position = (int) v.getTag();
                            // Without the third quality, a tap on position 2 is ignored and the
                            // popup stays open.
                            if (mBonusItem.mUserDefinition != 2 && position == 2) {
                                return;
                            }
                            mLanguageWindow.dismiss();
                            // Reselecting the current quality closes the popup and changes
                            // nothing. For example, position 1 while the quality is 2.
                            if ((position + 1) == mBonusItem.mCurrentQuality) {
                                return;
                            }
                            // Download state 1 triggers a warning before the change, because
                            // onQualityChange cancels the download in that state.
                            if (mBonusItem.getDownloadState() == 1) {
                                PopupInfo toShow = new PopupInfo();
                                toShow.mPositiveId = StringManager.ID.continue_on;
                                toShow.mNegativeId = StringManager.ID.cancel;
                                toShow.mHeaderId = StringManager.ID.download;
                                toShow.mBodyIds.add(StringManager.ID.change_quality_warning);
                                toShow.mBodyParts.add(mBonusItem.mTitle);
                                toShow.mBodyParts.add(mBonusItem.mTitle);
                                ((PMMainActivity) getActivity()).gotoPopup(toShow, false, null, null, new OnPopupClickListener() {
                                    @Override
                                    public void onClick() {
                                        onQualityChange(position);
                                    }
                                }, false);
                            } else {
                                onQualityChange(position);
                            }

                        }
                    });
            gridView.setAdapter(adapter);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Centers the popup using the screen size. For example, a 1080 pixel wide screen and a 600
        // pixel wide popup give x = 240.
        int width = (metrics.widthPixels - mLanguageWindow.getWidth()) / 2;
        int height = (metrics.heightPixels - mLanguageWindow.getHeight()) / 2;
        mLanguageWindow.showAtLocation(getView(), Gravity.NO_GRAVITY, width, height);
    }

    /**
     * Closes the selector popup if it is open and hides the options panel behind it.
     */
    private void hideMenu() {
        if (mLanguageWindow != null) {
            if (mLanguageWindow.isShowing()) {
                mLanguageWindow.dismiss();
            }
        }
        getView().findViewById(R.id.popup_background).setVisibility(View.GONE);
    }

    /**
     * Stores the mode first, because both the runnable and the audio click handler read
     * mAudioState.
     */
    private void showMenu(int state) {
        mAudioState = state;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The regular and download modes differ only in the download-continue button. Both
                // show the download quality and the download audio language.
                if (mAudioState == OPTIONS_REGULAR) {
                    getView().findViewById(R.id.download_continue_clickable).setVisibility(View.GONE);
                    getView().findViewById(R.id.stream_continue_clickable).setVisibility(View.GONE);
                    getView().findViewById(R.id.quality_container).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.stream_quality_container).setVisibility(View.GONE);
                    getView().findViewById(R.id.delete_clickable).setVisibility(View.VISIBLE);

                    (((TextView) getView().findViewById(R.id.audio_selector))).setText(StringManager.getTranslationForLanguage(mBonusItem.mCurrentAudioLanguage, getActivity()));
                } else if (mAudioState == OPTIONS_DOWNLOAD) {
                    getView().findViewById(R.id.download_continue_clickable).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.stream_continue_clickable).setVisibility(View.GONE);
                    getView().findViewById(R.id.quality_container).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.stream_quality_container).setVisibility(View.GONE);
                    getView().findViewById(R.id.delete_clickable).setVisibility(View.VISIBLE);

                    (((TextView) getView().findViewById(R.id.audio_selector)))
                            .setText(StringManager.getTranslationForLanguage(mBonusItem.mCurrentAudioLanguage, getActivity()));

                } else if (mAudioState == OPTIONS_STREAM) {
                    // Stream mode swaps in the streaming quality row, hides delete and shows the
                    // streaming audio language.
                    getView().findViewById(R.id.download_continue_clickable).setVisibility(View.GONE);
                    getView().findViewById(R.id.stream_continue_clickable).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.quality_container).setVisibility(View.GONE);
                    getView().findViewById(R.id.stream_quality_container).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.delete_clickable).setVisibility(View.GONE);

                    (((TextView) getView().findViewById(R.id.audio_selector)))
                            .setText(StringManager.getTranslationForLanguage(mBonusItem.getCurrentStreamingAudioLanguage(), getActivity()));
                }
                // The panel's backdrop is what makes it visible. Tapping it calls hideMenu.
                getView().findViewById(R.id.popup_background).setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Receives download details from RetrieveDownloadInfo. It selects the video matching
     * mCurrentQuality, stores the details on the item and then runs the action recorded in mInfo.
     */
    @Override
    public void onSuccess(final ProductDetails details, int infoType) {
        mDetails = details;
        // Quality 1 uses the low video, 2 the standard video and 3 the high video. Any other value
        // keeps mVideo as delivered.
        if (mBonusItem.mCurrentQuality == 1) {
            mDetails.mVideo = mDetails.mLowVideo;
        } else if (mBonusItem.mCurrentQuality == 2) {
            mDetails.mVideo = mDetails.mStandardVideo;
        } else if (mBonusItem.mCurrentQuality == 3) {
            mDetails.mVideo = mDetails.mHighVideo;
        }
        // mDetails is stored before this check, so the details are kept even when the fragment has
        // no activity.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Missing video or track shows content-unavailable. The early return skips the
                // mInfo reset, so the pending action stays recorded.
                if (details.mVideo == null
                        || details.mTrack == null) {

                    PMMainActivity pmActivity = (PMMainActivity) activity;
                    pmActivity.hideLoadingOverlay();
                    PopupInfo content_unavailable = new PopupInfo();
                    content_unavailable.mHeaderId = StringManager.ID.content_not_found;
                    content_unavailable.mBodyIds.add(StringManager.ID.content_unavailable);
                    content_unavailable.mPositiveId = StringManager.ID.ok;
                    pmActivity.gotoPopup(content_unavailable, false, null, null, null);
                    return;
                }
                // The details are saved on the item and persisted before any pending action reads
                // them.
                mBonusItem.setDownloadDetails(mDetails);
                DataManager.cacheContentLists(getActivity());

                stateUi();

                ((PMMainActivity) activity).hideLoadingOverlay();

                // Resumes the action whose prerequisites were missing when the user tapped.
                if (mInfo == INFO_DOWNLOAD) {
                    startDownload(false);
                } else if (mInfo == INFO_DOWNLOAD_CONFIRM) {
                    confirmDownload();
                } else if (mInfo == INFO_DOWNLOAD_CHECK) {
                    checkDownload();
                } else if (mInfo == INFO_LANGUAGE) {
                    languageChange();
                } else if (mInfo == INFO_QUALITY) {
                    DataManager.cacheContentLists(activity);
                    if (mBonusItem.getDownloadState() == 1) {
                        ContentManager.getInstance().cancelDownload(getActivity(), mBonusItem);
                    }
                    stateUi();

                }
                // Cleared so that a later retrieval without an action only refreshes the buttons.
                mInfo = INFO_DEFAULT;
            }
        });
    }

    /**
     * Returns true when it consumed the back press. The popup is closed before the options panel,
     * so one press closes one layer.
     */
    public boolean onBackPressed() {
        if (mLanguageWindow != null) {
            if (mLanguageWindow.isShowing()) {
                mLanguageWindow.dismiss();
                return true;
            }
        }
        if (getView().findViewById(R.id.popup_background).getVisibility() == View.VISIBLE) {
            hideMenu();
            return true;
        }
        return false;
    }

    /**
     * Maps list positions 0, 1 and 2 to qualities 1, 2 and 3 and updates the label. It then
     * selects the matching video, or fetches details with INFO_QUALITY when that video is not
     * available yet.
     */
    private void onQualityChange(final int qualitySelection) {
        if (qualitySelection == 0) {
            mBonusItem.mCurrentQuality = 1;
            ((TextView) getView().findViewById(R.id.quality_selector)).setText(
                    UiUtils.getQualityString(mBonusItem.mCurrentQuality));
            // The early return hands the rest to onSuccess, which caches, cancels and refreshes in
            // the same way as the lines below.
            if (mDetails == null || mDetails.mLowVideo == null) {
                mInfo = INFO_QUALITY;
                ((PMMainActivity) getActivity()).showLoadingOverlay();
                new RetrieveDownloadInfo().execute(getActivity(), mBonusItem, this, this);
                return;
            } else {
                mDetails.mVideo = mDetails.mLowVideo;
            }
        } else if (qualitySelection == 1) {
            mBonusItem.mCurrentQuality = 2;
            ((TextView) getView().findViewById(R.id.quality_selector)).setText(
                    UiUtils.getQualityString(mBonusItem.mCurrentQuality));
            if (mDetails == null || mDetails.mStandardVideo == null) {
                mInfo = INFO_QUALITY;
                ((PMMainActivity) getActivity()).showLoadingOverlay();
                new RetrieveDownloadInfo().execute(getActivity(), mBonusItem, this, this);
                return;
            } else {
                mDetails.mVideo = mDetails.mStandardVideo;
            }
        } else if (qualitySelection == 2) {
            mBonusItem.mCurrentQuality = 3;
            ((TextView) getView().findViewById(R.id.quality_selector)).setText(
                    UiUtils.getQualityString(mBonusItem.mCurrentQuality));
            if (mDetails == null || mDetails.mHighVideo == null) {
                mInfo = INFO_QUALITY;
                ((PMMainActivity) getActivity()).showLoadingOverlay();
                new RetrieveDownloadInfo().execute(getActivity(), mBonusItem, this, this);
                return;
            } else {
                mDetails.mVideo = mDetails.mHighVideo;
            }
        }
        // Persists the new quality. A download in state 1 is cancelled, and stateUi shows the
        // result.
        DataManager.cacheContentLists(getActivity());
        if (mBonusItem.getDownloadState() == 1) {
            ContentManager.getInstance().cancelDownload(getActivity(), mBonusItem);
        }
        stateUi();
    }

    /**
     * Gates a new download on storage permission and network, then shows a confirmation with
     * title, size and languages whose download button calls startDownload(true).
     */
    private void confirmDownload() {
        if (!checkPermissions()) {
            return;
        }
        ConnectivityManager conMan = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network's state is checked, so any other connection counts as being off
        // Wi-Fi.
        NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Off Wi-Fi with mobile downloads disabled, the download is blocked, and the negative
        // button opens settings.
        if (!netInfo.isConnected() && !DataManager.getMobilePref(getActivity())) {
            PopupInfo blocked = new PopupInfo();
            blocked.mHeaderId = StringManager.ID.download_movie_title;
            blocked.mHeaderPart = mBonusItem.mTitle;
            blocked.mBodyIds.add(StringManager.ID.connect_to_wifi);
            blocked.mBodyParts.add(mBonusItem.mTitle);
            blocked.mNegativeId = StringManager.ID.settings;
            blocked.mPositiveId = StringManager.ID.ok;
            ((PMMainActivity) getActivity()).gotoPopup(blocked, false, null, new OnPopupClickListener() {
                @Override
                public void onClick() {
                    ((PMMainActivity) getActivity()).gotoSettings();
                }
            }, null);
        } else if (!netInfo.isConnected()) {
            // Off Wi-Fi with mobile allowed, a data-rates notice comes first while its display
            // flag is on. Both buttons lead to the same confirmation, and the negative one also
            // turns the notice off.
            if (OptionalDialogDisplayManager.getInstance().getDisplay("pm.CELLULAR_NOTIFICATION")) {
                PopupInfo data_rates = new PopupInfo();
                data_rates.mBodyIds.add(StringManager.ID.data_rates);
                data_rates.mBodyParts.add(mBonusItem.mTitle);
                data_rates.mNegativeId = StringManager.ID.dont_show_me;
                data_rates.mPositiveId = StringManager.ID.continue_on;
                ((PMMainActivity) getActivity()).gotoPopup(data_rates, false, null, new OnPopupClickListener() {
                    @Override
                    public void onClick() {
                        OptionalDialogDisplayManager.getInstance().disableDisplay(getActivity(),
                                "pm.CELLULAR_NOTIFICATION");
                        PopupInfo toShow = new PopupInfo();
                        if (mBonusItem.mCurrentSubLanguage != null) {
                            toShow.mBodyIds.add(StringManager.ID.download_movie_audio_sub);
                        } else {
                            toShow.mBodyIds.add(StringManager.ID.download_movie_just_audio);
                        }
                        toShow.mHeaderPart = mBonusItem.mTitle;
                        toShow.mBodyParts.add(mBonusItem.mTitle);
                        // The size is whole MiB by integer division. For example, 1572864000 bytes
                        // / 1048576 gives 1500.
                        toShow.mBodyParts.add("" + mDetails.calculateBytes(mBonusItem.mCurrentAudioLanguage) / (1024L * 1024));
                        if (mBonusItem.mCurrentSubLanguage != null) {
                            toShow.mBodyParts.add(StringManager.getTranslationForLanguage(mBonusItem.mCurrentSubLanguage, getActivity()));
                        }
                        toShow.mBodyParts.add(StringManager.getTranslationForLanguage(mBonusItem.mCurrentAudioLanguage, getActivity()));
                        toShow.mNegativeId = StringManager.ID.cancel;
                        toShow.mPositiveId = StringManager.ID.download;
                        ((PMMainActivity) getActivity()).gotoPopup(toShow, true, null, null, new OnPopupClickListener() {
                            @Override
                            public void onClick() {
                                startDownload(true);
                            }
                        }, mBonusItem.mMovieId, -1, true);
                    }
                }, new OnPopupClickListener() {
                    @Override
                    public void onClick() {
                        PopupInfo toShow = new PopupInfo();
                        if (mBonusItem.mCurrentSubLanguage != null) {
                            toShow.mBodyIds.add(StringManager.ID.download_movie_audio_sub);
                        } else {
                            toShow.mBodyIds.add(StringManager.ID.download_movie_just_audio);
                        }
                        toShow.mHeaderPart = mBonusItem.mTitle;
                        toShow.mBodyParts.add(mBonusItem.mTitle);
                        toShow.mBodyParts.add("" + mDetails.calculateBytes(mBonusItem.mCurrentAudioLanguage) / (1024L * 1024));
                        if (mBonusItem.mCurrentSubLanguage != null) {
                            toShow.mBodyParts.add(StringManager.getTranslationForLanguage(mBonusItem.mCurrentSubLanguage, getActivity()));
                        }
                        toShow.mBodyParts.add(StringManager.getTranslationForLanguage(mBonusItem.mCurrentAudioLanguage, getActivity()));
                        toShow.mNegativeId = StringManager.ID.cancel;
                        toShow.mPositiveId = StringManager.ID.download;
                        ((PMMainActivity) getActivity()).gotoPopup(toShow, true, null, null, new OnPopupClickListener() {
                            @Override
                            public void onClick() {
                                startDownload(true);
                            }
                        }, mBonusItem.mMovieId, -1, true);
                    }
                });
            } else {
                // With the notice turned off, the confirmation is shown straight away.
                PopupInfo toShow = new PopupInfo();
                if (mBonusItem.mCurrentSubLanguage != null) {
                    toShow.mBodyIds.add(StringManager.ID.download_movie_audio_sub);
                } else {
                    toShow.mBodyIds.add(StringManager.ID.download_movie_just_audio);
                }
                toShow.mHeaderPart = mBonusItem.mTitle;
                toShow.mBodyParts.add(mBonusItem.mTitle);
                toShow.mBodyParts.add("" + mDetails.calculateBytes(mBonusItem.mCurrentAudioLanguage) / (1024L * 1024));
                if (mBonusItem.mCurrentSubLanguage != null) {
                    toShow.mBodyParts.add(StringManager.getTranslationForLanguage(mBonusItem.mCurrentSubLanguage, getActivity()));
                }
                toShow.mBodyParts.add(StringManager.getTranslationForLanguage(mBonusItem.mCurrentAudioLanguage, getActivity()));
                toShow.mNegativeId = StringManager.ID.cancel;
                toShow.mPositiveId = StringManager.ID.download;
                ((PMMainActivity) getActivity()).gotoPopup(toShow, true, null, null, new OnPopupClickListener() {
                    @Override
                    public void onClick() {
                        startDownload(true);
                    }
                }, mBonusItem.mMovieId, -1, true);
            }
        } else {
            // On Wi-Fi the confirmation is shown with no extra notice.
            PopupInfo toShow = new PopupInfo();
            if (mBonusItem.mCurrentSubLanguage != null) {
                toShow.mBodyIds.add(StringManager.ID.download_movie_audio_sub);
            } else {
                toShow.mBodyIds.add(StringManager.ID.download_movie_just_audio);
            }
            toShow.mHeaderPart = mBonusItem.mTitle;
            toShow.mBodyParts.add(mBonusItem.mTitle);
            // In this branch the body parts go title, size, subtitle, then audio.
            toShow.mBodyParts.add("" + mDetails.calculateBytes(mBonusItem.mCurrentAudioLanguage) / (1024L * 1024));
            if (mBonusItem.mCurrentSubLanguage != null) {
                toShow.mBodyParts.add(StringManager.getTranslationForLanguage(mBonusItem.mCurrentSubLanguage, getActivity()));
            }
            toShow.mBodyParts.add(StringManager.getTranslationForLanguage(mBonusItem.mCurrentAudioLanguage, getActivity()));
            toShow.mNegativeId = StringManager.ID.cancel;
            toShow.mPositiveId = StringManager.ID.download;
            ((PMMainActivity) getActivity()).gotoPopup(toShow, true, null, null, new OnPopupClickListener() {
                @Override
                public void onClick() {
                    startDownload(true);
                }
            }, mBonusItem.mMovieId, -1, true);
        }
    }

    /**
     * Applies the same permission and network gates as confirmDownload but shows no confirmation.
     * Passing the gates calls startDownload(false) directly.
     */
    private void checkDownload() {
        if (!checkPermissions()) {
            return;
        }
        ConnectivityManager conMan = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (!netInfo.isConnected() && !DataManager.getMobilePref(getActivity())) {
            PopupInfo blocked = new PopupInfo();
            blocked.mHeaderId = StringManager.ID.download_movie_title;
            blocked.mHeaderPart = mBonusItem.mTitle;
            blocked.mBodyIds.add(StringManager.ID.connect_to_wifi);
            blocked.mBodyParts.add(mBonusItem.mTitle);
            blocked.mNegativeId = StringManager.ID.settings;
            blocked.mPositiveId = StringManager.ID.ok;
            ((PMMainActivity) getActivity()).gotoPopup(blocked, false, null, new OnPopupClickListener() {
                @Override
                public void onClick() {
                    ((PMMainActivity) getActivity()).gotoSettings();
                }
            }, null);
            return;
        }
        // The data-rates notice appears only while its flag is on. Otherwise execution falls
        // through to the download.
        if (!netInfo.isConnected()) {
            if (OptionalDialogDisplayManager.getInstance().getDisplay("pm.CELLULAR_NOTIFICATION")) {
                PopupInfo data_rates = new PopupInfo();
                data_rates.mBodyIds.add(StringManager.ID.data_rates);
                data_rates.mBodyParts.add(mBonusItem.mTitle);
                data_rates.mNegativeId = StringManager.ID.dont_show_me;
                data_rates.mPositiveId = StringManager.ID.continue_on;
                ((PMMainActivity) getActivity()).gotoPopup(data_rates, false, null, new OnPopupClickListener() {
                    @Override
                    public void onClick() {
                        OptionalDialogDisplayManager.getInstance().disableDisplay(getActivity(),
                                "pm.CELLULAR_NOTIFICATION");
                        startDownload(false);
                    }
                }, new OnPopupClickListener() {
                    @Override
                    public void onClick() {
                        startDownload(false);
                    }
                });
                return;
            }
        }
        startDownload(false);
    }

    /**
     * Re-checks permission, then constructs DownloadInitiater with this fragment as the error
     * listener. Creating the object is the only call made here.
     */
    private void startDownload(boolean confirmed) {
        if (!checkPermissions()) {
            return;
        }

        new DownloadInitiater(mBonusItem, getActivity(), this);
    }

    /**
     * Checks only the network, not storage permission, because nothing is written. It then opens
     * the player with the stored streaming URL.
     */
    private void startStreaming() {
        ConnectivityManager conMan = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (!netInfo.isConnected() && !DataManager.getMobilePref(getActivity())) {
            PopupInfo blocked = new PopupInfo();
            blocked.mHeaderId = StringManager.ID.alert;
            blocked.mBodyIds.add(StringManager.ID.connect_to_wifi);
            blocked.mBodyParts.add(mBonusItem.mTitle);
            blocked.mNegativeId = StringManager.ID.settings;
            blocked.mPositiveId = StringManager.ID.ok;
            ((PMMainActivity) getActivity()).gotoPopup(blocked, false, null, new OnPopupClickListener() {
                @Override
                public void onClick() {
                    ((PMMainActivity) getActivity()).gotoSettings();
                }
            }, null);
            return;
        }

        ((PMMainActivity) getActivity()).gotoPlayer(mBonusItem, -1,
                mBonusItem.mStreamingUrl);
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE. When it is missing, a popup either exits the activity or
     * requests read and write access with code 0, and false is returned, so the caller stops and
     * the user must tap again after granting.
     */
    private boolean checkPermissions() {
        int perm = ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );

        if (perm != PackageManager.PERMISSION_GRANTED) {
            PopupInfo permission = new PopupInfo();
            permission.mBodyIds.add(StringManager.ID.single_permission);
            permission.mNegativeId = StringManager.ID.exit;
            permission.mPositiveId = StringManager.ID.ok;
            ((PMMainActivity) getActivity()).gotoPopup(permission, false, null, new OnPopupClickListener() {
                @Override
                public void onClick() {
                    getActivity().finish();
                }
            }, new OnPopupClickListener() {
                @Override
                public void onClick() {
                    String[] permission = new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                    requestPermissions(permission, 0);
                }
            }, false);
            return false;
        }
        return true;
    }

    /**
     * Uses the current view. Callers run after onCreateView, when getView() returns the inflated
     * layout.
     */
    private void stateUi() {
        stateUi(getView());
    }

    /**
     * Button visibility comes from UiUtils.setupDetailsRights, given the item and the
     * "pm.STREAMING_ENABLED" preference.
     */
    private void stateUi(View max) {
        boolean streaming = DataManager.getBooleanPreference(getActivity(), "pm.STREAMING_ENABLED");
        UiUtils.setupDetailsRights(max, mBonusItem, streaming);

    }

    /**
     * Network errors are handled the same way as exceptions.
     */
    @Override
    public void networkError(ApiRequest apiRequest, Exception e) {
        failedWithException(apiRequest, e);
    }

    /**
     * Runs when streaming finds no usable track and through the listener interfaces. It hides the
     * overlay and shows content-unavailable with only an OK button.
     */
    @Override
    public void dataMissing() {
        ((PMMainActivity) getActivity()).hideLoadingOverlay();
        PopupInfo content_unavailable = new PopupInfo();
        content_unavailable.mHeaderId = StringManager.ID.content_not_found;
        content_unavailable.mBodyIds.add(StringManager.ID.content_unavailable);
        content_unavailable.mPositiveId = StringManager.ID.ok;
        ((PMMainActivity) getActivity()).gotoPopup(content_unavailable, false, null, null, null);
    }
}
