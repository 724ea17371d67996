package com.briviro.privacy;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int briviro_privacy_bar_wan = 0x7f01000b;
        public static final int briviro_privacy_bar = 0x7f01000a;
    }

    public static final class layout {
        private layout() {
        }

        public static final int dialog_initmate_wan = 0x7f030001;
        public static final int dialog_initmate = 0x7f030004;
        public static final int fair_privacy_style_wan = 0x7f030003;
        public static final int fair_privacy_style = 0x7f030002;
    }

    public static final class id {
        private id() {
        }

        public static final int tv_title = 0x7f020008;
        public static final int view_1 = 0x7f02000a;
        public static final int view_2 = 0x7f02000c;
        public static final int tv_title_wan = 0x7f020009;
        public static final int view_1_wan = 0x7f02000b;
        public static final int briviro_progress_bar_wan = 0x7f020001;
        public static final int briviro_progress_bar = 0x7f020002;
        public static final int tv_agree = 0x7f020003;
        public static final int tv_cancel = 0x7f020004;
        public static final int tv_cancel_wan = 0x7f020005;
        public static final int tv_content = 0x7f020006;
        public static final int tv_content_wan = 0x7f020007;
    }
}
