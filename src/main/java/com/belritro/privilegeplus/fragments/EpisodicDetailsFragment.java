/*
 * Shows one series: a header with poster, title, synopsis, genres and credits, above a list of
 * episodes that can each be streamed, downloaded, played, deleted or set to another quality.
 * onCreateView and onResume load the SeriesItem for the MOVIE_ID argument from DataManager, and
 * initialUiSetup builds the shared picker popup and the episode adapter, then takes metadata from
 * the cache or queues a MovieMetadataRequest. receivedResponse handles the metadata, redeem and
 * streaming responses. Per-episode download details come from RetrieveDownloadInfo into mDetails,
 * and onSuccess acts on them according to mRequestState and mExpectedEpisodeIndex. A broadcast
 * receiver, registered in onResume and removed in onPause, moves the progress bars of visible rows
 * while downloads run.
 */
package com.belritro.privilegeplus.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.belritro.privilegeplus.managers.ContentPositionTracker;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.OptionalDialogDisplayManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.ProductTrack;
import com.belritro.privilegeplus.network.data.SeriesItem;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.MovieMetadataRequest;
import com.belritro.privilegeplus.network.requests.RedeemParentProductsRequest;
import com.belritro.privilegeplus.network.requests.StreamingParentProductRequest;
import com.belritro.privilegeplus.retrieval.RetrieveDownloadInfo;
import com.belritro.privilegeplus.ui.UiUtils;

import java.util.ArrayList;

/**
 * The fragment implements four listener interfaces, so it passes itself as the callback to network
 * requests, RetrieveDownloadInfo and DownloadInitiater. All their results come back to the methods
 * below, and most of those hop to the UI thread before touching views.
 */
public class EpisodicDetailsFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener, DownloadInfoListener, OnDownloadError
{
    /**
     * A single popup serves the audio, subtitle and quality pickers. setupLanguageWindow rebuilds
     * its grid adapter on each opening according to mWindowState, so only one picker can show at a
     * time.
     */
    private PopupWindow mLanguageWindow;
    /**
     * Fetched again from DataManager in both onCreateView and onResume. Its mEpisodes index
     * matches the adapter position, the mDetails slot and the mIsVisible flag of the same episode.
     */
    private SeriesItem mSeriesItem;
    /**
     * Stays null until initialUiSetup has run. onResume takes null as the sign that setup is still
     * needed, and updateUI does nothing while it is null.
     */
    private EpisodeAdapter mAdapter;
    /**
     * Series metadata from the cache or the network. While it is null the adapter reports zero
     * rows, so the list shows only the header.
     */
    private MovieMetadataRequest.Response mResponseData = null;
    /**
     * One slot per episode, each null until RetrieveDownloadInfo succeeds for that index.
     * onSuccess replaces a slot in place, so the list never changes length after initialUiSetup.
     */
    private ArrayList<ProductDetails> mDetails = null;
    /**
     * Records which DATA_* purpose the most recent RetrieveDownloadInfo launch served. onSuccess
     * reads it only when the returned index equals mExpectedEpisodeIndex.
     */
    private int mRequestState = 0;

    /**
     * Argument key for one of the DETAILS_STATE_* values. The redeem flow rewrites it to regular,
     * so a recreated fragment opens in the regular state.
     */
    public static final String DETAILS_STATE = "pm.DETAILS_STATE";
    public static final String MOVIE_ID = "pm.MOVIE_ID";

    /**
     * In the regular state the options button shows and the episode list is attached. Both forced
     * states hide options, disable the drawer and detach the adapter. Only FORCED_REDEEM may show
     * the redeem button.
     */
    public static final int DETAILS_STATE_REGULAR = 0;
    public static final int DETAILS_STATE_FORCED_REDEEM = 1;
    public static final int DETAILS_STATE_FORCED_SELECTED = 2;

    private int mState = DETAILS_STATE_REGULAR;

    /**
     * Purposes of a download-details request. Download goes on to download(), details only hides
     * the overlay, and quality caches the result and cancels an active download.
     */
    private static final int DATA_DOWNLOAD_STATE = 0;
    private static final int DATA_DETAILS_STATE = 1;
    private static final int DATA_QUALITY_STATE = 2;

    /**
     * Expanded flag per episode, kept outside the rows because ListView recycles row views.
     * getView restores each row's expansion from this list.
     */
    private ArrayList<Boolean> mIsVisible = new ArrayList<Boolean>();

    /**
     * Mode values for mWindowState, which selects the content that setupLanguageWindow puts in the
     * shared popup.
     */
    private static final int WINDOW_AUDIO = 0;
    private static final int WINDOW_SUB = 1;
    private static final int WINDOW_QUALITY = 2;

    /**
     * Inflated in onCreateView and added as the list header in initialUiSetup. processMetaData
     * fills it, and its redeem, options, poster and more views route clicks to onClick.
     */
    private View mHeaderView = null;

    /**
     * Updates the one visible row whose episode matches the broadcast manifest. Rows that are off
     * screen are left alone, because getView redraws them from the episode's download state when
     * they scroll back in.
     */
    private BroadcastReceiver mDownloadUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts can arrive after the view is gone or before the series item is loaded, so
            // these cases return at once.
            if(getActivity() == null || getActivity().isFinishing() || getView() == null || mSeriesItem == null)
                return;

            // The progress extra is a float cut down to int, so 42.7 becomes 42. A missing state
            // defaults to 1.
            final int progress = (int) intent.getFloatExtra("DOWNLOAD_PROGRESS", 0f);
            final int state = intent.getIntExtra("DOWNLOAD_STATE", 1);
            final String manifest = intent.getStringExtra("DOWNLOAD_URI");

            Logger.protectedLog("", "download update - " + progress);

            ListView episodeList = (ListView) getView().findViewById(R.id.episode_list);

            if(episodeList == null)
                return;

            // Only rows currently laid out are children, so a list of 20 episodes with 6 on screen
            // checks at most 6 rows plus the header.
            int childCount = episodeList.getChildCount();

