// Stand-in for ExoPlayer 2: a type for the track selector's signature; it selects no tracks.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory {
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
