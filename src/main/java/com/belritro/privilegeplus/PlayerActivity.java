/*
 * Plays one title (a movie, a bonus item, or an episode of a series chosen by index) in ExoPlayer
 * with Widevine DRM, or hands playback to a cast session. onCreate resolves the item, its content
 * URL and its saved position. When online, it starts a network chain: a one-time license code
 * request, then a license URL request, and on some error codes a re-login first. When offline, it
 * reuses the DRM URL cached on the item. initializePlayer only runs once both mContentUrl and
 * mDrmUrl are known, and it builds the player only while mPlayer is null. Lifecycle callbacks
 * create and release the player at SDK-dependent points, and the position is saved to
 * ContentPositionTracker throughout. Subtitles are side-loaded by merging a SubRip source into the
 * main source, the audio track is chosen once per player in onTracksChanged, and cast callbacks
 * swap the local controls for cast controls.
 */
package com.belritro.privilegeplus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.MediaRouteButton;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belritro.privilegeplus.download.ContentManager;
import com.belritro.privilegeplus.managers.ChromeCastManager;
import com.belritro.privilegeplus.managers.ClosedCaptionManager;
import com.belritro.privilegeplus.managers.ContentPositionTracker;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.BonusItem;
import com.belritro.privilegeplus.network.data.MovieItem;
import com.belritro.privilegeplus.network.data.ProductTrack;
import com.belritro.privilegeplus.network.data.SeriesItem;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.GetOneTimeLicenseCodePlusRequest;
import com.belritro.privilegeplus.network.requests.LicenseUrlRequest;
import com.belritro.privilegeplus.network.requests.LoginRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own listener for clicks, network responses, player events, cast events,
 * audio focus and scrubbing, so every callback reads and writes the same fields below, sometimes
 * from threads other than the UI thread.
 */
public class PlayerActivity extends FragmentActivity implements View.OnClickListener, NetworkResponseListener, ExoPlayer.EventListener, ChromeCastManager.OnChromeCastListener, AudioManager.OnAudioFocusChangeListener, TimeBar.OnScrubListener {
    private static final String TAG = "PlayerActivity";

    /**
     * Result extra holding the item id; only onPlayerError sets it.
     */
    public static final String MOVIE_ID = "pmg.MOVIE_ID";
    /**
     * Result extra holding error text: onCreate puts an empty string when the item is missing, and
     * onPlayerError puts the exception message.
     */
    public static final String ERROR_MESSAGE = "pmg.ERROR_MESSAGE";
    /**
     * Read with getIntExtra, so the launching intent passes the item's int id under this key, and
     * the item itself is looked up in DataManager.
     */
    public static final String MOVIE_ITEM = "pm.MOVIE_ITEM";
    public static final String STREAMING_URL = "pm.STREAMING_URL";

    /**
     * Position in the SeriesItem episode list; it defaults to -1, which every branch below treats
     * as a non-series item.
     */
    public static final String EPISODE_INDEX = "pm.EPISODE";

    /**
     * Starts as the streaming URL and is replaced by the downloaded DASH manifest URL for
     * downloaded content; while null, the lifecycle callbacks build no player.
     */
    private String mContentUrl = null;
    /**
     * License server URL with the cd and movieId query parameters, set by receivedResponse when
     * online or read back from the item when offline.
     */
    private String mDrmUrl = null;

    /**
     * At most one error dialog is referenced here; its dismiss listener clears this field and
     * finishes the activity.
     */
    private AlertDialog mDialog;

    /**
     * The episode's own number, not its list index, because the license code request for a series
     * takes the number.
     */
    private int mEpisodeNum;

    /**
     * Created together with each player and shared by the adaptive track selection and the metered
     * data source factories in buildMediaSource, so selection sees measured throughput.
     */
    private DefaultBandwidthMeter mBandwidthMeter;

    /**
     * Guards onTracksChanged so the audio language is chosen only once per player; releasePlayer
     * resets it so that a rebuilt player chooses again.
     */
    private boolean mAudioSet;

    //Debugging
    private String mDebugVideoResolution;
    /**
     * Written by the renderer debug listeners and by the polling thread, and read by
     * updateDebugText for the debug_info view.
     */
    private int mDebugVideoBitrate;
    private int mDebugAudioBitrate;
    private int mDebugAudioChannels;
    private String mDebugAudioLanguage;

    /**
     * The polling thread for the debug text; startDebugThread replaces it and stopDebugThread
     * interrupts it.
     */
    private Thread mThread;

    /**
     * True when subtitles are off. The captions panel's selected state mirrors it, so a selected
     * button means subtitles are off.
     */
    private boolean mSubsOff;

    private BaseItem mMovieItem;

    private int mEpisodeIndex;

    private SimpleExoPlayerView mPlayerView;

    /**
     * Cached when the player reaches STATE_READY and stays 0 until then; the tracker and the cast
     * time bar use it after the local player is gone.
     */
    private long mContentDuration;

    /**
     * Shared buffer and formatter used by Util.getStringForTime for the cast position and duration
     * labels.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    private SimpleExoPlayer mPlayer;
    private DefaultTrackSelector mTrackSelector;

    /**
     * While true, onResume skips its first initializePlayer call; initializePlayer sets it back to
     * false.
     */
    private boolean mIsSwitchingStreams = false;

    /**
     * Playback position in milliseconds, used as the seek target whenever a player is built or
     * resumed and as the cast start point.
     */
    private long mCurrentPosition = 0;

    /**
     * Set in onUserLeaveHint so that onResume keeps the paused player instead of rebuilding it;
     * onResume clears it again.
     */
    private boolean mPlayInterrupt = false;

    /**
     * Only the cast callbacks set this.
     */
    private boolean mIsPlaying;

