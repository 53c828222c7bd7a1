// Stand-in for ExoPlayer 2: makes the stand-in player; the factories and selector it is given play
// no part in it.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
                                                    DefaultTrackSelector trackSelector,
                                                    DefaultLoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
