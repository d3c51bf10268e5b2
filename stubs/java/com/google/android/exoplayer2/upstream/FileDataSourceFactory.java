// Stand-in for ExoPlayer's FileDataSourceFactory, written from the app's calls.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public byte[] read(Uri uri) throws IOException {
                // The whole file is read at once, whereas ExoPlayer's FileDataSource streams it.
                return Files.readAllBytes(new File(uri.getPath()).toPath());
            }
        };
    }
}