    /**
     * Setup order matters: the content URL is resolved before casting is told whether it streams,
     * the local manifest replaces the URL only afterwards, and the saved position is loaded before
     * any player can be built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        mAudioSet = false;

        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        //Prevent screen lock while on this activity:
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A missing extra gives 0; if DataManager has no item for the id, the activity ends at
        // once with BAD_INIT.
        int movieId = getIntent().getIntExtra(MOVIE_ITEM, 0);
        mMovieItem = DataManager.getMovieItem(movieId);
        mEpisodeIndex = getIntent().getIntExtra(EPISODE_INDEX, -1);

        if (mMovieItem == null){
            Log.e(TAG, "Movie Item was null");

            Intent resultIntent = new Intent();
            resultIntent.putExtra(ERROR_MESSAGE, "");
            // BAD_INIT (1) with an empty message lets the caller see that this launch failed
            // before playback.
            setResult(BAD_INIT, resultIntent);
            finish();
            return;
        }

        // For a series, mEpisodeIndex must be a valid list index here, because the episode number
        // and URL come from that episode.
        if (mMovieItem instanceof SeriesItem){
            SeriesItem seriesMovie = (SeriesItem) mMovieItem;
            mEpisodeNum = seriesMovie.mEpisodes.get(mEpisodeIndex).mEpisodeNum;
            mContentUrl = seriesMovie.mEpisodes.get(mEpisodeIndex).mStreamingUrl;
        } else
        {
            mContentUrl = mMovieItem.mStreamingUrl;
        }

        MediaRouteButton mediaRouteButton = (MediaRouteButton) this.findViewById(R.id.media_route_button);
        // Registers this activity as the cast listener and binds the route button, so the
        // onChromeCast callbacks below begin arriving after this call.
        ChromeCastManager.getInstance().initialize(getApplicationContext(), mediaRouteButton, this);

        ChromeCastManager.getInstance().setMovieItem(mMovieItem);
        ChromeCastManager.getInstance().setEpisodeIndex(mEpisodeIndex);

        // This check runs before a downloaded manifest can replace mContentUrl, so the cast side
        // is told whether the title has a streaming URL at all.
        String streamingUrl = mContentUrl;

        if(streamingUrl != null) {
            ChromeCastManager.getInstance().setIsStreaming(true);
        } else {
            ChromeCastManager.getInstance().setIsStreaming(false);
        }

        // 2 = downloaded; an episode keeps its own state and manifest.
        if (mEpisodeIndex != -1 && ((SeriesItem) mMovieItem).mEpisodes.get(mEpisodeIndex).getDownloadState() == 2){
            // A downloaded episode plays from its own DASH manifest, and a downloaded non-series
            // item plays from the item's manifest.
            mContentUrl = ((SeriesItem) mMovieItem).mEpisodes.get(mEpisodeIndex).getDashManifest().mMovieUrl;
        } else if (mEpisodeIndex == -1 && mMovieItem.getDownloadState() == 2){
            mContentUrl = mMovieItem.getDashManifest().mMovieUrl;
        }

        mPlayerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        findViewById(R.id.exo_play).setOnClickListener(this);
        findViewById(R.id.exo_pause).setOnClickListener(this);

        // The lookup uses the id and the episode index; -1 means no saved entry, and the next step
        // maps that to the start.
        mCurrentPosition = ContentPositionTracker.getPosition(movieId, mEpisodeIndex, this);

        if (mCurrentPosition == -1){ //didn't find the item to resume, just go ahead and show the movie from the beginning.
            mCurrentPosition = 0;
        }

        // Connectivity decides the DRM path: online fetches a fresh license URL, and offline
        // reuses the one cached on the item.
        final ConnectivityManager connectivityManager = (ConnectivityManager)PlayerActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if(isConnected) {
            int quality;
            if (mMovieItem instanceof SeriesItem){
                SeriesItem seriesMovie = (SeriesItem) mMovieItem;
                // The quality sent is 2 when the item's current quality is 3 and 1 otherwise; for
                // example, 3 sends 2, and 1 or 2 sends 1.
                quality = (seriesMovie.mEpisodes.get(mEpisodeIndex).mCurrentQuality == 3) ? 2 : 1;
            } else if (mMovieItem instanceof MovieItem){
                quality = (((MovieItem) mMovieItem).mCurrentQuality == 3) ? 2 : 1;
            } else {
                if (mMovieItem != null){
                    quality = (((BonusItem) mMovieItem).mCurrentQuality == 3) ? 2 : 1;
                } else {
                    quality = 1;
                }
            }

            GetOneTimeLicenseCodePlusRequest request;
            if (mMovieItem instanceof SeriesItem){
                // Only series requests carry the episode number in addition to the id and quality.
                request = new GetOneTimeLicenseCodePlusRequest(this, movieId, quality, mEpisodeNum);
            } else {
                request = new GetOneTimeLicenseCodePlusRequest(this, movieId, quality);
            }
            request.mResponseListener = this;
            // The reply arrives in receivedResponse, which requests the license URL and then calls
            // initializePlayer on the UI thread.
            NetworkManager.getInstance().queueNetworkRequest(request);
        } else {
            // The cached DRM URL comes from the episode for a series and from the item otherwise;
            // the player is built immediately without any network call.
            mDrmUrl = (mEpisodeIndex == -1) ? mMovieItem.getDrmUrl() : ((SeriesItem) mMovieItem).mEpisodes.get(mEpisodeIndex).getDrmUrl();
            initializePlayer();
        }

        // In the offline path this runs after initializePlayer, so it also reflects a
        // forced-subtitle language that updateSubtitles may have written onto the item.
        mSubsOff = mMovieItem.mCurrentSubLanguage == null;
        findViewById(R.id.panel_closedCaptions).setSelected(mSubsOff);

    }

    /**
     * Any key press brings back the playback controls before the normal key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mPlayerView.showController();

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pauses the player instead of releasing it and remembers the position, so onResume can
     * continue with the same player.
     */
    @Override
    protected void onUserLeaveHint() {
        if (mPlayer != null){
            mPlayInterrupt = true;
            mCurrentPosition = mPlayer.getContentPosition();
            mPlayer.setPlayWhenReady(false);
        }

        super.onUserLeaveHint();
    }

