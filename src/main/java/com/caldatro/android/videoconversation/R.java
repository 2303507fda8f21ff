package com.caldatro.android.videoconversation;

/**
 * R is the class for app resources.
 */
public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int BLACK = 2131034114;
        public static int BLACK_60 = 2131034115;
        public static int BLUE_A = 2131034116;
        public static int FOG_DARK = 2131034121;
        public static int GRAY_A = 2131034122;
        public static int WHITE = 2131034128;
    }

    public static final class dimen {
        private dimen() {}

        public static int dimen_112dp = 2131099797;
        public static int dimen_13dp = 2131099798;
        public static int dimen_14_5dp = 2131099799;
        public static int dimen_16dp = 2131099802;
        public static int dimen_18dp = 2131099803;
        public static int dimen_24dp = 2131099806;
        public static int dimen_32dp = 2131099810;
        public static int dimen_36dp = 2131099811;
        public static int dimen_50dp = 2131099813;
        public static int dimen_56dp = 2131099814;
        public static int dimen_5dp = 2131099815;
        public static int dimen_60dp = 2131099816;
        public static int dimen_6dp = 2131099817;
        public static int dimen_80dp = 2131099818;
        public static int dimen_8dp = 2131099819;
        public static int dimen_9dp = 2131099820;
    }

    public static final class drawable {
        private drawable() {}

        public static int background_gradient = 2131165273;
        public static int bad_network_banner_close_button = 2131165274;
        public static int bad_network_quality_big = 2131165275;
        public static int bad_network_quality_small = 2131165276;
        public static int button_accept = 2131165287;
        public static int button_camera = 2131165288;
        public static int button_camera_flip = 2131165289;
        public static int button_camera_selector = 2131165290;
        public static int button_decline = 2131165291;
        public static int button_microphone_off = 2131165292;
        public static int button_microphone_on = 2131165293;
    }

    public static final class font {
        private font() {}

        public static int main = 2131230720;
        public static int proxima_nova = 2131230721;
    }

    public static final class id {
        private id() {}

        public static int bt_accept = 2131296385;
        public static int bt_camera = 2131296386;
        public static int bt_close = 2131296388;
        public static int bt_decline = 2131296389;
        public static int bt_microphone = 2131296390;
        public static int bt_stop = 2131296391;
        public static int cl_bad_network_quality_banner = 2131296415;
        public static int cm_session_time = 2131296421;
        public static int content = 2131296427;
        public static int fl_camera_preview = 2131296498;
        public static int fl_publisher = 2131296499;
        public static int fl_subscriber = 2131296500;
        public static int ic_conversation_buttons = 2131296525;
        public static int ic_conversation_information = 2131296526;
        public static int ic_conversation_stopped = 2131296527;
        public static int ic_incoming_conversation_buttons = 2131296528;
        public static int ic_unanswered_conversation_information = 2131296529;
        public static int iv_publisher_microphone_icon = 2131296546;
        public static int iv_publisher_network_icon = 2131296547;
        public static int iv_subscriber_bad_network_icon = 2131296548;
        public static int tv_bad_network_text = 2131296802;
        public static int tv_microphone_label = 2131296807;
        public static int tv_microphone_state_label = 2131296808;
        public static int tv_stopped = 2131296810;
        public static int tv_unanswered_subtitle = 2131296812;
        public static int tv_unanswered_title = 2131296813;
        public static int vw_ui_handler = 2131296832;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
        public static int conversation_buttons = 2131492897;
        public static int conversation_information = 2131492898;
        public static int conversation_stopped = 2131492899;
        public static int fragment_video_conversation = 2131492921;
        public static int incoming_conversation_buttons = 2131492923;
        public static int unanswered_conversation_information = 2131493004;
    }

    public static final class raw {
        private raw() {}

        public static int video_conversation_ringtone = 2131755010;
    }

    public static final class string {
        private string() {}

        public static int bad_network_quality_banner = 2131820577;
        public static int cd_bad_network_icon = 2131820613;
        public static int cd_microphone_icon = 2131820614;
        public static int conversation_connect_error = 2131820640;
        public static int conversation_microphone = 2131820641;
        public static int conversation_microphone_off = 2131820642;
        public static int conversation_microphone_on = 2131820643;
        public static int conversation_stopped = 2131820644;
        public static int dialog_camera_mediaType = 2131820646;
        public static int dialog_h264_codec_message = 2131820647;
        public static int dialog_h264_codec_title = 2131820648;
        public static int dialog_message = 2131820649;
        public static int dialog_microphone_mediaType = 2131820650;
        public static int dialog_neutral_button = 2131820651;
        public static int dialog_settings_button = 2131820652;
        public static int dialog_title = 2131820653;
        public static int unanswered_calling_subtitle = 2131820808;
        public static int unanswered_incoming_title = 2131820809;
    }

    public static final class style {

        private style() {}

        public static int badNetworkText = 2131887187;
        public static int body_2 = 2131887188;
        public static int errorText = 2131887190;
        public static int heading_6 = 2131887191;
        public static int videoConversationTextStyle = 2131887194;
    }
}
