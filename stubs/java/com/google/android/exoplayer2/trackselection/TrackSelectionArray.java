// Stand-in for ExoPlayer 2: the selections per renderer, a type for listener signatures only. The
// stand-in player selects no tracks, so it never makes one.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
