// Stand-in for ExoPlayer's HttpDataSource, written from the app's calls.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface HttpDataSource extends DataSource {
    /**
     * POSTs the body to the URI and returns the whole answer.
     */
    byte[] post(Uri uri, byte[] body) throws IOException;

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }
}
