// Stand-in for ExoPlayer's Timeline, written from the app's calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * What a media source tells the stand-in player on prepare: the length, the tracks and the DRM
 * data (null for clear content).
 */
public final class Timeline {
    public final long mDurationMs;
    public final TrackGroupArray mTrackGroups;
    public final DrmInitData mDrmInitData;

    public Timeline(long durationMs, TrackGroupArray trackGroups, DrmInitData drmInitData) {
        mDurationMs = durationMs;
        mTrackGroups = trackGroups;
        mDrmInitData = drmInitData;
    }
}
