// Stand-in for ExoPlayer's RepresentationKey, written from the app's calls.
package com.google.android.exoplayer2.source.dash.manifest;

import java.io.Serializable;

/**
 * Names one representation. Serializable, as the app stores these with its items.
 */
public final class RepresentationKey implements Serializable {
    public final int periodIndex;
    public final int adaptationSetIndex;
    public final int representationIndex;

    public RepresentationKey(int periodIndex, int adaptationSetIndex, int representationIndex) {
        this.periodIndex = periodIndex;
        this.adaptationSetIndex = adaptationSetIndex;
        this.representationIndex = representationIndex;
    }
}
