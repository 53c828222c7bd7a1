// Stand-in for ExoPlayer 2: takes the extractor flags and ignores them; it extracts nothing.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    public DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        return this;
    }
}