    /**
     * Above API 23 the player lives from onStart to onStop; it is built here only when both URLs
     * are known and no cast session is active.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23 && mContentUrl != null && mDrmUrl != null && !ChromeCastManager.getInstance().isChromeCasting()) {
            initializePlayer();
        }
        ChromeCastManager.getInstance().onStart();
    }

    /**
     * At API 23 and below the player is built here and released in onPause; on newer APIs this
     * also rebuilds a player that was released while the activity stayed started.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!ChromeCastManager.getInstance().isChromeCasting()) {
            if ((Util.SDK_INT <= 23 || mPlayer == null) && mContentUrl != null && mDrmUrl != null && !mIsSwitchingStreams) {
                initializePlayer();
            }
            // When mPlayInterrupt is set and the paused player still exists, the flag is cleared
            // and that player is kept. Otherwise initializePlayer is called again, and it does
            // nothing if a player already exists.
            if (mContentUrl != null && mDrmUrl != null) {
                if (mPlayInterrupt && mPlayer != null){
                    mPlayInterrupt = false;
                } else {
                    initializePlayer();
                }


                if (mPlayer != null) {
                    // Every resume seeks back to mCurrentPosition and starts playing, whether the
                    // player is new or the kept one.
                    mPlayer.seekTo(mCurrentPosition);
                    mPlayer.setPlayWhenReady(true);
                }
            }
        }
    }

    /**
     * The position and duration go to the tracker before any release, so a later launch can resume
     * from the same point.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mMovieItem != null && mPlayer != null){
            mCurrentPosition = mPlayer.getContentPosition();

            ContentPositionTracker.updateTrackerItem(mMovieItem.mMovieId, mEpisodeIndex, mCurrentPosition, mPlayer.getDuration(), mEpisodeIndex != -1, this);
        }
        // At API 23 and below the player is released on pause, matching its creation in onResume.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
        // The cast manager gets its stop call after the local player is released.
        ChromeCastManager.getInstance().onStop();
    }

    /**
     * The cast session is shut down before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        ChromeCastManager.getInstance().shutdown();
        super.onDestroy();
    }

    /**
     * Clicks are ignored while there is neither a local player nor a cast session.
     */
    @Override
    public void onClick(View view) {
        if (mPlayer == null && !ChromeCastManager.getInstance().isChromeCasting()){
            return;
        }

        switch (view.getId()){
            // Play and pause both reset the speed to default and flip playWhenReady, then swap
            // which of the two buttons is visible.
            case R.id.exo_play:
                mPlayer.setPlaybackParameters(PlaybackParameters.DEFAULT);
                findViewById(R.id.exo_pause).setVisibility(View.VISIBLE);
                findViewById(R.id.exo_play).setVisibility(View.GONE);
                mPlayer.setPlayWhenReady(!mPlayer.getPlayWhenReady());
                break;
            case R.id.exo_pause:
                mPlayer.setPlaybackParameters(PlaybackParameters.DEFAULT);
                findViewById(R.id.exo_play).setVisibility(View.VISIBLE);
                findViewById(R.id.exo_pause).setVisibility(View.GONE);
                mPlayer.setPlayWhenReady(!mPlayer.getPlayWhenReady());
                break;
            // Cast play and pause only send the command and swap the buttons; the cast callbacks
            // later confirm the state on the UI thread.
            case R.id.chromecast_pause:
                ChromeCastManager.getInstance().pause();
                findViewById(R.id.chromecast_play).setVisibility(View.VISIBLE);
                findViewById(R.id.chromecast_pause).setVisibility(View.GONE);
                break;
            case R.id.chromecast_play:
                ChromeCastManager.getInstance().play();
				findViewById(R.id.chromecast_play).setVisibility(View.GONE);
                findViewById(R.id.chromecast_pause).setVisibility(View.VISIBLE);
                break;
            case R.id.panel_closedCaptions:
                // The toggle flips mSubsOff and the button's selected state together.
                mSubsOff = !mSubsOff;
                view.setSelected(mSubsOff);

                if(ChromeCastManager.getInstance().isChromeCasting()) {
                    // While casting, the cast manager is told whether subtitles should now be on.
                    ChromeCastManager.getInstance().switchSubtitles(!PlayerActivity.this.mSubsOff);
                } else if(mPlayer != null) {
                    // Locally, the source is rebuilt and prepared again without resetting the
                    // position or the state. When subtitles are turned on, the subtitle source is
                    // merged in; if updateSubtitles finds no subtitle track, the main source plays
                    // alone.
                    MediaSource mediaSource = buildMediaSource();

                    if (!mSubsOff){
                        MergingMediaSource subs = updateSubtitles(mediaSource);
                        mPlayer.prepare(subs != null ? subs : mediaSource, false, false);
                    } else {
                        mPlayer.prepare(mediaSource, false, false);
                    }

                    break;
                }
        }
    }

