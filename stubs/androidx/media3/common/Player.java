// Stand-in for AndroidX Media3, which no registry here serves: the player's state and its events.
package androidx.media3.common;

public interface Player {
    int STATE_READY = 3;

    interface Listener {
        default void onPlaybackStateChanged(int state) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlayerError(PlaybackException error) {
        }
    }
}
