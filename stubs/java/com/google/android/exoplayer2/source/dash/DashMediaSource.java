// Stand-in for ExoPlayer's DashMediaSource, written from the app's calls.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * Reads the manifest on prepare for the length, the first period's tracks and its DRM data.
 * When the manifest cannot be read or gives no length, the fixed timeline is used.
 */
public final class DashMediaSource implements MediaSource {
    private static final String TAG = "DashMediaSource";

    private final Uri mManifestUri;
    private final DataSource.Factory mManifestDataSourceFactory;
    private final DashManifestParser mParser;

    /**
     * The chunk source factory, event handler and listener are dropped, so no media source events
     * reach the listener, unlike ExoPlayer's DashMediaSource.
     */
    public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory, DefaultDashChunkSource.Factory chunkSourceFactory, Object eventHandler, Object eventListener) {
        this(manifestUri, manifestDataSourceFactory, new DashManifestParser());
    }

    private DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory, DashManifestParser parser) {
        mManifestUri = manifestUri;
        mManifestDataSourceFactory = manifestDataSourceFactory;
        mParser = parser;
    }

    @Override
    public Timeline load() {
        try {
            DashManifest manifest = mParser.parse(mManifestUri, mManifestDataSourceFactory.createDataSource().read(mManifestUri));
            if (manifest.mDurationMs != C.TIME_UNSET && manifest.getPeriodCount() > 0) {
                Period period = manifest.getPeriod(0);
                return new Timeline(manifest.mDurationMs, period.mTrackGroups, period.mDrmInitData);
            }
        } catch (IOException e) {
            // A failed manifest load is only logged and the fixed timeline is used; ExoPlayer's
            // DashMediaSource passes the load error to the player.
            Log.w(TAG, "Manifest not read: " + e);
        }
        return MediaSource.super.load();
    }

    public static final class Factory {
        private final DataSource.Factory mManifestDataSourceFactory;
        private DashManifestParser mParser = new DashManifestParser();

        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            mManifestDataSourceFactory = manifestDataSourceFactory;
        }

        public Factory setManifestParser(FilteringManifestParser<?> manifestParser) {
            mParser = manifestParser;
            return this;
        }

        public MediaSource createMediaSource(Uri manifestUri) {
            return new DashMediaSource(manifestUri, mManifestDataSourceFactory, mParser);
        }
    }
}
