// Stand-in for AndroidX Media3, which no registry here serves: holds the User-Agent for requests.
package androidx.media3.datasource;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {
    }

    public static final class Factory {
        private String userAgent;

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public String getUserAgent() {
            return userAgent;
        }
    }
}
