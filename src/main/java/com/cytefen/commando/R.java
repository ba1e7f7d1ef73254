package com.cytefen.commando;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034166;
        public static int purple_200 = 2131034189;
        public static int purple_500 = 2131034190;
        public static int purple_700 = 2131034191;
        public static int teal_200 = 2131034204;
        public static int teal_700 = 2131034205;
        public static int white = 2131034208;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165278;
        public static int ic_launcher_foreground = 2131165279;
    }

    public static final class id {
        private id() {
        }

        public static int brandTitleText = 2131230785;
        public static int gameWebView = 2131230807;
        public static int logoSplash = 2131230822;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558428;
        public static int exit_dialog_cancel = 2131558436;
        public static int exit_dialog_confirm = 2131558437;
        public static int exit_dialog_message = 2131558438;
        public static int exit_dialog_title = 2131558439;
        public static int game_surface_description = 2131558440;
        public static int load_error_message = 2131558441;
        public static int load_error_retry = 2131558442;
        public static int load_error_title = 2131558443;
        public static int splash_logo_description = 2131558445;
        public static int splash_title = 2131558446;
    }

    public static final class style {
        private style() {
        }

        public static int DarkNativeDialog = 2131624097;
        public static int Theme_Commando = 2131624203;
        public static int Theme_Commando_Splash = 2131624204;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
    }
}
