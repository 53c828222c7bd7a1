// Stand-in for ExoPlayer 2: the error the player reports. The stand-in player only makes source
// errors (createForSource); renderer errors are never made since nothing is decoded.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    /** Only for TYPE_SOURCE. */
    public IOException getSourceException() {
        return (IOException) getCause();
    }

    /** Only for TYPE_RENDERER. */
    public Exception getRendererException() {
        return (Exception) getCause();
    }
}
