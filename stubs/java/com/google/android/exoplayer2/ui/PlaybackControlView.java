// Stand-in for ExoPlayer 2: a FrameLayout whose children (buttons, time bar, texts) come from the
// app's layout. show() and hide() set its visibility and tell the VisibilityListener; with a show
// timeout above 0 it hides itself after that time. Media keys play, pause and seek the player. It
// does not wire its buttons or update its time bar and texts.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlaybackControlView extends FrameLayout {
    private SimpleExoPlayer player;
    private VisibilityListener visibilityListener;
    private int fastForwardMs = 15000;
    private int rewindMs = 5000;
    private int showTimeoutMs = 5000;
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public PlaybackControlView(Context context) {
        super(context);
    }

    public PlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    public void setFastForwardIncrementMs(int fastForwardMs) {
        this.fastForwardMs = fastForwardMs;
    }

    public void setRewindIncrementMs(int rewindMs) {
        this.rewindMs = rewindMs;
    }

    /** 0 or less keeps the view up until hide() is called. */
    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    public void show() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(VISIBLE);
            }
        }
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }

    public void hide() {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(GONE);
            }
        }
        removeCallbacks(hideAction);
    }

    /** Returns whether the key is a media key that the view handles. */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (player == null || (keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && keyCode != KeyEvent.KEYCODE_MEDIA_REWIND
                && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE
                && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                player.seekTo(player.getCurrentWindowIndex(), player.getContentPosition() + fastForwardMs);
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                player.seekTo(player.getCurrentWindowIndex(), Math.max(player.getContentPosition() - rewindMs, 0));
            } else if (event.getRepeatCount() == 0) {
                player.setPlayWhenReady(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && !player.getPlayWhenReady());
            }
        }
        return true;
    }

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
