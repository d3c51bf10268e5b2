// Stand-in for ExoPlayer's DefaultDashChunkSource, written from the app's calls.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource {
    private DefaultDashChunkSource() {}

    /**
     * No chunk is loaded by the stand-in player.
     */
    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {}
    }
}
