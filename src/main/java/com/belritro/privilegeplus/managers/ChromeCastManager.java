/*
 * Casts a catalogue item to a Cast receiver and reports player state back to one
 * OnChromeCastListener. Work runs as a callback chain. Route selection connects a GoogleApiClient,
 * and the connection launches the receiver app and sets up its channels. The first media status
 * update fetches the streaming URL if needed, then sends the license URL and custom data. Only a
 * successful custom-data send loads the media. A background thread then reports the position each
 * second until shutdown clears mPlaying. Call initialize before onStart, and the item, episode and
 * license setters before casting begins.
 */
package com.belritro.privilegeplus.managers;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.belritro.privilegeplus.Logger;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.ProductTrack;
import com.belritro.privilegeplus.network.data.SeriesItem;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.StreamingParentProductRequest;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A single shared instance is its own connection, media-player and network callback, so every Cast
 * and network event for the session lands on these methods and the fields below.
 */
public class ChromeCastManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
                                                RemoteMediaPlayer.OnStatusUpdatedListener, RemoteMediaPlayer.OnMetadataUpdatedListener, NetworkResponseListener  {

    private static final String TAG = "ChromeCast";

    /**
     * Volume on the Cast API runs from 0.0 to 1.0, so each step moves it by five percent of full
     * scale.
     */
    private final static float VOLUME_INCREMENT = 0.05f;

    private static ChromeCastManager sInstance;
    private OnChromeCastListener mListener;

    private boolean mIsChromecast = false;
    /**
     * Volatile because the position thread reads it in its loop while the main flow sets it;
     * clearing it ends that thread within about one sleep period.
     */
    private volatile boolean mPlaying = false;
    /**
     * False until the first status update has been handled; that first update starts the license
     * and load sequence instead of being reported as a player state.
     */
    private boolean mMediaLoaded = false;

    private BaseItem mMovieItem;
    /**
     * -1 marks a film or extra; any other value indexes the SeriesItem episode list. The int
     * default is 0, so a non-series item needs setEpisodeIndex(-1) before casting, or the
     * SeriesItem casts below throw.
     */
    private int mEpisodeIndex;

    private Context mContext = null;

    private String mAppId = null;
    private String mChannelNamespace = null;

    private MediaRouter mMediaRouter = null;
    private MediaRouteSelector mMediaRouteSelector = null;
    private PrivilegeMediaRouterCallback mCallback = null;
    private CastDevice mSelectedDevice = null;
    private PrivilegeCastListener mCastListener = null;
    private GoogleApiClient mGoogleClient = null;

    private boolean mWaitingForReconnect = false;
    private boolean mApplicationStarted = false;
    private String mSessionId = null;

    private PrivilegeChannel mChannel = null;
    private RemoteMediaPlayer mRemoteMediaPlayer = null;
    private String mLicenseUrl = null;
    private String mCustomData = null;
    private boolean mIsStreaming;

    private boolean mStartWithSubs = true;

    private Thread mPositionUpdater = null;
    /**
     * Polls the remote player once a second while mPlaying stays true. A tick is skipped while a
     * reconnect is pending or no player or listener is set, but the loop keeps running. The player
     * reference is copied first so a concurrent shutdown nulling the field cannot change it
     * between the check and the call.
     */
    private Runnable mPositionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            while (mPlaying == true) {
                RemoteMediaPlayer player = mRemoteMediaPlayer;
                if (player != null && mListener != null && !mWaitingForReconnect) {
                    mListener.onChromeCastProgressUpdate(player.getApproximateStreamPosition());
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Creates the instance lazily on first call and runs setup once, so the cast and route
     * listeners exist before initialize or onStart use them.
     */
    public static ChromeCastManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChromeCastManager();
            sInstance.setup();
        }

        return sInstance;
    }

    private void setup() {
        mCastListener = new PrivilegeCastListener();
        mCallback = new PrivilegeMediaRouterCallback();
    }

    /**
     * Reads the receiver app id and the custom channel namespace from resources. It builds a route
     * selector for that app id, so the button only offers devices that can run that receiver. The
     * context and listener kept here are used by every later callback.
     */
    public void initialize(Context _context, MediaRouteButton _mediaRouteButton, OnChromeCastListener _listener) {
        mContext = _context;
        mListener = _listener;

        mAppId = _context.getString(R.string.chromecast_id);
        mChannelNamespace = _context.getString(R.string.chromecast_channel);

        mMediaRouter = MediaRouter.getInstance(_context);
        mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(mAppId)).build();

        _mediaRouteButton.setRouteSelector(mMediaRouteSelector);
    }

    public void setMovieItem(BaseItem _item) {
        mMovieItem = _item;
    }

    public void setEpisodeIndex(int _index) {
        mEpisodeIndex = _index;
    }

    public void setLicenseUrl(String _licenseUrl) {
        mLicenseUrl = _licenseUrl;
    }

    public void setCustomData(String _customData) {
        mCustomData = _customData;
    }

    public void setIsStreaming(boolean _isStreaming) { mIsStreaming = _isStreaming; }

    public void setStartWithSubs(boolean _startWithSubs) {
        mStartWithSubs = _startWithSubs;
    }

    public boolean isChromeCasting() {
        return mIsChromecast;
    }

    /**
     * Tears down in dependency order. First it detaches the media player's message callbacks. If
     * the receiver app was started and the client is still connected, it stops the app, removes
     * the custom channel callbacks and disconnects. Any remaining connection is then closed and
     * the client dropped. Finally it resets session flags, which also stops the position thread,
     * and releases the route.
     */
    public void shutdown() {
        Logger.protectedError(TAG, "shutdown");
        if (mGoogleClient != null) {
            if (mRemoteMediaPlayer != null) {
                try {
                    Cast.CastApi.removeMessageReceivedCallbacks(mGoogleClient, mRemoteMediaPlayer.getNamespace());
                } catch (IOException e) {
                    Log.w(TAG, "Exception while detaching media player", e);
                }
                mRemoteMediaPlayer = null;
            }
            if (mApplicationStarted) {
                if (mGoogleClient.isConnected()) {
                    try {
                        Cast.CastApi.stopApplication(mGoogleClient, mSessionId);
                        if (mChannel != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(mGoogleClient, mChannelNamespace);
                            mChannel = null;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Exception while removing channel", e);
                    }
                    mGoogleClient.disconnect();
                }
                mApplicationStarted = false;
            }
            // Covers a client that connected but never got as far as starting the receiver app.
            if (mGoogleClient.isConnected()) {
                mGoogleClient.disconnect();
            }
            mGoogleClient = null;
        }
        mSelectedDevice = null;
        mWaitingForReconnect = false;
        mPlaying = false;
        mMediaLoaded = false;
        mSessionId = null;

        if(mMediaRouter != null) {
            mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }

        mIsChromecast = false;
    }

    /**
     * Pairs with onStop; the discovery flag makes the router actively scan for matching devices
     * while registered.
     */
    public void onStart() {
        mMediaRouter.addCallback(mMediaRouteSelector, mCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    public void onStop() {
        mMediaRouter.removeCallback(mCallback);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Communicating to the RCV on the TV
    /////////////////////////////////////////////////////////////////////////////////////

    private JSONObject getMediaLoadCustomData() {
        try {
            JSONObject customData = new JSONObject();
            JSONObject payloadData = new JSONObject();

            // For a streamed item the audio language comes from the item's streaming accessor;
            // otherwise from its current audio field.
            if (mIsStreaming) {
                payloadData.put("initialAudioLanguage", mMovieItem.getCurrentStreamingAudioLanguage().toLowerCase());
            } else {
                payloadData.put("initialAudioLanguage", mMovieItem.mCurrentAudioLanguage.toLowerCase());
            }

            if (mMovieItem.mCurrentSubLanguage != null && mStartWithSubs) {
                JSONObject subtitle = new JSONObject();
                subtitle.put("language", mMovieItem.mCurrentSubLanguage.toLowerCase());

                ProductTrack subtitleTrack = null;
                // Matches on the language as stored, before lowercasing, so the track's language
                // must equal the item's value exactly.
                for (int i = 0; i < getStreamSubTracks().size(); i++) {
                    if (getStreamSubTracks().get(i).mLanguage.equals(mMovieItem.mCurrentSubLanguage)) {
                        subtitleTrack = getStreamSubTracks().get(i);
                        break;
                    }
                }

                if (subtitleTrack == null) {
                    subtitle.put("url", "");
                } else {
                    subtitle.put("url", subtitleTrack.mMovieUrl);
                }

                payloadData.put("initialSubtitle", subtitle);
                payloadData.put("subtitleStyle", ClosedCaptionManager.generateSubtitleSettingsJSON(mContext));
            }
            customData.put("payload", payloadData);

            Logger.protectedError(TAG, customData.toString());
            return customData;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Sends the license URL on the custom channel without waiting on its result, just before
     * sendLicenseData.
     */
    private void sendLicenseUrl() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "license");
            json.put("value", mLicenseUrl);
            sendMessage(json.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the custom data as {"type":"customData","value":...}. Unlike sendMessage, a successful
     * send is what calls loadMedia, so the receiver holds both license messages before the media
     * load request is sent. A failed send just logs, and the media is not loaded.
     */
    private void sendLicenseData() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "customData");
            json.put("value", mCustomData);

            Logger.protectedError(TAG, "Custom Data - " + json.toString());

            if (mGoogleClient != null && mChannel != null) {
                try {
                    Cast.CastApi.setMessageReceivedCallbacks(mGoogleClient, mChannelNamespace, mChannel);
                    Cast.CastApi.sendMessage(mGoogleClient, mChannelNamespace, json.toString()).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status result) {
                            if (!result.isSuccess()) {
                                Logger.protectedError(TAG, "Sending message failed");
                            } else {
                                Logger.protectedError(TAG, "Sending message success");
                                loadMedia();
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.e(TAG, "Exception while sending message", ex);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a text message on the custom namespace, doing nothing when no client or channel exists
     * yet. The callback is registered again before each send; failures are only logged.
     */
    private void sendMessage(String message) {
        Logger.protectedError(TAG, message);

        if (mGoogleClient != null && mChannel != null) {
            try {
                Cast.CastApi.setMessageReceivedCallbacks(mGoogleClient, mChannelNamespace, mChannel);
                Cast.CastApi.sendMessage(mGoogleClient, mChannelNamespace, message).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status result) {
                        if (!result.isSuccess()) {
                            Log.e(TAG, "Sending message failed");
                        } else {
                            Log.e(TAG, "Sending message success");
                        }
                    }
                });
            } catch (Exception ex) {
                Log.e(TAG, "Exception while sending message", ex);
            }
        }
    }

    /**
     * Creates the remote player once and makes this class its status and metadata listener; later
     * calls keep the existing player.
     */
    private void setupMediaPlayer() {
        if (mRemoteMediaPlayer != null) {
            return;
        }

        mRemoteMediaPlayer = new RemoteMediaPlayer();
        mRemoteMediaPlayer.setOnStatusUpdatedListener(this);
        mRemoteMediaPlayer.setOnMetadataUpdatedListener(this);
    }

    /**
     * If the connection hint says the receiver app is no longer running, the whole session is torn
     * down. Otherwise it registers message callbacks for both the custom channel and the media
     * player's namespace. It runs after the first launch as well as after a reconnect, so
     * onChromeCastReconnected fires in both cases.
     */
    private void reconnectChannels(Bundle hint) {
        Logger.protectedError(TAG, "reconnectChannels");
        if((hint != null) && hint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
            shutdown();
        } else {
            try {
                Cast.CastApi.setMessageReceivedCallbacks(mGoogleClient, mChannelNamespace, mChannel);
                Cast.CastApi.setMessageReceivedCallbacks(mGoogleClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
                mListener.onChromeCastReconnected();
            } catch (Exception ex) {
                Log.e(TAG, "Exception while creating media channel ", ex);
            }
        }
    }

    /**
     * Asks the receiver for its media status; the reply arrives through onStatusUpdated, which
     * starts the load sequence.
     */
    private void requestMediaStatus() {
        if (mRemoteMediaPlayer != null && mGoogleClient != null) {
            mRemoteMediaPlayer.requestStatus(mGoogleClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    result.getStatus();
                }
            });
        }
    }

    /**
     * Loads the current stream as buffered mp4 with the item title and the custom data from
     * getMediaLoadCustomData, and asks it to autoplay. On success it starts the position thread
     * and seeks to the last saved position for this item and episode index. A failed load is only
     * logged.
     */
    private void loadMedia() {
        MediaMetadata mediaMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetaData.putString(MediaMetadata.KEY_TITLE, mMovieItem.mTitle);

        Logger.protectedError(TAG, "mStreamingUrl - " + getStreamingUrl());

        MediaInfo mediaInfo = new MediaInfo.Builder(getStreamingUrl())
                .setContentType("video/mp4")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(mediaMetaData)
                .setCustomData(getMediaLoadCustomData())
                .build();

        try {
            mRemoteMediaPlayer.load(mGoogleClient, mediaInfo, true).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    if (result.getStatus().isSuccess()) {
                        Logger.protectedError(TAG, "Media loaded successfully");
                        startPositionUpdater();

                        long lastPosition = ContentPositionTracker.getPosition(mMovieItem.mMovieId, mEpisodeIndex, mContext);
                        seek(lastPosition);
                    } else {
                        Logger.protectedError(TAG, "Media failed to load - " + result.getStatus().toString());
                    }
                }
            });
        } catch (IllegalStateException e) {
            Log.e(TAG, "Problem occurred with media during loading", e);
        } catch (Exception e) {
            Log.e(TAG, "Problem opening media during loading", e);
        }
    }

    /**
     * Each call starts a new thread; the previous one ends only when mPlaying goes false.
     */
    private void startPositionUpdater() {
        mPlaying = true;
        mPositionUpdater = new Thread(mPositionUpdateRunnable);
        mPositionUpdater.start();
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // GoogleApiClient callbacks (Connection, MediaPlayer, etc)
    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConnectionSuspended(int i) {
        Logger.protectedError(TAG, "ConnectionCallbacks.onConnectionSuspended");
        mWaitingForReconnect = true;
        mListener.onChromeCastDisconnected();
    }

    @Override
    public void onConnected(final Bundle connectionHint) {
        Logger.protectedError(TAG, "ConnectionCallbacks.onConnected");

        if (mWaitingForReconnect) {
            mWaitingForReconnect = false;
            reconnectChannels(connectionHint);
        } else {
            // Returns when a client exists but is not connected.
            if (mGoogleClient != null && !mGoogleClient.isConnected()) {
                return;
            }

            if (mGoogleClient != null) {
                Cast.CastApi.launchApplication(mGoogleClient, mAppId, false).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                    @Override
                    public void onResult(Cast.ApplicationConnectionResult result) {
                        if (result.getStatus().isSuccess()) {
                            mApplicationStarted = true;
                            mSessionId = result.getSessionId();

                            mChannel = new PrivilegeChannel();
                            setupMediaPlayer();
                            reconnectChannels(connectionHint);
                            requestMediaStatus();
                        } else {
                            shutdown();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.protectedError(TAG, "onConnectionFailed");
        mIsChromecast = false;
    }

    @Override
    public void onStatusUpdated() {
        MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
        if (mediaStatus != null && mMediaLoaded) {
            Logger.protectedError(TAG, "onStatusUpdated - " + mediaStatus.getPlayerState());
            switch (mediaStatus.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_IDLE:
                    if (mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                        mListener.onChromeCastFinished();
                    }
                    break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    mListener.onChromeCastBuffering();
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    mListener.onChromeCastPaused();
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    mListener.onChromeCastResumed();
                    break;
            }
        } else {
            mMediaLoaded = true;
            Logger.protectedError(TAG, "onStatusUpdated - no MediaStatus");

            if (getStreamingUrl() == null) {
                retrieveStreamingUrl();
            } else {
                sendLicenseUrl();
                sendLicenseData();
            }
        }
    }

    @Override
    public void onMetadataUpdated() {
        MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
        if (mediaInfo != null) {
            mediaInfo.getMetadata();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Player Controls
    /////////////////////////////////////////////////////////////////////////////////////

    public void play() {
        // Play, pause and seek do nothing while the player or client is missing or a reconnect is
        // pending.
        if (mRemoteMediaPlayer != null && mGoogleClient != null && mWaitingForReconnect == false) {
            mRemoteMediaPlayer.play(mGoogleClient);
        }
    }

    public void pause(){
        if (mRemoteMediaPlayer != null && mGoogleClient != null && mWaitingForReconnect == false) {
            mRemoteMediaPlayer.pause(mGoogleClient);
        }
    }

    public boolean seek(long position) {
        if (mRemoteMediaPlayer != null && mGoogleClient != null && mWaitingForReconnect == false) {
            mRemoteMediaPlayer.seek(mGoogleClient, position);
            return true;
        }

        // The seek did not go through; callers get false here.
        return false; // the ChromeCast hasn't finished setting up
    }

    /**
     * Raises the device volume by one step, capped at 1.0. For example, 0.97 gives min(1.02, 1.0)
     * = 1.0, and at 1.0 nothing is sent. It returns false only when no player exists; a failed set
     * is logged but still returns true.
     */
    public boolean volumeUp() {
        if(mRemoteMediaPlayer != null) {
            double volume = Cast.CastApi.getVolume(mGoogleClient);

            if (volume < 1.0) {
                try {
                    Cast.CastApi.setVolume(mGoogleClient, Math.min(volume + VOLUME_INCREMENT, 1.0));
                } catch (Exception e) {
                    Log.e(TAG, "unable to set volume", e);
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Lowers the volume by one step, floored at 0.0. For example, 0.03 gives max(-0.02, 0.0) =
     * 0.0, and at 0.0 nothing is sent. The return follows the same rules as volumeUp.
     */
    public boolean volumeDown() {
        if(mRemoteMediaPlayer != null) {
            double volume = Cast.CastApi.getVolume(mGoogleClient);

            if (volume > 0.0) {
                try {
                    Cast.CastApi.setVolume(mGoogleClient, Math.max(volume - VOLUME_INCREMENT, 0.0));
                } catch (Exception e) {
                    Log.e(TAG, "unable to set volume", e);
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Sends {"type":"subtitle","value":{language, url}} to turn subtitles on with the item's
     * current subtitle language, or "Off" as the value to turn them off. The track lookup and
     * empty-url fallback match getMediaLoadCustomData.
     */
    public void switchSubtitles(boolean turnOn) {
        try {
            JSONObject json = new JSONObject();

            if (turnOn) {
                json.put("type", "subtitle");

                ProductTrack subtitleTrack = null;
                for (int i = 0; i < getStreamSubTracks().size(); i++) {
                    if (getStreamSubTracks().get(i).mLanguage.equals(mMovieItem.mCurrentSubLanguage)) {
                        subtitleTrack = getStreamSubTracks().get(i);
                        break;
                    }
                }

                JSONObject data = new JSONObject();
                data.put("language", mMovieItem.mCurrentSubLanguage.toLowerCase());
                if (subtitleTrack == null) {
                    data.put("url", "");
                } else {
                    data.put("url", subtitleTrack.mMovieUrl);
                }

                json.put("value", data);
            } else {
                json.put("type", "subtitle");
                json.put("value", "Off");
            }

            sendMessage(json.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //////////////////////////////////////////////////
    // Refresh the streaming info
    //////////////////////////////////////////////////

    /** The stream to cast: the episode's for a series, else the item's. */
    private String getStreamingUrl() {
        return (mEpisodeIndex == -1) ? mMovieItem.mStreamingUrl : ((SeriesItem) mMovieItem).mEpisodes.get(mEpisodeIndex).mStreamingUrl;
    }

    /** The stream's subtitle tracks: the episode's for a series, else the item's. */
    private ArrayList<ProductTrack> getStreamSubTracks() {
        return (mEpisodeIndex == -1) ? mMovieItem.mStreamSubTracks : ((SeriesItem) mMovieItem).mEpisodes.get(mEpisodeIndex).mStreamSubTracks;
    }

    /**
     * The request result comes back through receivedResponse or failedWithException on this
     * instance.
     */
    private void retrieveStreamingUrl() {
        // A film or extra (index -1) asks without an episode; an episode asks by its number.
        StreamingParentProductRequest request = new StreamingParentProductRequest(mContext, mMovieItem.mMovieId,
                (mEpisodeIndex == -1) ? -1 : ((SeriesItem) mMovieItem).mEpisodes.get(mEpisodeIndex).mEpisodeNum, true);
        request.mResponseListener = this;
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    @Override
    public void failedWithException(ApiRequest _request, Exception _exception) {
        shutdown();
        mListener.onChromeCastExited();
    }

    @Override
    public void receivedResponse(ApiRequest _request, ApiRequest.ApiResponse _response) {
        StreamingParentProductRequest.Response response = (StreamingParentProductRequest.Response)_response;

        // The track with file type 6 is the stream itself; the remaining tracks are subtitles
        ArrayList<ProductTrack> subs = response.mTracks;
        ProductTrack streamingTrack = null;
        for (int i = 0; i < subs.size(); i++) {
            if (subs.get(i).mFileType == 6) {
                streamingTrack = subs.remove(i);
                break;
            }
        }

        if (mEpisodeIndex == -1) {
            mMovieItem.mStreamingUrl = streamingTrack.mMovieUrl;
            mMovieItem.mStreamingExpiration = response.mExpiryDate;
            mMovieItem.mStreamSubTracks = subs;
        } else {
            SeriesItem.EpisodeItem episode = ((SeriesItem) mMovieItem).mEpisodes.get(mEpisodeIndex);
            episode.mStreamingUrl = streamingTrack.mMovieUrl;
            episode.mStreamingExpiration = response.mExpiryDate;
            episode.mStreamSubTracks = subs;
        }

        sendLicenseUrl();
        sendLicenseData();
    }

    /**
     * Receives messages from the receiver on the custom namespace; it only logs them.
     */
    private class PrivilegeChannel implements Cast.MessageReceivedCallback {
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            Log.e(TAG, "onMessageReceived - " + namespace + " - " + message);
        }
    }

    /**
     * Only logs app disconnection and application status; the other device events are ignored.
     */
    private class PrivilegeCastListener extends Cast.Listener {

        @Override
        public void onVolumeChanged() {}

        @Override
        public void onApplicationDisconnected(int statusCode) {
            Logger.protectedError(TAG, "onApplicationDisconnected: statusCode=" + statusCode);
        }

        @Override
        public void onActiveInputStateChanged(int i) {

        }

        @Override
        public void onStandbyStateChanged(int i) {

        }

        @Override
        public void onApplicationStatusChanged() {
            try {
                if(mGoogleClient != null) {
                    Logger.protectedError(TAG, "onApplicationStatusChanged; status=" + Cast.CastApi.getApplicationStatus(mGoogleClient));
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "Unable to get the application status", e);
            }
        }
    }

    /**
     * Route selection starts a session and route unselection ends one; added and removed routes
     * are ignored.
     */
    private class PrivilegeMediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteSelected(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo) {
            mSelectedDevice = CastDevice.getFromBundle(routeInfo.getExtras());
            mListener.onChromeCastStarted();
            mIsChromecast = true;

            try {
                Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastListener);
                apiOptionsBuilder.setVerboseLoggingEnabled(true);

                mGoogleClient = new GoogleApiClient.Builder(mContext)
                        .addApi(Cast.API, apiOptionsBuilder.build())
                        .addConnectionCallbacks(sInstance)
                        .addOnConnectionFailedListener(sInstance)
                        .build();

                mGoogleClient.connect();
            } catch (IllegalStateException e) {
                Log.e(TAG, "error while creating a device controller", e);
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo) {
            mSelectedDevice = null;
            mIsChromecast = false;
            if (mGoogleClient != null && mGoogleClient.isConnected()) {
                mGoogleClient.disconnect();
            }

            if (mListener != null) {
                mListener.onChromeCastExited();
            }
        }

        @Override
        public void onRouteAdded(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo) {}

        @Override
        public void onRouteRemoved(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo) {}
    }

    /**
     * Callbacks for the screen that owns playback: casting started and exited, player state
     * changes from the receiver, one-second position updates, and connection loss and recovery.
     */
    public interface OnChromeCastListener {
        void onChromeCastStarted();
        void onChromeCastFinished();
        void onChromeCastPaused();
        void onChromeCastResumed();
        void onChromeCastBuffering();
        void onChromeCastProgressUpdate(long position);
        void onChromeCastExited();
        void onChromeCastDisconnected();
        void onChromeCastReconnected();
    }
}
