// Stand-in for ExoPlayer's DefaultHttpDataSourceFactory, written from the app's calls.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds data sources that fetch over HttpURLConnection with the given user agent. Answers other
 * than 2xx throw an IOException.
 */
public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    private static final int TIMEOUT_MS = 8000;

    private final String mUserAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * The bandwidth meter is ignored, so no transfers are reported; ExoPlayer's factory passes it
     * to each data source it creates as a transfer listener.
     */
    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter listener) {
        mUserAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new HttpDataSource() {
            @Override
            public byte[] read(Uri uri) throws IOException {
                return post(uri, null);
            }

            @Override
            public byte[] post(Uri uri, byte[] body) throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                try {
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestProperty("User-Agent", mUserAgent);
                    // A body makes it a POST.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/octet-stream");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body);
                        }
                    }
                    int code = connection.getResponseCode();
                    if (code < 200 || code > 299) {
                        // This throws a plain IOException, while ExoPlayer throws
                        // HttpDataSource.InvalidResponseCodeException, which also carries the
                        // response code and headers.
                        throw new IOException("Response code " + code + " for " + uri);
                    }
                    try (InputStream in = connection.getInputStream()) {
                        return in.readAllBytes();
                    }
                } finally {
                    connection.disconnect();
                }
            }
        };
    }
}
