package com.player.zaltv.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.TimeBar;

/**
 * A time bar that passes its position, duration and buffered position on to its proxy, a time bar
 * outside the control view that holds it, and keeps the scrub listener added to it so that the
 * activity can add it to the proxy as well.
 */
public class ProxyTimeBar extends DefaultTimeBar {
    public DefaultTimeBar proxy;
    public TimeBar.OnScrubListener listener;

    public ProxyTimeBar(Context context) {
        super(context);
    }

    public ProxyTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addListener(TimeBar.OnScrubListener listener) {
        super.addListener(listener);
        this.listener = listener;
    }

    @Override
    public void setPosition(long position) {
        super.setPosition(position);
        if (proxy != null) {
            proxy.setPosition(position);
        }
    }

    @Override
    public void setDuration(long duration) {
        super.setDuration(duration);
        if (proxy != null) {
            proxy.setDuration(duration);
        }
    }

    @Override
    public void setBufferedPosition(long bufferedPosition) {
        super.setBufferedPosition(bufferedPosition);
        if (proxy != null) {
            proxy.setBufferedPosition(bufferedPosition);
        }
    }
}
