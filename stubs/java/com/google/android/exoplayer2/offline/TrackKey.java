// Stand-in for ExoPlayer's TrackKey, written from the app's calls.
package com.google.android.exoplayer2.offline;

import java.io.Serializable;

/**
 * Names one track of a DownloadHelper: period, track group (adaptation set) and track.
 */
public final class TrackKey implements Serializable {
    public final int periodIndex;
    public final int groupIndex;
    public final int trackIndex;

    public TrackKey(int periodIndex, int groupIndex, int trackIndex) {
        this.periodIndex = periodIndex;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }
}
