// Stand-in for AndroidX Media3, which no registry here serves: the MIME types that the app names.
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_MPD = "application/dash+xml";

    private MimeTypes() {
    }
}
