// Stand-in for ExoPlayer's PlaybackParameters, written from the app's calls.
package com.google.android.exoplayer2;

/**
 * Normal speed only: the stand-in player has no other.
 */
public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters();

    private PlaybackParameters() {}
}
