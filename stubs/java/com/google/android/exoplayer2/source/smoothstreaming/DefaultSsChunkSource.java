// Stand-in for ExoPlayer 2: a type for the SmoothStreaming source's signature; it loads no chunks.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultSsChunkSource {
    private DefaultSsChunkSource() {
    }

    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
