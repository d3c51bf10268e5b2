// Stand-in for ExoPlayer's UnsupportedDrmException, written from the app's calls.
package com.google.android.exoplayer2.drm;

public final class UnsupportedDrmException extends Exception {}
