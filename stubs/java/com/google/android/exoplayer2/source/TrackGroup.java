// Stand-in for ExoPlayer 2: a plain holder of a group of track formats. The stand-in player finds
// no tracks, so it never makes one.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroup {
    public final int length;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
