// Stand-in for ExoPlayer's TrackGroup, written from the app's calls.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/**
 * The tracks of one DASH adaptation set.
 */
public final class TrackGroup {
    public final int length;
    private final Format[] mFormats;

    public TrackGroup(Format... formats) {
        mFormats = formats;
        length = formats.length;
    }

    public Format getFormat(int index) {
        return mFormats[index];
    }
}
