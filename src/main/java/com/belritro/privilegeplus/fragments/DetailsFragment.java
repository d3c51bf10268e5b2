package com.belritro.privilegeplus.fragments;

import android.Manifest;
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
import android.util.Log;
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
import com.belritro.privilegeplus.network.data.MovieItem;
import com.belritro.privilegeplus.network.data.ProductTrack;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.MovieMetadataRequest;
import com.belritro.privilegeplus.network.requests.RedeemParentProductsRequest;
import com.belritro.privilegeplus.network.requests.StreamingParentProductRequest;
import com.belritro.privilegeplus.retrieval.RetrieveDownloadInfo;
import com.belritro.privilegeplus.ui.UiUtils;

import java.util.ArrayList;

/**
 * This fragment handles viewing a detailed description of a movie and the ability to perform actions on
 * it. It can be in certain states that affect the actions that are allowed. The state for the fragment
 * is supplied in the arguments bundle.
 */
public class DetailsFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener, DownloadInfoListener, OnDownloadError{

    /**
     * These are the values for the DETAILS_STATE argument. Only the regular state fetches download
     * information after metadata and sends a redeem request to the server.
     */
    public static final String DETAILS_STATE = "pm.DETAILS_STATE";
    public static final String MOVIE_ID = "pm.MOVIE_ID";
    public static final int DETAILS_STATE_REGULAR = 0;
    public static final int DETAILS_STATE_FORCED_REDEEM = 1;
    public static final int DETAILS_STATE_FORCED_SELECTED = 2;
    public static final int DETAILS_STATE_POOL_REDEEM = 3;
    public static final int DETAILS_STATE_FEATURE_VIEW = 4;

    private MovieItem mMovieItem = null;
    private MovieMetadataRequest.Response mResponseData = null;
    private ProductDetails mDetails = null;
    private int mState = 0;
    private PopupWindow mLanguageWindow;
    /**
     * This records which list the shared popup shows, as one of the WINDOW_ values. It stays set
     * after the popup closes.
     */
    private int mWindowState = -1;
    /**
     * This records which options menu variant is open, as one of the OPTIONS_ values.
     * OPTIONS_STREAM makes audio picks change only the streaming language.
     */
    private int mAudioState = -1;
    /**
     * This holds the action to resume when RetrieveDownloadInfo calls onSuccess. It is one of the
     * INFO_ values and goes back to INFO_DEFAULT afterwards.
     */
    private int mInfo = INFO_DEFAULT;
    /**
     * This is false only while a manifest for playing a downloaded title is pending.
     */
    private boolean mStartStreaming = true;

    private static final int INFO_DEFAULT = 0;
    private static final int INFO_DOWNLOAD = 1;
    private static final int INFO_LANGUAGE = 2;
    private static final int INFO_QUALITY = 3;
    private static final int INFO_DOWNLOAD_CHECK = 4;
    private static final int INFO_DOWNLOAD_CONFIRM = 5;

    private static final int WINDOW_AUDIO = 0;
    private static final int WINDOW_SUB = 1;
    private static final int WINDOW_QUALITY = 2;

    private static final int OPTIONS_REGULAR = 0;
    private static final int OPTIONS_DOWNLOAD = 1;
    private static final int OPTIONS_STREAM = 2;


    /**
     * These are indices into mMovieItem.mAudioLanguages: the last committed download language and
     * the one last picked in the list.
     */
    private int mOldLanguage;
    private int mNewLanguage;
    public static final String OLD_LANGUAGE = "pm.OLD_LANGUAGE";
    public static final String NEW_LANGUAGE = "pm.NEW_LANGUAGE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_details, null);

        // The state is read once per view creation. A successful redeem rewrites the argument, so
        // later views start in the regular state.
        mState = getArguments().getInt(DETAILS_STATE, DETAILS_STATE_REGULAR);

        // Display the shadow under the header
        ((PMMainActivity)getActivity()).showShadow();

        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

        v.findViewById(R.id.delete_clickable).setOnClickListener(this);
        v.findViewById(R.id.download_movie_clickable).setOnClickListener(this);
        v.findViewById(R.id.redeem_clickable).setOnClickListener(this);
        v.findViewById(R.id.downloading_progress).setOnClickListener(this);
        v.findViewById(R.id.paused_progress).setOnClickListener(this);
        v.findViewById(R.id.options_button).setOnClickListener(this);
        v.findViewById(R.id.progressive_play_clickable).setOnClickListener(this);
        v.findViewById(R.id.play_clickable).setOnClickListener(this);
        v.findViewById(R.id.movie_poster_image).setOnClickListener(this);
        v.findViewById(R.id.stream_clickable).setOnClickListener(this);
        v.findViewById(R.id.popup_background).setOnClickListener(this);
        v.findViewById(R.id.menu_popup).setOnClickListener(this);
        v.findViewById(R.id.download_continue_clickable).setOnClickListener(this);
        v.findViewById(R.id.stream_continue_clickable).setOnClickListener(this);

        ((Button)v.findViewById(R.id.stream_clickable)).setText(StringManager.getString(StringManager.ID.stream));
        ((Button)v.findViewById(R.id.redeem_clickable)).setText(StringManager.getString(StringManager.ID.redeem));
        ((Button)v.findViewById(R.id.download_movie_clickable)).setText(StringManager.getString(StringManager.ID.download));
        ((TextView)v.findViewById(R.id.delete_clickable)).setText(StringManager.getString(StringManager.ID.delete));
        ((TextView)v.findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(StringManager.ID.downloading));
        ((TextView)v.findViewById(R.id.paused_progress_text)).setText(StringManager.getString(StringManager.ID.paused));
        ((Button)v.findViewById(R.id.options_button)).setText(StringManager.getString(StringManager.ID.options));
        ((Button)v.findViewById(R.id.play_clickable)).setText(StringManager.getString(StringManager.ID.play));
        ((TextView)v.findViewById(R.id.download_continue_clickable)).setText(StringManager.getString(StringManager.ID.continue_on));
        ((TextView)v.findViewById(R.id.stream_continue_clickable)).setText(StringManager.getString(StringManager.ID.continue_on));

        v.findViewById(R.id.title_text).setSelected(true);

        v.findViewById(R.id.sub_selector).setOnClickListener(this);
        v.findViewById(R.id.audio_selector).setOnClickListener(this);
        v.findViewById(R.id.quality_selector).setOnClickListener(this);

        // Both forced states disable the drawer, and nothing in this class enables it again.
        if (mState == DETAILS_STATE_FORCED_REDEEM || mState == DETAILS_STATE_FORCED_SELECTED) {
            ((PMMainActivity)getActivity()).disableDrawer();
        }

        return v;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Fetch the movie item to display. Check to make sure it exists
        int movieId = this.getArguments().getInt(MOVIE_ID);
        mMovieItem = (MovieItem)DataManager.getItem(movieId);

        // Without the item, the rest of onResume is skipped and the view keeps its inflated
        // defaults.
        if (null == mMovieItem) {
            return;
        }

        // Check the quality values of the item to set properly
        if (mMovieItem.mUserDefinition == 2) {
            ((TextView)getView().findViewById(R.id.stream_quality_selector)).setText(UiUtils.getQualityString(4));
        } else {
            //Don't stream SD
            ((TextView)getView().findViewById(R.id.stream_quality_selector)).setText(UiUtils.getQualityString(2));
        }

        // Update analytics
        AnalyticsManager.getInstance().navMovieDetails(getActivity(), movieId);

        // Determine the size of the dialog that will be shown
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int heightOffset = 0;

        if (UiUtils.isSmallDevice()) {
            // Despite its name, this value is the popup window's height. It is 275 px on small
            // devices and the language_selector_height dimension otherwise.
            heightOffset = 275;

            // Width is fixed on smaller devices
            ViewGroup.LayoutParams params = getView().findViewById(R.id.stream_clickable).getLayoutParams();
            // One LayoutParams object is shared by all six views below, so changing it later
            // changes every one of them.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            getView().findViewById(R.id.stream_clickable).setLayoutParams(params);
            getView().findViewById(R.id.download_movie_clickable).setLayoutParams(params);
            getView().findViewById(R.id.progress_holder).setLayoutParams(params);
            getView().findViewById(R.id.play_clickable).setLayoutParams(params);
            getView().findViewById(R.id.redeem_clickable).setLayoutParams(params);
            getView().findViewById(R.id.options_button).setLayoutParams(params);

            ((TextView)getView().findViewById(R.id.paused_progress_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_details_progress_text_size));
            ((TextView)getView().findViewById(R.id.downloading_progress_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_details_progress_text_size));
        } else {
            heightOffset = getResources().getDimensionPixelSize(R.dimen.language_selector_height);
        }


