package com.example.zcai_tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int color636363 = 2131034158;
        public static int colorAccent = 2131034159;
        public static int colorD81B60 = 2131034160;
        public static int colorFF6347 = 2131034161;
        public static int colorPrimary = 2131034162;
        public static int colorPrimaryDark = 2131034163;
        public static int purple_200 = 2131034845;
        public static int purple_500 = 2131034846;
        public static int purple_700 = 2131034847;
        public static int teal_200 = 2131034860;
        public static int teal_700 = 2131034861;
        public static int white = 2131034864;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165323;
        public static int ic_launcher_background = 2131165324;
        public static int ic_launcher_foreground = 2131165325;
    }

    public static final class id {
        private id() {}

        public static int button_txet = 2131230809;
        public static int button_xz = 2131230810;
        public static int button_ykq = 2131230811;
        public static int text_WebView = 2131231127;
        public static int tv_main_desc = 2131231153;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int name_xz = 2131689619;
        public static int name_ykq = 2131689620;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755017;
        public static int Theme_Zcai_tv = 2131755625;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int filepath = 2131886082;
    }
}
