// Stand-in for ExoPlayer 2: the track selector the player is built with; it selects nothing.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends MappingTrackSelector {
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
