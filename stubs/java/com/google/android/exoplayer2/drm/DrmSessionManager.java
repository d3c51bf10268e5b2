// Stand-in for ExoPlayer's DrmSessionManager, written from the app's calls.
package com.google.android.exoplayer2.drm;

import java.io.IOException;

public interface DrmSessionManager<T> {
    /**
     * Called by the stand-in player when it prepares protected content.
     */
    void requestKeys(DrmInitData drmInitData) throws IOException;
}
