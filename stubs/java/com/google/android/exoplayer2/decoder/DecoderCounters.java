// Stand-in for ExoPlayer's DecoderCounters, written from the app's calls.
package com.google.android.exoplayer2.decoder;

/**
 * Passed to renderer listeners; the stand-in player has no decoder to count.
 */
public final class DecoderCounters {}
