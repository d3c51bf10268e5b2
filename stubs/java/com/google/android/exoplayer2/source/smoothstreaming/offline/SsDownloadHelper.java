// Stand-in for ExoPlayer's SsDownloadHelper, written from the app's calls.
package com.google.android.exoplayer2.source.smoothstreaming.offline;

import android.net.Uri;

import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Its manifest is not read: it reports no periods, and a download fetches the manifest alone.
 */
public final class SsDownloadHelper extends DownloadHelper {
    public SsDownloadHelper(Uri uri, DataSource.Factory manifestDataSourceFactory) {
        super("ss", uri);
    }
}
