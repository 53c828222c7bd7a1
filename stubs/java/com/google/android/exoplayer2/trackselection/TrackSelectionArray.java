// Stand-in for ExoPlayer 2: a plain holder of the selections per renderer. The stand-in player
// selects no tracks, so it never makes one.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    private final Object[] trackSelections;

    public TrackSelectionArray(Object... trackSelections) {
        this.trackSelections = trackSelections;
    }

    public Object get(int index) {
        return trackSelections[index];
    }
}