            // The list header carries no position tag and is skipped.
            for(int index = 0; index < childCount; index++)
            {
                View v = episodeList.getChildAt(index);
                if(!(v.getTag() instanceof Integer))
                    continue;
                Integer pos = (Integer) v.getTag();

                // The row tag is the adapter position, which getView sets, and it equals the
                // episode index in mSeriesItem.mEpisodes.
                SeriesItem.EpisodeItem mp = mSeriesItem.mEpisodes.get(pos);

                // compareManifest matches the episode against the broadcast's DOWNLOAD_URI. Only
                // the first matching row is updated, because every path inside returns.
                if(mp.compareManifest(manifest))
                {
                    // A finished download (state 2) redraws the rows, so the episode offers Play.
                    if(state == 2)
                    {
                        updateUI();
                        return;
                    }

                    // A row drawn before its download began is redrawn as a downloading row.
                    if(v.findViewById(R.id.download_clickable).getVisibility() == View.VISIBLE)
                        updateUI();

                    TextView tv = (TextView)v.findViewById(R.id.progress_text);

                    tv.setText(StringManager.getString(StringManager.ID.downloading));

                    //downloading status
                    TextView numTxt = (TextView) v.findViewById(R.id.downloading_progress_text);
                    numTxt.setText(StringManager.getString(StringManager.ID.downloading));

                    ProgressBar seekBar = (ProgressBar) v.findViewById(R.id.downloading_bar);

                    // The bar is written only when the value changes, which avoids invalidating it
                    // again on repeated identical broadcasts.
                    if(seekBar.getProgress() != progress)
                    {
                        seekBar.setProgress(progress);
                        seekBar.invalidate();
                    }

                    return;
                }
            }
        }
    };

    /**
     * Handles a tap in the audio picker. The tapped view's tag is read as an index into
     * mAudioLanguages, the choice is stored on the series and cached, and download details are
     * fetched for episodes that have none yet.
     */
    private View.OnClickListener mAudClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int position = (Integer) v.getTag();

            mSeriesItem.mCurrentAudioLanguage = mSeriesItem.mAudioLanguages.get(position);

            AnalyticsManager.getInstance().changeAudio(getActivity(), mSeriesItem.mCurrentAudioLanguage);

            // The choice is written through DataManager's content-list cache, so it lasts beyond
            // this fragment.
            DataManager.cacheContentLists(getActivity());

            if(mDetails != null)
            {
                //Update all Episodes with this new information
                for(int index = 0; index < mSeriesItem.mEpisodes.size(); index++)
                {
                    if(mDetails.get(index) == null)
                    {
                        ((PMMainActivity) getActivity()).showLoadingOverlay();
                        mExpectedEpisodeIndex = index;
                        mRequestState = DATA_DETAILS_STATE;
                        new RetrieveDownloadInfo().execute(getActivity(), mSeriesItem, index, EpisodicDetailsFragment.this, EpisodicDetailsFragment.this);
                    }
                }
            }

            TextView tv = (TextView) getView().findViewById(R.id.audio_selector);
            tv.setText(StringManager.getTranslationForLanguage(mSeriesItem.mCurrentAudioLanguage, getActivity()));

            if(mLanguageWindow != null)
                mLanguageWindow.dismiss();

            updateUI();
        }
    };


    /**
     * Network errors get the same handling as exceptions, including the fallback to cached
     * metadata.
     */
    @Override
    public void networkError(ApiRequest request, Exception ex)
    {
        failedWithException(request, ex);
    }

    /**
     * Hides the overlay and shows a content-not-found popup. receivedResponse calls it when a
     * streaming response has no track of the accepted types.
     */
    @Override
    public void dataMissing()
    {
        ((PMMainActivity) getActivity()).hideLoadingOverlay();
        PopupInfo popupInfo = new PopupInfo();
        popupInfo.mHeaderId = StringManager.ID.content_not_found;
        popupInfo.mBodyIds.add(StringManager.ID.content_unavailable);
        popupInfo.mPositiveId = StringManager.ID.ok;
        ((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, null, null, null);
    }

    /**
     * Builds the page layout and the list header, wires the click listeners and reads the state
     * and id arguments. The episode UI is set up only if the series item is already in
     * DataManager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);

        View layout = inflater.inflate(R.layout.fragment_details_episodic, null);

        // A missing argument falls back to the regular state.
        mState = getArguments().getInt(DETAILS_STATE, DETAILS_STATE_REGULAR);

        ((PMMainActivity) getActivity()).showShadow();

        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE); //should be visible here

        TextView tv = (TextView) layout.findViewById(R.id.audio_language_text);
        tv.setText(StringManager.getString(StringManager.ID.audio_language));

        tv = (TextView) layout.findViewById(R.id.subtitles_text);
        tv.setText(StringManager.getString(StringManager.ID.subtitles));

        layout.findViewById(R.id.sub_selector).setOnClickListener(this);
        layout.findViewById(R.id.audio_selector).setOnClickListener(this);
        layout.findViewById(R.id.popup_background).setOnClickListener(this);
        layout.findViewById(R.id.menu_popup).setOnClickListener(this);

        // The header is a separate view, because initialUiSetup adds it to the episode list rather
        // than to the layout.
        mHeaderView = inflater.inflate(R.layout.header_episodic, null);
        tv = (Button) mHeaderView.findViewById(R.id.redeem_clickable);
        tv.setText(StringManager.getString(StringManager.ID.redeem));
        tv = (Button) mHeaderView.findViewById(R.id.options_button);
        tv.setText(StringManager.getString(StringManager.ID.options));
        tv = (TextView) mHeaderView.findViewById(R.id.more_clickable);
        tv.setText(StringManager.getString(StringManager.ID.more));
        mHeaderView.findViewById(R.id.redeem_clickable).setOnClickListener(this);
        mHeaderView.findViewById(R.id.options_button).setOnClickListener(this);
        mHeaderView.findViewById(R.id.movie_poster_image).setOnClickListener(this);
        mHeaderView.findViewById(R.id.more_clickable).setOnClickListener(this);

        // The drawer is disabled in both forced states. In those states the redeem button leaves
        // the screen through onBackPressed instead.
        if(mState == DETAILS_STATE_FORCED_REDEEM || mState == DETAILS_STATE_FORCED_SELECTED)
            ((PMMainActivity) getActivity()).disableDrawer();

        int id = getArguments().getInt(MOVIE_ID);

        // The cast assumes DataManager stores a SeriesItem under this id. A null result skips
        // setup here, and onResume tries again.
        mSeriesItem = (SeriesItem) DataManager.getItem(id);

        AnalyticsManager.getInstance().navEpisodeDetails(getActivity(), id);


        if(mSeriesItem != null)
            initialUiSetup(layout);

        return layout;
    }

    /**
     * Loads the series item again, runs setup if onCreateView could not, and registers the
     * download receiver. A missing item returns before registration.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        int id = getArguments().getInt(MOVIE_ID);
        mSeriesItem = (SeriesItem) DataManager.getItem(id);

        if(mSeriesItem == null)
            return;

        // A null adapter shows that initialUiSetup has not run yet, so it runs at most once per
        // view.
        if(mAdapter == null)
            initialUiSetup(getView());

        // The receiver listens for the DOWNLOAD_UPDATE action and stays registered until onPause.
        getActivity().registerReceiver(mDownloadUpdateReceiver, new IntentFilter("DOWNLOAD_UPDATE"));
    }

    @Override
    public void onPause()
    {

        // onResume registers the receiver only when the series item was found.
        if(mSeriesItem != null)
            getActivity().unregisterReceiver(mDownloadUpdateReceiver);

        // The picker popup is dismissed so it does not outlive the paused screen.
        if(mLanguageWindow != null && mLanguageWindow.isShowing())
            mLanguageWindow.dismiss();

        super.onPause();
    }

    /**
     * Sizes the per-episode lists, builds the picker popup, sets the language labels, attaches the
     * header and adapter, and then loads metadata. The forced-state changes come last, so they
     * override the attached adapter.
     */
    private void initialUiSetup(View layout)
    {
        mDetails = new ArrayList<ProductDetails>();

        // mDetails and mIsVisible gain one entry per episode, which keeps them parallel to
        // mSeriesItem.mEpisodes by index.
        for(int index = 0; index < mSeriesItem.mEpisodes.size(); index++)
        {
            mDetails.add(null);
            mIsVisible.add(false);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int windowHeight = getResources().getDimensionPixelSize(R.dimen.language_selector_height);
        int orientation = getActivity().getResources().getConfiguration().orientation;

        // In landscape on a screen narrower than 800 pixels, the popup height drops to a fixed 275
        // pixels in place of the dimension resource.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE && dm.widthPixels < 800)
            windowHeight = 275;

        View window = LayoutInflater.from(getActivity()).inflate(R.layout.view_language_selector, null);
        // The popup keeps this size for every picker, and setupLanguageWindow centres it using
        // these width and height values.
        mLanguageWindow = new PopupWindow( window, getResources().getDimensionPixelSize(R.dimen.language_selector_width), windowHeight);

        GridView grid = (GridView) mLanguageWindow.getContentView().findViewById(R.id.language_grid);
        grid.setNumColumns(1);

        TextView tv;

        // A null subtitle language means subtitles are off, and the label then reads the off
        // string.
        if(mSeriesItem.mCurrentSubLanguage == null)
        {
            tv = (TextView) layout.findViewById(R.id.sub_selector);
            tv.setText(StringManager.getString(StringManager.ID.off));
        }
        else
        {
            tv = (TextView) layout.findViewById(R.id.sub_selector);
            tv.setText(StringManager.getTranslationForLanguage(mSeriesItem.mCurrentSubLanguage, getActivity()));
        }

        tv = (TextView) layout.findViewById(R.id.audio_selector);
        tv.setText(StringManager.getTranslationForLanguage(mSeriesItem.mCurrentAudioLanguage, getActivity()));

        mAdapter = new EpisodeAdapter();
        ListView episodeList = (ListView) layout.findViewById(R.id.episode_list);
        // The header must be added before setAdapter for it to show at the top of the list. The
        // download receiver skips it because it has no position tag.
        episodeList.addHeaderView(mHeaderView);
        episodeList.setAdapter(mAdapter);

        // Cached metadata is used straight away unless it reports that it needs updating.
        // Otherwise the overlay shows and a request is queued, and receivedResponse handles the
        // answer.
        MovieMetadataRequest.Response cache = DataManager.getCachedMetaData(getActivity(), mSeriesItem.mMovieId);

        if(cache != null && !cache.needUpdatedMetaData(getActivity()))
        {
            mResponseData = cache;
            processMetaData(layout);
        }
        else
        {
            ((PMMainActivity) getActivity()).showLoadingOverlay();

            // The request asks for metadata in the language chosen for the device locale.
            MovieMetadataRequest request = new MovieMetadataRequest(getActivity(), mSeriesItem.mMovieId, LocationHelper.getLanguageForLocale(getActivity()));
            request.mResponseListener = this;
            NetworkManager.getInstance().queueNetworkRequest(request);
        }

        // The forced states hide the options button. The redeem button shows only in FORCED_REDEEM
        // and only when the series has not been redeemed.
        if(mState != DETAILS_STATE_REGULAR)
        {
            layout.findViewById(R.id.options_button).setVisibility(View.GONE);

            if(mState != DETAILS_STATE_FORCED_SELECTED && !mSeriesItem.hasBeenRedeemed())
                layout.findViewById(R.id.redeem_clickable).setVisibility(View.VISIBLE);

            // The header stays in the list with a null wrapped adapter, so no episode rows show.
            // updateUI attaches mAdapter again once the state is regular.
            episodeList.setAdapter(null);
        }
        else
            layout.findViewById(R.id.options_button).setVisibility(View.VISIBLE);

    }

    /**
     * If any requested permission is refused, the activity finishes. For example, read granted and
     * write denied gives granted false, and the activity is closed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        boolean granted = true;

        for(int grant : grantResults)
            if(grant != PackageManager.PERMISSION_GRANTED)
                granted = false;

        if(!granted)
            getActivity().finish(); //permission not granted
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * When a metadata request fails, any cached copy is used even if it is out of date. Every
     * other failure, or a metadata failure with no cache, goes to the activity's shared exception
     * handler.
     */
    @Override
    public void failedWithException(ApiRequest request, final Exception e)
    {
        if(getActivity() != null)
        {
            if(request instanceof MovieMetadataRequest)
            {
                MovieMetadataRequest.Response cache = DataManager.getCachedMetaData(getActivity(), ((MovieMetadataRequest) request).mMovieId);
                if(cache != null)
                {
                    mResponseData = cache;
                    processMetaData();
                    ((PMMainActivity) getActivity()).hideLoadingOverlay();
                    return;
                }
            }

            if(getActivity() != null)
                ((PMMainActivity) getActivity()).handleNetworkExceptionFailure(e);
        }
    }

    /**
     * Uses the fragment's current view. If that view is null, the posted runnable returns without
     * doing anything.
     */
    private void processMetaData()
    {
        processMetaData(getView());
    }

    /**
     * Fills the header and credit texts from mResponseData on the UI thread. It notifies the
     * adapter at the end, so the episode rows appear once the metadata exists.
     */
    private void processMetaData(final View layout)
    {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The runnable can run after the activity has started finishing or after the view
                // is gone, so these checks repeat inside it.
                if(getActivity() == null || getActivity().isFinishing())
                    return;

                if(layout == null || mHeaderView == null)
                    return;

                TextView tv;


                ImageView image = (ImageView) mHeaderView.findViewById(R.id.movie_poster_image);

                if(image != null)
                {
                    // After metadata arrives, the poster is made non-clickable and tagged 0.
                    image.setClickable(false);
                    image.setEnabled(false);
                    image.setFocusable(false);
                    image.setTag(0);
                }

                // With no pack shots the loader gets an empty url. The movie id also goes to the
                // loader with the image view.
                String url = "";

                if(mResponseData.mPackShots.size() > 0)
                    url = mResponseData.mPackShots.get(0).mPackShotUrl;

                ImageLoader.queueImageRequest(getActivity(), image, null, 0, url, mSeriesItem.mMovieId);

                tv = (TextView) mHeaderView.findViewById(R.id.genre_title_text);
                tv.setText(StringManager.getString(StringManager.ID.genre));

                tv = (TextView) mHeaderView.findViewById(R.id.released_title_text);
                tv.setText(StringManager.getString(StringManager.ID.release_date));

                tv = (TextView) mHeaderView.findViewById(R.id.rating_title_text);
                tv.setText(StringManager.getString(StringManager.ID.rating));

                tv = (TextView) mHeaderView.findViewById(R.id.cast_title_text);
                tv.setText(StringManager.getString(StringManager.ID.cast_and_crew));

                tv = (TextView) mHeaderView.findViewById(R.id.title_text);
                tv.setText(mResponseData.mMovieName);

                tv = (TextView) mHeaderView.findViewById(R.id.year_text);
                tv.setText("" + mResponseData.mYear);

                tv = (TextView) mHeaderView.findViewById(R.id.rating_text);
                tv.setText(mResponseData.mRating);

                tv = (TextView) mHeaderView.findViewById(R.id.synopsis_text);
                tv.setText(mResponseData.mLongSynopsis);

                tv = (TextView) mHeaderView.findViewById(R.id.copyright_text);
                tv.setText(mResponseData.mCopyRight);

                // Genre titles are joined with ", " and the last two characters are cut off. For
                // example, Drama and Comedy give "Drama, Comedy, ", which becomes "Drama, Comedy".
                // The genre line shows only when there is at least one genre.
                if(mSeriesItem.mGenres.size() > 0)
                {
                    StringBuilder builder = new StringBuilder();

                    for(int index = 0; index < mSeriesItem.mGenres.size(); index++)
                    {
                        builder.append(mSeriesItem.mGenres.get(index).mLocalizedTitle);
                        builder.append(", ");
                    }

                    StringBuilder string = new StringBuilder(builder.substring(0, builder.length() - 2));
                    tv = (TextView) mHeaderView.findViewById(R.id.genre_text);
                    tv.setText(string.toString());
                    mHeaderView.findViewById(R.id.genre_text).setVisibility(View.VISIBLE);
                }


                // The first crew member whose role is exactly "Director" is appended. If there is
                // none, only the label and colon remain.
                String director = StringManager.getString(StringManager.ID.director) + ": ";

                for(MovieMetadataRequest.Response.CrewMember member : mResponseData.mCrewMembers)
                {
                    if(member.mRole.compareTo("Director") == 0)
                    {
                        director += member.mName;
                        break;
                    }
                }

                tv = (TextView) layout.findViewById(R.id.director_text);
                tv.setText(director);

                // Cast names are joined the same way as genres, with the trailing ", " cut off.
                StringBuilder sb = new StringBuilder(StringManager.getString(StringManager.ID.starring) + ": ");

                for(MovieMetadataRequest.Response.CastMember member : mResponseData.mCastMembers)
                {
                    sb.append(member.mName);
                    sb.append(", ");
                }

                StringBuilder starring = new StringBuilder(sb.substring(0, sb.length() - 2));
                tv = (TextView) layout.findViewById(R.id.starring_text);
                tv.setText(starring.toString());

                // The adapter counts from mResponseData, so the notification lets the list grow
                // from zero rows to the episode count.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Hides the overlay, sends response codes outside the 10000 to 19999 range to the activity's
     * shared handler, and then branches on the response type: metadata, redeem or streaming.
     */
    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
    {

        if(getActivity() == null)
            return;

        ((PMMainActivity) getActivity()).hideLoadingOverlay();

        // Codes from 10000 through 19999 go on to the type branches. A code of 20000, for example,
        // goes to handleNetworkApiResponse.
        if(!(10000 <= response.mResponseCode && response.mResponseCode <= 19999))
        {
            if(getActivity() != null)
                ((PMMainActivity) getActivity()).handleNetworkApiResponse(request, response);

            return;
        }

        // The metadata is cached before it is applied. Assigning it on the UI thread keeps
        // mResponseData from changing while the list is reading it.
        if(response instanceof MovieMetadataRequest.Response)
        {
            final MovieMetadataRequest.Response metadata = (MovieMetadataRequest.Response) response;

            if(getActivity() != null)
            {
                DataManager.cacheMetaData(getActivity(), metadata, mSeriesItem.mMovieId);
                // The adapter counts from mResponseData, so it is set on the UI thread, where
                // processMetaData tells the list.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mResponseData = metadata;
                        processMetaData();
                    }
                });
            }
        }
        else if(response instanceof RedeemParentProductsRequest.Response)
        {
            // A refused product's own code goes to the shared handler, as DetailsFragment does.
            if(((RedeemParentProductsRequest.Response) response).mResponses.get(0).mResponseCode > 19999)
            {
                response.mResponseCode = ((RedeemParentProductsRequest.Response) response).mResponses.get(0).mResponseCode;
                ((PMMainActivity) getActivity()).handleNetworkApiResponse(request, response);
                return;
            }

            // The first product's definition becomes the quality recorded for the redeemed series.
            final int quality = ((RedeemParentProductsRequest.Response) response).mResponses.get(0).mDefinition;

            getActivity().runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    ((PMMainActivity) getActivity()).updateCreditCount(-1);
                    DataManager.redeemMovie(mSeriesItem, quality, getActivity());
                    mSeriesItem.mRedeemed = true;
                    getArguments().putInt(DETAILS_STATE, DETAILS_STATE_REGULAR);
                    mState = DETAILS_STATE_REGULAR;
                    updateUI();

                    ((PMMainActivity) getActivity()).hideLoadingOverlay();

                    //Credit Alert
                    int credits = ((PMMainActivity) getActivity()).getAvailableDownloads();

                    // A popup appears only when exactly 1, 3 or 6 downloads remain. With 4 left,
                    // for example, nothing shows.
                    if(credits == 1 || credits == 3 || credits == 6)
                    {
                        StringManager.ID message;
                        if (credits == 1)
                            message = StringManager.ID.credits_1_left;
                        else if (credits == 3)
                            message = StringManager.ID.credits_3_left;
                        else
                            message = StringManager.ID.credits_6_left;

                        PopupInfo popupInfo = new PopupInfo();
                        popupInfo.mHeaderId = StringManager.ID.warning;
                        popupInfo.mBodyIds.add(message);
                        popupInfo.mPositiveId = StringManager.ID.ok;
                        ((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, null, null, null);
                    }

                    // After redeeming, the options overlay opens.
                    showMenu();
                }
            });
        }
        else if(response instanceof StreamingParentProductRequest.Response)
        {
            // The first track with file type 11 or 23 is removed from the list and used for
            // streaming. The tracks that remain are stored as the episode's mStreamSubTracks.
            ProductTrack track = null;
            StreamingParentProductRequest.Response uRLResponse = (StreamingParentProductRequest.Response) response;
            int index = 0;

            ArrayList<ProductTrack> tracks = ((StreamingParentProductRequest.Response) response).mTracks;

            for(int trackIndex = 0; trackIndex < tracks.size(); trackIndex++)
            {
                if(tracks.get(trackIndex).mFileType == 11 ||
                        tracks.get(trackIndex).mFileType == 23)
                {
                    track = tracks.remove(trackIndex);
                    break;
                }
            }

            if(track == null)
            {
                dataMissing();
                return;
            }

            // The streaming answer is matched to an episode by episode number, not by list index.
            // Its url, expiry and id are then cached on that episode for the reuse check in
            // onClick.
            int episodeNum = ((StreamingParentProductRequest) request).mEpisode;

            //Cache streaming info
            for(index = 0; index < mSeriesItem.mEpisodes.size(); index++)
            {
                if(mSeriesItem.mEpisodes.get(index).mEpisodeNum == episodeNum)
                {
                    mSeriesItem.mEpisodes.get(index).mStreamingUrl = track.mMovieUrl;
                    mSeriesItem.mEpisodes.get(index).mStreamingExpiration = uRLResponse.mExpiryDate;
                    mSeriesItem.mEpisodes.get(index).mStreamingId = uRLResponse.mMovieId;

                    mSeriesItem.mEpisodes.get(index).mStreamSubTracks = tracks;
                    break;
                }
            }

            ((PMMainActivity) getActivity()).hideLoadingOverlay();

            startStreaming(index);


        }
    }

    /**
     * Row buttons carry their adapter position as an Integer tag. Views without a tag leave mov
     * null, and the branches that need a tag are reached only from row views.
     */
    @Override
    public void onClick(final View v)
    {
        final Integer tag = (Integer) v.getTag();

        SeriesItem.EpisodeItem mov = null;

        if(tag != null)
            mov = mSeriesItem.mEpisodes.get(tag);

        switch(v.getId())
        {
            case R.id.popup_background:
                hideMenu();
                break;
            case R.id.options_button:
                showMenu();
                break;
            // In the forced states, redeem hands the series back with updateRedeemList and leaves.
            // Otherwise a confirmation popup queues a redeem request, and receivedResponse handles
            // the result.
            case R.id.redeem_clickable:
                if(mState == DETAILS_STATE_FORCED_REDEEM || mState == DETAILS_STATE_FORCED_SELECTED)
                {
                    ((PMMainActivity) getActivity()).updateRedeemList(mSeriesItem);
                    getActivity().onBackPressed();
                }
                else
                {
                    // confirm popup pressed
                    PopupInfo popupInfo = new PopupInfo();
                    popupInfo.mHeaderId = StringManager.ID.confirm;
                    popupInfo.mBodyIds.add(StringManager.ID.selection_confirmation);
                    popupInfo.mBodyParts.add(mSeriesItem.mTitle);
                    popupInfo.mNegativeId = StringManager.ID.cancel;
                    popupInfo.mPositiveId = StringManager.ID.ok;

                    ((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, null, null, new OnPopupClickListener()
                        {
                            @Override
                            public void onClick()
                            {
                                ((PMMainActivity) getActivity()).showLoadingOverlay();
                                // The product id is the movie id, a dash and the maximum
                                // definition. For example, 1234 and 2 give "1234-2".
                                RedeemParentProductsRequest request = new RedeemParentProductsRequest(getActivity(), mSeriesItem.mMovieId + "-" + mSeriesItem.mMaxDefinition);
                                request.mResponseListener = EpisodicDetailsFragment.this;
                                NetworkManager.getInstance().queueNetworkRequest(request);
                            }
                        });
                }
                break;
            case R.id.more_clickable:
                //If details were visible -> hide
                if(mHeaderView.findViewById(R.id.extra_details).getVisibility() == View.VISIBLE)
                {
                    TextView tv = (TextView) mHeaderView.findViewById(R.id.more_clickable);
                    tv.setText("+ " + StringManager.getString(StringManager.ID.more));

                    mHeaderView.findViewById(R.id.extra_details).setVisibility(View.GONE);
                }
                else
                {
                    TextView tv = (TextView) mHeaderView.findViewById(R.id.more_clickable);
                    tv.setText("- " + StringManager.getString(StringManager.ID.collapse));

                    mHeaderView.findViewById(R.id.extra_details).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.movie_poster_image:
                // The poster tap plays the first trailer, but only when metadata exists and lists
                // at least one trailer.
                if(mResponseData != null && mResponseData.mTrailers != null && mResponseData.mTrailers.size() != 0)
                    UiUtils.launchTrailer(getActivity(), mResponseData.mTrailers.get(0).mTrailerUrl, mSeriesItem.mMovieId);//trigger trailer
                else
                    Log.e("Details Fragment", "No Trailer Available");
                break;
            case R.id.sub_selector:
                // The mode is set before the popup is built. Tapping the selector while the popup
                // shows closes it.
                mWindowState = WINDOW_SUB;

                if(mLanguageWindow != null && mLanguageWindow.isShowing())
                    mLanguageWindow.dismiss();
                else
                {
                    ((PMMainActivity) getActivity()).closeDrawer();
                    setupLanguageWindow(getView().findViewById(R.id.sub_selector));
                }
                break;

            case R.id.stream_clickable:

                // Streaming starts only after the user agrees to the warning popup. A cached url
                // is used unless it is null or hasExpired reports true. Otherwise a
                // StreamingParentProductRequest is queued and receivedResponse starts playback.
                PopupInfo popupInfo = new PopupInfo();
                popupInfo.mBodyIds.add(StringManager.ID.stream_warning);
                popupInfo.mHeaderId = StringManager.ID.alert;
                popupInfo.mPositiveId = StringManager.ID.continue_on;
                popupInfo.mNegativeId = StringManager.ID.cancel;

                final SeriesItem.EpisodeItem episode = mov;

                ((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, null, null, new OnPopupClickListener()
                {
                    @Override
                    public void onClick()
                    {
                        if(episode.mStreamingUrl == null || episode.hasExpired())
                        {
                            ((PMMainActivity) getActivity()).showLoadingOverlay();

                            StreamingParentProductRequest request = new StreamingParentProductRequest(getActivity(), mSeriesItem.mMovieId, episode.mEpisodeNum);
                            request.mResponseListener = EpisodicDetailsFragment.this;
                            NetworkManager.getInstance().queueNetworkRequest(request);
                        }
                        else
                            startStreaming(tag);
                    }
                });
                break;
            // The player gets the series and the episode index from the button tag.
            case R.id.play_clickable:

                ((PMMainActivity) getActivity()).gotoPlayer(mSeriesItem, tag);
                break;
            case R.id.delete_clickable:

                // The episode number and title for the confirmation come from the metadata episode
                // at the same index. Confirming cancels the download through ContentManager and
                // redraws the rows.
                final MovieMetadataRequest.Response.Episode epi = mResponseData.mEpisodes.get(tag);

                popupInfo = new PopupInfo();
                popupInfo.mHeaderId = StringManager.ID.delete;
                popupInfo.mBodyIds.add(StringManager.ID.delete_confirm_episode);
                //number and title
                popupInfo.mBodyParts.add(epi.mEpisodeNumber + "");
                popupInfo.mBodyParts.add(epi.mTitle);

                popupInfo.mNegativeId = StringManager.ID.cancel;
                popupInfo.mPositiveId = StringManager.ID.delete;


                ((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, null, null, new OnPopupClickListener()
                {
                    @Override
                    public void onClick()
                    {
                        ContentManager.getInstance().cancelDownload(getActivity(), mSeriesItem, tag);
                        updateUI();
                    }
                });
                break;
            case R.id.download_clickable:

                // If the details are missing, or lack a video or track, they are fetched in
                // DATA_DOWNLOAD_STATE and onSuccess calls download. Otherwise download runs at
                // once, provided metadata is loaded.
                if(mDetails.get(tag) == null || mDetails.get(tag).mVideo == null || mDetails.get(tag).mTrack == null)
                {
                    ((PMMainActivity) getActivity()).showLoadingOverlay();

                    mExpectedEpisodeIndex = tag;
                    mRequestState = DATA_DOWNLOAD_STATE;
                    new RetrieveDownloadInfo().execute(getActivity(), mSeriesItem, tag, this, this);
                }
                else if(mResponseData != null)
                    download(tag);

                break;
            case R.id.expand_clickable:
                bindExpandOrCollapse(v, tag);
                break;
            case R.id.audio_selector:
                mWindowState = WINDOW_AUDIO;
                if(mLanguageWindow != null && mLanguageWindow.isShowing())
                    mLanguageWindow.dismiss();
                else
                {
                    ((PMMainActivity) getActivity()).closeDrawer();
                    setupLanguageWindow(getView().findViewById(R.id.audio_selector));
                }
                break;
            // Here v is the row's quality selector, whose tag is the episode position that
            // setupLanguageWindow reads.
            case R.id.quality_selector:

                mWindowState = WINDOW_QUALITY;
                if(mLanguageWindow != null && mLanguageWindow.isShowing())
                    mLanguageWindow.dismiss();
                else
                {
                    ((PMMainActivity) getActivity()).closeDrawer();
                    setupLanguageWindow(v);
                }
                break;
            default:
                break;
        }
    }

    /**
     * mWindowState chooses the picker that setupLanguageWindow builds. mExpectedEpisodeIndex is
     * the episode whose onSuccess takes the mRequestState branch, and -1 means no episode.
     */
    private int mWindowState = -1;
    private int mExpectedEpisodeIndex = -1;

    /**
     * Fills the shared popup's grid for the current mode and shows the popup centred on screen. In
     * quality mode, v must carry the episode index as its tag.
     */
    private void setupLanguageWindow(final View v)
    {
        if(getView() == null || mLanguageWindow == null)
            return;

        View window = mLanguageWindow.getContentView();

        GridView grid = (GridView) window.findViewById(R.id.language_grid);

        switch(mWindowState)
        {
            case WINDOW_AUDIO:
                ((TextView) window.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.audio));

                LanguageAdapter adapter = new LanguageAdapter(mSeriesItem.mAudioLanguages, getActivity(), mSeriesItem.mCurrentAudioLanguage, mAudClickListener);
                grid.setAdapter(adapter);
                break;
            case WINDOW_SUB:

                ((TextView) window.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.subtitle_language));

                // The subtitle list is copied, so adding the null off entry leaves the series' own
                // list untouched. Grid positions are therefore shifted by one.
                ArrayList<String> subs = new ArrayList<String>(mSeriesItem.mSubtitleLanguages);

                // first entry turns subtitles off
                subs.add(0, null);

                adapter = new LanguageAdapter(subs, getActivity(), mSeriesItem.mCurrentSubLanguage, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        int position = (Integer) v.getTag();

                        // Position 0 turns subtitles off. Any other position maps to the series
                        // list one place earlier, so tapping position 2 picks mSubtitleLanguages
                        // index 1.
                        if(position == 0)
                        {
                            //Turning subtitles off
                            mSeriesItem.mCurrentSubLanguage = null;

                            AnalyticsManager.getInstance().changedSubs(getActivity(), "OFF");
                        }
                        else
                        {
                            position = position - 1;
                            mSeriesItem.mCurrentSubLanguage = mSeriesItem.mSubtitleLanguages.get(position);

                            AnalyticsManager.getInstance().changedSubs(getActivity(), mSeriesItem.mCurrentSubLanguage);
                        }

                        DataManager.cacheContentLists(getActivity());

                        if(mSeriesItem.mCurrentSubLanguage == null)
                        {
                            TextView tv = (TextView) getView().findViewById(R.id.sub_selector);
                            tv.setText(StringManager.getString(StringManager.ID.off));
                        }
                        else
                        {
                            TextView tv = (TextView) getView().findViewById(R.id.sub_selector);
                            tv.setText(StringManager.getTranslationForLanguage(mSeriesItem.mCurrentSubLanguage, getActivity()));
                        }

                        mLanguageWindow.dismiss();
                    }
                });

                grid.setAdapter(adapter);

                break;
            case WINDOW_QUALITY:
                final int episodeIndex = (Integer) v.getTag();
                // The first two quality entries are always offered. The third is added only when
                // mUserDefinition is 2.
                ArrayList<String> keys = new ArrayList<String>();
                keys.add(UiUtils.getQualityString(1));
                keys.add(UiUtils.getQualityString(2));

                if(mSeriesItem.mUserDefinition == 2)
                    keys.add(UiUtils.getQualityString(3));

                ((TextView) window.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.quality));

                grid.setNumColumns(1);

                // The adapter highlights the entry whose text matches the episode's current
                // quality string.
                String key = UiUtils.getQualityString(mSeriesItem.mEpisodes.get(episodeIndex).mCurrentQuality);

                QualityAdapter qualityAdapter = new QualityAdapter(keys, getActivity(), key, mSeriesItem.mUserDefinition == 2, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Without the third tier, a tap on position 2 is ignored and the popup
                        // stays open.
                        final int position = (Integer) view.getTag();

                        //Check if higher quality is allowed
                        if(mSeriesItem.mUserDefinition != 2 && position == 2)
                            return;

                        mLanguageWindow.dismiss();

                        //Quality option is the same, no need to change anything
                        if(position + 1 == mSeriesItem.mEpisodes.get(episodeIndex).mCurrentQuality)
                            return;

                        //Check if there is data on the item, if it is actively downloading alert the user
                        if(mSeriesItem.mEpisodes.get(episodeIndex).getDownloadState() == 1)
                        {
                            PopupInfo popupInfo1 = new PopupInfo();
                            popupInfo1.mPositiveId = StringManager.ID.continue_on;
                            popupInfo1.mNegativeId = StringManager.ID.cancel;
                            popupInfo1.mHeaderId = StringManager.ID.download;
                            popupInfo1.mBodyIds.add(StringManager.ID.change_quality_warning);
                            popupInfo1.mBodyParts.add(mSeriesItem.mTitle);
                            popupInfo1.mBodyParts.add(mSeriesItem.mTitle);

                            ((PMMainActivity) getActivity()).gotoPopup(popupInfo1, false, null, null, new OnPopupClickListener()
                            {
                                @Override
                                public void onClick()
                                {
                                    onQualityChange(position, episodeIndex, v);
                                }
                            }, false);
                        }
                        else
                            onQualityChange(position, episodeIndex, v);
                    }
                });

                grid.setAdapter(qualityAdapter);
                break;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The popup is centred from the screen metrics. For example, a 1080 pixel wide screen and
        // a 600 pixel popup give x equal to 240.
        int x = (dm.widthPixels - mLanguageWindow.getWidth()) / 2;
        int y = (dm.heightPixels - mLanguageWindow.getHeight()) / 2;

        mLanguageWindow.showAtLocation(getView(), 0, x, y);
    }


    /**
     * UI ELEMENT HANDLERS
     */

    private void hideMenu()
    {
        getActivity().runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                if(mLanguageWindow != null && mLanguageWindow.isShowing())
                    mLanguageWindow.dismiss();

                getView().findViewById(R.id.popup_background).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the popup_background overlay on the UI thread. The options button and a finished
     * redeem both call it.
     */
    private void showMenu()
    {
        getActivity().runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                getView().findViewById(R.id.popup_background).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * v is a row's expand image. The title sits in its parent, and the details container and
     * progress text sit in its grandparent. The flag is replaced at the same index, so mIsVisible
     * keeps one entry per episode.
     */
    private void bindExpandOrCollapse(View v, int pos)
    {
        ImageView image = (ImageView) v;

        if(mIsVisible.get(pos))
        {
            mIsVisible.remove(pos);
            mIsVisible.add(pos, false);
            TextView tv = (TextView)((View)v.getParent()).findViewById(R.id.episode_title);
            tv.setSelected(false);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            image.setImageResource(R.drawable.expand);
            ((View)v.getParent().getParent()).findViewById(R.id.visible_container).setVisibility(View.GONE);
            ((View)v.getParent().getParent()).findViewById(R.id.progress_text).setVisibility(View.VISIBLE);
        }
        else
        {
            mIsVisible.remove(pos);
            mIsVisible.add(pos, true);
            TextView tv = (TextView)((View)v.getParent()).findViewById(R.id.episode_title);
            tv.setSelected(true);
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            image.setImageResource(R.drawable.minimize);
            ((View)v.getParent().getParent()).findViewById(R.id.visible_container).setVisibility(View.VISIBLE);
            ((View)v.getParent().getParent()).findViewById(R.id.progress_text).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds the video bytes, the bytes of the first audio track in the current audio language, and
     * the bytes of every subtitle track. For example, 500 MB of video, 20 MB of audio and 1 MB of
     * subtitles give 521 MB. The episode's slot must already hold details with a video.
     */
    private long calculateBytes(int index)
    {
        if(mDetails == null)
            return 0l;

        long bytes = mDetails.get(index).mVideo.mTotalBytes;

        for(int pos = 0; pos < mDetails.get(index).mAudio.size(); pos++)
        {
            if(mDetails.get(index).mAudio.get(pos).mLanguage.equals(mSeriesItem.mCurrentAudioLanguage))
            {
                bytes += mDetails.get(index).mAudio.get(pos).mTotalBytes;
                break;
            }
        }
        for(int pos = 0; pos < mDetails.get(index).mSubtitles.size(); pos++)
            bytes += mDetails.get(index).mSubtitles.get(pos).mTotalBytes;

        return bytes;
    }

    /**
     * Metadata / Download Details
     * 
     */

    @Override
    public void onSuccess(final ProductDetails details, final int index)
    {
        // Quality 1, 2 and 3 pick the low, standard and high video. Any other value leaves mVideo
        // as it arrived.
        if(mSeriesItem.mEpisodes.get(index).mCurrentQuality == 1)
            details.mVideo = details.mLowVideo;
        else if(mSeriesItem.mEpisodes.get(index).mCurrentQuality == 2)
            details.mVideo = details.mStandardVideo;
        else if(mSeriesItem.mEpisodes.get(index).mCurrentQuality == 3)
            details.mVideo = details.mHighVideo;

        // The slot is replaced by removing and inserting at the same index, so the list keeps its
        // length and its order.
        mDetails.remove(index);
        mDetails.add(index, details);

        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                // Details without a video or track show the content-not-found popup. They stay in
                // mDetails, so a later download tap fetches them again.
                if(details.mVideo == null || details.mTrack == null)
                {
                    ((PMMainActivity) getActivity()).hideLoadingOverlay();
                    PopupInfo popupInfo = new PopupInfo();
                    popupInfo.mHeaderId = StringManager.ID.content_not_found;
                    popupInfo.mBodyIds.add(StringManager.ID.content_unavailable);
                    popupInfo.mPositiveId = StringManager.ID.ok;
                    ((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, null, null, null);

                    return;
                }

                mSeriesItem.mEpisodes.get(index).setDownloadDetails(mDetails.get(index));
                updateUI();

                // Only the callback for the expected episode clears the marker and follows
                // mRequestState. Every path through here hides the overlay.
                if(mExpectedEpisodeIndex == index)
                {
                    mExpectedEpisodeIndex = -1;

                    if(mRequestState == DATA_DOWNLOAD_STATE)
                    {
                        // This continues a download tap that found no details earlier.
                        download(index);

                        if(getActivity() != null)
                            ((PMMainActivity) getActivity()).hideLoadingOverlay();
                    }
                    else if(mRequestState == DATA_DETAILS_STATE)
                    {
                        if(getActivity() != null)
                            ((PMMainActivity) getActivity()).hideLoadingOverlay();
                    }
                    else if(mRequestState == DATA_QUALITY_STATE)
                    {
                        if(getActivity() != null)
                            ((PMMainActivity) getActivity()).hideLoadingOverlay();

                        // write to cache
                        DataManager.cacheDownloadInfo(getActivity(), mDetails.get(index), mSeriesItem.mMovieId, mSeriesItem.mEpisodes.get(index).mEpisodeNum);
                        DataManager.cacheContentLists(getActivity());

                        if(mSeriesItem.mEpisodes.get(index).getDownloadState() == 1)
                            ContentManager.getInstance().cancelDownload(getActivity(), mSeriesItem, index);

                        updateUI();
                    }
                }
                else
                {
                    if(getActivity() != null)
                        ((PMMainActivity) getActivity()).hideLoadingOverlay();
                }
            }
        });
    }

    /**
     * Redraws the episode rows and restores the regular-state buttons. It does nothing in a forced
     * state, while the activity is finishing, or before setup.
     */
    private void updateUI()
    {
        if(mState != DETAILS_STATE_REGULAR || getActivity().isFinishing() || mAdapter == null)
            return;

        ListView episodeList = (ListView) getView().findViewById(R.id.episode_list);

        // The adapter is reattached here after leaving a forced state. The header view makes the
        // list wrap even a null adapter, so the wrapped one is checked.
        if(((HeaderViewListAdapter) episodeList.getAdapter()).getWrappedAdapter() == null)
            episodeList.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();
        getView().findViewById(R.id.options_button).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.redeem_clickable).setVisibility(View.INVISIBLE);
    }

    /**
     * The list adapter for the episode rows. Each row joins the metadata episode and the series
     * episode at the same position.
     */
    class EpisodeAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            if(mSeriesItem == null || mSeriesItem.mEpisodes == null || mResponseData == null || mResponseData.mEpisodes == null)
                return 0;

            // The row count is the smaller of the two episode lists. For example, 10 series
            // episodes and 8 metadata episodes give 8 rows, so getView never reads past either
            // list.
            if(mSeriesItem.mEpisodes.size() > mResponseData.mEpisodes.size())
                return mResponseData.mEpisodes.size();

            return mSeriesItem.mEpisodes.size();
        }

        @Override
        public Object getItem(int position)
        {
            if(mSeriesItem == null || mSeriesItem.mEpisodes == null || mResponseData == null || mResponseData.mEpisodes == null)
                return null;

            // This returns a metadata episode when the series list is longer and a series episode
            // otherwise, so callers cannot count on one type.
            if(mSeriesItem.mEpisodes.size() > mResponseData.mEpisodes.size())
                return mResponseData.mEpisodes.get(position);

            return mSeriesItem.mEpisodes.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convert, ViewGroup group)
        {
            // New rows wire the expand and quality listeners once. Later code resets the quality
            // listener to null only when mUserDefinition is 1.
            if(convert == null)
            {
                convert = LayoutInflater.from(getActivity()).inflate(R.layout.item_episode, null);

                convert.findViewById(R.id.expand_clickable).setOnClickListener(EpisodicDetailsFragment.this);
                convert.findViewById(R.id.quality_selector).setOnClickListener(EpisodicDetailsFragment.this);

            }


            MovieMetadataRequest.Response.Episode epi = mResponseData.mEpisodes.get(position);
            SeriesItem.EpisodeItem mp = mSeriesItem.mEpisodes.get(position);

            // The row tag is its position, which the download receiver uses to find the episode.
            convert.setTag(position);

            TextView tv = (TextView) convert.findViewById(R.id.pos_text);
            tv.setText(epi.mEpisodeNumber + ".");

            tv = (TextView) convert.findViewById(R.id.episode_title);
            tv.setText(epi.mTitle);

            tv = (TextView) convert.findViewById(R.id.synopsis_text);
            tv.setText(epi.mLongSynopsis);

            tv = (TextView) convert.findViewById(R.id.quality_text);
            tv.setText(StringManager.getString(StringManager.ID.quality));

            tv = (TextView) convert.findViewById(R.id.progress_text);
            tv.setText("Progress");

            // With mUserDefinition 1, the quality selector is greyed out and made inert, and the
            // episode is forced to quality 2. Any download at another quality is cancelled.
            if(mSeriesItem.mUserDefinition == 1)
            {
                convert.findViewById(R.id.quality_selector).setOnClickListener(null);
                tv = (TextView) convert.findViewById(R.id.quality_selector);
                tv.setTextColor(getActivity().getResources().getColor(R.color.disabled));

                if(mSeriesItem.mEpisodes.get(position).mCurrentQuality != 2)
                {
                    mSeriesItem.mEpisodes.get(position).mCurrentQuality = 2;
                    ContentManager.getInstance().cancelDownload(getActivity(), mSeriesItem, position);
                }
            }

            tv = (TextView) convert.findViewById(R.id.quality_selector);
            tv.setText(UiUtils.getQualityString(mp.mCurrentQuality));

            Button stream = (Button) convert.findViewById(R.id.stream_clickable);
            Button delete = (Button) convert.findViewById(R.id.delete_clickable);
            Button download = (Button) convert.findViewById(R.id.download_clickable);
            Button play = (Button) convert.findViewById(R.id.play_clickable);
            Button pause = (Button) convert.findViewById(R.id.pause_clickable);

            stream.setText(StringManager.getString(StringManager.ID.stream));
            delete.setText(StringManager.getString(StringManager.ID.delete));
            download.setText(StringManager.getString(StringManager.ID.download));
            play.setText(StringManager.getString(StringManager.ID.play));
            pause.setText(StringManager.getString(StringManager.ID.pause));

            View progress = convert.findViewById(R.id.downloading_progress);
            View progressbar = convert.findViewById(R.id.paused_progress);
            ImageView expand = (ImageView) convert.findViewById(R.id.expand_clickable);

            stream.setOnClickListener(EpisodicDetailsFragment.this);
            stream.setTag(position);

            play.setOnClickListener(EpisodicDetailsFragment.this);
            play.setTag(position);

            pause.setOnClickListener(EpisodicDetailsFragment.this);
            pause.setTag(position);

            delete.setOnClickListener(EpisodicDetailsFragment.this);
            delete.setTag(position);

            download.setOnClickListener(EpisodicDetailsFragment.this);
            download.setTag(position);

            tv = (TextView) convert.findViewById(R.id.progress_text);
            tv.setText("");

            // Every button and progress view is shown again first, because recycled rows keep the
            // visibility of the episode they last showed. The state branches below then hide what
            // does not apply.
            play.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            download.setVisibility(View.VISIBLE);
            download.setEnabled(true);
            progressbar.setVisibility(View.VISIBLE);
            pause.setVisibility(View.VISIBLE);

            if(mIsVisible.get(position))
            {
                expand.setImageResource(R.drawable.minimize);
                convert.findViewById(R.id.visible_container).setVisibility(View.VISIBLE);
                tv = (TextView)convert.findViewById(R.id.episode_title);
                tv.setSelected(true);
                tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                ((TextView)convert.findViewById(R.id.progress_text)).setVisibility(View.INVISIBLE);
            }
            else
            {
                expand.setImageResource(R.drawable.expand);
                convert.findViewById(R.id.visible_container).setVisibility(View.GONE);
                tv = (TextView) convert.findViewById(R.id.episode_title);
                tv.setSelected(false);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                ((TextView)convert.findViewById(R.id.progress_text)).setVisibility(View.VISIBLE);
            }

            // In download state 2, the row offers play, delete and stream, and its progress text
            // shows the saved position from ContentPositionTracker.
            if(mp.getDownloadState() == 2)
            {
                progress.setVisibility(View.GONE);
                progressbar.setVisibility(View.GONE);
                pause.setVisibility(View.GONE);
                download.setVisibility(View.GONE);

                TextView pro = (TextView) convert.findViewById(R.id.progress_text);
                pro.setVisibility(View.VISIBLE);
                pro.setText(ContentPositionTracker.getItemTime(mSeriesItem.mMovieId, position, getActivity()));
            }
            else if(mp.getDownloadState() == 1)
            {
                play.setVisibility(View.GONE);
                progressbar.setVisibility(View.GONE);
                download.setVisibility(View.GONE);

                ProgressBar pro = (ProgressBar) convert.findViewById(R.id.downloading_bar);
                LayerDrawable dr = (LayerDrawable) pro.getProgressDrawable();
                dr.findDrawableByLayerId(android.R.id.progress);

                TextView prot = (TextView) convert.findViewById(R.id.downloading_progress_text);
                prot.setText(StringManager.getString(StringManager.ID.downloading));

                prot = (TextView) convert.findViewById(R.id.progress_text);
                prot.setText(StringManager.getString(StringManager.ID.downloading));
            }
            else
            {
                play.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                progressbar.setVisibility(View.GONE);
                pause.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
            }

            // Stream shows only when the "pm.STREAMING_ENABLED" preference is set.
            if(DataManager.getBooleanPreference(getActivity(), "pm.STREAMING_ENABLED"))
                stream.setVisibility(View.VISIBLE);
            else
                stream.setVisibility(View.GONE);

            expand.setTag(position);
            convert.findViewById(R.id.quality_selector).setTag(position);

            return convert;
        }
    }

    /*
     * AV HELPERS
     */
    private void download(int pos)
    {
        if(!checkPermissions())
            return;

        // The series episode supplies the episode number for the popup, and the metadata episode
        // supplies the number and title shown in it.
        final SeriesItem.EpisodeItem epi = mSeriesItem.mEpisodes.get(pos);
        final MovieMetadataRequest.Response.Episode movie = mResponseData.mEpisodes.get(pos);

        final ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        final int position = pos;

        PopupInfo popupInfo;

        // There are three cases. Without wifi and with mobile data disallowed, a wifi prompt
        // appears with a settings choice. Without wifi but allowed, an optional cellular notice
        // comes before the size confirmation. On wifi, a season and episode confirmation appears.
        if(!wifi.isConnected() && !DataManager.getMobilePref(getActivity()))
        {
            popupInfo = new PopupInfo();
            // wifi off and mobile downloads not allowed, "connect to wifi"
            popupInfo.mHeaderId = StringManager.ID.download_movie_title;
            popupInfo.mHeaderPart = mSeriesItem.mTitle;
            popupInfo.mBodyIds.add(StringManager.ID.connect_to_wifi);
            popupInfo.mBodyParts.add(mSeriesItem.mTitle);
            popupInfo.mNegativeId = StringManager.ID.settings;
            popupInfo.mPositiveId = StringManager.ID.ok;

            ((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, null, new OnPopupClickListener()
            {
                @Override
                public void onClick()
                {
                    ((PMMainActivity) getActivity()).gotoSettings();
                }
            }, null);

            return;
        }
        else if(!wifi.isConnected())
        {
            //Show alert about cellular usage
            boolean show = OptionalDialogDisplayManager.getInstance().getDisplay("pm.CELLULAR_NOTIFICATION");

            if(show)
            {
                popupInfo = new PopupInfo();
                popupInfo.mBodyIds.add(StringManager.ID.data_rates);
                popupInfo.mBodyParts.add(mSeriesItem.mTitle);
                popupInfo.mNegativeId = StringManager.ID.dont_show_me;
                popupInfo.mPositiveId = StringManager.ID.continue_on;


                ((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, null, new OnPopupClickListener()
                {

                    @Override
                    public void onClick()
                    {
                        // dont show me again
                        OptionalDialogDisplayManager.getInstance().disableDisplay(getActivity(), "pm.CELLULAR_NOTIFICATION");

                        PopupInfo info = new PopupInfo();

                        if(mSeriesItem.mCurrentSubLanguage != null)
                            info.mBodyIds.add(StringManager.ID.download_movie_audio_sub);
                        else
                            info.mBodyIds.add(StringManager.ID.download_movie_just_audio);
                        info.mHeaderPart = mSeriesItem.mTitle;
                        info.mBodyParts.add(mSeriesItem.mTitle);
                        // Bytes become whole megabytes by integer division, so 545,259,520 bytes
                        // show as 520.
                        info.mBodyParts.add(calculateBytes(position) / (1024 * 1024) + "");

                        if(mSeriesItem.mCurrentSubLanguage != null)
                            info.mBodyParts.add(StringManager.getTranslationForLanguage(mSeriesItem.mCurrentSubLanguage, getActivity()));

                        info.mBodyParts.add(StringManager.getTranslationForLanguage(mSeriesItem.mCurrentAudioLanguage, getActivity()));

                        info.mNegativeId = StringManager.ID.cancel;
                        info.mPositiveId = StringManager.ID.download;

                        ((PMMainActivity) getActivity()).gotoPopup(info, true, null, null, new OnPopupClickListener()
                        {
                            @Override
                            public void onClick()
                            {
                                startDownload(position);
                            }
                        }, mSeriesItem.mMovieId, epi.mEpisodeNum, true);
                    }
                }, new OnPopupClickListener()
                {

                    @Override
                    public void onClick()
                    {
                        PopupInfo info = new PopupInfo();

                        if(mSeriesItem.mCurrentSubLanguage != null)
                            info.mBodyIds.add(StringManager.ID.download_movie_audio_sub);
                        else
                            info.mBodyIds.add(StringManager.ID.download_movie_just_audio);
                        info.mHeaderPart = mSeriesItem.mTitle;
                        info.mBodyParts.add(mSeriesItem.mTitle);
                        info.mBodyParts.add(calculateBytes(position) / (1024 * 1024) + "");

                        if(mSeriesItem.mCurrentSubLanguage != null)
                            info.mBodyParts.add(StringManager.getTranslationForLanguage(mSeriesItem.mCurrentSubLanguage, getActivity()));

                        info.mBodyParts.add(StringManager.getTranslationForLanguage(mSeriesItem.mCurrentAudioLanguage, getActivity()));

                        info.mNegativeId = StringManager.ID.cancel;
                        info.mPositiveId = StringManager.ID.download;

                        ((PMMainActivity) getActivity()).gotoPopup(info, true, null, null, new OnPopupClickListener()
                        {

                            @Override
                            public void onClick()
                            {
                                startDownload(position);
                            }
                        }, mSeriesItem.mMovieId, epi.mEpisodeNum, true);
                    }
                });
            }
            else
            {
                popupInfo = new PopupInfo();
                if(mSeriesItem.mCurrentSubLanguage != null)
                    popupInfo.mBodyIds.add(StringManager.ID.download_movie_audio_sub);
                else
                    popupInfo.mBodyIds.add(StringManager.ID.download_movie_just_audio);
                popupInfo.mHeaderPart = mSeriesItem.mTitle;
                popupInfo.mBodyParts.add(mSeriesItem.mTitle);
                popupInfo.mBodyParts.add(calculateBytes(position) / (1024 * 1024) + "");
                if(mSeriesItem.mCurrentSubLanguage != null)
                    popupInfo.mBodyParts.add(StringManager.getTranslationForLanguage(mSeriesItem.mCurrentSubLanguage, getActivity()));
                popupInfo.mBodyParts.add(StringManager.getTranslationForLanguage(mSeriesItem.mCurrentAudioLanguage, getActivity()));

                popupInfo.mNegativeId = StringManager.ID.cancel;
                popupInfo.mPositiveId = StringManager.ID.download;

                ((PMMainActivity) getActivity()).gotoPopup(popupInfo, true, null, null, new OnPopupClickListener()
                {

                    @Override
                    public void onClick()
                    {
                        startDownload(position);
                    }
                }, mSeriesItem.mMovieId, epi.mEpisodeNum, true);
            }
        }
        else
        {
            popupInfo = new PopupInfo();
            popupInfo.mBodyIds.add(StringManager.ID.download_season_episode);
            popupInfo.mHeaderPart = mSeriesItem.mTitle;
            popupInfo.mBodyParts.add(movie.mEpisodeNumber + "");
            popupInfo.mBodyParts.add(movie.mTitle);
            popupInfo.mNegativeId = StringManager.ID.cancel;
            popupInfo.mPositiveId = StringManager.ID.download;

            ((PMMainActivity) getActivity()).gotoPopup(popupInfo, true, null, null, new OnPopupClickListener()
            {
                @Override
                public void onClick()
                {
                    startDownload(position);
                }
            }, mSeriesItem.mMovieId, epi.mEpisodeNum, true);
        }
    }

    /**
     * Applies the same wifi and mobile-data gate as download, then opens the player with the
     * episode's cached streaming url.
     */
    private void startStreaming(int position)
    {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        PopupInfo popupInfo;

        if(!wifi.isConnected() && !DataManager.getMobilePref(getActivity()))
        {
            popupInfo = new PopupInfo();
            // wifi off and mobile data not allowed, "connect to wifi"
            popupInfo.mHeaderId = StringManager.ID.alert;
            popupInfo.mBodyIds.add(StringManager.ID.connect_to_wifi);
            popupInfo.mBodyParts.add(mSeriesItem.mTitle);
            popupInfo.mNegativeId = StringManager.ID.settings;
            popupInfo.mPositiveId = StringManager.ID.ok;

            ((PMMainActivity) getActivity()).gotoPopup(popupInfo, false, null, new OnPopupClickListener()
            {
                @Override
                public void onClick()
                {
                    ((PMMainActivity) getActivity()).gotoSettings();
                }
            }, null);

            return;
        }

        ((PMMainActivity) getActivity()).gotoPlayer(mSeriesItem, position, mSeriesItem.mEpisodes.get(position).mStreamingUrl);
    }

    /*
     * HELPERS
     */

    private boolean checkPermissions()
    {
        if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            PopupInfo popup = new PopupInfo();
            popup.mHeaderId = StringManager.ID.alert;
            popup.mBodyIds.add(StringManager.ID.single_permission);
            popup.mNegativeId = StringManager.ID.exit;
            popup.mPositiveId = StringManager.ID.ok;

            ((PMMainActivity) getActivity()).gotoPopup(popup, false, null, new OnPopupClickListener()
            {
                @Override
                public void onClick()
                {
                    getActivity().finish();
                }
            }, new OnPopupClickListener()
            {
                @Override
                public void onClick()
                {
                    requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
                }
            }, false);

            return false;
        }

        return true;
    }

    /**
     * Returns true when it used the back press, by closing the picker first and then the options
     * overlay. It returns false when neither is showing.
     */
    public boolean onBackPressed()
    {
        if(mLanguageWindow != null && mLanguageWindow.isShowing())
        {
            mLanguageWindow.dismiss();
            return true;
        }
        else if(getView().findViewById(R.id.popup_background).getVisibility() == View.VISIBLE)
        {
            hideMenu();
            return true;
        }

        return false;
    }

    /**
     * Sets the episode's quality and shows it on the selector. If the matching video is not
     * cached, it fetches details in DATA_QUALITY_STATE and returns, and onSuccess finishes the
     * work. Otherwise it swaps mVideo, caches, cancels an active download and redraws.
     */
    private void onQualityChange(int position, int episodeIndex, View v)
    {
        // The marker is set before any fetch, so the onSuccess for this episode takes the quality
        // branch.
        mExpectedEpisodeIndex = episodeIndex;

        // Positions 0, 1 and 2 map to quality 1, 2 and 3, and each checks its own low, standard or
        // high video.
        if(position == 0)
        {
            mSeriesItem.mEpisodes.get(episodeIndex).mCurrentQuality = 1;
            TextView tv = (TextView) v.findViewById(R.id.quality_selector);
            tv.setText(UiUtils.getQualityString(mSeriesItem.mEpisodes.get(episodeIndex).mCurrentQuality));

            if(mDetails.get(episodeIndex) == null || mDetails.get(episodeIndex).mLowVideo == null)
            {
                mRequestState = DATA_QUALITY_STATE;
                ((PMMainActivity) getActivity()).showLoadingOverlay();
                new RetrieveDownloadInfo().execute(getActivity(), mSeriesItem, episodeIndex, this, this);
                return;
            }
            else
                mDetails.get(episodeIndex).mVideo = mDetails.get(episodeIndex).mLowVideo;


        }
        else if(position == 1)
        {
            mSeriesItem.mEpisodes.get(episodeIndex).mCurrentQuality = 2;
            TextView tv = (TextView) v.findViewById(R.id.quality_selector);
            tv.setText(UiUtils.getQualityString(mSeriesItem.mEpisodes.get(episodeIndex).mCurrentQuality));

            if(mDetails.get(episodeIndex) == null || mDetails.get(episodeIndex).mStandardVideo == null)
            {
                mRequestState = DATA_QUALITY_STATE;
                ((PMMainActivity) getActivity()).showLoadingOverlay();
                new RetrieveDownloadInfo().execute(getActivity(), mSeriesItem, episodeIndex, this, this);
                return;
            }
            else
                mDetails.get(episodeIndex).mVideo = mDetails.get(episodeIndex).mStandardVideo;
        }
        else if(position == 2)
        {
            mSeriesItem.mEpisodes.get(episodeIndex).mCurrentQuality = 3;
            TextView tv = (TextView) v.findViewById(R.id.quality_selector);
            tv.setText(UiUtils.getQualityString(mSeriesItem.mEpisodes.get(episodeIndex).mCurrentQuality));

            if(mDetails.get(episodeIndex) == null || mDetails.get(episodeIndex).mHighVideo == null)
            {
                mRequestState = DATA_QUALITY_STATE;
                ((PMMainActivity) getActivity()).showLoadingOverlay();
                new RetrieveDownloadInfo().execute(getActivity(), mSeriesItem, episodeIndex, this, this);
                return;
            }
            else
                mDetails.get(episodeIndex).mVideo = mDetails.get(episodeIndex).mHighVideo;
        }

        // write to cache
        DataManager.cacheDownloadInfo(getActivity(), mDetails.get(episodeIndex), mSeriesItem.mMovieId, mSeriesItem.mEpisodes.get(episodeIndex).mEpisodeNum);
        DataManager.cacheContentLists(getActivity());

        // An episode still in download state 1 is cancelled, because its data was fetched at the
        // old quality.
        if(mSeriesItem.mEpisodes.get(episodeIndex).getDownloadState() == 1)
            ContentManager.getInstance().cancelDownload(getActivity(), mSeriesItem, episodeIndex);

        updateUI();
    }

    /**
     * Redraws the rows and closes the overlay before handing the episode to DownloadInitiater. The
     * fragment serves as its error listener.
     */
    private void startDownload(int position)
    {
        updateUI();
        hideMenu();
        new DownloadInitiater(mSeriesItem, position, getActivity(), this);
    }

}
