// Stand-in for ExoPlayer's HttpMediaDrmCallback, written from the app's calls.
package com.google.android.exoplayer2.drm;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;

/**
 * POSTs key requests to the licence URL the app built and returns the server's answer.
 */
public class HttpMediaDrmCallback {
    private final String mLicenseUrl;
    private final HttpDataSource.Factory mDataSourceFactory;

    public HttpMediaDrmCallback(String defaultLicenseUrl, HttpDataSource.Factory dataSourceFactory) {
        mLicenseUrl = defaultLicenseUrl;
        mDataSourceFactory = dataSourceFactory;
    }

    public byte[] executeKeyRequest(byte[] request) throws IOException {
        return mDataSourceFactory.createDataSource().post(Uri.parse(mLicenseUrl), request);
    }
}
