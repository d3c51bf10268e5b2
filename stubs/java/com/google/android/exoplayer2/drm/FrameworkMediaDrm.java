// Stand-in for ExoPlayer's FrameworkMediaDrm, written from the app's calls.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

/**
 * The device's DRM module is not used by the stand-in player.
 */
public final class FrameworkMediaDrm {
    private FrameworkMediaDrm() {}

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        return new FrameworkMediaDrm();
    }
}
