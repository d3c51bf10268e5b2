// Stand-in for ExoPlayer's OfflineLicenseHelper, written from the app's calls.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.IOException;

/**
 * Fetches an offline licence: the manifest's pssh data (empty when there is none) is POSTed to
 * the licence URL and the answer's bytes are the licence.
 */
public final class OfflineLicenseHelper {
    private final HttpMediaDrmCallback mCallback;

    private OfflineLicenseHelper(HttpMediaDrmCallback callback) {
        mCallback = callback;
    }

    public static OfflineLicenseHelper newWidevineInstance(String licenseUrl, DefaultHttpDataSourceFactory httpDataSourceFactory) {
        return new OfflineLicenseHelper(new HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory));
    }

    public byte[] downloadLicense(DrmInitData drmInitData) throws IOException {
        return mCallback.executeKeyRequest(drmInitData == null ? new byte[0] : drmInitData.mData);
    }
}
