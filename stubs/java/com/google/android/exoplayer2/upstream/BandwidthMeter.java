// Stand-in for ExoPlayer 2: the bandwidth meter type and its listener. Nothing is measured here.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
