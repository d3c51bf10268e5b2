// Stand-in for ExoPlayer's SimpleExoPlayer, written from the app's calls.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player without renderers. It keeps the playback state: prepare reads the source's timeline
 * (and asks for a licence when the content is protected), then the player becomes ready; the
 * position advances with SystemClock while ready and playing, and the player ends when the
 * position reaches the duration. Listener calls are posted on the main looper. Renderers are
 * 0 video, 1 audio and 2 text.
 */
public class SimpleExoPlayer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ExoPlayer.EventListener> mListeners = new CopyOnWriteArrayList<>();
    private final DrmSessionManager<FrameworkMediaCrypto> mDrmSessionManager;
    private final MappingTrackSelector mTrackSelector;
    private final Runnable mEndCheck = new Runnable() {
        @Override
        public void run() {
            checkEnded();
        }
    };

    private int mState = Player.STATE_IDLE;
    private boolean mPlayWhenReady;
    /**
     * The position at mClockMs. While running, the current position is this plus the time since.
     */
    private long mPositionMs;
    private long mClockMs;
    private long mDurationMs = C.TIME_UNSET;
    /**
     * Bumped by prepare and release, so a ready call from an older prepare is dropped.
     */
    private int mGeneration;
    private volatile Format mVideoFormat;
    private volatile Format mAudioFormat;

    SimpleExoPlayer(DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, MappingTrackSelector trackSelector) {
        mDrmSessionManager = drmSessionManager;
        mTrackSelector = trackSelector;
    }

    public void addListener(ExoPlayer.EventListener listener) {
        mListeners.add(listener);
    }

    /**
     * No renderer reports anything, so the listener is not kept.
     */
    public void setVideoDebugListener(VideoRendererEventListener listener) {}

    public void setAudioDebugListener(AudioRendererEventListener listener) {}

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {}

    /**
     * Reads the source's timeline at once (a DASH manifest is fetched; other sources give a fixed
     * length), then posts the ready state.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        sync();
        if (resetPosition) {
            mPositionMs = 0;
        }
        mState = Player.STATE_IDLE;
        mHandler.removeCallbacks(mEndCheck);
        final int generation = ++mGeneration;
        final Timeline timeline = mediaSource.load();
        ExoPlaybackException error = null;
        if (timeline.mDrmInitData != null && mDrmSessionManager != null) {
            try {
                mDrmSessionManager.requestKeys(timeline.mDrmInitData);
            } catch (IOException e) {
                error = new ExoPlaybackException(e);
            }
        }
        final ExoPlaybackException prepareError = error;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration) {
                    return;
                }
                if (prepareError != null) {
                    for (ExoPlayer.EventListener listener : mListeners) {
                        listener.onPlayerError(prepareError);
                    }
                    return;
                }
                onReady(timeline);
            }
        });
    }

    private void onReady(Timeline timeline) {
        mDurationMs = timeline.mDurationMs;
        mPositionMs = Math.min(mPositionMs, mDurationMs);
        mClockMs = SystemClock.elapsedRealtime();
        mTrackSelector.setCurrentTracks(timeline.mTrackGroups);
        MappingTrackSelector.MappedTrackInfo info = mTrackSelector.getCurrentMappedTrackInfo();
        mVideoFormat = firstFormat(info.getTrackGroups(0));
        mAudioFormat = firstFormat(info.getTrackGroups(1));
        for (ExoPlayer.EventListener listener : mListeners) {
            listener.onTimelineChanged(timeline, null, 0);
        }
        for (ExoPlayer.EventListener listener : mListeners) {
            listener.onTracksChanged(timeline.mTrackGroups, new TrackSelectionArray());
        }
        mState = Player.STATE_READY;
        postState();
        scheduleEndCheck();
    }

    private static Format firstFormat(TrackGroupArray groups) {
        return groups.length > 0 && groups.get(0).length > 0 ? groups.get(0).getFormat(0) : null;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady == mPlayWhenReady) {
            return;
        }
        sync();
        mPlayWhenReady = playWhenReady;
        if (mState != Player.STATE_IDLE) {
            postState();
        }
        scheduleEndCheck();
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public void seekTo(long positionMs) {
        sync();
        mPositionMs = Math.max(0, mDurationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, mDurationMs));
        if (mState == Player.STATE_ENDED) {
            mState = Player.STATE_READY;
            postState();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ExoPlayer.EventListener listener : mListeners) {
                    listener.onPositionDiscontinuity(1);
                    listener.onSeekProcessed();
                }
            }
        });
        scheduleEndCheck();
    }

    public long getCurrentPosition() {
        long position = mPositionMs;
        if (isRunning()) {
            position += SystemClock.elapsedRealtime() - mClockMs;
        }
        return mDurationMs == C.TIME_UNSET ? position : Math.min(position, mDurationMs);
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    /**
     * C.TIME_UNSET until the player is ready.
     */
    public long getDuration() {
        return mDurationMs;
    }

    public Format getVideoFormat() {
        return mVideoFormat;
    }

    public Format getAudioFormat() {
        return mAudioFormat;
    }

    public int getRendererType(int index) {
        return index == 0 ? C.TRACK_TYPE_VIDEO : index == 1 ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
    }

    public void release() {
        mGeneration++;
        mHandler.removeCallbacks(mEndCheck);
        mListeners.clear();
        mState = Player.STATE_IDLE;
    }

    private boolean isRunning() {
        return mState == Player.STATE_READY && mPlayWhenReady;
    }

    /**
     * Takes the current position as the new base, before anything that starts or stops the clock.
     */
    private void sync() {
        mPositionMs = getCurrentPosition();
        mClockMs = SystemClock.elapsedRealtime();
    }

    private void postState() {
        final boolean playWhenReady = mPlayWhenReady;
        final int state = mState;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ExoPlayer.EventListener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void scheduleEndCheck() {
        mHandler.removeCallbacks(mEndCheck);
        if (isRunning() && mDurationMs != C.TIME_UNSET) {
            mHandler.postDelayed(mEndCheck, Math.max(0, mDurationMs - getCurrentPosition()));
        }
    }

    private void checkEnded() {
        if (!isRunning()) {
            return;
        }
        if (getCurrentPosition() < mDurationMs) {
            scheduleEndCheck();
            return;
        }
        sync();
        mState = Player.STATE_ENDED;
        postState();
    }
}
