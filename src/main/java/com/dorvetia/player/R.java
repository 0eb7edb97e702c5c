package com.dorvetia.player;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230902;
        public static int ic_launcher_foreground = 2131230903;
        public static int conecta_mobile_abertura = 2131230810;
        public static int conecta_splash_icon = 2131230811;
        public static int conecta_splash_logo = 2131230812;
        public static int conecta_splash_symbol = 2131230813;
        public static int conecta_tv_banner = 2131230814;
        public static int splash = 2131230918;

        private drawable() {
        }
    }

    public static final class string {
        public static int title_activity_main = 2131755101;
        public static int package_name = 2131755098;
        public static int custom_url_scheme = 2131755044;
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951617;
        public static int config = 2131951616;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme_NoActionBarLaunch = 2131820551;
        public static int AppTheme_NoActionBar = 2131820550;
        public static int AppTheme = 2131820549;

        private style() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int exo_player_control_view = 2131558435;

        private layout() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131099711;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher_round = 2131623939;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }
}
