package com.calvinor.android.materialicons.white24dp;

public final class R {
    public static final class drawable {
        public static final int ic_account_circle_white_24dp = 0x7f020075;
        public static final int ic_add_circle_outline_white_24dp = 0x7f020078;
        public static final int ic_add_white_24dp = 0x7f020079;
        public static final int ic_alarm_white_24dp = 0x7f02007b;
        public static final int ic_attach_money_white_24dp = 0x7f02007d;
        public static final int ic_cached_white_24dp = 0x7f020080;
        public static final int ic_call_white_24dp = 0x7f020082;
        public static final int ic_close_white_24dp = 0x7f020084;
        public static final int ic_delete_white_24dp = 0x7f020086;
        public static final int ic_done_white_24dp = 0x7f020088;
        public static final int ic_edit_white_24dp = 0x7f02008a;
        public static final int ic_exit_to_app_white_24dp = 0x7f02008c;
        public static final int ic_favorite_border_white_24dp = 0x7f02008f;
        public static final int ic_favorite_white_24dp = 0x7f020090;
        public static final int ic_filter_list_white_24dp = 0x7f020092;
        public static final int ic_format_size_white_24dp = 0x7f020094;
        public static final int ic_info_outline_white_24dp = 0x7f020096;
        public static final int ic_keyboard_arrow_down_white_24dp = 0x7f020098;
        public static final int ic_keyboard_arrow_up_white_24dp = 0x7f02009a;
        public static final int ic_local_offer_white_24dp = 0x7f0200b0;
        public static final int ic_mail_white_24dp = 0x7f0200b2;
        public static final int ic_map_white_24dp = 0x7f0200b4;
        public static final int ic_more_vert_white_24dp = 0x7f0200b6;
        public static final int ic_place_white_24dp = 0x7f0200b8;
        public static final int ic_refresh_white_24dp = 0x7f0200ba;
        public static final int ic_schedule_white_24dp = 0x7f0200bc;
        public static final int ic_search_white_24dp = 0x7f0200be;
        public static final int ic_send_white_24dp = 0x7f0200c0;
        public static final int ic_settings_white_24dp = 0x7f0200c2;
        public static final int ic_share_white_24dp = 0x7f0200c4;
        public static final int ic_sort_white_24dp = 0x7f0200c6;
        public static final int ic_trending_up_white_24dp = 0x7f0200c8;
        public static final int ic_view_list_white_24dp = 0x7f0200ca;
    }

}
