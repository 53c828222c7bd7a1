package com.player.zaltv.util;

import android.view.KeyEvent;

import com.player.zaltv.PlayerActivity;

/**
 * Press state of the D-pad key that PlayerActivity.dispatchKeyEvent times for a long press.
 */
public class DpadKeyHandler {
    final PlayerActivity activity;
    /** The key being timed. */
    public int keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
    /** Time of the first ACTION_DOWN of the press, 0 when none is timed. */
    public long pressStartTime = 0L;
    /** Set once the press has been held long enough. */
    public boolean longPressed = false;
    /** The key action that marked the long press, -1 when none. */
    public int lastAction = -1;

    public DpadKeyHandler(PlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Clears the press, ready for the next one.
     */
    public void reset() {
        pressStartTime = 0L;
        longPressed = false;
        lastAction = -1;
    }
}
