// Stand-in for ExoPlayer's FilteringManifestParser, written from the app's calls.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.RepresentationKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses with the given parser and keeps only the listed representations (all when the list is
 * null). Adaptation sets left empty are dropped.
 */
public final class FilteringManifestParser<T> extends DashManifestParser {
    private final DashManifestParser mParser;
    private final List<RepresentationKey> mKeys;

    public FilteringManifestParser(DashManifestParser parser, List<RepresentationKey> keys) {
        mParser = parser;
        mKeys = keys;
    }

    @Override
    public DashManifest parse(Uri uri, byte[] data) throws IOException {
        DashManifest manifest = mParser.parse(uri, data);
        // An empty key list here drops every representation, whereas ExoPlayer's
        // FilteringManifestParser returns the manifest unfiltered for an empty list, as for null.
        if (mKeys == null) {
            return manifest;
        }
        List<Period> periods = new ArrayList<>();
        for (int p = 0; p < manifest.getPeriodCount(); p++) {
            Period period = manifest.getPeriod(p);
            List<TrackGroup> groups = new ArrayList<>();
            for (int g = 0; g < period.mTrackGroups.length; g++) {
                List<Format> formats = new ArrayList<>();
                for (int t = 0; t < period.mTrackGroups.get(g).length; t++) {
                    if (isKept(p, g, t)) {
                        formats.add(period.mTrackGroups.get(g).getFormat(t));
                    }
                }
                if (!formats.isEmpty()) {
                    groups.add(new TrackGroup(formats.toArray(new Format[0])));
                }
            }
            periods.add(new Period(new TrackGroupArray(groups.toArray(new TrackGroup[0])), period.mMediaUrls, period.mDrmInitData));
        }
        return new DashManifest(manifest.mDurationMs, periods);
    }

    private boolean isKept(int periodIndex, int groupIndex, int trackIndex) {
        for (RepresentationKey key : mKeys) {
            if (key.periodIndex == periodIndex && key.adaptationSetIndex == groupIndex && key.representationIndex == trackIndex) {
                return true;
            }
        }
        return false;
    }
}
