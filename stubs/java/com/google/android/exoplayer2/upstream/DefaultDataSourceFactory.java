// Stand-in for ExoPlayer's DefaultDataSourceFactory, written from the app's calls.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/**
 * Reads file URIs (and bare paths) from disk and everything else through the HTTP factory.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final HttpDataSource.Factory mBaseFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter listener, HttpDataSource.Factory baseDataSourceFactory) {
        mBaseFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        final DataSource fileSource = new FileDataSourceFactory().createDataSource();
        final DataSource httpSource = mBaseFactory.createDataSource();
        return new DataSource() {
            @Override
            public byte[] read(Uri uri) throws IOException {
                boolean isFile = uri.getScheme() == null || "file".equals(uri.getScheme());
                return isFile ? fileSource.read(uri) : httpSource.read(uri);
            }
        };
    }
}
