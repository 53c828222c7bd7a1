// Stand-in for ExoPlayer 2: holds the user agent that the stand-in player sends when it opens a
// source's URI; it makes no data sources.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }
}
