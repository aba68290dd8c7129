package com.belraria.noteey;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int auth_sheet_enter = 2130771980;
        public static int auth_sheet_exit = 2130771981;

        private anim() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034172;

        private color() {
        }
    }

    public static final class drawable {
        public static int auth_sheet_bg = 2131165264;
        public static int auth_sheet_grabber = 2131165265;
        public static int ic_launcher_background = 2131165282;
        public static int ic_launcher_foreground = 2131165283;
        public static int splash = 2131165298;

        private drawable() {
        }
    }

    public static final class id {
        public static int auth_sheet_backdrop = 2131230783;
        public static int auth_sheet_close = 2131230784;
        public static int auth_sheet_panel = 2131230785;
        public static int auth_sheet_webview = 2131230786;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_auth_sheet = 2131427356;
        public static int activity_main = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int auth_sheet_close = 2131558429;
        public static int custom_url_scheme = 2131558438;
        public static int package_name = 2131558443;
        public static int title_activity_main = 2131558446;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int AuthSheetTheme = 2131623944;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int network_security_config = 2131755011;

        private xml() {
        }
    }
}
