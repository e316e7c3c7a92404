package com.example.gps_navigator;

public final class R {

    private R() {
    }

    public static final class array {

        public static int hosts_allowlist_sample = 0x7f030000;

        private array() {
        }
    }

    public static final class drawable {

        public static int ic_launcher_automotive = 0x7f08008d;
        public static int launch_background = 0x7f08009c;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class style {

        public static int LaunchTheme = 0x7f1000dd;
        public static int NormalTheme = 0x7f1000f6;

        private style() {
        }
    }

    public static final class xml {

        public static int automotive_app_desc = 0x7f120000;

        private xml() {
        }
    }
}
