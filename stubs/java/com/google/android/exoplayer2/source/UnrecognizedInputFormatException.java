// Stand-in for ExoPlayer 2: the error type for a stream no extractor reads; never raised here.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public class UnrecognizedInputFormatException extends IOException {
}
