// Stand-in for ExoPlayer 2: a type for listener signatures only; the stand-in decodes nothing.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
}
