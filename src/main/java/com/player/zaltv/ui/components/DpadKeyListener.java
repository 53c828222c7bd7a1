package com.player.zaltv.ui.components;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns flings into swipes in one of four directions, for a GestureDetectorCompat. Only flings
 * are consumed (and only when onSwipe says so), so taps and long presses still reach the views.
 */
public abstract class DpadKeyListener extends GestureDetector.SimpleOnGestureListener {
    private static final float MIN_DISTANCE = 100.0F;
    private static final float MIN_VELOCITY = 100.0F;

    /**
     * Returns true when the swipe was handled.
     */
    public abstract boolean onSwipe(int direction);

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The first event can be missing when the gesture began outside this window.
        if (e1 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) > MIN_DISTANCE && Math.abs(velocityX) > MIN_VELOCITY) {
                return onSwipe(dx > 0 ? Direction.RIGHT : Direction.LEFT);
            }
        } else if (Math.abs(dy) > MIN_DISTANCE && Math.abs(velocityY) > MIN_VELOCITY) {
            return onSwipe(dy > 0 ? Direction.DOWN : Direction.UP);
        }
        return false;
    }

    public static final class Direction {
        public static final int UP = 1;
        public static final int DOWN = 2;
        public static final int LEFT = 3;
        public static final int RIGHT = 4;

        private Direction() {
        }
    }
}
