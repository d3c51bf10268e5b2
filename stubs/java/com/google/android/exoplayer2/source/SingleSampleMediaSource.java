// Stand-in for ExoPlayer's SingleSampleMediaSource, written from the app's calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * A side-loaded sample file, such as subtitles: one track of the given format.
 */
public final class SingleSampleMediaSource implements MediaSource {
    private final Format mFormat;

    public SingleSampleMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Format format, long durationUs) {
        mFormat = format;
    }

    @Override
    public Timeline load() {
        Timeline timeline = MediaSource.super.load();
        return new Timeline(timeline.mDurationMs, new TrackGroupArray(new TrackGroup(mFormat)), null);
    }
}
