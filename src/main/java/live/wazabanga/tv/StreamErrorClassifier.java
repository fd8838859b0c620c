/*
 * Maps a Media3 PlaybackException to a probe Result by error code. Bad HTTP status is tested first
 * because it falls inside the IO range checked next. Codes from IO_UNSPECIFIED up to 2099 become
 * NETWORK_ERROR, 3000 to 4999 become UNSUPPORTED, and anything else becomes OTHER_ERROR.
 */
package live.wazabanga.tv;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;

/** Maps Media3 errors into channel-health outcomes. */
public final class StreamErrorClassifier {
    private StreamErrorClassifier() {
    }

    public static StreamPlaybackProbe.Result classify(PlaybackException error) {
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            Throwable cause = error;
            while (cause != null) {
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    int status = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                    // Only 404 and 410 count as the provider's fault; a 403 or 500 gives
                    // OTHER_ERROR, as does a chain with no response-code exception.
                    return status == 404 || status == 410
                            ? StreamPlaybackProbe.Result.PROVIDER_ERROR
                            : StreamPlaybackProbe.Result.OTHER_ERROR;
                }
                cause = cause.getCause();
            }
            return StreamPlaybackProbe.Result.OTHER_ERROR;
        }
        if (error.errorCode >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                && error.errorCode < 2100) {
            return StreamPlaybackProbe.Result.NETWORK_ERROR;
        }
        if (error.errorCode >= 3000
                && error.errorCode < 5000) {
            return StreamPlaybackProbe.Result.UNSUPPORTED;
        }
        return StreamPlaybackProbe.Result.OTHER_ERROR;
    }
}
