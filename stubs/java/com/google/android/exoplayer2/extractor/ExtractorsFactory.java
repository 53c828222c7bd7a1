// Stand-in for ExoPlayer 2: a type only; the stand-in extracts nothing from a stream.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
