// Stand-in for ExoPlayer's ExoPlaybackException, written from the app's calls.
package com.google.android.exoplayer2;

/**
 * Reported through onPlayerError when the stand-in player cannot prepare, e.g. a failed licence request.
 */
public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
