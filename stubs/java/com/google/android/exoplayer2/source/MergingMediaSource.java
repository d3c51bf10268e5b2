// Stand-in for ExoPlayer's MergingMediaSource, written from the app's calls.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the sources together: the first one gives the length and DRM data, all give tracks.
 */
public final class MergingMediaSource implements MediaSource {
    private final MediaSource[] mSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        mSources = mediaSources;
    }

    @Override
    public Timeline load() {
        Timeline first = null;
        List<TrackGroup> groups = new ArrayList<>();
        for (MediaSource source : mSources) {
            Timeline timeline = source.load();
            first = first == null ? timeline : first;
            for (int i = 0; i < timeline.mTrackGroups.length; i++) {
                groups.add(timeline.mTrackGroups.get(i));
            }
        }
        return new Timeline(first.mDurationMs, new TrackGroupArray(groups.toArray(new TrackGroup[0])), first.mDrmInitData);
    }
}
