// Stand-in for ExoPlayer's DrmInitData, written from the app's calls.
package com.google.android.exoplayer2.drm;

/**
 * The protection data of a DASH manifest: the decoded pssh box, empty when the manifest has a
 * ContentProtection element without one.
 */
public final class DrmInitData {
    public final byte[] mData;

    public DrmInitData(byte[] data) {
        mData = data;
    }
}
