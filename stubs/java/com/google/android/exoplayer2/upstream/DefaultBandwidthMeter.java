// Stand-in for ExoPlayer 2: measures nothing, so its listener is never called.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;

public final class DefaultBandwidthMeter implements BandwidthMeter {
    public DefaultBandwidthMeter(Handler eventHandler, BandwidthMeter.EventListener eventListener) {
    }
}
