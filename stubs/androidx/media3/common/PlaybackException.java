// Stand-in for AndroidX Media3, which no registry here serves: a playback error with its code.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
    public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2004;
    public static final int ERROR_CODE_PARSING_MANIFEST_MALFORMED = 3002;
    public static final int ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * This stub names only these five codes; Media3 names every code it defines.
     */
    public String getErrorCodeName() {
        switch (errorCode) {
            case ERROR_CODE_IO_UNSPECIFIED:
                return "ERROR_CODE_IO_UNSPECIFIED";
            case ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            case ERROR_CODE_IO_BAD_HTTP_STATUS:
                return "ERROR_CODE_IO_BAD_HTTP_STATUS";
            case ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                return "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
            case ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
                return "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
            default:
                return "invalid error code";
        }
    }
}
