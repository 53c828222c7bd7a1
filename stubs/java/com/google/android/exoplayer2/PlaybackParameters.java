// Stand-in for ExoPlayer 2: a type for listener signatures only; playback speed is not modelled.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
