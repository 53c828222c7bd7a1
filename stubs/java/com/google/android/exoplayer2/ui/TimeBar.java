// Stand-in for ExoPlayer 2: the time bar interface. Nothing scrubs in the stand-in, so the scrub
// listener has no methods to call.
package com.google.android.exoplayer2.ui;

public interface TimeBar {
    void addListener(OnScrubListener listener);

    void setKeyTimeIncrement(long time);

    void setPosition(long position);

    void setBufferedPosition(long bufferedPosition);

    void setDuration(long duration);

    interface OnScrubListener {
    }
}
