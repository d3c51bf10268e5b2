// Stand-in for com.google.android.gms.cast.RemoteMediaPlayer (Google Cast). A plain stand-in: no
// receiver plays anything. It keeps the loaded MediaInfo and a MediaStatus (IDLE, PLAYING after
// load or play, PAUSED after pause), counts the position on the clock while playing, and tells its
// listeners after each change, in posts on the main looper.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    private OnStatusUpdatedListener mStatusListener = null;
    private OnMetadataUpdatedListener mMetadataListener = null;
    private MediaInfo mMediaInfo = null;
    private final MediaStatus mMediaStatus = new MediaStatus();
    // Position at mPositionTime (uptime); it grows from there while playing.
    private long mPosition = 0;
    private long mPositionTime = 0;

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mStatusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        mMetadataListener = listener;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    public synchronized long getApproximateStreamPosition() {
        // The position grows without bound while playing, because the stub never reaches an end;
        // the state never turns IDLE with IDLE_REASON_FINISHED as it would when a real receiver
        // finishes the media.
        if (mMediaStatus.mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            return mPosition + SystemClock.uptimeMillis() - mPositionTime;
        }
        return mPosition;
    }

    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return changed(false);
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay) {
        synchronized (this) {
            mMediaInfo = mediaInfo;
            mMediaStatus.mIdleReason = 0;
            setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, 0);
        }
        return changed(true);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        synchronized (this) {
            if (mMediaInfo != null) {
                setState(MediaStatus.PLAYER_STATE_PLAYING, getApproximateStreamPosition());
            }
        }
        return changed(false);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        synchronized (this) {
            if (mMediaInfo != null) {
                setState(MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition());
            }
        }
        return changed(false);
    }

    /**
     * A seek applies at once, even with nothing loaded, and keeps the current state; a real
     * receiver reports the new position only in a later status.
     */
    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        synchronized (this) {
            setState(mMediaStatus.mPlayerState, position);
        }
        return changed(false);
    }

    private void setState(int playerState, long position) {
        mMediaStatus.mPlayerState = playerState;
        mPosition = position;
        mPositionTime = SystemClock.uptimeMillis();
    }

    /**
     * Tells the listeners (metadata first when the media changed) and returns a success result.
     */
    private PendingResult<MediaChannelResult> changed(final boolean metadata) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (metadata && mMetadataListener != null) {
                    mMetadataListener.onMetadataUpdated();
                }
                if (mStatusListener != null) {
                    mStatusListener.onStatusUpdated();
                }
            }
        });
        // This is always a success, while in the library the result waits on the receiver and can
        // fail.
        return new PendingResult<>(new MediaChannelResult(new Status(0)));
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public static final class MediaChannelResult {
        private final Status mStatus;

        MediaChannelResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }
}
