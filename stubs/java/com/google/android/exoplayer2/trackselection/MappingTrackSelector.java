// Stand-in for ExoPlayer's MappingTrackSelector, written from the app's calls.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the player's track groups to its renderers: 0 video, 1 audio, 2 text (anything else).
 */
public abstract class MappingTrackSelector {
    private MappedTrackInfo mMappedTrackInfo;

    /**
     * Null until the player has read its tracks.
     */
    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return mMappedTrackInfo;
    }

    /**
     * Called by the stand-in player when it is ready.
     */
    public void setCurrentTracks(TrackGroupArray trackGroups) {
        mMappedTrackInfo = new MappedTrackInfo(trackGroups);
    }

    public static final class MappedTrackInfo {
        private final TrackGroupArray[] mRendererTrackGroups = new TrackGroupArray[3];

        MappedTrackInfo(TrackGroupArray trackGroups) {
            List<List<TrackGroup>> renderers = new ArrayList<>();
            for (int i = 0; i < mRendererTrackGroups.length; i++) {
                renderers.add(new ArrayList<TrackGroup>());
            }
            for (int i = 0; i < trackGroups.length; i++) {
                TrackGroup group = trackGroups.get(i);
                Format format = group.length > 0 ? group.getFormat(0) : null;
                String mime = format == null || format.containerMimeType == null ? "" : format.containerMimeType;
                renderers.get(mime.startsWith("video") ? 0 : mime.startsWith("audio") ? 1 : 2).add(group);
            }
            for (int i = 0; i < mRendererTrackGroups.length; i++) {
                mRendererTrackGroups[i] = new TrackGroupArray(renderers.get(i).toArray(new TrackGroup[0]));
            }
        }

        public int getRendererCount() {
            return mRendererTrackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return mRendererTrackGroups[rendererIndex];
        }

        /**
         * Every track counts as playable.
         */
        public int getTrackFormatSupport(int rendererIndex, int groupIndex, int trackIndex) {
            return C.FORMAT_HANDLED;
        }
    }
}
