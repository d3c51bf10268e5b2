// Stand-in for ExoPlayer's ProgressiveDownloadHelper, written from the app's calls.
package com.google.android.exoplayer2.offline;

import android.net.Uri;

/**
 * Downloads the one file the URI names.
 */
public final class ProgressiveDownloadHelper extends DownloadHelper {
    public ProgressiveDownloadHelper(Uri uri) {
        super("progressive", uri);
    }
}
