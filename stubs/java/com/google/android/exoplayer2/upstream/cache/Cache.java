// Stand-in for ExoPlayer's Cache, written from the app's calls.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

/**
 * Files are kept per download: a group is named by the download's URI (the manifest), and each
 * fetched URL is one file in it.
 */
public interface Cache {
    /**
     * The file for the URL within the group, its folder created.
     */
    File file(String group, String url);

    /**
     * The cached file for the URL in any group, or null.
     */
    File find(String url);

    /**
     * Deletes the group's files.
     */
    void remove(String group);
}
