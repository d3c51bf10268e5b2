// Stand-in for ExoPlayer's DefaultTrackSelector, written from the app's calls.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Accepts the app's constraints and overrides; with no renderer, nothing is switched.
 */
public class DefaultTrackSelector extends MappingTrackSelector {
    private Parameters mParameters = new Parameters();

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {}

    public Parameters getParameters() {
        return mParameters;
    }

    public void setParameters(Parameters parameters) {
        mParameters = parameters;
    }

    public void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {}

    /**
     * Serves as its own builder.
     */
    public static final class Parameters {
        public Parameters buildUpon() {
            return this;
        }

        public Parameters setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            return this;
        }
    }

    public static final class SelectionOverride {
        public SelectionOverride(int groupIndex, int... tracks) {}
    }
}