        // Initialise popup window for language selector
        View popup = LayoutInflater.from(getActivity()).inflate(R.layout.view_language_selector, null);
        // The width comes from a dimension and the height from heightOffset. One window is reused
        // for the audio, subtitle and quality lists.
        mLanguageWindow = new PopupWindow(popup, getResources().getDimensionPixelSize(R.dimen.language_selector_width), heightOffset);

        // Update the subtitle text
        if (null == mMovieItem.mCurrentSubLanguage) {
            ((TextView)getView().findViewById(R.id.sub_selector)).setText(StringManager.getString(StringManager.ID.off));
        } else {
            ((TextView)getView().findViewById(R.id.sub_selector)).setText(StringManager.getTranslationForLanguage(mMovieItem.mCurrentSubLanguage, getActivity()));
        }

        // If the item is for an SD product but we think it has a high def cached movie, remove the movie
        if (mMovieItem.mUserDefinition == 1 && mMovieItem.mCurrentQuality == 3) {
            mMovieItem.mCurrentQuality = 2;
            ContentManager.getInstance().cancelDownload(getActivity(), mMovieItem);
        }

        // Update the quality text
        ((TextView)getView().findViewById(R.id.quality_selector)).setText(UiUtils.getQualityString(mMovieItem.mCurrentQuality));

        // See if we can find the current audio language on the list of available languages
        int countryIndex = mMovieItem.mAudioLanguages.indexOf(mMovieItem.mCurrentAudioLanguage);
        // indexOf returns -1 when the current language is not listed. mOldLanguage then keeps its
        // earlier value, which is 0 on a new fragment.
        if (countryIndex != -1) {
            mOldLanguage = countryIndex;
        }

        // See if we've come back from the language list
        int returnOldLanguage = this.getArguments().getInt(OLD_LANGUAGE, -1);
        // onDestroyView always writes both keys, so after the first view teardown they are
        // present. -1 only means no view of this fragment has been torn down yet.
        int returnNewLanguage = this.getArguments().getInt(NEW_LANGUAGE, -1);

        // Update with the new language if we've come back
        if (returnOldLanguage != -1) {
            mOldLanguage = returnOldLanguage;
        }
        if (returnNewLanguage != -1) {
            mNewLanguage = returnNewLanguage;
        }

        // Setup the UI state for viewing
        stateUi();

        // See if we have a cached metadata set
        MovieMetadataRequest.Response response = DataManager.getCachedMetaData(getActivity(), mMovieItem.mMovieId);
        if (null == response || response.needUpdatedMetaData(getActivity())) {
            // We don't have a cached set or it needs replacing. Send a new request
            ((PMMainActivity)getActivity()).showLoadingOverlay();
            MovieMetadataRequest request = new MovieMetadataRequest(getActivity(), mMovieItem.mMovieId, LocationHelper.getLanguageForLocale(getActivity()));
            request.mResponseListener = this;
            NetworkManager.getInstance().queueNetworkRequest(request);
        } else {
            // We have a set already available
            mResponseData = response;
            // This path does not start RetrieveDownloadInfo. That only follows a network metadata
            // response, so until then mDetails stays null and each action fetches it on demand.
            processMetaData();
        }

