// Stand-in for ExoPlayer's DashManifest, written from the app's calls.
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.List;

/**
 * A parsed manifest. mDurationMs is C.TIME_UNSET when the manifest gives no length.
 */
public final class DashManifest {
    public final long mDurationMs;
    private final List<Period> mPeriods;

    public DashManifest(long durationMs, List<Period> periods) {
        mDurationMs = durationMs;
        mPeriods = periods;
    }

    public int getPeriodCount() {
        return mPeriods.size();
    }

    public Period getPeriod(int index) {
        return mPeriods.get(index);
    }
}
