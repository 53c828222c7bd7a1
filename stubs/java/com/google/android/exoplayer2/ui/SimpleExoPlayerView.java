// Stand-in for ExoPlayer 2: a plain FrameLayout that layouts can inflate. The stand-in player
// renders no video, so the view shows nothing of it; the player and resize mode are ignored.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {
    public SimpleExoPlayerView(Context context) {
        super(context);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(SimpleExoPlayer player) {
    }

    public void setResizeMode(int resizeMode) {
    }
}
