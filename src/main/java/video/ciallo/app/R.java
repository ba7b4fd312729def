package video.ciallo.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f030009;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050051;
        public static int ic_launcher_monochrome = 0x7f050052;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {}
    }

    public static final class string {
        public static int download_channel = 0x7f0c0000;
        public static int download_description = 0x7f0c0001;

        private string() {}
    }
}
