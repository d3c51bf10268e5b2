// Stand-in for ExoPlayer's DownloaderConstructorHelper, written from the app's calls.
package com.google.android.exoplayer2.offline;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;

/**
 * Where the DownloadManager stores files and how it fetches them.
 */
public final class DownloaderConstructorHelper {
    final Cache mCache;
    final HttpDataSource.Factory mFactory;

    public DownloaderConstructorHelper(Cache cache, HttpDataSource.Factory upstreamDataSourceFactory) {
        mCache = cache;
        mFactory = upstreamDataSourceFactory;
    }
}
