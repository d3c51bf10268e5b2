// Stand-in for ExoPlayer's DownloadHelper, written from the app's calls.
package com.google.android.exoplayer2.offline;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;

import java.io.IOException;
import java.util.List;

/**
 * Reads the media's manifest on a background thread, then calls back on the main looper. Only
 * the DASH helper reads one; the others report no periods.
 */
public abstract class DownloadHelper {
    protected final Uri mUri;
    private final String mType;
    protected DashManifest mManifest;

    protected DownloadHelper(String type, Uri uri) {
        mType = type;
        mUri = uri;
    }

    /**
     * Sets mManifest when the helper has one to read. Runs on a background thread.
     */
    protected void prepareInternal() throws IOException {}

    public void prepare(final Callback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                try {
                    prepareInternal();
                } catch (IOException e) {
                    error = e;
                }
                final IOException prepareError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (prepareError == null) {
                            callback.onPrepared(DownloadHelper.this);
                        } else {
                            callback.onPrepareError(DownloadHelper.this, prepareError);
                        }
                    }
                });
            }
        }).start();
    }

    public int getPeriodCount() {
        return mManifest == null ? 0 : mManifest.getPeriodCount();
    }

    public TrackGroupArray getTrackGroups(int periodIndex) {
        return mManifest == null ? new TrackGroupArray() : mManifest.getPeriod(periodIndex).mTrackGroups;
    }

    public DownloadAction getDownloadAction(byte[] data, List<TrackKey> trackKeys) {
        return new DownloadAction(mType, mUri, false, data, trackKeys);
    }

    public DownloadAction getRemoveAction(byte[] data) {
        return new DownloadAction(mType, mUri, true, data, null);
    }

    public interface Callback {
        void onPrepared(DownloadHelper helper);

        void onPrepareError(DownloadHelper helper, IOException e);
    }
}
