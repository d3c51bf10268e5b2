// Stand-in for ExoPlayer's CacheDataSourceFactory, written from the app's calls.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.File;
import java.io.IOException;

/**
 * Reads a URL from the cache when it was downloaded, else from upstream. Nothing is written to
 * the cache here.
 */
public final class CacheDataSourceFactory implements DataSource.Factory {
    private final Cache mCache;
    private final DataSource.Factory mUpstreamFactory;
    private final DataSource.Factory mCacheReadFactory;
    private final int mFlags;

    /**
     * The write sink factory and event listener are ignored, so nothing fetched is stored;
     * ExoPlayer's factory writes upstream data into the cache through that sink and reports cache
     * events.
     */
    public CacheDataSourceFactory(Cache cache, DataSource.Factory upstreamFactory, DataSource.Factory cacheReadDataSourceFactory, Object cacheWriteDataSinkFactory, int flags, Object eventListener) {
        mCache = cache;
        mUpstreamFactory = upstreamFactory;
        mCacheReadFactory = cacheReadDataSourceFactory;
        mFlags = flags;
    }

    @Override
    public DataSource createDataSource() {
        final DataSource upstream = mUpstreamFactory.createDataSource();
        final DataSource cacheRead = mCacheReadFactory.createDataSource();
        return new DataSource() {
            @Override
            public byte[] read(Uri uri) throws IOException {
                File file = mCache.find(uri.toString());
                if (file != null) {
                    try {
                        return cacheRead.read(Uri.fromFile(file));
                    } catch (IOException e) {
                        if ((mFlags & CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR) == 0) {
                            throw e;
                        }
                    }
                }
                return upstream.read(uri);
            }
        };
    }
}
