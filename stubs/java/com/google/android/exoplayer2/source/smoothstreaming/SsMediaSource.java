// Stand-in for ExoPlayer 2: a SmoothStreaming source; only its URI and data source factory are
// kept. The manifest is not read, and the chunk source, handler and event listener are unused.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SsMediaSource extends MediaSource {
    public SsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultSsChunkSource.Factory chunkSourceFactory,
                         Handler eventHandler, Object eventListener) {
        super(uri, dataSourceFactory);
    }
}
