// Stand-in for ExoPlayer 2: only the factory type. The one factory, DefaultDataSourceFactory,
// carries the user agent that the stand-in player opens a source's URI with.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
