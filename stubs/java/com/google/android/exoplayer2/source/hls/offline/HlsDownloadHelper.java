// Stand-in for ExoPlayer's HlsDownloadHelper, written from the app's calls.
package com.google.android.exoplayer2.source.hls.offline;

import android.net.Uri;

import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Its manifest is not read: it reports no periods, and a download fetches the manifest alone.
 */
public final class HlsDownloadHelper extends DownloadHelper {
    public HlsDownloadHelper(Uri uri, DataSource.Factory manifestDataSourceFactory) {
        super("hls", uri);
    }
}
