package com.obsadex.idol_live;

public final class R {
    private R() {}

    public static final class color {
        public static int idol_notification = 0x7f060045;
        public static int launch_background = 0x7f060046;
        private color() {}
    }

    public static final class drawable {
        public static int ic_splash_icon = 0x7f080078;
        public static int ic_stat_idol = 0x7f080079;
        public static int ic_stat_live = 0x7f08007a;
        public static int idol_logo_color = 0x7f08007b;
        public static int launch_background = 0x7f08007c;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        private mipmap() {}
    }

    public static final class string {
        public static int default_web_client_id = 0x7f10003c;
        public static int gcm_defaultSenderId = 0x7f100052;
        public static int google_api_key = 0x7f100056;
        public static int google_app_id = 0x7f100057;
        public static int google_crash_reporting_api_key = 0x7f100058;
        public static int google_storage_bucket = 0x7f100059;
        public static int project_id = 0x7f10005c;
        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f1100a2;
        public static int NormalTheme = 0x7f1100a3;
        private style() {}
    }
}
