// Stand-in for ExoPlayer 2: takes the buffer settings and ignores them, since the stand-in player
// buffers nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

public class DefaultLoadControl {
    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                              int bufferForPlaybackAfterRebufferMs, int targetBufferBytes,
                              boolean prioritizeTimeOverSizeThresholds) {
    }
}
