// Stand-in for ExoPlayer's Player, written from the app's calls.
package com.google.android.exoplayer2;

/**
 * Playback states reported through ExoPlayer.EventListener.onPlayerStateChanged.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
}
