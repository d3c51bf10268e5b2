// Stand-in for ExoPlayer's Format, written from the app's calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.drm.DrmInitData;

/**
 * One track's description. Unknown numbers are NO_VALUE.
 */
public final class Format {
    public static final int NO_VALUE = -1;

    public final String containerMimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final int channelCount;
    public final String language;

    public Format(String containerMimeType, int bitrate, int width, int height, int channelCount, String language) {
        this.containerMimeType = containerMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.language = language;
    }

    /**
     * A side-loaded text track. Like the real one it has no container type.
     */
    public static Format createTextSampleFormat(String id, String sampleMimeType, int selectionFlags, String language, DrmInitData drmInitData) {
        return new Format(null, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, language);
    }

    @Override
    public String toString() {
        return "Format(" + containerMimeType + ", " + bitrate + ", " + width + "x" + height + ", " + language + ")";
    }
}
