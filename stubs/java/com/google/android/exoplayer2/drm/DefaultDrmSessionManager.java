// Stand-in for ExoPlayer's DefaultDrmSessionManager, written from the app's calls.
package com.google.android.exoplayer2.drm;

import java.io.IOException;
import java.util.UUID;

/**
 * Sends the key request to the licence server, unless an offline licence was given through
 * setMode. The answer is not used, as there is no device DRM module.
 */
public class DefaultDrmSessionManager<T> implements DrmSessionManager<T> {
    public static final int MODE_PLAYBACK = 0;

    private final HttpMediaDrmCallback mCallback;
    private byte[] mOfflineLicenseKeySetId;

    public DefaultDrmSessionManager(UUID uuid, FrameworkMediaDrm mediaDrm, HttpMediaDrmCallback callback, Object optionalKeyRequestParameters, Object eventHandler, Object eventListener) {
        mCallback = callback;
    }

    public static DefaultDrmSessionManager<FrameworkMediaCrypto> newWidevineInstance(HttpMediaDrmCallback callback, Object optionalKeyRequestParameters, Object eventHandler, Object eventListener) throws UnsupportedDrmException {
        return new DefaultDrmSessionManager<>(null, FrameworkMediaDrm.newInstance(null), callback, null, null, null);
    }

    public void setMode(int mode, byte[] offlineLicenseKeySetId) {
        mOfflineLicenseKeySetId = offlineLicenseKeySetId;
    }

    @Override
    public void requestKeys(DrmInitData drmInitData) throws IOException {
        if (mOfflineLicenseKeySetId == null) {
            mCallback.executeKeyRequest(drmInitData.mData);
        }
    }
}
