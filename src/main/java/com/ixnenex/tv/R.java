package com.ixnenex.tv;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001d;
        public static int fragment_idle = 0x7f0b001f;
        public static int fragment_player = 0x7f0b0020;
        public static int fragment_score = 0x7f0b0021;
        public static int overlay_notification = 0x7f0b0028;
        public static int overlay_payment = 0x7f0b0029;
        public static int activity_activate = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int root_layout = 0x7f08007f;
        public static int fragment_container = 0x7f080055;
        public static int tv_activation_code = 0x7f0800b6;
        public static int tv_room_code = 0x7f0800c2;
        public static int tv_room_name = 0x7f0800c3;
        public static int iv_qr_code = 0x7f080065;
        public static int iv_logo = 0x7f080062;
        public static int tv_clock = 0x7f0800b9;
        public static int tv_next_song = 0x7f0800bd;
        public static int iv_next_thumb = 0x7f080063;
        public static int web_view = 0x7f0800d2;
        public static int progress_loading = 0x7f08007b;
        public static int tv_song_title = 0x7f0800c5;
        public static int tv_notify_title = 0x7f0800bf;
        public static int tv_notify_message = 0x7f0800be;
        public static int btn_notify_dismiss = 0x7f080041;
        public static int iv_notify_icon = 0x7f080064;
        public static int tv_bank_name = 0x7f0800b8;
        public static int tv_account_number = 0x7f0800b5;
        public static int tv_account_holder = 0x7f0800b4;
        public static int tv_amount = 0x7f0800b7;
        public static int tv_transfer_note = 0x7f0800c8;
        public static int iv_bank_icon = 0x7f080061;
        public static int tv_payment_status = 0x7f0800c0;
        public static int tv_instructions = 0x7f0800bb;
        public static int tv_total_score = 0x7f0800c7;
        public static int tv_rhythm_label = 0x7f0800c1;
        public static int tv_emotion_label = 0x7f0800ba;
        public static int tv_stability_label = 0x7f0800c6;
        public static int pb_rhythm = 0x7f080077;
        public static int pb_emotion = 0x7f080076;
        public static int pb_stability = 0x7f080078;
        public static int tv_score_title = 0x7f0800c4;
        public static int screen_lock_overlay = 0x7f080081;
        public static int tv_lock_message = 0x7f0800bc;
    }

    public static final class raw {
        private raw() {}
        public static int cheer = 0x7f0d0001;
        public static int applause = 0x7f0d0000;
        public static int whistle = 0x7f0d0003;
        public static int isrg_root_x1 = 0x7f0d0002;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070059;
        public static int ic_launcher_background = 0x7f070058;
        public static int bg_dark = 0x7f07004f;
        public static int progress_bar_accent = 0x7f070066;
        public static int rounded_card = 0x7f070067;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f110000;
    }

    public static final class style {
        private style() {}
        public static int TvTheme = 0x7f0f0113;
    }

    public static final class color {
        private color() {}
        public static int bg_primary = 0x7f050022;
        public static int bg_secondary = 0x7f050023;
        public static int accent = 0x7f050019;
        public static int text_primary = 0x7f05005c;
        public static int text_secondary = 0x7f05005d;
        public static int success = 0x7f050055;
        public static int error = 0x7f050032;
        public static int warning = 0x7f050060;
        public static int divider = 0x7f050031;
        public static int card_background = 0x7f05002c;
    }

    public static final class dimen {
        private dimen() {}
        public static int tv_padding = 0x7f06007a;
        public static int tv_text_large = 0x7f06007c;
        public static int tv_text_medium = 0x7f06007d;
        public static int tv_text_normal = 0x7f06007e;
        public static int tv_text_small = 0x7f06007f;
        public static int tv_room_code = 0x7f06007b;
        public static int tv_card_radius = 0x7f060079;
        public static int tv_card_padding = 0x7f060078;
    }
}
