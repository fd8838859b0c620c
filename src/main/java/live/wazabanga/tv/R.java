package live.wazabanga.tv;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int tv_banner = 2131034288;
        public static int tv_icon = 2131034289;
        public static int wazabanga_logo_header = 2131034290;
        public static int wazabanga_tile_live_tv_photo = 2131034291;
        public static int wazabanga_tile_radio_photo = 2131034292;
        public static int wazabanga_tile_sports_photo = 2131034293;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131623936;
    }
}
