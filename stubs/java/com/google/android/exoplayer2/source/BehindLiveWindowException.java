// Stand-in for ExoPlayer 2: the error type for falling behind a live window; never raised here.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {
}
