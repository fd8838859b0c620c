/*
 * Checks how StreamErrorClassifier turns a PlaybackException into a channel result. It uses the
 * error code and, for a bad HTTP status, the response code found in the cause chain.
 */
package live.wazabanga.tv;

import static live.wazabanga.tv.StreamPlaybackProbe.Result.NETWORK_ERROR;
import static live.wazabanga.tv.StreamPlaybackProbe.Result.OTHER_ERROR;
import static live.wazabanga.tv.StreamPlaybackProbe.Result.PROVIDER_ERROR;
import static live.wazabanga.tv.StreamPlaybackProbe.Result.UNSUPPORTED;
import static org.junit.Assert.assertEquals;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;

import org.junit.Test;

import java.io.IOException;

public class StreamErrorClassifierTest {
    private static StreamPlaybackProbe.Result classify(int errorCode, Throwable cause) {
        // The message plays no part; only the cause and the code matter.
        return StreamErrorClassifier.classify(new PlaybackException("test", cause, errorCode));
    }

    @Test
    public void mapsPlaybackErrorsToChannelResults() {
        int badStatus = PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        // 404 and 410 count as provider errors, even when the InvalidResponseCodeException is
        // wrapped one level down in an IOException.
        assertEquals(PROVIDER_ERROR, classify(badStatus, new InvalidResponseCodeException(404)));
        assertEquals(PROVIDER_ERROR,
                classify(badStatus, new IOException(new InvalidResponseCodeException(410))));
        // A 503, or a bad-status error with no response code at all, gives OTHER_ERROR.
        assertEquals(OTHER_ERROR, classify(badStatus, new InvalidResponseCodeException(503)));
        assertEquals(OTHER_ERROR, classify(badStatus, new IOException("no status")));
        // These cases pin the range edges: 2001 and 2099 are network errors while 2100 is not, and
        // 3002 and 4999 are unsupported while 5000 and 1000 give OTHER_ERROR.
        assertEquals(NETWORK_ERROR, classify(2001, null));
        assertEquals(NETWORK_ERROR, classify(2099, null));
        assertEquals(OTHER_ERROR, classify(2100, null));
        assertEquals(UNSUPPORTED, classify(3002, null));
        assertEquals(UNSUPPORTED, classify(4999, null));
        assertEquals(OTHER_ERROR, classify(5000, null));
        assertEquals(OTHER_ERROR, classify(1000, null));
    }
}
