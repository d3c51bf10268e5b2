// Stand-in for ExoPlayer's HlsMediaSource, written from the app's calls.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * The playlist is not read; the player uses a fixed length.
 */
public final class HlsMediaSource implements MediaSource {
    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Object eventHandler, Object eventListener) {}
}
