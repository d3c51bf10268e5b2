// Stand-in for ExoPlayer's DashUtil, written from the app's calls.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class DashUtil {
    private DashUtil() {}

    public static DashManifest loadManifest(DataSource dataSource, Uri uri) throws IOException {
        return new DashManifestParser().parse(uri, dataSource.read(uri));
    }

    /**
     * The DRM data of the period's ContentProtection elements, or null when it has none.
     */
    public static DrmInitData loadDrmInitData(DataSource dataSource, Period period) {
        return period.mDrmInitData;
    }
}
