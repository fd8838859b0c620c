// Stand-in for AndroidX Media3, which no registry here serves: the HTTP status error.
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource {
    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
