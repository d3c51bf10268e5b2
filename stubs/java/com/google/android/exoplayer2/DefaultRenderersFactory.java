// Stand-in for ExoPlayer's DefaultRenderersFactory, written from the app's calls.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

/**
 * No renderer is built; this only carries the DRM session manager to the player.
 */
public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    final DrmSessionManager<FrameworkMediaCrypto> mDrmSessionManager;

    public DefaultRenderersFactory(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, int extensionRendererMode) {
        mDrmSessionManager = drmSessionManager;
    }
}
