package me.beltero.telecom;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131099692;
        public static int colorPrimary = 2131099693;
        public static int colorPrimaryDark = 2131099694;
        public static int ic_launcher_background = 2131099705;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230817;
        public static int splash = 2131230832;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623975;
        public static int package_name = 2131623993;
        public static int title_activity_login = 2131623997;
        public static int title_activity_main = 2131623998;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        private xml() {}
    }
}
