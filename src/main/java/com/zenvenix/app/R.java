package com.zenvenix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099758;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230890;
        public static int ic_launcher_foreground = 2131230891;
        public static int ic_stat_schemelink = 2131230900;
        public static int splash = 2131230974;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131492893;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class raw {
        public static int alert_high_1 = 2131820544;
        public static int alert_high_2 = 2131820545;
        public static int alert_high_3 = 2131820546;
        public static int alert_high_4 = 2131820547;
        public static int alert_high_5 = 2131820548;
        public static int alert_high_6 = 2131820549;
        public static int alert_notify_1 = 2131820550;
        public static int alert_notify_2 = 2131820551;
        public static int alert_notify_3 = 2131820552;
        public static int alert_notify_4 = 2131820553;
        public static int alert_notify_5 = 2131820554;
        public static int alert_notify_6 = 2131820555;
        public static int isrg_root_x1 = 2131820557;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int custom_url_scheme = 2131886146;
        public static int package_name = 2131886274;
        public static int title_activity_main = 2131886290;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131951625;
        public static int AppTheme_NoActionBar = 2131951627;
        public static int AppTheme_NoActionBarLaunch = 2131951628;

        private style() {}
    }

    public static final class xml {
        public static int config = 2132082688;
        public static int file_paths = 2132082689;
        public static int network_security_config = 2132082690;

        private xml() {}
    }
}
