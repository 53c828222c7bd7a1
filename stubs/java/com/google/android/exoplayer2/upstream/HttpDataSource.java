// Stand-in for ExoPlayer 2: the HTTP error types. The stand-in player raises
// HttpDataSourceException (an I/O failure, the failure as its cause) and
// InvalidResponseCodeException (a non-2xx answer); InvalidContentTypeException is never raised.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface HttpDataSource {
    class HttpDataSourceException extends IOException {
        public HttpDataSourceException(String message, IOException cause) {
            super(message, cause);
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode, null);
            this.responseCode = responseCode;
        }
    }

    final class InvalidContentTypeException extends HttpDataSourceException {
        public InvalidContentTypeException(String contentType) {
            super("Invalid content type: " + contentType, null);
        }
    }
}
