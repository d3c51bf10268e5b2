// Stand-in for ExoPlayer's DashDownloadHelper, written from the app's calls.
package com.google.android.exoplayer2.source.dash.offline;

import android.net.Uri;

import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * Fetches and parses the manifest: its periods and adaptation sets become the track groups.
 */
public final class DashDownloadHelper extends DownloadHelper {
    private final DataSource.Factory mManifestDataSourceFactory;

    public DashDownloadHelper(Uri uri, DataSource.Factory manifestDataSourceFactory) {
        super("dash", uri);
        mManifestDataSourceFactory = manifestDataSourceFactory;
    }

    @Override
    protected void prepareInternal() throws IOException {
        mManifest = new DashManifestParser().parse(mUri, mManifestDataSourceFactory.createDataSource().read(mUri));
    }
}
