// Stand-in for ExoPlayer 2: a plain view that layouts can inflate. It draws no bar and never
// scrubs, so the values and listeners it is given are dropped.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DefaultTimeBar extends View implements TimeBar {
    public DefaultTimeBar(Context context) {
        super(context);
    }

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addListener(OnScrubListener listener) {
    }

    @Override
    public void setKeyTimeIncrement(long time) {
    }

    @Override
    public void setPosition(long position) {
    }

    @Override
    public void setBufferedPosition(long bufferedPosition) {
    }

    @Override
    public void setDuration(long duration) {
    }
}
