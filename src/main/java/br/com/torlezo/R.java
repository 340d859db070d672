package br.com.torlezo;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_button_bg = 2131034112;
        public static int category_item_bg = 2131034113;
        public static int danger_button_bg = 2131034114;
        public static int focus_card = 2131034196;
        public static int home_card_bg = 2131034197;
        public static int home_highlight_focus_bg = 2131034198;
        public static int ic_account_circle = 2131034199;
        public static int ic_delete = 2131034206;
        public static int ic_download = 2131034207;
        public static int ic_edit = 2131034208;
        public static int ic_groups = 2131034209;
        public static int ic_home = 2131034210;
        public static int ic_launcher = 2131034211;
        public static int ic_launcher_background = 2131034212;
        public static int ic_launcher_foreground = 2131034213;
        public static int ic_launcher_monochrome = 2131034214;
        public static int ic_play_arrow = 2131034215;
        public static int ic_playlist_play = 2131034216;
        public static int ic_refresh = 2131034217;
        public static int ic_search = 2131034218;
        public static int ic_settings = 2131034219;
        public static int ic_skip_next = 2131034220;
        public static int input_bg = 2131034221;
        public static int meta_chip_bg = 2131034222;
        public static int panel_bg = 2131034236;
        public static int poster_card_bg = 2131034237;
        public static int primary_button_bg = 2131034238;
        public static int success_button_bg = 2131034239;
        public static int tv_banner = 2131034240;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131427329;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131492864;

        private style() {
        }
    }

    public static final class xml {
        public static int update_file_paths = 2131623936;

        private xml() {
        }
    }
}