    @Override
    public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
        // Only the cast time bar is scrubbed through this listener, so the seek goes to the cast
        // session; the local time bar is handled by the player view.
        if(ChromeCastManager.getInstance().isChromeCasting()) {
            ChromeCastManager.getInstance().seek(position);
        }
    }

    //Logs in again on session errors, otherwise shows an error dialog that closes the player.
    public void gotoPopup(int errCode){


        // Codes 40000 and 40001 refresh the unique id and log in again with the stored email and
        // password. The login reply then repeats the license code request in receivedResponse.
        switch (errCode){
            case 40000:
            case 40001:
                DataManager.updateUniqueId(this);

                final String loginName = DataManager.getStringPreference(this, "pm.USER_EMAIL");
                final String loginPW = DataManager.getStringPreference(this, "pm.USER_PASSWORD");
                final String loginLanguage = LocationHelper.getLanguageForLocale(this);

                // The email is URL-encoded before it is sent; the password and the locale-based
                // language go as they are.
                LoginRequest request = new LoginRequest(this, URLEncoder.encode(loginName), loginPW, null, loginLanguage);
                request.mResponseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(request);

                break;
            default:
                // The dialog is built inside runOnUiThread, so this method can be called from a
                // response callback on any thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A finishing activity gets no dialog.
                        if (isFinishing()){
                            return;
                        }

                        // Dismissing an earlier dialog runs that dialog's listener, which also
                        // finishes the activity.
                        if (mDialog != null && mDialog.isShowing()){
                            mDialog.dismiss();
                        }

                        final String body = StringManager.getString(StringManager.ID.generic_network_failure);

                        mDialog = new AlertDialog.Builder(PlayerActivity.this).setTitle(StringManager.getString(StringManager.ID.network_error)).setMessage(body).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Clearing the reference lets initializePlayer's check allow a new
                                // popup; finishing closes the player.
                                mDialog = null;
                                finish();
                            }
                        }).create();

                        mDialog.show();
                    }
                });

                break;

        }

    }

    /**
     * The error text does not change the dialog; it shows the same generic network failure as
     * gotoPopup(int) and finishes the activity on dismissal.
     */
    public void gotoPopup(String errCode){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isFinishing()){
                    return;
                }

                if (mDialog != null && mDialog.isShowing()){
                    mDialog.dismiss();
                }

                final String body = StringManager.getString(StringManager.ID.generic_network_failure);

                mDialog = new AlertDialog.Builder(PlayerActivity.this).setTitle(StringManager.getString(StringManager.ID.network_error)).setMessage(body).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mDialog = null;
                        finish();
                    }
                }).create();

                mDialog.show();
            }
        });

    }

    /**
     * Online DRM setup runs as a chain through this one callback: license code response, then
     * license URL response, then initializePlayer; a login response restarts the chain.
     */
    @Override
    public void receivedResponse(ApiRequest request, final ApiRequest.ApiResponse response) {

        // Codes from 10000 to 19999 inclusive count as success; any other code goes to
        // gotoPopup(int), which either logs in again or shows an error.
        if (10000 <= response.mResponseCode && response.mResponseCode <= 19999) {
            // The one-time code from the first request is the only input to the license URL
            // request.
            if (response instanceof GetOneTimeLicenseCodePlusRequest.Response){
                GetOneTimeLicenseCodePlusRequest.Response licenceCodeResponse = (GetOneTimeLicenseCodePlusRequest.Response)response;
                LicenseUrlRequest req = new LicenseUrlRequest(this, licenceCodeResponse.mRequestCode);
                req.mResponseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(req);
            } else if (response instanceof LicenseUrlRequest.Response) {
                LicenseUrlRequest.Response lResponse = (LicenseUrlRequest.Response) response;
                // The returned Widevine URL becomes the base that the following line extends with
                // the cd and movieId parameters.
                mDrmUrl = lResponse.mWidevineUrl;
                // Resulting form: "<widevine url>?cd=<custom data>&movieId=<streaming id>" (an
                // episode's own streaming id).
                mDrmUrl = mDrmUrl + "?cd=" + lResponse.mCustomData + "&movieId=" + (mEpisodeIndex == -1 ? mMovieItem.mStreamingId : ((SeriesItem) mMovieItem).mEpisodes.get(mEpisodeIndex).mStreamingId);
                // Stored on the item (an episode on itself) and cached, so an offline start in
                // onCreate can reuse it through getDrmUrl.
                if (mEpisodeIndex == -1) {
                    mMovieItem.setDrmUrl(mDrmUrl);
                } else {
                    ((SeriesItem) mMovieItem).mEpisodes.get(mEpisodeIndex).setDrmUrl(mDrmUrl);
                }
                DataManager.cacheContentLists(this);
                // The cast manager gets the same custom data and license URL that this response
                // returned to the local player.
                ChromeCastManager.getInstance().setCustomData(lResponse.mCustomData);

                ChromeCastManager.getInstance().setLicenseUrl(lResponse.mLicenceUrl);

                // While casting, no local player is built; the license data is only stored.
                if(!ChromeCastManager.getInstance().isChromeCasting()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initializePlayer();
                        }
                    });
                }
            } else if (response instanceof LoginRequest.Response){
                // After a re-login, the session and the available download count are stored, and
                // the license code request from onCreate is sent again with the same quality
                // mapping.
                DataManager.setPreference(this, "pm.HAS_LOGGED_IN", true);

                LoginRequest.Response lResponse = (LoginRequest.Response) response;
                DataManager.setSession(this, lResponse.mSessionId);
                DataManager.setPreference(this, "pm.AVAILABLE_DOWNLOADS", lResponse.mAvailableDownloads);

                int quality;
                if (mMovieItem instanceof SeriesItem){
                    SeriesItem seriesMovie = (SeriesItem) mMovieItem;
                    quality = (seriesMovie.mEpisodes.get(mEpisodeIndex).mCurrentQuality == 3) ? 2 : 1;
                } else if (mMovieItem instanceof MovieItem){
                    quality = (((MovieItem) mMovieItem).mCurrentQuality == 3) ? 2 : 1;
                } else {
                    // This branch casts to BonusItem for any item that is neither a series nor a
                    // movie.
                    quality = (((BonusItem) mMovieItem).mCurrentQuality == 3) ? 2 : 1;
                }

                GetOneTimeLicenseCodePlusRequest licenseRequest;
                if (mMovieItem instanceof SeriesItem){
                    licenseRequest = new GetOneTimeLicenseCodePlusRequest(this, mMovieItem.mMovieId, quality, mEpisodeNum);
                } else {
                    licenseRequest = new GetOneTimeLicenseCodePlusRequest(this, mMovieItem.mMovieId, quality);
                }
                licenseRequest.mResponseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(licenseRequest);

            }

        } else {
            gotoPopup(response.mResponseCode);
        }
    }

    /**
     * Any exception from a request shows the generic error dialog, and dismissing it closes the
     * player.
     */
    @Override
    public void failedWithException(ApiRequest request, Exception exception) {
        gotoPopup("");
    }

    /**
     * Builds at most one player until releasePlayer clears mPlayer. The steps are: DRM session,
     * screen-capped track selector, renderers and debug listeners, then the source with optional
     * subtitles, prepare, and a seek to mCurrentPosition.
     */
    private void initializePlayer() {
        // The play and pause listeners are attached again on every call, even when a player
        // already exists.
        findViewById(R.id.exo_pause).setOnClickListener(this);
        findViewById(R.id.exo_play).setOnClickListener(this);

        if (mPlayer == null) {
            mBandwidthMeter = new DefaultBandwidthMeter();
            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(mBandwidthMeter);
            mTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            Display display = getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);

            // Video selection is capped at the display size, so renditions larger than the screen
            // are avoided.
            mTrackSelector.setParameters(mTrackSelector.getParameters()
                    .buildUpon()
                    .setMaxVideoSize(screenSize.x, screenSize.y));

            DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
            try {
                drmSessionManager = buildDrmSessionManager();
            } catch (UnsupportedDrmException e) {
                e.printStackTrace();
                // onStart and onResume try again. One popup is kept, as its dismissal closes the
                // player.
                if (mDialog == null) {
                    gotoPopup("");
                }
                // Returning here leaves mPlayer null, so the next onStart or onResume runs
                // initializePlayer again.
                return;
            }

            // Downloaded content (a downloaded episode) plays with the offline license stored on
            // the item. buildDrmSessionManager returns a DefaultDrmSessionManager on both paths, so
            // the cast holds.
            if ((mEpisodeIndex == -1 ? mMovieItem.getDownloadState() : ((SeriesItem) mMovieItem).mEpisodes.get(mEpisodeIndex).getDownloadState()) == 2){
                ((DefaultDrmSessionManager) drmSessionManager).setMode(DefaultDrmSessionManager.MODE_PLAYBACK, mMovieItem.getLicenseData());
            }



            // With extension renderers off, only the library's built-in renderers are used, and
            // each of them gets the DRM session manager.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this,drmSessionManager, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
            mPlayer = ExoPlayerFactory.newSimpleInstance(renderersFactory, mTrackSelector);
            mPlayer.addListener(this);

            // The video listener records the bitrate on each format change and the resolution as
            // "widthxheight" for the debug text.
            mPlayer.setVideoDebugListener(new VideoRendererEventListener() {
                @Override
                public void onVideoEnabled(DecoderCounters counters) {

                }

                @Override
                public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

                }

                @Override
                public void onVideoInputFormatChanged(Format format) {
                    mDebugVideoBitrate = format.bitrate;
                }

                @Override
                public void onDroppedFrames(int count, long elapsedMs) {

                }

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    mDebugVideoResolution = width + "x" + height;
                }

                @Override
                public void onRenderedFirstFrame(Surface surface) {

                }

                @Override
                public void onVideoDisabled(DecoderCounters counters) {

                }
            });

            // The audio listener records the bitrate, channel count and language of each new audio
            // format.
            mPlayer.setAudioDebugListener(new AudioRendererEventListener() {
                @Override
                public void onAudioEnabled(DecoderCounters counters) {

                }

                @Override
                public void onAudioSessionId(int sessionId) {

                }

                @Override
                public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

                }

                @Override
                public void onAudioInputFormatChanged(Format format) {
                    mDebugAudioBitrate = format.bitrate;
                    mDebugAudioChannels = format.channelCount;
                    mDebugAudioLanguage = format.language;
                }

                @Override
                public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

                }

                @Override
                public void onAudioDisabled(DecoderCounters counters) {

                }
            });

            // The polling thread starts after the listeners are set and reads mPlayer, which is
            // assigned above.
            startDebugThread();

            mPlayerView.setPlayer(mPlayer);
            // playWhenReady is set before prepare, so playback begins as soon as enough data is
            // buffered.
            mPlayer.setPlayWhenReady(true);
            MediaSource mediaSource = buildMediaSource();

            // Subtitles are turned on when a subtitle source was found, a language is now set, and
            // either the user had not switched them off or no language had been chosen before. For
            // example, with no chosen language and a forced English track found, subtitles start
            // on and the captions button is deselected.
            boolean noSubLanguage = mMovieItem.mCurrentSubLanguage == null;
            MergingMediaSource subs = updateSubtitles(mediaSource);
            if (subs != null && mMovieItem.mCurrentSubLanguage != null && (!mSubsOff || noSubLanguage)) {
                mSubsOff = false;
                findViewById(R.id.panel_closedCaptions).setSelected(false);
                // Preparing with resetPosition true and resetState false; the seek to
                // mCurrentPosition follows.
                mPlayer.prepare(subs, true, false);
            } else {
                mPlayer.prepare(mediaSource, true, false);
            }

            // With no subtitle languages on the item, the captions button is hidden.
            if (mMovieItem.mSubtitleLanguages.size() == 0){
                findViewById(R.id.panel_closedCaptions).setVisibility(View.GONE);
            }

            mIsSwitchingStreams = false;
            mPlayer.seekTo(mCurrentPosition);

            // The captions click listener is attached only once a player exists, so the toggle
            // cannot rebuild a source before then.
            findViewById(R.id.panel_closedCaptions).setOnClickListener(this);

        }
    }

    /**
     * Each call replaces the previous polling thread. The loop copies mPlayer once per pass, reads
     * its formats, posts a text refresh to the UI thread and sleeps 1000 ms; an interrupt during
     * the sleep ends it.
     */
    private void startDebugThread(){

        if (mThread != null){
            mThread.interrupt();
            mThread = null;
        }

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true) {					
                    // The local copy keeps the null check and the format calls on one reference,
                    // even if releasePlayer clears mPlayer in between.
                    SimpleExoPlayer player = mPlayer;
                    Format videoFormat = player != null ? player.getVideoFormat() : null;
                    if(videoFormat != null) {
                        mDebugVideoBitrate = videoFormat.bitrate;
                    }
                    Format audioFormat = player != null ? player.getAudioFormat() : null;
                    if(audioFormat != null) {
                        mDebugAudioBitrate = audioFormat.bitrate;
                        mDebugAudioChannels = audioFormat.channelCount;
                        mDebugAudioLanguage = audioFormat.language;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDebugText();
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        mThread.start();
    }

    /**
     * An interrupt that arrives outside the sleep leaves the thread's interrupt flag set, so the
     * next sleep throws at once and the loop returns.
     */
    private void stopDebugThread(){
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    /**
     * Builds one line: the position as hh:mm:ss, then the video bitrate and resolution, the audio
     * bitrate, channels and language, and finally the Wi-Fi link. Nothing is shown once mPlayer is
     * null.
     */
    private void updateDebugText(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mPlayer != null) {
                    String message = "";

                    message += formatVideoPosition(mPlayer.getCurrentPosition());

                    message += " | ";
                    message += " bitrate: " + mDebugVideoBitrate;
                    message += " resolution: " + mDebugVideoResolution;

                    message += " | ";
                    message += " bitrate: " + mDebugAudioBitrate;
                    message += " channels: " + mDebugAudioChannels;
                    message += " language: " + mDebugAudioLanguage;

                    message += " | ";
                    message += " bandwidth: " + bandwidthSpeed();

                    TextView textView = (TextView) findViewById(R.id.debug_info);
                    textView.setText(message);
                }
            }
        });
    }

    /**
     * Reports the Wi-Fi link rate, not measured throughput, for example "72 Mbps 2412 MHz". The
     * frequency is added only from Lollipop on, and the result is empty when there is no
     * connection info.
     */
    private String bandwidthSpeed() {
        String speed = "";
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            speed += info.getLinkSpeed() + " Mbps";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                speed += " " + info.getFrequency() + " MHz";
            }
        }

        return speed;
    }

    /**
     * Each unit is the remainder after the larger ones. For example, 3725000 ms gives 1 hour, 62 -
     * 60 = 2 minutes and 3725 - 3720 = 5 seconds, so "01:02:05".
     */
    private String formatVideoPosition(long millis){
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * Picks one subtitle URL and returns the main source merged with it, or null when nothing
     * fits. Along the way it may write mCurrentSubLanguage on the item, and it restyles the
     * subtitle view.
     */
    private MergingMediaSource updateSubtitles(MediaSource mediaSource){
        ArrayList<ProductTrack> mainList;
        String mAudioCode;

        // Without a streaming URL (the episode's for a series), tracks come from the download
        // details (regular and forced); otherwise they come from the streaming subtitle tracks.
        if ((mEpisodeIndex == -1 ? mMovieItem.mStreamingUrl : ((SeriesItem) mMovieItem).mEpisodes.get(mEpisodeIndex).mStreamingUrl) == null) {
            // Downloaded content matches against mCurrentAudioLanguage, while streamed content
            // uses getCurrentStreamingAudioLanguage; setAudioTrack applies the same split.
            mAudioCode = mMovieItem.mCurrentAudioLanguage;
            mainList = new ArrayList<>();
            if(mEpisodeIndex == -1) {
                mainList.addAll(mMovieItem.getDownloadDetails().mSubtitles);
                mainList.addAll(mMovieItem.getDownloadDetails().mForcedSubtitles);
            } else {
                mainList.addAll(((SeriesItem)mMovieItem).mEpisodes.get(mEpisodeIndex).getDownloadDetails().mSubtitles);
                mainList.addAll(((SeriesItem)mMovieItem).mEpisodes.get(mEpisodeIndex).getDownloadDetails().mForcedSubtitles);
            }
        } else {
            mAudioCode = mMovieItem.getCurrentStreamingAudioLanguage();
            if(mEpisodeIndex == -1) {
                mainList = mMovieItem.mStreamSubTracks;
            } else {
                mainList = ((SeriesItem)mMovieItem).mEpisodes.get(mEpisodeIndex).mStreamSubTracks;
            }
        }

        // File type 4 = subtitles, 8 = forced subtitles
        String subtitles = null;
        // First pass: with a chosen subtitle language, take the first regular track in that
        // language; without one, take the first forced track in the audio language.
        for (int i = 0; i < mainList.size(); i++){
            ProductTrack track = mainList.get(i);
            if (mMovieItem.mCurrentSubLanguage != null) {
                if (track.mFileType == 4) {
                    if (track.mLanguage.equalsIgnoreCase(mMovieItem.mCurrentSubLanguage)) {
                        subtitles = track.mMovieUrl;
                        break;
                    }
                }
            } else {
                if (track.mFileType == 8) {
                    if (track.mLanguage.equalsIgnoreCase(mAudioCode)) {
                        subtitles = track.mMovieUrl;
                        break;
                    }
                }
            }
        }

        // Fallbacks: a forced track in the audio language, then a forced English track. Each
        // writes its language onto the item. For example, with "FR" chosen, no French track, audio
        // "DE" and only a forced English track, this returns English and sets the language to
        // "EN".
        if (subtitles == null){
            for (int i = 0; i < mainList.size(); i++){
                ProductTrack track = mainList.get(i);
                if (track.mFileType == 8){
                    if (track.mLanguage.equalsIgnoreCase(mAudioCode)){
                        subtitles = track.mMovieUrl;
                        mMovieItem.mCurrentSubLanguage = mAudioCode;
                        break;
                    }
                }
            }

            if (subtitles == null){
                for (int i = 0; i < mainList.size(); i++){
                    ProductTrack track = mainList.get(i);
                    if (track.mFileType == 8){
                        if (track.mLanguage.equalsIgnoreCase("EN")){
                            subtitles = track.mMovieUrl;
                            mMovieItem.mCurrentSubLanguage = "EN";
                            break;
                        }
                    }
                }
            }

            // Returning null makes callers prepare the main source alone.
            if (subtitles == null){
                return null;
            }
        }

        // The side-loaded track is declared as SubRip and labelled with the item's current
        // subtitle language.
        Format textFormat = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_SUBRIP,
                Format.NO_VALUE,
                mMovieItem.mCurrentSubLanguage, null);

        // Subtitles are fetched over HTTP with the app user agent and without the bandwidth meter,
        // so they do not affect adaptive selection.
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(this, null, new DefaultHttpDataSourceFactory(DataManager.getUserAgent(), null));

        Uri uri = Uri.parse(subtitles);

        // The duration is left unset for the single subtitle sample.
        MediaSource textMediaSource = new SingleSampleMediaSource(uri, defaultDataSourceFactory, textFormat, C.TIME_UNSET);

        // Merging exposes the text track next to the main tracks, so the renderer can pick up the
        // side-loaded subtitles.
        MergingMediaSource mergedSource = new MergingMediaSource(mediaSource, textMediaSource);

        //UPDATE SUBTITLES TO STYLED ONES:
        int fontColor = ClosedCaptionManager.getFontColor(this);
        // Each stored color is combined with its own opacity; see createFinalColor for the alpha
        // rule.
        int fontOpacity = ClosedCaptionManager.getFontOpacity(this);
        int finalfontColor = createFinalColor(fontOpacity, fontColor);

        int bgColor = ClosedCaptionManager.getBackgroundColor(this);
        int bgOpacity = ClosedCaptionManager.getBackgroundOpacity(this);
        int finalbgColor = createFinalColor(bgOpacity, bgColor);

        int wColor = ClosedCaptionManager.getCaptionWindowColor(this);
        int wOpacity = ClosedCaptionManager.getCaptionWindowOpacity(this);
        int finalWindowColor = createFinalColor(wOpacity, wColor);

        int edgeType = ClosedCaptionManager.getFontEdge(this);

        Typeface captionStyle = ClosedCaptionManager.getFont(this);

        // The edge color of the style is fixed to black, while the edge type comes from the
        // caption settings.
        CaptionStyleCompat captionStyleCompat = new CaptionStyleCompat(finalfontColor, finalbgColor, finalWindowColor, edgeType, Color.BLACK, captionStyle);

        mPlayerView.getSubtitleView().setStyle(captionStyleCompat);
        mPlayerView.getSubtitleView().setTextAlignment(4);
        // The fixed text size is given in scaled pixels, so it follows the system font scale.
        mPlayerView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, ClosedCaptionManager.getFontSize(this));

        return mergedSource;
    }

    /**
     * Keeps the red, green and blue of color and replaces its alpha with opacity. For example,
     * opacity 128 with 0xFFFF0000 gives 0x80FF0000. A color equal to 0 gives Color.TRANSPARENT
     * whatever the opacity.
     */
    private int createFinalColor(int opacity, int color){
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        int finalColor = Color.argb(opacity, red, green, blue);

        if (color == 0){
            finalColor = Color.TRANSPARENT;
        }

        return finalColor;
    }

    /**
     * The debug thread is stopped first so it no longer posts refreshes. With no player, only that
     * step happens. Clearing mAudioSet makes the next player choose its audio track again.
     */
    private void releasePlayer() {
        stopDebugThread();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mTrackSelector = null;
            mAudioSet = false;
        }
    }

    /**
     * Both branches fetch licenses from mDrmUrl with the app user agent. Items with download state
     * 0 get a manager built directly on FrameworkMediaDrm; others use the library's Widevine
     * factory. UnsupportedDrmException is left to initializePlayer.
     */
    private DrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManager() throws UnsupportedDrmException {

        // 0 = not downloaded
        if (mMovieItem.getDownloadState() == 0){
            HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(mDrmUrl, new DefaultHttpDataSourceFactory(DataManager.getUserAgent(), null));
            return new DefaultDrmSessionManager<>(C.WIDEVINE_UUID, FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID), drmCallback, null, null, null);
        }

        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(mDrmUrl, new DefaultHttpDataSourceFactory(DataManager.getUserAgent()));
        return DefaultDrmSessionManager.newWidevineInstance(drmCallback, null, null, null);
    }

    /**
     * Downloaded content plays through ContentManager with the item's stored representation keys.
     * Otherwise, the source class follows the type that Util.inferContentType derives from the
     * URL.
     */
    private MediaSource buildMediaSource() {
        Uri uri = Uri.parse(mContentUrl);

        @C.ContentType int type = Util.inferContentType(mContentUrl);

        if ((mEpisodeIndex == -1 ? mMovieItem.getDownloadState() : ((SeriesItem) mMovieItem).mEpisodes.get(mEpisodeIndex).getDownloadState()) == 2){

            Logger.protectedError(TAG, "play downloaded file");

            ContentManager mg = ContentManager.getInstance();
            return mg.getDownloadedMediaSource(getApplicationContext(), uri, mMovieItem.getDownloadedRepresentationKeys());
        } else {
            switch (type) {
                case C.TYPE_DASH:
                    // For DASH and SmoothStreaming, the manifest loads through an unmetered
                    // factory, while segments go through the metered one so that bandwidth
                    // estimates come from media data.
                    DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(this, null, new DefaultHttpDataSourceFactory(DataManager.getUserAgent(), null));
                    DefaultDataSourceFactory originaldataSourceFactory = new DefaultDataSourceFactory(this, mBandwidthMeter, new DefaultHttpDataSourceFactory(DataManager.getUserAgent(), mBandwidthMeter));
                    return new DashMediaSource(uri, defaultDataSourceFactory, new DefaultDashChunkSource.Factory(originaldataSourceFactory), null, null);
                case C.TYPE_SS:
                    defaultDataSourceFactory = new DefaultDataSourceFactory(this, null, new DefaultHttpDataSourceFactory(DataManager.getUserAgent(), null));
                    originaldataSourceFactory = new DefaultDataSourceFactory(this, mBandwidthMeter, new DefaultHttpDataSourceFactory(DataManager.getUserAgent(), mBandwidthMeter));
                    return new SsMediaSource(uri, defaultDataSourceFactory, new DefaultSsChunkSource.Factory(originaldataSourceFactory), null, null);
                case C.TYPE_HLS:
                    originaldataSourceFactory = new DefaultDataSourceFactory(this, mBandwidthMeter, new DefaultHttpDataSourceFactory(DataManager.getUserAgent(), mBandwidthMeter));
                    // HLS loads both playlists and segments through the metered factory.
                    return new HlsMediaSource(uri, originaldataSourceFactory, null, null);
                case C.TYPE_OTHER:
                    originaldataSourceFactory = new DefaultDataSourceFactory(this, mBandwidthMeter, new DefaultHttpDataSourceFactory(DataManager.getUserAgent(), mBandwidthMeter));
                    // Any other URL is treated as a progressive file and read with the default
                    // extractors.
                    return new ExtractorMediaSource(uri, originaldataSourceFactory, new DefaultExtractorsFactory(), null, null);
                default:
                    throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object o, int i) {

    }

    /**
     * Runs its body once per player. It collects audio languages in upper case and marks repeats
     * with a "2" suffix, so tracks en, de, en give EN, DE, EN2. It keeps the item's language if it
     * is listed and otherwise takes the first one, then selects the track.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
        if (!mAudioSet) {
            ArrayList<String> audioLanguages = new ArrayList<>();

            for (int i = 0; i < trackGroupArray.length; i++) {
                TrackGroup trackGroup = trackGroupArray.get(i);
                for (int j = 0; j < trackGroup.length; j++) {
                    Format format = trackGroup.getFormat(j);
                    // A track counts as audio when its container MIME type contains "audio";
                    // tracks without a container type are skipped.
                    if (format.containerMimeType != null) {
                        if (format.containerMimeType.contains("audio")) {
                            boolean same = false;
                            for (String lang : audioLanguages) {
                                if (lang.equalsIgnoreCase(format.language)) {
                                    same = true;
                                }
                            }

                            try {

                                boolean hasDownloadedFile = true;

                                // For downloaded items, only languages found in the downloaded
                                // audio tracks are offered, compared with exact string equality
                                // against the format's language.
                                if (mMovieItem.getDownloadState() == 2){
                                    hasDownloadedFile = false;

                                    for (String s : mMovieItem.getDownloadedAudioTracks()){
                                        if (s.equals(trackGroup.getFormat(j).language)) hasDownloadedFile = true;
                                    }
                                }
                                if (hasDownloadedFile && format.language != null) {
                                    audioLanguages.add(format.language.toUpperCase() + (same ? "2" : ""));
                                }
                            } catch (ArrayIndexOutOfBoundsException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }

            // When no audio language was collected, the item's current audio language stays as it
            // was.
            if (audioLanguages.size() > 0) {


                //Set initial language
                boolean langFound = false;
                for (int i = 0; i < audioLanguages.size(); i++) {
                    if (audioLanguages.get(i).equalsIgnoreCase(mMovieItem.mCurrentAudioLanguage)) {
                        langFound = true;
                    }
                }
                if (!langFound) {
                    mMovieItem.mCurrentAudioLanguage = audioLanguages.get(0);
                }
            }

            // setAudioTrack is called even when the list is empty, and mAudioSet blocks later
            // calls for this player.
            setAudioTrack();
            mAudioSet = true;
        }
    }

    /**
     * The audio renderer index is the last renderer that has tracks and reports audio type, or 0
     * if none does. A language ending in "2" skips the first matching track. For example, "EN2"
     * passes over the first en track and selects the next matching one. Only a track with
     * FORMAT_HANDLED support is overridden; if none qualifies, the default selection stays.
     */
    private void setAudioTrack(){
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();

        if (mappedTrackInfo != null) {
            int rendererIndex = 0;
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (mappedTrackInfo.getTrackGroups(i).length != 0) {
                    switch (mPlayer.getRendererType(i)) {
                        case C.TRACK_TYPE_AUDIO:
                            rendererIndex = i;
                            break;
                    }
                }
            }

            String audioToSet;
            // Downloaded content uses the item's audio language and streamed content the streaming
            // one, the same split as in updateSubtitles.
            if ((mEpisodeIndex == -1 ? mMovieItem.mStreamingUrl : ((SeriesItem) mMovieItem).mEpisodes.get(mEpisodeIndex).mStreamingUrl) == null){
                audioToSet = mMovieItem.mCurrentAudioLanguage;
            } else {
                audioToSet = mMovieItem.getCurrentStreamingAudioLanguage();
            }

            boolean found = false;
            for (int i = 0; i < mappedTrackInfo.getTrackGroups(rendererIndex).length; i++) {
                TrackGroup trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex).get(i);
                for (int j = 0; j < trackGroups.length; j++) {
                    if (trackGroups.getFormat(j).containerMimeType != null) {
                        if (trackGroups.getFormat(j).containerMimeType.contains("audio")) {

                            if (trackGroups.getFormat(j).language != null) {
                                if (audioToSet.contains(trackGroups.getFormat(j).language.toUpperCase())) {
                                    if (!audioToSet.contains("2")) {
                                        found = true;
                                    }

                                    if (found) {
                                        if (mappedTrackInfo.getTrackFormatSupport(rendererIndex, i, j) == C.FORMAT_HANDLED) {
                                            DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(i,j);
                                            // The override is tied to this renderer's current
                                            // track groups, so it selects group i, track j for
                                            // audio only.
                                            mTrackSelector.setSelectionOverride(rendererIndex, mappedTrackInfo.getTrackGroups(rendererIndex), override);
                                            return;
                                        }
                                    }
                                    if (audioToSet.contains("2") && !found) {
                                        //Skip the first match so the next track with this language is used
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Only the ended and ready states are acted on; buffering and idle leave the spinner and
     * duration untouched.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_ENDED){

            // When playback ends, the activity closes. The title is marked viewed (-1) and the
            // player released first, so onPause cannot save the end position over the mark and
            // the next play starts from the beginning.
            mCurrentPosition = 0;
            ContentPositionTracker.updateTrackerItem(mMovieItem.mMovieId, mEpisodeIndex, -1, mContentDuration, mEpisodeIndex != -1, this);
            releasePlayer();

            finish();
            return;
        }

        if (playbackState == Player.STATE_READY){
            findViewById(R.id.loading_spinner).setVisibility(View.GONE);
            // The duration is read each time the player becomes ready and kept for the tracker and
            // the cast time bar.
            mContentDuration = mPlayer.getDuration();
        }

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    /**
     * Any playback error ends the activity with BAD_INIT, the item id and the exception message.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        error.printStackTrace();
        Intent resultIntent = new Intent();
        resultIntent.putExtra(MOVIE_ID, mMovieItem.mMovieId);
        resultIntent.putExtra(ERROR_MESSAGE, error.getMessage());
        setResult(BAD_INIT, resultIntent);
        finish();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    /**
     * Result code used both for a missing item in onCreate and for playback errors.
     */
    public static final int BAD_INIT = 1;

    @Override
    public void onChromeCastStarted() {

        Logger.protectedError(TAG, "onChromeCastStarted");
        
        // The current position and cached duration are recorded before the local player is
        // released. Casting continues from mCurrentPosition.
        if (mPlayer != null) {
            mCurrentPosition = mPlayer.getContentPosition();
            ContentPositionTracker.updateTrackerItem(mMovieItem.mMovieId, mEpisodeIndex, mCurrentPosition, mContentDuration, mEpisodeIndex != -1, PlayerActivity.this);

            // The player is paused before it is released, so no audio plays while casting takes
            // over from mCurrentPosition.
            mPlayer.setPlayWhenReady(false);
            releasePlayer();
            mIsPlaying = false;
        }

        // The cast side starts with subtitles on whenever they are on locally.
        ChromeCastManager.getInstance().setStartWithSubs(!mSubsOff);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.chromecast_play).setVisibility(View.GONE);
                findViewById(R.id.chromecast_pause).setVisibility(View.VISIBLE);
            }
        });

        //Allow screen lock again while casting:
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);

        // The local panel and time bar are hidden and the cast ones are shown.
        findViewById(R.id.chromecast_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.chromecast_timebar).setVisibility(View.VISIBLE);

        findViewById(R.id.exo_panel).setVisibility(View.GONE);
        findViewById(R.id.exo_timebar).setVisibility(View.GONE);

        // The cast time bar reports scrubbing to onScrubStop. Its duration is mContentDuration,
        // which is still 0 if the local player never reached ready.
        DefaultTimeBar timeBar = (DefaultTimeBar) findViewById(R.id.chromecast_progress);
        timeBar.addListener(this);
        timeBar.setDuration(mContentDuration);
        timeBar.setPosition(mCurrentPosition);
        timeBar.setEnabled(true);

        findViewById(R.id.chromecast_play).setOnClickListener(this);
        findViewById(R.id.chromecast_pause).setOnClickListener(this);

        findViewById(R.id.panel_closedCaptions).setSelected(mSubsOff);

        ((TextView)findViewById(R.id.chromecast_position)).setText(Util.getStringForTime(mFormatBuilder, mFormatter, mCurrentPosition));
        ((TextView)findViewById(R.id.chromecast_duration)).setText(Util.getStringForTime(mFormatBuilder, mFormatter, mContentDuration));
    }

    /**
     * When casting ends, the activity is closed through the back press handling.
     */
    @Override
    public void onChromeCastExited() {
        Logger.protectedError(TAG, "onChromeCastExited");
        mIsPlaying = false;
        onBackPressed();
    }

    /**
     * Pause updates arrive from the cast manager, so the button swap is posted to the UI thread.
     */
    @Override
    public void onChromeCastPaused() {
        Logger.protectedError(TAG, "onChromeCastPaused");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsPlaying = false;
                findViewById(R.id.chromecast_play).setVisibility(View.VISIBLE);
                findViewById(R.id.chromecast_pause).setVisibility(View.GONE);
            }
        });

    }

    /**
     * A resume also shows the panel and attaches the captions listener, which initializePlayer
     * otherwise sets only once a local player exists.
     */
    @Override
    public void onChromeCastResumed() {
        Logger.protectedError(TAG, "onChromeCastResumed");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsPlaying = true;
                findViewById(R.id.panel).setVisibility(View.VISIBLE);
                findViewById(R.id.panel_closedCaptions).setOnClickListener(PlayerActivity.this);

                findViewById(R.id.chromecast_play).setVisibility(View.GONE);
                findViewById(R.id.chromecast_pause).setVisibility(View.VISIBLE);

                findViewById(R.id.loading_spinner).setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onChromeCastBuffering() {
        Logger.protectedError(TAG, "onChromeCastBuffering");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The position is stored on the calling thread, then the time bar, the label and the tracker
     * are updated on the UI thread. This stops once the activity is finishing.
     */
    @Override
    public void onChromeCastProgressUpdate(final long position) {
        mCurrentPosition = position;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isFinishing()) {
                    return;
                }

                ((TimeBar)findViewById(R.id.chromecast_progress)).setPosition(mCurrentPosition);
                ((TextView)findViewById(R.id.chromecast_position)).setText(Util.getStringForTime(mFormatBuilder, mFormatter, mCurrentPosition));

                ContentPositionTracker.updateTrackerItem(mMovieItem.mMovieId, mEpisodeIndex, mCurrentPosition, mContentDuration, mEpisodeIndex != -1, PlayerActivity.this);
            }
        });

    }

    /**
     * Like the local STATE_ENDED path, a finished cast marks the title as viewed with -1, then
     * closes the activity.
     */
    @Override
    public void onChromeCastFinished() {
        Logger.protectedError(TAG, "onChromeCastFinished");
        mIsPlaying = false;
        mCurrentPosition = 0;
        ContentPositionTracker.updateTrackerItem(mMovieItem.mMovieId, mEpisodeIndex, -1, mContentDuration, mEpisodeIndex != -1, PlayerActivity.this);
        onBackPressed();
    }

    /**
     * A disconnect shows the spinner until onChromeCastReconnected hides it.
     */
    @Override
    public void onChromeCastDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onChromeCastReconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loading_spinner).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onScrubStart(TimeBar timeBar, long position) { }

    @Override
    public void onScrubMove(TimeBar timeBar, long position) { }

    @Override
    public void onSeekProcessed() { }

    /**
     * Permanent or transient focus loss pauses the local player. Other focus changes, including a
     * regain, leave it as it is, so playback does not restart by itself.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Pauses the local player while it is set to play.
            if (mPlayer != null && mPlayer.getPlayWhenReady()){
                mPlayer.setPlayWhenReady(false);
            }

        }
    }
}
