// Stand-in for ExoPlayer's SsMediaSource, written from the app's calls.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * The manifest is not read; the player uses a fixed length.
 */
public final class SsMediaSource implements MediaSource {
    public SsMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory, DefaultSsChunkSource.Factory chunkSourceFactory, Object eventHandler, Object eventListener) {}
}
