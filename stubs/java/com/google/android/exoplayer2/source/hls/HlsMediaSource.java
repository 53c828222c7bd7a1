// Stand-in for ExoPlayer 2: an HLS source; only its URI and data source factory are kept. The
// playlist is not read, and the handler and event listener are unused.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource extends MediaSource {
    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler, Object eventListener) {
        super(uri, dataSourceFactory);
    }
}
