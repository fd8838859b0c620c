// Stand-in for AndroidX Media3, which no registry here serves: the ids of the controller's views.
package androidx.media3.ui;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int exo_position = 0x7f0a0001;
        public static final int exo_progress = 0x7f0a0002;
        public static final int exo_duration = 0x7f0a0003;

        private id() {
        }
    }
}
