// Stand-in for ExoPlayer's CacheDataSource, written from the app's calls.
package com.google.android.exoplayer2.upstream.cache;

public final class CacheDataSource {
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 2;

    private CacheDataSource() {}
}
