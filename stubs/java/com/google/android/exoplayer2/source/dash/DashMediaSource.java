// Stand-in for ExoPlayer 2: a DASH source; only its URI and data source factory are kept. The
// manifest is not read, and the chunk source, handler and event listener are unused.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource extends MediaSource {
    public DashMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultDashChunkSource.Factory chunkSourceFactory,
                           Handler eventHandler, Object eventListener) {
        super(uri, dataSourceFactory);
    }
}
