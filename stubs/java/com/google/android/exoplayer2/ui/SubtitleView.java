// Stand-in for ExoPlayer's SubtitleView, written from the app's calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.text.CaptionStyleCompat;

/**
 * The stand-in player decodes no subtitles, so there is nothing to draw; the style is accepted.
 */
public final class SubtitleView extends View {
    public SubtitleView(Context context) {
        super(context);
    }

    public void setStyle(CaptionStyleCompat style) {}

    public void setFixedTextSize(int unit, float size) {}
}
