// Stand-in for ExoPlayer 2: a progressive stream's source; only its URI and data source factory
// are kept. The extractors, handler and event listener are unused: nothing is extracted.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource extends MediaSource {
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, Object eventListener) {
        super(uri, dataSourceFactory);
    }
}
