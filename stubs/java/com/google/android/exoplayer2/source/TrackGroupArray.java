// Stand-in for ExoPlayer's TrackGroupArray, written from the app's calls.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    public final int length;
    private final TrackGroup[] mGroups;

    public TrackGroupArray(TrackGroup... trackGroups) {
        mGroups = trackGroups;
        length = trackGroups.length;
    }

    public TrackGroup get(int index) {
        return mGroups[index];
    }
}
