// Stand-in for ExoPlayer's DownloadAction, written from the app's calls.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the DownloadManager to download (or remove) what the URI names. mType is "dash", "hls",
 * "ss" or "progressive"; for DASH, mKeys picks the representations (all when empty). Serializable
 * for the manager's action file and the service intent.
 */
public class DownloadAction implements Serializable {
    public final transient Uri uri;
    public final byte[] data;
    public final boolean isRemoveAction;
    public final String mType;
    public final ArrayList<TrackKey> mKeys;
    private final String mUri;

    DownloadAction(String type, Uri uri, boolean isRemoveAction, byte[] data, List<TrackKey> keys) {
        this.uri = uri;
        this.data = data;
        this.isRemoveAction = isRemoveAction;
        mType = type;
        mKeys = keys == null ? new ArrayList<TrackKey>() : new ArrayList<>(keys);
        mUri = uri.toString();
    }

    /**
     * Rebuilds the transient Uri after reading.
     */
    private Object readResolve() {
        return new DownloadAction(mType, Uri.parse(mUri), isRemoveAction, data, mKeys);
    }

    /**
     * Names the action types a DownloadManager accepts; actions are plain serialized objects.
     */
    public static final class Deserializer {}
}
