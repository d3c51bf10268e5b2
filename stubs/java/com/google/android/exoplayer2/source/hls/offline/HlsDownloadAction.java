// Stand-in for ExoPlayer's HlsDownloadAction, written from the app's calls.
package com.google.android.exoplayer2.source.hls.offline;

import com.google.android.exoplayer2.offline.DownloadAction;

public final class HlsDownloadAction {
    public static final DownloadAction.Deserializer DESERIALIZER = new DownloadAction.Deserializer();

    private HlsDownloadAction() {}
}
