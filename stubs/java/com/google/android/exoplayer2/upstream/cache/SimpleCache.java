// Stand-in for ExoPlayer's SimpleCache, written from the app's calls.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Keeps each group in a sub-folder of the cache folder. Names are name-based UUIDs of the URLs.
 */
public final class SimpleCache implements Cache {
    private final File mDirectory;

    /**
     * The evictor is not kept, so nothing is evicted, which is also what a no-op evictor does in
     * ExoPlayer.
     */
    public SimpleCache(File cacheDir, NoOpCacheEvictor evictor) {
        mDirectory = cacheDir;
        mDirectory.mkdirs();
    }

    private static String key(String url) {
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public File file(String group, String url) {
        File folder = new File(mDirectory, key(group));
        folder.mkdirs();
        return new File(folder, key(url));
    }

    @Override
    public File find(String url) {
        File[] folders = mDirectory.listFiles();
        if (folders != null) {
            for (File folder : folders) {
                File file = new File(folder, key(url));
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    @Override
    public void remove(String group) {
        File folder = new File(mDirectory, key(group));
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }
}
