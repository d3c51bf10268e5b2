// Stand-in for com.google.android.gms.cast.MediaStatus (Google Cast). A plain stand-in: the player
// state as the stand-in RemoteMediaPlayer sets it.
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_FINISHED = 1;

    int mPlayerState = PLAYER_STATE_IDLE;
    int mIdleReason = 0;

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }
}
