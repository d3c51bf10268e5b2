// Stand-in for ExoPlayer's SimpleExoPlayerView, written from the app's calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * A black frame holding a SubtitleView. The app's own layout carries the controls.
 */
public class SimpleExoPlayerView extends FrameLayout {
    private final SubtitleView mSubtitleView;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mSubtitleView = new SubtitleView(context);
        addView(mSubtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Nothing is rendered, so the player is not kept.
     */
    public void setPlayer(SimpleExoPlayer player) {}

    /**
     * The controls are the app's own views, always shown.
     */
    public void showController() {}

    public SubtitleView getSubtitleView() {
        return mSubtitleView;
    }
}
