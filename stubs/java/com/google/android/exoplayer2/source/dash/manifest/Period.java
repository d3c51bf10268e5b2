// Stand-in for ExoPlayer's Period, written from the app's calls.
package com.google.android.exoplayer2.source.dash.manifest;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.List;
import java.util.Map;

/**
 * One period: a track group per adaptation set, a format per representation, the absolute URLs
 * of each representation's media files and the DRM data (null when there is no
 * ContentProtection).
 */
public final class Period {
    public final TrackGroupArray mTrackGroups;
    public final Map<Format, List<String>> mMediaUrls;
    public final DrmInitData mDrmInitData;

    public Period(TrackGroupArray trackGroups, Map<Format, List<String>> mediaUrls, DrmInitData drmInitData) {
        mTrackGroups = trackGroups;
        mMediaUrls = mediaUrls;
        mDrmInitData = drmInitData;
    }
}
