// Stand-in for ExoPlayer 2: only the loader's error type, which the stand-in never raises.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public final class Loader {
    private Loader() {
    }

    public static final class UnexpectedLoaderException extends IOException {
    }
}
