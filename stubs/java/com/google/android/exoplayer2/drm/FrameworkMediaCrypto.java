// Stand-in for ExoPlayer's FrameworkMediaCrypto, written from the app's calls.
package com.google.android.exoplayer2.drm;

/**
 * Only a type argument of DrmSessionManager.
 */
public final class FrameworkMediaCrypto {}
