// Stand-in for ExoPlayer's MediaSource, written from the app's calls.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

public interface MediaSource {
    /**
     * What the stand-in player learns on prepare. Sources that cannot be read cheaply give a
     * fixed ten minutes and no tracks.
     */
    default Timeline load() {
        return new Timeline(10 * 60 * 1000, new TrackGroupArray(), null);
    }
}
