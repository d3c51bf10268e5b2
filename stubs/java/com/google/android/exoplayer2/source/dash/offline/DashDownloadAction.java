// Stand-in for ExoPlayer's DashDownloadAction, written from the app's calls.
package com.google.android.exoplayer2.source.dash.offline;

import com.google.android.exoplayer2.offline.DownloadAction;

public final class DashDownloadAction {
    public static final DownloadAction.Deserializer DESERIALIZER = new DownloadAction.Deserializer();

    private DashDownloadAction() {}
}
