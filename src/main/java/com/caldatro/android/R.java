package com.caldatro.android;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int slide_in = 0x7f020026;
    public static int slide_out = 0x7f020027;
  }

  public static final class color {
    private color() {}

    public static int BACKGROUND_DIM = 0x7f050000;
    public static int BASE = 0x7f050001;
    public static int BLUE_A = 0x7f050004;
    public static int BLUE_AA = 0x7f050005;
    public static int BLUE_AAA = 0x7f050006;
    public static int BLUE_AAA_ACTIVE = 0x7f050007;
    public static int BORDER_ACTIVE = 0x7f050008;
    public static int GRAY_A = 0x7f05000a;
    public static int GRAY_AA = 0x7f05000b;
    public static int GRAY_DESATURATED = 0x7f05000c;
    public static int RED_A = 0x7f05000d;
    public static int TEXT = 0x7f05000e;
    public static int TEXT_INACTIVE = 0x7f05000f;
    public static int WHITE = 0x7f050010;
    public static int WHITE_40 = 0x7f050011;
    public static int background_splash = 0x7f050033;
    public static int tab_icon_color_selector = 0x7f050273;
    public static int tab_text_color_selector = 0x7f050274;
    public static int text_color_selector = 0x7f050278;
  }

  public static final class dimen {
    private dimen() {}

    public static int design_bottom_navigation_active_text_size = 0x7f060066;
    public static int design_bottom_navigation_text_size = 0x7f06006f;
    public static int dimen_0dp = 0x7f060093;
    public static int dimen_100dp = 0x7f060094;
    public static int dimen_14dp = 0x7f060098;
    public static int dimen_15dp = 0x7f060099;
    public static int dimen_16dp = 0x7f06009a;
    public static int dimen_1dp = 0x7f06009c;
    public static int dimen_22dp = 0x7f06009d;
    public static int dimen_28dp = 0x7f06009f;
    public static int dimen_2dp = 0x7f0600a0;
    public static int dimen_30dp = 0x7f0600a1;
    public static int dimen_32dp = 0x7f0600a2;
    public static int dimen_45dp = 0x7f0600a4;
    public static int dimen_56dp = 0x7f0600a6;
    public static int dimen_8dp = 0x7f0600ab;
    public static int font_title = 0x7f0600b2;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_bottom_sheet = 0x7f07005d;
    public static int black_cursor = 0x7f07005e;
    public static int collapse_arrow_gray = 0x7f07006e;
    public static int download_icon = 0x7f070089;
    public static int fab_next_button = 0x7f07008a;
    public static int fingerprint_icon = 0x7f07008b;
    public static int ic_launcher_foreground = 0x7f070090;
    public static int message_fab_add_attachment = 0x7f0700ab;
    public static int message_fab_compose = 0x7f0700ac;
    public static int message_picker_audio = 0x7f0700ad;
    public static int message_picker_camera = 0x7f0700ae;
    public static int message_picker_document = 0x7f0700af;
    public static int message_picker_gallery = 0x7f0700b0;
    public static int message_picker_video = 0x7f0700b1;
    public static int new_video_conversation_icon = 0x7f0700bd;
    public static int push_notification_small = 0x7f0700ca;
    public static int rn_edit_text_material = 0x7f0700cb;
    public static int scrollbar_thumb = 0x7f0700cd;
    public static int search_icon = 0x7f0700ce;
    public static int settings_icon = 0x7f0700cf;
    public static int src_account_components_accountpicture_images_accountpicturedefault = 0x7f0700d0;
    public static int src_account_components_accountsettingsoverviewscreen_images_logout = 0x7f0700d1;
    public static int src_authentication_components_explainpincodescreen_images_authentication_pincode = 0x7f0700d2;
    public static int src_authentication_components_fingerprintsetupscreen_images_fingerprinticon = 0x7f0700d3;
    public static int src_authentication_components_forgotpasswordemailsentscreen_images_forgot_email_sent = 0x7f0700d4;
    public static int src_authentication_components_informationscreen_images_about_intro = 0x7f0700d5;
    public static int src_authentication_components_welcomescreen_images_authentication_intro = 0x7f0700d6;
    public static int src_core_components_check_images_checkselected = 0x7f0700d7;
    public static int src_core_components_check_images_checkunselected = 0x7f0700d8;
    public static int src_core_components_keyboard_backspacebutton_images_backspaceicon = 0x7f0700d9;
    public static int src_core_components_keyboard_biometricbutton_images_faceidicon = 0x7f0700da;
    public static int src_core_components_keyboard_biometricbutton_images_touchicon = 0x7f0700db;
    public static int src_core_components_listscreenitem_images_angleright = 0x7f0700dc;
    public static int src_core_images_externallink = 0x7f0700dd;
    public static int src_core_images_externallinkwhite = 0x7f0700de;
    public static int src_core_images_nosearchresults = 0x7f0700df;
    public static int src_core_images_warningerror = 0x7f0700e0;
    public static int src_dossier_components_dossierscreen_images_checkicon = 0x7f0700e1;
    public static int src_dossier_components_dossierscreen_images_filesicon = 0x7f0700e2;
    public static int src_form_components_passwordcontrol_images_eyeclosed = 0x7f0700e3;
    public static int src_form_components_passwordcontrol_images_eyeopen = 0x7f0700e4;
    public static int src_media_components_mediaicon_images_audioiconl = 0x7f0700e5;
    public static int src_media_components_mediaicon_images_defaultdocumenticonl = 0x7f0700e6;
    public static int src_media_components_mediaicon_images_documentexceliconl = 0x7f0700e7;
    public static int src_media_components_mediaicon_images_documenthyperlinkiconl = 0x7f0700e8;
    public static int src_media_components_mediaicon_images_documentpdficonl = 0x7f0700e9;
    public static int src_media_components_mediaicon_images_documentpowerpointiconl = 0x7f0700ea;
    public static int src_media_components_mediaicon_images_documentwordiconl = 0x7f0700eb;
    public static int src_media_components_mediaicon_images_videoiconl = 0x7f0700ec;
    public static int src_message_components_awaynoticebar_images_rowindicator = 0x7f0700ed;
    public static int src_message_components_draftattachmentitem_images_removebutton = 0x7f0700ee;
    public static int src_message_components_newthreadcontactscreen_images_emptystatecontacts = 0x7f0700ef;
    public static int src_message_components_selecteddraftattachmentsbar_images_navigateup = 0x7f0700f0;
    public static int src_message_components_sendmessagebar_images_attachmentenabled = 0x7f0700f1;
    public static int src_message_components_sendmessagebar_images_send = 0x7f0700f2;
    public static int src_message_components_threaditem_images_attachmenticon = 0x7f0700f3;
    public static int src_message_components_threaditem_images_rowindicator = 0x7f0700f4;
    public static int src_message_components_threaditem_images_staricon = 0x7f0700f5;
    public static int src_message_components_threadsfilterscreen_images_archive = 0x7f0700f6;
    public static int src_message_components_threadsfilterscreen_images_inbox = 0x7f0700f7;
    public static int src_message_components_threadsfilterscreen_images_star = 0x7f0700f8;
    public static int src_message_components_threadsscreen_images_emptystatemessagesimage = 0x7f0700f9;
    public static int src_message_components_threadswipeitem_images_archiveicon = 0x7f0700fa;
    public static int src_message_components_threadswipeitem_images_stariconwhite = 0x7f0700fb;
    public static int src_message_components_threadswipeitem_images_unarchiveicon = 0x7f0700fc;
    public static int src_message_components_threadswipeitem_images_unstaricon = 0x7f0700fd;
    public static int src_more_components_moreoverviewscreen_images_accounticon = 0x7f0700fe;
    public static int src_more_components_moreoverviewscreen_images_cameraicon = 0x7f0700ff;
    public static int src_primitive_components_chip_images_iconcrosssmall = 0x7f070100;
    public static int src_primitive_components_loader_images_small = 0x7f070101;
    public static int src_primitive_images_emptystateemailnotconfirmed = 0x7f070102;
    public static int src_primitive_images_emptystatetermsofuse = 0x7f070103;
    public static int src_primitive_images_httperrormfaerror = 0x7f070104;
    public static int src_primitive_images_linkicon = 0x7f070105;
    public static int src_primitive_images_noconnectionimage = 0x7f070106;
    public static int src_primitive_images_reload = 0x7f070107;
    public static int src_primitive_images_rowindicator = 0x7f070108;
    public static int src_primitive_images_rowindicatorwhite = 0x7f070109;
    public static int src_treatment_components_treatmentsspacescreen_images_workspaceassignment = 0x7f07010a;
    public static int src_videoconversation_components_newvideoconversationcontactscreen_images_emptystatevideoconversationsplugindisabled = 0x7f07010b;
    public static int src_videoconversation_components_newvideoconversationcontactscreen_images_videocallactive = 0x7f07010c;
    public static int src_videoconversation_components_videoconversationhistoryscreen_images_emptylistvideoconversation = 0x7f07010d;
    public static int tab_account = 0x7f07010e;
    public static int tab_dossier = 0x7f07010f;
    public static int tab_messages = 0x7f070110;
    public static int tab_more = 0x7f070111;
    public static int tab_treatments = 0x7f070112;
    public static int tab_video_conversation = 0x7f070113;
    public static int tabbar_background = 0x7f070114;
  }

  public static final class font {
    private font() {}

    public static int main = 0x7f080000;
    public static int proxima_nova = 0x7f080001;
  }

  public static final class id {
    private id() {}

    public static int action_account = 0x7f09003d;
    public static int action_dossier = 0x7f090048;
    public static int action_download = 0x7f090049;
    public static int action_messages = 0x7f09004d;
    public static int action_more = 0x7f090051;
    public static int action_search = 0x7f090052;
    public static int action_treatments = 0x7f090054;
    public static int action_video_conversations = 0x7f090055;
    public static int appbar = 0x7f090064;
    public static int bottom_navigation = 0x7f090077;
    public static int bt_cancel = 0x7f090083;
    public static int fab = 0x7f0900e5;
    public static int iv_fingerprint_logo = 0x7f090121;
    public static int ly_title_view = 0x7f090133;
    public static int photoView = 0x7f090190;
    public static int react_content = 0x7f090199;
    public static int screen_content = 0x7f0901b2;
    public static int toolbar = 0x7f090213;
    public static int tv_audio_picker = 0x7f090221;
    public static int tv_camera_picker = 0x7f090223;
    public static int tv_description = 0x7f090224;
    public static int tv_documents_picker = 0x7f090225;
    public static int tv_gallery_picker = 0x7f090226;
    public static int tv_status = 0x7f090229;
    public static int tv_title = 0x7f09022b;
    public static int tv_video_picker = 0x7f09022e;
    public static int vp_bottom_sheet = 0x7f09023f;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0037;
    public static int react_native_inspector_proxy_port = 0x7f0a0038;
  }

  public static final class layout {
    private layout() {}

    public static int biometric_bottom_sheet = 0x7f0c001e;
    public static int file_pick_sheet_fragment = 0x7f0c0035;
    public static int fragment_modal = 0x7f0c0037;
    public static int fragment_react = 0x7f0c0038;
    public static int image_preview_activity = 0x7f0c003a;
    public static int main = 0x7f0c0040;
    public static int main_with_bottombar = 0x7f0c0041;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_navigation_main_client = 0x7f0d0000;
    public static int bottom_navigation_main_pro = 0x7f0d0001;
    public static int menu_image_preview = 0x7f0d0002;
    public static int menu_search = 0x7f0d0003;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int activity_not_found_exception_open_url = 0x7f11001b;
    public static int activity_not_found_exception_view_attachment = 0x7f11001c;
    public static int app_name = 0x7f11001f;
    public static int biometric_cd_logo = 0x7f110022;
    public static int biometric_dialog_cancel = 0x7f110023;
    public static int biometric_dialog_failed = 0x7f110024;
    public static int biometric_dialog_header = 0x7f110025;
    public static int biometric_dialog_title = 0x7f110026;
    public static int biometric_dialog_touch = 0x7f110027;
    public static int com_crashlytics_android_build_id = 0x7f11004c;
    public static int download_button_description = 0x7f11006e;
    public static int download_completed = 0x7f11006f;
    public static int exception_dialog_body = 0x7f110071;
    public static int exception_dialog_close_app = 0x7f110072;
    public static int exception_dialog_title = 0x7f110073;
    public static int exception_dialog_wait = 0x7f110074;
    public static int firebase_database_url = 0x7f11007c;
    public static int gcm_defaultSenderId = 0x7f11007d;
    public static int google_api_key = 0x7f11007e;
    public static int google_app_id = 0x7f11007f;
    public static int google_crash_reporting_api_key = 0x7f110080;
    public static int google_storage_bucket = 0x7f110081;
    public static int image_preview_download = 0x7f110086;
    public static int lock_button_description = 0x7f11008b;
    public static int logout_button_description = 0x7f11008c;
    public static int message_picker_audio = 0x7f1100b3;
    public static int message_picker_camera = 0x7f1100b4;
    public static int message_picker_document = 0x7f1100b5;
    public static int message_picker_gallery = 0x7f1100b6;
    public static int message_picker_video = 0x7f1100b7;
    public static int project_id = 0x7f1100e2;
    public static int push_notification_message_and = 0x7f1100e3;
    public static int push_notification_message_channel_name = 0x7f1100e4;
    public static int push_notification_message_content_text = 0x7f1100e5;
    public static int push_notification_message_content_title = 0x7f1100e6;
    public static int push_notification_message_others = 0x7f1100e7;
    public static int push_notification_messages_content_title = 0x7f1100e8;
    public static int push_notification_missed_video_conversation_content_text = 0x7f1100e9;
    public static int push_notification_missed_video_conversation_content_title = 0x7f1100ea;
    public static int push_notification_video_conversation_channel_name = 0x7f1100eb;
    public static int push_notification_video_conversation_content_title = 0x7f1100ec;
    public static int rationale_dialog_body = 0x7f1100ee;
    public static int rationale_dialog_ok = 0x7f1100ef;
    public static int rationale_dialog_open_settings = 0x7f1100f0;
    public static int rationale_dialog_title = 0x7f1100f1;
    public static int tab_account = 0x7f1100ff;
    public static int tab_dossier = 0x7f110100;
    public static int tab_messages = 0x7f110101;
    public static int tab_more = 0x7f110102;
    public static int tab_treatments = 0x7f110103;
    public static int tab_video_conversation = 0x7f110104;
    public static int update_app = 0x7f11010a;
    public static int update_needed_dialog_body = 0x7f11010b;
    public static int update_needed_dialog_title = 0x7f11010c;
  }

  public static final class style {
    private style() {}

    public static int AlertDialogTheme = 0x7f120002;
    public static int AppTheme = 0x7f12000b;
    public static int AppTheme_AppBarOverlay = 0x7f12000c;
    public static int AppTheme_PopupOverlay = 0x7f12000d;
    public static int BaseBottomSheetDialog = 0x7f12011a;
    public static int BaseTheme = 0x7f12011b;
    public static int BottomSheet = 0x7f12011c;
    public static int BottomSheetButton = 0x7f12011d;
    public static int BottomSheetDialogTheme = 0x7f12011e;
    public static int SplashTheme = 0x7f120191;
    public static int Theme_Transparent = 0x7f120288;
    public static int alert_dialog_button = 0x7f12044f;
    public static int alert_dialog_button_negative = 0x7f120450;
    public static int alert_dialog_button_neutral = 0x7f120451;
    public static int alert_dialog_button_positive = 0x7f120452;
    public static int editTextStyle = 0x7f120455;
    public static int searchViewStyle = 0x7f120459;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f140000;
    public static int network_security_config = 0x7f140004;
  }
}
