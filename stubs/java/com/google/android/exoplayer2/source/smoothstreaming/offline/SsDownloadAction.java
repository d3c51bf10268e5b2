// Stand-in for ExoPlayer's SsDownloadAction, written from the app's calls.
package com.google.android.exoplayer2.source.smoothstreaming.offline;

import com.google.android.exoplayer2.offline.DownloadAction;

public final class SsDownloadAction {
    public static final DownloadAction.Deserializer DESERIALIZER = new DownloadAction.Deserializer();

    private SsDownloadAction() {}
}
