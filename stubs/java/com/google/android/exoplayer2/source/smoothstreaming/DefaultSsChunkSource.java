// Stand-in for ExoPlayer's DefaultSsChunkSource, written from the app's calls.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultSsChunkSource {
    private DefaultSsChunkSource() {}

    /**
     * No chunk is loaded by the stand-in player.
     */
    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {}
    }
}
