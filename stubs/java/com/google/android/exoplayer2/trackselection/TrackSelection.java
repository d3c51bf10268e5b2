// Stand-in for ExoPlayer's TrackSelection, written from the app's calls.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {}
}
