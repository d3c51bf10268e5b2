// Stand-in for ExoPlayer's DefaultBandwidthMeter, written from the app's calls.
package com.google.android.exoplayer2.upstream;

/**
 * Nothing is measured: the stand-in player picks no bitrate.
 */
public final class DefaultBandwidthMeter {}
