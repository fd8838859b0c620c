// Stand-in for AndroidX Media3, which no registry here serves: hands the HTTP settings to the player.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultHttpDataSource;

public final class DefaultMediaSourceFactory {
    public final DefaultHttpDataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }
}