        // Register for download updates
        getActivity().registerReceiver(mDownloadUpdateReceiver, new IntentFilter("DOWNLOAD_UPDATE"));
    }

    /**
     * This undoes onResume. The download receiver registered there is removed here, and the two
     * calls must stay paired, because unregistering a receiver that is not registered throws
     * IllegalArgumentException. An open popup is dismissed so it does not outlive the screen.
     */
    @Override
    public void onPause() {
        // Unregister download updates. onResume registers only when the movie item was found
        if (null != mMovieItem) {
            getActivity().unregisterReceiver(mDownloadUpdateReceiver);
        }

        // Close any open windows
        if (null != mLanguageWindow && mLanguageWindow.isShowing()) {
            mLanguageWindow.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Save the values in the arguments so the fragment can restart with them
        getArguments().putInt(OLD_LANGUAGE, mOldLanguage);
        getArguments().putInt(NEW_LANGUAGE, mNewLanguage);
        super.onDestroyView();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean success = true;
        // An empty result array leaves success true, so the activity stays open when no results
        // come back.
        for (int response : grantResults) {
            if (response != PackageManager.PERMISSION_GRANTED) {
                success = false;
            }
        }
        if (!success) {
            getActivity().finish();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void failedWithException(ApiRequest originalRequest, Exception ex) {
        // Make sure the activity is still valid
        if (null != getActivity()) {
            if (originalRequest instanceof MovieMetadataRequest) {
                // A metadata request has failed. See if we have a cached copy of the results
                MovieMetadataRequest.Response response = DataManager.getCachedMetaData(getActivity(), ((MovieMetadataRequest) originalRequest).mMovieId);
                // The cached copy is used even if it is stale, so the details still appear when
                // the refresh fails. Returning here skips the generic error popup.
                if (null != response) {
                    try {
                        // Process and display the metadata
                        mResponseData = response;
                        processMetaData();
                        ((PMMainActivity)getActivity()).hideLoadingOverlay();
                    } catch (Exception e) {
                    }
                    // Return so we don't hit the other failure handlers
                    return;
                }
            } else if (mWindowState == WINDOW_AUDIO) {
                // We've requested a language change. Go back to the previous language
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMovieItem.mCurrentAudioLanguage = mMovieItem.mAudioLanguages.get(mOldLanguage);
                        DataManager.cacheContentLists(getActivity());
                        ((TextView)getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(mMovieItem.mCurrentAudioLanguage, getActivity()));
                    }
                });
            }

            if (null != getActivity()) {
                // Display a generic error to the user
                ((PMMainActivity) getActivity()).handleNetworkExceptionFailure(ex);
            }
        }
    }

    private void processMetaData() {
        // No parameters supplied. Use the fragment's own view
        processMetaData(getView());
    }

    /**
     * The work is posted to the UI thread, so it may run after the view is gone. v is captured at
     * call time and checked inside. mResponseData and mMovieItem must be set before the call.
     */
    private void processMetaData(final View v) {
        if (null == getActivity()) {
            return;
        }
        // Run on the ui thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Check we can access the activity
                if (null != getActivity() && !getActivity().isFinishing()) {
                    // Check the supplied view is valid
                    if (v == null) {
                        return;
                    }

                    // Load the movie poster
                    ImageView iv = (ImageView) v.findViewById(R.id.movie_poster_image);
                    iv.setTag(0);
                    String url = "";
                    if (mResponseData.mPackShots.size() > 0) {
                        url = mResponseData.mPackShots.get(0).mPackShotUrl;
                    }
                    ImageLoader.queueImageRequest(getActivity(), iv, null, 0, url, mMovieItem.mMovieId);

                    // Populate the various string labels
                    ((TextView) v.findViewById(R.id.synopsis_title_text)).setText(StringManager.getString(StringManager.ID.synopsis));
                    ((TextView) v.findViewById(R.id.genre_title_text)).setText(StringManager.getString(StringManager.ID.genre));
                    ((TextView) v.findViewById(R.id.released_title_text)).setText(StringManager.getString(StringManager.ID.release_date));
                    ((TextView) v.findViewById(R.id.duration_title_text)).setText(StringManager.getString(StringManager.ID.duration));
                    ((TextView) v.findViewById(R.id.rating_title_text)).setText(StringManager.getString(StringManager.ID.rating));
                    ((TextView) v.findViewById(R.id.cast_title_text)).setText(StringManager.getString(StringManager.ID.cast_and_crew));

                    // Populate the text results
                    ((TextView) v.findViewById(R.id.title_text)).setText(mResponseData.mMovieName);
                    ((TextView) v.findViewById(R.id.year_text)).setText(mResponseData.mYear+"");
                    ((TextView) v.findViewById(R.id.rating_text)).setText(mResponseData.mRating);
                    ((TextView) v.findViewById(R.id.duration_text)).setText(mResponseData.mDuration);
                    ((TextView) v.findViewById(R.id.synopsis_text)).setText(mResponseData.mLongSynopsis);
                    ((TextView) v.findViewById(R.id.copyright_text)).setText(mResponseData.mCopyRight);

                    // If we have any listed genres, combine them into a comma delimited set of strings
                    if (mMovieItem.mGenres.size() > 0) {
                        StringBuilder genreText = new StringBuilder();
                        for (int i = 0; i < mMovieItem.mGenres.size(); i++) {
                            genreText.append(mMovieItem.mGenres.get(i).mLocalizedTitle);
                            genreText.append(", ");
                        }

                        // This drops the trailing ", " left by the loop, so "Drama, Comedy, "
                        // becomes "Drama, Comedy". The branch is reached only with at least one
                        // genre, and genre_text is made visible only here.
                        genreText = new StringBuilder(genreText.substring(0, genreText.length() - 2));

                        ((TextView) v.findViewById(R.id.genre_text)).setText(genreText.toString());
                        v.findViewById(R.id.genre_text).setVisibility(View.VISIBLE);
                    }

                    // Append the name of the first director found
                    String directorString = StringManager.getString(StringManager.ID.director) + ": ";
                    for (MovieMetadataRequest.Response.CrewMember crewMember : mResponseData.mCrewMembers) {
                        // The match on "Director" is exact and case-sensitive, and only the first
                        // match is used. With none, the label is shown alone.
                        if (0 == crewMember.mRole.compareTo("Director")) {
                            directorString = directorString + crewMember.mName;
                            break;
                        }
                    }
                    ((TextView) v.findViewById(R.id.director_text)).setText(directorString);

                    // Combine the cast names into a comma delimited set of strings
                    StringBuilder castString = new StringBuilder(StringManager.getString(StringManager.ID.starring) + ": ");
                    for (MovieMetadataRequest.Response.CastMember castMember : mResponseData.mCastMembers) {
                        castString.append(castMember.mName);
                        castString.append(", ");
                    }
                    // This removes the trailing ", ". With no cast members, the two characters
                    // removed are the ": " after the label.
                    castString = new StringBuilder(castString.substring(0, castString.length() - 2));

                    ((TextView) v.findViewById(R.id.starring_text)).setText(castString.toString());

                    // Check if there is a valid trailer url otherwise hide the play icon
                    if (mResponseData == null || mResponseData.mTrailers == null || mResponseData.mTrailers.size() == 0) {
                        v.findViewById(R.id.trailer_launch_icon).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void receivedResponse(ApiRequest originalRequest, final ApiRequest.ApiResponse response) {
        // Make sure the main activity is still valid
        if (null == getActivity()) {
            return;
        }

        // Check the response code.
        if (10000 <= response.mResponseCode && response.mResponseCode <= 19999) {		// Successful response.
            if (response instanceof MovieMetadataRequest.Response) {
                // We've received updated metadata
                mResponseData = (MovieMetadataRequest.Response) response;

                // Make sure the activity is still valid.
                if (null != getActivity()) {
                    // Cache the data then process it
                    DataManager.cacheMetaData(getActivity(), mResponseData, mMovieItem.mMovieId);
                    processMetaData();

                    // Forced states skip RetrieveDownloadInfo, so the overlay shown in onResume is
                    // hidden here. In the regular state, onSuccess hides it once the download
                    // details arrive.
                    if (mState != DETAILS_STATE_REGULAR) {
                        // If we're in a forced state, stop the loader. We don't need to fetch download data
                        ((PMMainActivity)getActivity()).hideLoadingOverlay();
                    } else {
                        // Start fetching the latest download information
                        new RetrieveDownloadInfo().execute(getActivity(), mMovieItem, this, this);
                    }
                }
            } else if (response instanceof RedeemParentProductsRequest.Response) {
                RedeemParentProductsRequest.Response responseResult = (RedeemParentProductsRequest.Response) response;

                // Only the first sub-response is inspected. Its code is copied into the outer
                // response because the shared handler reads mResponseCode from there.
                if (responseResult.mResponses.get(0).mResponseCode > 19999) {
                    // Some kind of problem happened. Re-assign the error code and let the default system handle it
                    response.mResponseCode = responseResult.mResponses.get(0).mResponseCode;
                    ((PMMainActivity)getActivity()).handleNetworkApiResponse(originalRequest, response);
                    return;
                }

                // Cache the quality code we've purchased
                final int quality = responseResult.mResponses.get(0).mDefinition;

                // Handle the successful result on the ui thread
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update the credits count then set the movie as redeemed in the movie item and dm
                        ((PMMainActivity)getActivity()).updateCreditCount(-1);
                        DataManager.redeemMovie(mMovieItem, quality, getActivity());
                        mMovieItem.mRedeemed = true;

                        if (mMovieItem.mUserDefinition == 2) {
                            ((TextView)getView().findViewById(R.id.stream_quality_selector)).setText(UiUtils.getQualityString(4));
                        } else {
                            //Don't stream SD
                            ((TextView)getView().findViewById(R.id.stream_quality_selector)).setText(UiUtils.getQualityString(2));
                        }

                        // Return to the standard state
                        DetailsFragment.this.getArguments().putInt(DETAILS_STATE, DETAILS_STATE_REGULAR);
                        mState = DETAILS_STATE_REGULAR;

                        // Update the UI accordingly
                        stateUi();
                        ((PMMainActivity)getActivity()).hideLoadingOverlay();

                        // Check the remaining credits total so we can display different information if needed
                        int creditsRemaining = ((PMMainActivity)getActivity()).getAvailableDownloads();
                        // A warning appears only when exactly 1, 3 or 6 credits remain. Any other
                        // count, such as 2 or 5, shows nothing.
                        if (creditsRemaining == 1 ||
                            creditsRemaining == 3 ||
                            creditsRemaining == 6) {
                                // Determine the string to display based on credits remaining
                                StringManager.ID id = (creditsRemaining == 1) ? StringManager.ID.credits_1_left :
                                        (creditsRemaining == 3) ? StringManager.ID.credits_3_left : StringManager.ID.credits_6_left;
                                PopupInfo info = new PopupInfo();
                                info.mHeaderId = StringManager.ID.warning;
                                info.mBodyIds.add(id);
                                info.mPositiveId = StringManager.ID.ok;
                                ((PMMainActivity) DetailsFragment.this.getActivity()).gotoPopup(info, false, null, null, null);
                        }

                    }
                });
            } else if (response instanceof StreamingParentProductRequest.Response) {
                // We've successfully retrieved a streaming data set. Get the tracks
                StreamingParentProductRequest.Response responseResult = (StreamingParentProductRequest.Response)response;
                ArrayList<ProductTrack> tracks = responseResult.mTracks;
                ProductTrack manifestTrack = null;

                // Find the first manifest track in the list
                for (int i = 0; i < tracks.size(); i++) {
                    if (tracks.get(i).mFileType == 11 || tracks.get(i).mFileType == 23) {
                        // remove takes the first matching track out of the list, leaving only the
                        // other tracks. When streaming, that remainder becomes mStreamSubTracks.
                        manifestTrack = tracks.remove(i);
                        break;
                    }
                }

                // If we couldn't find one, let the user know and return
                if (null == manifestTrack) {
                    mStartStreaming = true;
                    dataMissing();
                    return;
                }

                // Otherwise hide the loading overlay
                ((PMMainActivity)getActivity()).hideLoadingOverlay();

                // mStartStreaming is false only while a manifest request for an already downloaded
                // title is pending. The else branch sets it back to true, so the next response
                // streams by default.
                if (mStartStreaming) {
                    // We're going to start streaming. Get the right manifest
                    mMovieItem.mStreamingUrl = manifestTrack.mMovieUrl;
                    mMovieItem.mStreamingExpiration = responseResult.mExpiryDate;
                    mMovieItem.mStreamingId = responseResult.mMovieId;
                    mMovieItem.mStreamSubTracks = tracks;

                    // Start streaming the content
                    startStreaming();
                } else {
                    // We've requested to launch the online player without download. Get the Dash manifest and stream the content
                    mStartStreaming = true;
                    mMovieItem.setDashManifest(manifestTrack);
                    ((PMMainActivity)getActivity()).gotoPlayer(mMovieItem, -1);
                }
            }
        } else {
            // An error occured. Let the handler deal with it
            if (null != getActivity()) {
                ((PMMainActivity) getActivity()).handleNetworkApiResponse(originalRequest, response);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The same button toggles the window: a tap while it is showing only dismisses it.
            // mWindowState has already changed by then.
            case R.id.audio_selector:
                // Display the audio language window
                mWindowState = WINDOW_AUDIO;
                if (null != mLanguageWindow && mLanguageWindow.isShowing()) {
                    mLanguageWindow.dismiss();
                } else {
                    ((PMMainActivity)getActivity()).closeDrawer();
                    setupLanguageWindow();
                }
                break;
            case R.id.delete_clickable:
            case R.id.downloading_progress:
                // Launch the confirmation details dialog
                PopupInfo info = new PopupInfo();
                info.mHeaderId = StringManager.ID.delete;
                info.mHeaderPart = mMovieItem.mTitle;
                info.mBodyIds.add(StringManager.ID.delete_confirm);
                info.mBodyParts.add(mMovieItem.mTitle);
                info.mNegativeId = StringManager.ID.cancel;
                info.mPositiveId = StringManager.ID.delete;
                ((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, new OnPopupClickListener() {
                    @Override
                    public void onClick() {
                        // Cancel the download and refresh the ui
                        ContentManager.getInstance().cancelDownload(getActivity(), mMovieItem);
                        stateUi();
                    }
                });
                break;
            case R.id.download_continue_clickable:
                // Hide the menu first
                hideMenu();

                // Check if we have valid details to start the download
                if(null == mDetails || null == mDetails.mVideo || null == mDetails.mTrack || null == mResponseData){
                    mInfo = INFO_DOWNLOAD_CONFIRM;
                    ((PMMainActivity)getActivity()).showLoadingOverlay();
                    new RetrieveDownloadInfo().execute(getActivity(), mMovieItem, this, this);
                } else {
                    confirmDownload();
                }
                break;
            case R.id.download_movie_clickable:
                showMenu(OPTIONS_DOWNLOAD);
                break;
            case R.id.movie_poster_image:
                // Cancel if we don't have a valid trailer available
                if (null == mResponseData || null == mResponseData.mTrailers || mResponseData.mTrailers.size() == 0) {
                    Log.e("Details Fragment", "No Trailer Available");
                    return;
                }
                // Launch the trailer
                UiUtils.launchTrailer(getActivity(), mResponseData.mTrailers.get(0).mTrailerUrl, mMovieItem.mMovieId);
                break;
            case R.id.options_button:
                showMenu(OPTIONS_REGULAR);
                break;
            case R.id.paused_progress:
                // Check if the download information is valid before starting a download
                if(mDetails == null || mDetails.mVideo == null || mDetails.mTrack == null || mResponseData == null){
                    // Same requirement as the download continue button. Here onSuccess resumes
                    // checkDownload, which skips the size and language prompt.
                    mInfo = INFO_DOWNLOAD_CHECK;
                    ((PMMainActivity)getActivity()).showLoadingOverlay();
                    new RetrieveDownloadInfo().execute(getActivity(), mMovieItem, this, this);
                } else {
                    checkDownload();
                }
                break;
            // Download state 2 plays the local copy, which needs a Dash manifest. Any other state
            // starts the download instead of playing. Here only a null mDetails triggers a fetch,
            // unlike the continue and paused buttons.
            case R.id.play_clickable:
            case R.id.progressive_play_clickable:
                // Check if we should be playing the downloaded version, or whether we need to stream
                if(2 == mMovieItem.getDownloadState()){
                    // The movie is downloaded. If we've got a Dash manifest available, use it, otherwise fetch one
                    if(null != mMovieItem.getDashManifest()) {
                        ((PMMainActivity)getActivity()).gotoPlayer(mMovieItem, -1);
                    }else{
                        // Disable streaming once the response has been retrieved
                        mStartStreaming = false;

                        // Start the network request to retrieve manifest data
                        ((PMMainActivity)getActivity()).showLoadingOverlay();
                        StreamingParentProductRequest request = new StreamingParentProductRequest(getActivity(), mMovieItem.mMovieId);
                        request.mResponseListener = this;
                        NetworkManager.getInstance().queueNetworkRequest(request);
                    }
                } else {
                    // If the player data isn't valid, start fetching it
                    if(mDetails == null){
                        mInfo = INFO_DOWNLOAD;
                        ((PMMainActivity)getActivity()).showLoadingOverlay();
                        new RetrieveDownloadInfo().execute(getActivity(), mMovieItem, this, this);
                    } else {
                        // We have the player data. Start downloading
                        startDownload();
                    }
                }
                break;
            case R.id.popup_background:
                // Hide the track selection menu
                hideMenu();
                break;
            case R.id.quality_selector:
                // Display the quality selection window
                mWindowState = WINDOW_QUALITY;
                if (null != mLanguageWindow && mLanguageWindow.isShowing()) {
                    mLanguageWindow.dismiss();
                } else {
                    ((PMMainActivity)getActivity()).closeDrawer();
                    setupLanguageWindow();
                }
                break;
            case R.id.redeem_clickable:
                // Selection depends on whether or not we are in the basic or force redeem state
                if(mState == DETAILS_STATE_FORCED_REDEEM || mState == DETAILS_STATE_FORCED_SELECTED) {
                    // Make sure to update the redeem list held by the main activity
                    ((PMMainActivity) getActivity()).updateRedeemList(mMovieItem);
                    getActivity().onBackPressed();
                } else {
                    // Basic state. Check that we want to redeem
                    PopupInfo info2 = new PopupInfo();
                    info2.mHeaderId = StringManager.ID.confirm;
                    info2.mBodyIds.add(StringManager.ID.selection_confirmation);
                    info2.mBodyParts.add(mMovieItem.mTitle);
                    info2.mNegativeId = StringManager.ID.cancel;
                    info2.mPositiveId = StringManager.ID.ok;
                    ((PMMainActivity) getActivity()).gotoPopup(info2, false, null, null, new OnPopupClickListener() {
                        @Override
                        public void onClick() {
                            // Fire off a redeem request and show the loading overlay while it's in progress
                            if(null != getActivity()) {
                                ((PMMainActivity) getActivity()).showLoadingOverlay();
                                // The product id joins the movie id and the maximum definition
                                // with a hyphen. For example, movie 123 with definition 2 sends
                                // "123-2".
                                RedeemParentProductsRequest request = new RedeemParentProductsRequest(getActivity(), mMovieItem.mMovieId + "-" + mMovieItem.mMaxDefinition);
                                request.mResponseListener = DetailsFragment.this;
                                NetworkManager.getInstance().queueNetworkRequest(request);
                            }
                        }
                    });
                }
                break;
            case R.id.stream_clickable:
                // Show the options window with the stream option selected
                showMenu(OPTIONS_STREAM);
                break;
            case R.id.stream_continue_clickable:
                // Hide the menu dialog
                hideMenu();

                // Launch a confirmation request
                PopupInfo info3 = new PopupInfo();
                info3.mBodyIds.add(StringManager.ID.stream_warning);
                info3.mHeaderId = StringManager.ID.alert;
                info3.mPositiveId = StringManager.ID.continue_on;
                info3.mNegativeId = StringManager.ID.cancel;
                ((PMMainActivity)getActivity()).gotoPopup(info3, false, null, null, new OnPopupClickListener() {
                    // A stored url is reused only while the item reports it has not expired.
                    // Otherwise a new StreamingParentProductRequest is sent with mStartStreaming
                    // still true, so the response starts streaming.
                    @Override
                    public void onClick() {
                        // The user has requested to click through to streaming
                        if(mMovieItem.mStreamingUrl != null && !mMovieItem.hasExpired()){
                            // If we have a valid streaming url, start streaming with it
                            startStreaming();
                        } else {
                            // Otherwise, fetch a new one from the server with a network request
                            ((PMMainActivity)getActivity()).showLoadingOverlay();
                            StreamingParentProductRequest request = new StreamingParentProductRequest(getActivity(), mMovieItem.mMovieId);
                            request.mResponseListener = DetailsFragment.this;
                            NetworkManager.getInstance().queueNetworkRequest(request);
                        }
                    }
                });
                break;
            case R.id.sub_selector:
                // Display the language selection window
                mWindowState = WINDOW_SUB;
                if (null != mLanguageWindow && mLanguageWindow.isShowing()) {
                    mLanguageWindow.dismiss();
                } else {
                    ((PMMainActivity)getActivity()).closeDrawer();
                    setupLanguageWindow();
                }
                break;
        }
    }

    private void languageChange(){
        // Display a confirmation of a language change containing the new language value
        PopupInfo popupInfo = new PopupInfo();
        popupInfo.mHeaderId = StringManager.ID.download;
        popupInfo.mBodyIds.add(StringManager.ID.language_setting_change);
        popupInfo.mBodyIds.add(StringManager.ID.download_language);
        popupInfo.mNegativeId = StringManager.ID.cancel;
        popupInfo.mPositiveId = StringManager.ID.download;

        final OnPopupClickListener listener = new OnPopupClickListener(){
            @Override
            public void onClick(){
                // Set and store the new language value
                mMovieItem.mCurrentAudioLanguage = mMovieItem.mAudioLanguages.get(mNewLanguage);
                AnalyticsManager.getInstance().changeAudio(getActivity(), mMovieItem.mCurrentAudioLanguage);
                DataManager.cacheContentLists(getActivity());
                // The new language becomes the fallback, so a later cancel or failure reverts to
                // it rather than to the earlier one.
                mOldLanguage = mNewLanguage;

                // Update the UI to reflect the change
                ((TextView)getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(mMovieItem.mCurrentAudioLanguage, getActivity()));
                stateUi();

                // Update the download text and start the download
                ((TextView)getView().findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(StringManager.ID.downloading));
                startDownload();
            }
        };

        // Display the popup
        ((PMMainActivity)getActivity()).gotoPopup(popupInfo, false, null, mNegativeListener, listener, false);
    }

    private void setupLanguageWindow() {

        if (null == mLanguageWindow) {
            return;
        }

        final View v = mLanguageWindow.getContentView();
        GridView grid = (GridView) v.findViewById(R.id.language_grid);
        // Language lists use two columns. The quality branch below switches to one.
        grid.setNumColumns(2);

        // Populate the window based on the current state
        if (mWindowState == WINDOW_AUDIO) {
            // Update the title
            ((TextView) v.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.audio));

            // Update the adapter
            if (mAudioState == OPTIONS_STREAM) {
                grid.setAdapter(new LanguageAdapter(mMovieItem.mAudioLanguages, getActivity(), mMovieItem.getCurrentStreamingAudioLanguage(), mAudClickListener));
            } else {
                grid.setAdapter(new LanguageAdapter(mMovieItem.mAudioLanguages, getActivity(), mMovieItem.mCurrentAudioLanguage, mAudClickListener));
            }
        } else if (mWindowState == WINDOW_SUB) {
            // Update the label
            ((TextView) v.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.subtitle_language));

            // Reset the list of languages and add a null entry to represent the off option
            ArrayList<String> copyList = new ArrayList<>(mMovieItem.mSubtitleLanguages);
            // Prepending to a copy leaves mMovieItem.mSubtitleLanguages unchanged, so its indices
            // sit one below the grid's.
            copyList.add(0, null);

            // Add the list of languages to the view
            grid.setAdapter(new LanguageAdapter(copyList, getActivity(), mMovieItem.mCurrentSubLanguage, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final View contentView = getView();

                    if (contentView == null) {
                        return;
                    }

                    // Get the tag index from the clicked view
                    int index = (Integer) v.getTag();

                    // Update analytics based on whether we have turned subtitles on or off
                    if (index == 0) {
                        // Set the language to null
                        mMovieItem.mCurrentSubLanguage = null;
                        AnalyticsManager.getInstance().changedSubs(getActivity(), "OFF");
                    } else {
                        // Set the subtitle language
                        mMovieItem.mCurrentSubLanguage = mMovieItem.mSubtitleLanguages.get(index - 1);
                        AnalyticsManager.getInstance().changedSubs(getActivity(), mMovieItem.mCurrentSubLanguage);
                    }

                    // Update the data manager
                    DataManager.cacheContentLists(getActivity());

                    // Update the current language text
                    if (mMovieItem.mCurrentSubLanguage == null) {
                        ((TextView) contentView.findViewById(R.id.sub_selector)).setText(StringManager.getString(StringManager.ID.off));
                    } else {
                        ((TextView) contentView.findViewById(R.id.sub_selector)).setText(StringManager.getTranslationForLanguage(mMovieItem.mCurrentSubLanguage, getActivity()));
                    }

                    // Hide the popup window
                    mLanguageWindow.dismiss();
                }
            }));
        } else {
            // Add both the low and standard definition options
            ArrayList<String> qualities = new ArrayList<>();
            qualities.add(UiUtils.getQualityString(1));
            qualities.add(UiUtils.getQualityString(2));

            // Add the high definition option if the user is able to download it
            if (mMovieItem.mUserDefinition == 2) {
                qualities.add(UiUtils.getQualityString(3));
            }

            // Update the title text
            ((TextView) v.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.quality));

            // Use a single wide column for the quality list
            grid.setNumColumns(1);

            // Update the grid adapter
            String current = UiUtils.getQualityString(mMovieItem.mCurrentQuality);
            QualityAdapter adapter = new QualityAdapter(qualities, getActivity(), current, mMovieItem.mUserDefinition == 2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tags are list positions, and position p stands for quality p + 1. So 0, 1
                    // and 2 map to qualities 1, 2 and 3, matching onQualityChange and the equality
                    // check below.
                    final int position = (Integer) v.getTag();

                    // Don't allow the high definition option for standard definition users
                    if (mMovieItem.mUserDefinition != 2) {
                        // Position 2 is ignored unless mUserDefinition is 2, whatever the adapter
                        // lists.
                        if (position == 2) {
                            return;
                        }
                    }

                    // Close the popup window
                    mLanguageWindow.dismiss();

                    // Stop if this is the current quality
                    if (position + 1 == mMovieItem.mCurrentQuality) {
                        // The window is already dismissed, so picking the current quality only
                        // closes it.
                        return;
                    }

                    // Check if we are about to download a new different quality
                    if (mMovieItem.getDownloadState() == 1) {
                        // Display a warning of the action
                        PopupInfo info = new PopupInfo();
                        // Download state 1 means a download at the old quality exists. Confirming
                        // goes on to onQualityChange, which cancels it.
                        info.mPositiveId = StringManager.ID.continue_on;
                        info.mNegativeId = StringManager.ID.cancel;
                        info.mHeaderId = StringManager.ID.download;
                        info.mBodyIds.add(StringManager.ID.change_quality_warning);
                        info.mBodyParts.add(mMovieItem.mTitle);
                        info.mBodyParts.add(mMovieItem.mTitle);

                        // Call the method to change the quality if the user confirms
                        ((PMMainActivity) getActivity()).gotoPopup(info, false, null, null, new OnPopupClickListener() {
                            @Override
                            public void onClick() {
                                onQualityChange(position);
                            }
                        }, false);
                    } else {
                        // Otherwise call the method to update the quality
                        onQualityChange(position);
                    }
                }
            });

            // Update the quality list
            grid.setAdapter(adapter);
        }

        // Determine the position of the popup on screen. Position in the middle
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The popup is centred on the whole display. For example, a 1080 px wide display and a 600
        // px wide window give x = 240. With NO_GRAVITY, x and y are absolute offsets.
        int x = (metrics.widthPixels - mLanguageWindow.getWidth()) / 2;
        int y =  (metrics.heightPixels - mLanguageWindow.getHeight()) / 2;

        // Display the popup
        mLanguageWindow.showAtLocation(getView(), Gravity.NO_GRAVITY, x, y);
    }

    // Handles hiding the current menu
    private void hideMenu() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mLanguageWindow && mLanguageWindow.isShowing()) {
                    mLanguageWindow.dismiss();
                }

                getView().findViewById(R.id.popup_background).setVisibility(View.GONE);
            }
        });
    }

    // Handles showing the current menu
    private void showMenu(final int identifier) {
        // The variant is set before posting, so setupLanguageWindow and mAudClickListener see it
        // even before the menu is drawn.
        mAudioState = identifier;
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Differ the display depending on the incoming identifier
                if (mAudioState == OPTIONS_REGULAR) {
                    // Hide the continue buttons
                    getView().findViewById(R.id.download_continue_clickable).setVisibility(View.GONE);
                    getView().findViewById(R.id.stream_continue_clickable).setVisibility(View.GONE);

                    // Display the quality and delete labels
                    getView().findViewById(R.id.quality_container).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.stream_quality_container).setVisibility(View.GONE);
                    getView().findViewById(R.id.delete_clickable).setVisibility(View.VISIBLE);

                    // Update the current selected language
                    ((TextView) getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(mMovieItem.mCurrentAudioLanguage, getActivity()));
                } else if (mAudioState == OPTIONS_DOWNLOAD) {

                    // Display the download continue button
                    getView().findViewById(R.id.download_continue_clickable).setVisibility(View.VISIBLE);

                    // Hide the stream continue button
                    getView().findViewById(R.id.stream_continue_clickable).setVisibility(View.GONE);

                    // Display the quality and delete labels
                    getView().findViewById(R.id.quality_container).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.stream_quality_container).setVisibility(View.GONE);
                    getView().findViewById(R.id.delete_clickable).setVisibility(View.VISIBLE);

                    ((TextView) getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(mMovieItem.mCurrentAudioLanguage, getActivity()));

                } else if (mAudioState == OPTIONS_STREAM) {

                    // Hide the download continue button
                    getView().findViewById(R.id.download_continue_clickable).setVisibility(View.GONE);

                    // Display the stream continue button
                    getView().findViewById(R.id.stream_continue_clickable).setVisibility(View.VISIBLE);

                    // Hide the quality and delete labels
                    getView().findViewById(R.id.quality_container).setVisibility(View.GONE);
                    getView().findViewById(R.id.stream_quality_container).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.delete_clickable).setVisibility(View.GONE);

                    // Update the selected stream language
                    ((TextView)getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(mMovieItem.getCurrentStreamingAudioLanguage(), getActivity()));

                }

                // The visibility of the popup background is the same for all options
                getView().findViewById(R.id.popup_background).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onSuccess(final ProductDetails productDetails, int quality) {
        // Keep a copy of the product details
        mDetails = productDetails;


        // Update the video type based on the current selected quality
        if(mMovieItem.mCurrentQuality == 1){
            mDetails.mVideo = mDetails.mLowVideo;
        } else if(mMovieItem.mCurrentQuality == 2) {
            mDetails.mVideo = mDetails.mStandardVideo;
        } else if(mMovieItem.mCurrentQuality == 3) {
            mDetails.mVideo = mDetails.mHighVideo;
        }

        if(null == getActivity()){
            return;
        }

        // Launch on the ui thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // productDetails is the same object as mDetails, so the check below sees the video
                // chosen above.
                try {
                    // Check if we have a valid video and video track
                    if (productDetails.mVideo == null || productDetails.mTrack == null) {
                        // Hide the loading overlay and show a notification to the user
                        ((PMMainActivity) getActivity()).hideLoadingOverlay();
                        PopupInfo info = new PopupInfo();
                        info.mHeaderId = StringManager.ID.content_not_found;
                        info.mBodyIds.add(StringManager.ID.content_unavailable);
                        info.mPositiveId = StringManager.ID.ok;
                        ((PMMainActivity) DetailsFragment.this.getActivity()).gotoPopup(info, false, null, null, null);
                        mInfo = INFO_DEFAULT;
                        return;
                    }

                    // Set and store the download details
                    mMovieItem.setDownloadDetails(mDetails);
                    DataManager.cacheContentLists(getActivity());

                    // Update the current state
                    stateUi();
                    ((PMMainActivity) getActivity()).hideLoadingOverlay();

                    // Handle the action based on the current info state
                    if (mInfo == INFO_DOWNLOAD) {
                        startDownload();
                    } else if (mInfo == INFO_DOWNLOAD_CONFIRM) {
                        confirmDownload();
                    } else if (mInfo == INFO_DOWNLOAD_CHECK) {
                        checkDownload();
                    } else if (mInfo == INFO_LANGUAGE) {
                        languageChange();
                    } else if (mInfo == INFO_QUALITY) {
                        // Update the data manager with a cache
                        DataManager.cacheContentLists(getActivity());

                        // Cancel the download if the file was being downloaded at the wrong quality level
                        if (mMovieItem.getDownloadState() == 1) {
                            ContentManager.getInstance().cancelDownload(getActivity(), mMovieItem);
                        }
                        stateUi();
                    }
                } catch (Exception e) {
                }
                // This reset runs after the try block, including after a swallowed exception. The
                // early return for a missing video or track does the same reset itself.
                mInfo = INFO_DEFAULT;
            }
        });
    }

    // Choose the correct behaviour for back press handling depending on the current state
    public boolean onBackPressed() {
        if (null != mLanguageWindow && mLanguageWindow.isShowing()) {
            // The language window is open - close it
            mLanguageWindow.dismiss();
            return true;
        } else if (getView().findViewById(R.id.popup_background).getVisibility() == View.VISIBLE) {
            // The options window is open - close it
            hideMenu();
            return true;
        }

        // Pass the back to the next activity
        return false;
    }


    // Update the quality selection, and set the data manager correspondingly
    private void onQualityChange(int position) {
            // Update the quality value
        if(position == 0){
            // Position p selects quality p + 1. The matching video must exist on mDetails;
            // otherwise product details are fetched and onSuccess finishes the change under
            // INFO_QUALITY.
            mMovieItem.mCurrentQuality = 1;
            ((TextView)getView().findViewById(R.id.quality_selector)).setText(UiUtils.getQualityString(mMovieItem.mCurrentQuality));

            // Try and fetch a valid download track file for the current quality setting
            if(null == mDetails || null == mDetails.mLowVideo){
                // Launch the request to find a new download file
                mInfo = INFO_QUALITY;
                ((PMMainActivity)getActivity()).showLoadingOverlay();
                new RetrieveDownloadInfo().execute(getActivity(), mMovieItem, this, this);
                // Returning skips the caching and cancelling below, because onSuccess does both
                // for INFO_QUALITY.
                return;
            } else {
                // Otherwise update to use the new video file
                mDetails.mVideo = mDetails.mLowVideo;
            }
        } else if(position == 1){
            mMovieItem.mCurrentQuality = 2;
            ((TextView)getView().findViewById(R.id.quality_selector)).setText(UiUtils.getQualityString(mMovieItem.mCurrentQuality));

            // Try and fetch a valid download track file for the current quality setting
            if(null == mDetails || null == mDetails.mStandardVideo){
                // Launch the request to find a new download file
                mInfo = INFO_QUALITY;
                ((PMMainActivity)getActivity()).showLoadingOverlay();
                new RetrieveDownloadInfo().execute(getActivity(), mMovieItem, this, this);
                return;
            } else {
                // Otherwise update to use the new video file
                mDetails.mVideo = mDetails.mStandardVideo;
            }
        } else if(position == 2){
            mMovieItem.mCurrentQuality = 3;
            ((TextView)getView().findViewById(R.id.quality_selector)).setText(UiUtils.getQualityString(mMovieItem.mCurrentQuality));

            // Try and fetch a valid download track file for the current quality setting
            if(null == mDetails || null == mDetails.mHighVideo){
                // Launch the request to find a new download file
                mInfo = INFO_QUALITY;
                ((PMMainActivity)getActivity()).showLoadingOverlay();
                new RetrieveDownloadInfo().execute(getActivity(), mMovieItem, this, this);
                return;
            } else {
                // Otherwise update to use the new video file
                mDetails.mVideo = mDetails.mHighVideo;
            }
        }

        // Update and store our choice
        DataManager.cacheContentLists(getActivity());

        // Discard out of date data
        if(mMovieItem.getDownloadState() == 1){
            // A download in state 1 belongs to the previous quality and is cancelled.
            ContentManager.getInstance().cancelDownload(getActivity(), mMovieItem);
        }
        stateUi();
    }


    // Receives a download update broadcast. Updates the current progress
    // with the supplied data if it is required by this fragment
    private BroadcastReceiver mDownloadUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive while the fragment is detaching or before the movie item is
            // loaded. Updates are dropped then.
            if (null == getActivity() || getActivity().isFinishing() || null == getView() || null == mMovieItem) {
                return;
            }

            // Grab the current progress value and state values
            float progress = intent.getFloatExtra("DOWNLOAD_PROGRESS", 0.0f);
            // A missing state extra counts as 1, and only state 1 is written back to the item.
            // Other states just refresh the UI through stateUi.
            int state = intent.getIntExtra("DOWNLOAD_STATE", 1);
            String manifestUri = intent.getStringExtra("DOWNLOAD_URI");
            Logger.protectedLog("", "download update - " + progress);

            // Only handle the update if the download is of relevance to this Fragment
            if(mMovieItem.compareManifest(manifestUri)) {
                // Update our progress on the state of the content
                if (state == 1) {
                    mMovieItem.setDownloadState(1);
                }

                ((TextView)getView().findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(StringManager.ID.downloading));

                ProgressBar pb = (ProgressBar) getView().findViewById(R.id.downloading_bar);
                // getProgress() is an int and progress is a float, so any fractional value
                // compares as different. The bar then receives the truncated value, so 42.7
                // becomes 42.
                if (pb.getProgress() != progress) {
                    pb.setProgress((int) progress);
                }

                stateUi();
            }
        }
    };

    // Listener for updating the audio selection value in the details window
    private View.OnClickListener mAudClickListener = new View.OnClickListener() {
        // In stream mode only the streaming language changes and nothing is downloaded. Otherwise,
        // a language whose mAudioDownloadState is not 0 switches both languages at once. A
        // language with state 0 goes through languageChange, after fetching product details if
        // none are held.
        @Override
        public void onClick(View v) {
            // Fetch the selected language
            int index = (Integer) v.getTag();
            // The index is stored before any branch, so languageChange and a resumed INFO_LANGUAGE
            // pass read the chosen entry.
            mNewLanguage = index;

            // Close the language window
            if (null != mLanguageWindow) {
                mLanguageWindow.dismiss();
            }


            // In streaming mode only the streaming language changes
            if (mAudioState == OPTIONS_STREAM) {
                // Set the streaming language and update
                mMovieItem.setCurrentStreamingAudioLanguage(mMovieItem.mAudioLanguages.get(index));
                DataManager.cacheContentLists(getActivity());

                // Only update the UI if the language selector is active
                if (null != getView()) {
                    if (null != getView().findViewById(R.id.audio_selector)) {
                        ((TextView) getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(mMovieItem.getCurrentStreamingAudioLanguage(), getActivity()));
                    }
                }
            } else {

                // Ignore the language if it hasn't changed
                if (mMovieItem.mAudioLanguages.get(index).equals(mMovieItem.mCurrentAudioLanguage)) {
                    return;
                }

                // If this language isn't downloaded
                if (mMovieItem.mAudioDownloadState.get(index) == 0) {
                    // If we don't have any product details for this asset, fetch them and then handle this step again on returning
                    if (null == mDetails) {
                        mInfo = INFO_LANGUAGE;
                        ((PMMainActivity) getActivity()).showLoadingOverlay();
                        new RetrieveDownloadInfo().execute(getActivity(), mMovieItem, DetailsFragment.this, DetailsFragment.this);
                        return;
                    } else {
                        // Warn the user this asset isn't downloaded for this language
                        languageChange();
                    }
                } else {
                    // Update the language and close the menu
                    mMovieItem.setCurrentStreamingAudioLanguage(mMovieItem.mAudioLanguages.get(index));
                    mMovieItem.mCurrentAudioLanguage = mMovieItem.mAudioLanguages.get(index);
                    AnalyticsManager.getInstance().changeAudio(getActivity(), mMovieItem.mCurrentAudioLanguage);
                    DataManager.cacheContentLists(getActivity());

                    // Only update the UI if the language selector is active
                    if (null != getView()) {
                        if (null != getView().findViewById(R.id.audio_selector)) {
                            ((TextView) getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(mMovieItem.mCurrentAudioLanguage, getActivity()));
                        }
                    }

                    // Update and display the new state
                    stateUi();
                    // mOldLanguage tracks the last committed download language. mNegativeListener
                    // and failedWithException revert to it.
                    mOldLanguage = index;
                }
            }
        }
    };


    // Handle what happens when a negative response to a change audio/redownload warning is made
    private OnPopupClickListener mNegativeListener = new OnPopupClickListener() {
        @Override
        public void onClick() {
            // Set the current audio language back to its previous state
            mMovieItem.mCurrentAudioLanguage = mMovieItem.mAudioLanguages.get(mOldLanguage);
            DataManager.cacheContentLists(getActivity());
            ((TextView)getView().findViewById(R.id.audio_selector)).setText(StringManager.getTranslationForLanguage(mMovieItem.mCurrentAudioLanguage, getActivity()));
        }
    };


    // Displays a confirmation dialog for whether to begin a download
    private void confirmDownload(){
        // Check permissions have been accepted. Assuming no until proven otherwise
        if(!checkPermissions()) return;

        // Only the Wi-Fi network is queried. When it is not connected, the code takes the
        // mobile-data path without checking for a mobile link.
        final NetworkInfo networkInfo = ((ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The download is blocked only when Wi-Fi is down and the mobile-data preference is off.
        // The negative button opens settings.
        if(!networkInfo.isConnected() && !DataManager.getMobilePref(getActivity())){
            // We are not connected and not allowed to download on mobiles
            PopupInfo popupInfo = new PopupInfo();
            popupInfo.mHeaderId = StringManager.ID.download_movie_title;
            popupInfo.mHeaderPart = mMovieItem.mTitle;
            popupInfo.mBodyIds.add(StringManager.ID.connect_to_wifi);
            popupInfo.mBodyParts.add(mMovieItem.mTitle);
            popupInfo.mNegativeId = StringManager.ID.settings;
            popupInfo.mPositiveId = StringManager.ID.ok;

            ((PMMainActivity)getActivity()).gotoPopup(popupInfo, false, null, new OnPopupClickListener() {
                @Override
                public void onClick() {
                    ((PMMainActivity)getActivity()).gotoSettings();
                }
            }, null);
            return;
        } else if (!networkInfo.isConnected()) {
            // We aren't on wifi but we are allowed to download on mobiles instead
            if(OptionalDialogDisplayManager.getInstance().getDisplay("pm.CELLULAR_NOTIFICATION")){
                // Display a confirmation prompt
                PopupInfo popupInfo = new PopupInfo();
                popupInfo.mBodyIds.add(StringManager.ID.data_rates);
                popupInfo.mBodyParts.add(mMovieItem.mTitle);
                popupInfo.mNegativeId = StringManager.ID.dont_show_me;
                popupInfo.mPositiveId = StringManager.ID.continue_on;

                // Passed below as the fourth gotoPopup argument, which the other calls in this
                // class use for the negative button. It therefore runs on "don't show me": it
                // suppresses the cellular notice for later downloads, then asks the same download
                // question as the continue handler.
                final OnPopupClickListener listener = new OnPopupClickListener() {
                    @Override
                    public void onClick() {
                        OptionalDialogDisplayManager.getInstance().disableDisplay(getActivity(), "pm.CELLULAR_NOTIFICATION");
                        // Prompt for download
                        PopupInfo info = new PopupInfo();
                        if(null != mMovieItem.mCurrentSubLanguage) {
                            info.mBodyIds.add(StringManager.ID.download_movie_audio_sub);
                        }else{
                            info.mBodyIds.add(StringManager.ID.download_movie_just_audio);
                        }
                        info.mHeaderPart = mMovieItem.mTitle;
                        info.mBodyParts.add(mMovieItem.mTitle);
                        // The size is shown in whole mebibytes and truncated. For example,
                        // 1,572,864,000 bytes / 1048576 gives 1500, and anything under 1048576
                        // bytes shows as 0.
                        info.mBodyParts.add(""+ mDetails.calculateBytes(mMovieItem.mCurrentAudioLanguage)/1048576L);
                        if(null != mMovieItem.mCurrentSubLanguage) {
                            info.mBodyParts.add(StringManager.getTranslationForLanguage(mMovieItem.mCurrentSubLanguage, getActivity()));
                        }
                        info.mBodyParts.add(StringManager.getTranslationForLanguage(mMovieItem.mCurrentAudioLanguage, getActivity()));
                        info.mNegativeId = StringManager.ID.cancel;
                        info.mPositiveId = StringManager.ID.download;
                        ((PMMainActivity) getActivity()).gotoPopup(info, true, null, null, new OnPopupClickListener() {
                            @Override
                            public void onClick() {
                                startDownload();
                            }
                        }, mMovieItem.mMovieId, -1, true);
                    }
                };
                OnPopupClickListener neg = new OnPopupClickListener() {
                    @Override
                    public void onClick(){
                        // Prompt for download
                        PopupInfo info = new PopupInfo();
                        if(null != mMovieItem.mCurrentSubLanguage) {
                            info.mBodyIds.add(StringManager.ID.download_movie_audio_sub);
                        }else{
                            info.mBodyIds.add(StringManager.ID.download_movie_just_audio);
                        }
                        info.mHeaderPart = mMovieItem.mTitle;
                        info.mBodyParts.add(mMovieItem.mTitle);
                        info.mBodyParts.add(""+mDetails.calculateBytes(mMovieItem.mCurrentAudioLanguage)/1048576L);
                        if(null != mMovieItem.mCurrentSubLanguage) {
                            info.mBodyParts.add(StringManager.getTranslationForLanguage(mMovieItem.mCurrentSubLanguage, getActivity()));
                        }
                        info.mBodyParts.add(StringManager.getTranslationForLanguage(mMovieItem.mCurrentAudioLanguage, getActivity()));
                        info.mNegativeId = StringManager.ID.cancel;
                        info.mPositiveId = StringManager.ID.download;
                        ((PMMainActivity) getActivity()).gotoPopup(info, true, null, null, new OnPopupClickListener() {
                            @Override
                            public void onClick() {
                                startDownload();
                            }
                        }, mMovieItem.mMovieId, -1, true);
                    }
                };
                ((PMMainActivity)getActivity()).gotoPopup(popupInfo, false, null, listener, neg);
            } else {
                // Prompt for download
                PopupInfo info = new PopupInfo();
                if(null != mMovieItem.mCurrentSubLanguage) {
                    info.mBodyIds.add(StringManager.ID.download_movie_audio_sub);
                }else{
                    info.mBodyIds.add(StringManager.ID.download_movie_just_audio);
                }
                info.mHeaderPart = mMovieItem.mTitle;
                info.mBodyParts.add(mMovieItem.mTitle);
                // This shows the same truncated mebibyte figure as the cellular branches.
                info.mBodyParts.add(""+mDetails.calculateBytes(mMovieItem.mCurrentAudioLanguage)/1048576L);
                if(null != mMovieItem.mCurrentSubLanguage) {
                    info.mBodyParts.add(StringManager.getTranslationForLanguage(mMovieItem.mCurrentSubLanguage, getActivity()));
                }
                info.mBodyParts.add(StringManager.getTranslationForLanguage(mMovieItem.mCurrentAudioLanguage, getActivity()));
                info.mNegativeId = StringManager.ID.cancel;
                info.mPositiveId = StringManager.ID.download;
                ((PMMainActivity) getActivity()).gotoPopup(info, true, null, null, new OnPopupClickListener() {
                    @Override
                    public void onClick() {
                        startDownload();
                    }
                }, mMovieItem.mMovieId, -1, true);
            }
        } else {
            // We have a wifi connection. Just display the confirmation dialog
            PopupInfo info = new PopupInfo();
            if(null != mMovieItem.mCurrentSubLanguage) {
                info.mBodyIds.add(StringManager.ID.download_movie_audio_sub);
            }else{
                info.mBodyIds.add(StringManager.ID.download_movie_just_audio);
            }
            info.mHeaderPart = mMovieItem.mTitle;
            info.mBodyParts.add(mMovieItem.mTitle);
            info.mBodyParts.add(""+mDetails.calculateBytes(mMovieItem.mCurrentAudioLanguage)/1048576L);
            if(null != mMovieItem.mCurrentSubLanguage) {
                info.mBodyParts.add(StringManager.getTranslationForLanguage(mMovieItem.mCurrentSubLanguage, getActivity()));
            }
            info.mBodyParts.add(StringManager.getTranslationForLanguage(mMovieItem.mCurrentAudioLanguage, getActivity()));
            info.mNegativeId = StringManager.ID.cancel;
            info.mPositiveId = StringManager.ID.download;
            ((PMMainActivity) getActivity()).gotoPopup(info, true, null, null, new OnPopupClickListener() {
                @Override
                public void onClick() {
                    startDownload();
                }
            }, mMovieItem.mMovieId, -1, true);
        }
    }


    // Checks whether a download is allowed at this point and handles if not
    private void checkDownload(){
        // Check permissions have been accepted. Assuming no until proven otherwise
        if(!checkPermissions()) return;

        final NetworkInfo info = ((ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(!info.isConnected() && !DataManager.getMobilePref(getActivity())){
            // We are not connected and not allowed to download on mobiles
            PopupInfo popupInfo = new PopupInfo();
            popupInfo.mHeaderId = StringManager.ID.download_movie_title;
            popupInfo.mHeaderPart = mMovieItem.mTitle;
            popupInfo.mBodyIds.add(StringManager.ID.connect_to_wifi);
            popupInfo.mBodyParts.add(mMovieItem.mTitle);
            popupInfo.mNegativeId = StringManager.ID.settings;
            popupInfo.mPositiveId = StringManager.ID.ok;

            ((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, null, new OnPopupClickListener() {
                @Override
                public void onClick() {
                    ((PMMainActivity) getActivity()).gotoSettings();
                }
            }, null);
            return;
        } else if (!info.isConnected()) {
            // We aren't on wifi but we are allowed to download on mobiles instead
            if (OptionalDialogDisplayManager.getInstance().getDisplay("pm.CELLULAR_NOTIFICATION")) {
                // Display a confirmation prompt
                PopupInfo popupInfo = new PopupInfo();
                popupInfo.mBodyIds.add(StringManager.ID.data_rates);
                popupInfo.mBodyParts.add(mMovieItem.mTitle);
                popupInfo.mNegativeId = StringManager.ID.dont_show_me;
                popupInfo.mPositiveId = StringManager.ID.continue_on;

                // Passed as the fourth gotoPopup argument, the "don't show me" button. It
                // suppresses the cellular notice from now on and then starts the download. The
                // fifth argument, neg, is the continue button and only starts the download.
                final OnPopupClickListener listener = new OnPopupClickListener() {
                    @Override
                    public void onClick() {
                        OptionalDialogDisplayManager.getInstance().disableDisplay(getActivity(), "pm.CELLULAR_NOTIFICATION");
                        startDownload();
                    }
                };
                OnPopupClickListener neg = new OnPopupClickListener() {
                    @Override
                    public void onClick() {
                        startDownload();
                    }
                };
                ((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, null, listener, neg);
            } else {
                // Start the download
                startDownload();
            }
        } else {
            // We have a wifi connection. Just start the download
            startDownload();
        }
    }


    // Initiates the download of the current content
    private void startDownload(){

        // Check permissions have been accepted. Assuming no until proven otherwise
        if(!checkPermissions()) return;

            // Start the fresh download
            new DownloadInitiater(mMovieItem, getActivity(), DetailsFragment.this);
    }

    /**
     * Streaming checks no storage permission. It applies the same Wi-Fi and mobile preference rule
     * as downloads, but shows no cellular notice.
     */
    private void startStreaming(){
        final NetworkInfo info = ((ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(!info.isConnected() && !DataManager.getMobilePref(getActivity())){
            // We are not on wifi and not allowed to use mobile data
            PopupInfo popupInfo = new PopupInfo();
            popupInfo.mHeaderId = StringManager.ID.alert;
            popupInfo.mBodyIds.add(StringManager.ID.connect_to_wifi);
            popupInfo.mBodyParts.add(mMovieItem.mTitle);
            popupInfo.mNegativeId = StringManager.ID.settings;
            popupInfo.mPositiveId = StringManager.ID.ok;

            ((PMMainActivity)getActivity()).gotoPopup(popupInfo, false, null, new OnPopupClickListener() {
                @Override
                public void onClick() {
                    ((PMMainActivity)getActivity()).gotoSettings();
                }
            }, null);
            return;
        }
        ((PMMainActivity)getActivity()).gotoPlayer(mMovieItem, -1, mMovieItem.mStreamingUrl);

    }


    // Handles checking for a valid permission set before downloading
    private boolean checkPermissions(){
        // Only WRITE_EXTERNAL_STORAGE is checked, but both storage permissions are requested.
        // Returning false stops the caller, and nothing here retries the action after a grant. The
        // exit button finishes the activity.
        if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission for writing to external storage. Display a warning
            PopupInfo info = new PopupInfo();
            info.mHeaderId = StringManager.ID.alert;
            info.mBodyIds.add(StringManager.ID.single_permission);
            info.mNegativeId = StringManager.ID.exit;
            info.mPositiveId = StringManager.ID.ok;

            ((PMMainActivity)getActivity()).gotoPopup(info, false, null, new OnPopupClickListener() {
                @Override
                public void onClick(){
                    getActivity().finish();
                }
            }, new OnPopupClickListener() {
                        @Override
                        public void onClick(){
                            String neededPermissions[] = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            // This uses request code 0. onRequestPermissionsResult ignores the
                            // code and finishes the activity if any result is denied.
                            requestPermissions(neededPermissions, 0);
                        }
                    }, false);

            return false;
        }

        // Otherwise we've passed all checks
        return true;
    }

    // Update the current on-screen interface depending on our current state
    private void stateUi(){
        stateUi(getView());
    }

    // Update the current on-screen interface based on the current state and supplied view
    private void stateUi(View currentView){
        // Check if streaming is allowed on this device
        boolean streamingEnabled = DataManager.getBooleanPreference(getActivity(), "pm.STREAMING_ENABLED");

        // Update the details state based on the current state
        if (mState == DETAILS_STATE_REGULAR) {
            UiUtils.setupDetailsRights(currentView, mMovieItem, false, false, streamingEnabled);
        } else if (mState == DETAILS_STATE_FORCED_REDEEM || mState == DETAILS_STATE_POOL_REDEEM) {
            UiUtils.setupDetailsRights(currentView, mMovieItem, true, false, streamingEnabled);
        } else if (mState == DETAILS_STATE_FORCED_SELECTED || mState == DETAILS_STATE_FEATURE_VIEW) {
            UiUtils.setupDetailsRights(currentView, mMovieItem, true, true, streamingEnabled);
        }
    }

	/*
	 * NetworkResponseListener methods
     *
     */
    @Override
    public void networkError(ApiRequest originalRequest, Exception e){
        // Handled exactly like failedWithException.
        failedWithException(originalRequest, e);
    }


    @Override
    public void dataMissing(){
        // Hide the loading indicator and display a notification to the user
        ((PMMainActivity)getActivity()).hideLoadingOverlay();
        PopupInfo info = new PopupInfo();
        info.mHeaderId = StringManager.ID.content_not_found;
        info.mBodyIds.add(StringManager.ID.content_unavailable);
        info.mPositiveId = StringManager.ID.ok;
        ((PMMainActivity)getActivity()).gotoPopup(info, false, null, null, null);
    }


}
