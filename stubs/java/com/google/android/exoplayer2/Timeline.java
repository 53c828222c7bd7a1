// Stand-in for ExoPlayer 2: a type for listener signatures only; the stand-in has no timeline.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
