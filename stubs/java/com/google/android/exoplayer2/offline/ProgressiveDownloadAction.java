// Stand-in for ExoPlayer's ProgressiveDownloadAction, written from the app's calls.
package com.google.android.exoplayer2.offline;

public final class ProgressiveDownloadAction {
    public static final DownloadAction.Deserializer DESERIALIZER = new DownloadAction.Deserializer();

    private ProgressiveDownloadAction() {}
}
