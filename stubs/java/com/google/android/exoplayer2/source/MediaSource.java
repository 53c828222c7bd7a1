// Stand-in for ExoPlayer 2: a media source is here just the URI to open and the data source
// factory (its user agent) to open it with; the stand-in player reads both.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public abstract class MediaSource {
    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }
}
