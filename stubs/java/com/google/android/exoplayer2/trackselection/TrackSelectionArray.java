// Stand-in for ExoPlayer's TrackSelectionArray, written from the app's calls.
package com.google.android.exoplayer2.trackselection;

/**
 * Passed to onTracksChanged; the stand-in player selects no track.
 */
public final class TrackSelectionArray {}
