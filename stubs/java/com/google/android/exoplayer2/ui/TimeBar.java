// Stand-in for ExoPlayer's TimeBar, written from the app's calls.
package com.google.android.exoplayer2.ui;

public interface TimeBar {
    void setPosition(long position);

    interface OnScrubListener {
        void onScrubStart(TimeBar timeBar, long position);

        void onScrubMove(TimeBar timeBar, long position);

        void onScrubStop(TimeBar timeBar, long position, boolean canceled);
    }
}
