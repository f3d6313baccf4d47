package com.calsania.watermark;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_chip = 2131165305;
        public static int bg_control_button = 2131165306;
        public static int bg_record_dot = 2131165307;
        public static int bg_shutter = 2131165308;
        public static int bg_shutter_recording = 2131165309;
        public static int bg_shutter_video = 2131165310;
        public static int bg_splash = 2131165311;
        public static int bg_template_card = 2131165312;
        public static int bg_template_card_selected = 2131165313;
        public static int ic_ctrl_content = 2131165336;
        public static int ic_ctrl_flash = 2131165337;
        public static int ic_ctrl_location = 2131165338;
        public static int ic_ctrl_ratio = 2131165339;
        public static int ic_ctrl_record = 2131165340;
        public static int ic_ctrl_settings = 2131165341;
        public static int ic_ctrl_switch = 2131165342;
        public static int ic_flash_off = 2131165343;
        public static int ic_flash_on = 2131165344;
        public static int ic_launcher_foreground = 2131165346;
        public static int ic_mode_photo = 2131165350;
        public static int ic_mode_video = 2131165351;
    }

    public static final class id {
        private id() {
        }

        public static int adContainer = 2131230790;
        public static int addressCardBadge = 2131230792;
        public static int addressCardCheck = 2131230793;
        public static int addressCardDetail = 2131230794;
        public static int addressCardLabel = 2131230795;
        public static int addressCardRoot = 2131230796;
        public static int bottomBar = 2131230820;
        public static int btnAddress = 2131230825;
        public static int btnBack = 2131230826;
        public static int btnContent = 2131230827;
        public static int btnFlash = 2131230828;
        public static int btnModeToggle = 2131230829;
        public static int btnRatio = 2131230830;
        public static int btnReset = 2131230831;
        public static int btnRetake = 2131230832;
        public static int btnSave = 2131230833;
        public static int btnSaveContent = 2131230834;
        public static int btnSettings = 2131230835;
        public static int btnShare = 2131230836;
        public static int btnShutter = 2131230837;
        public static int btnSkip = 2131230838;
        public static int btnSwitchCamera = 2131230839;
        public static int cardDesc = 2131230844;
        public static int cardName = 2131230845;
        public static int cardPreview = 2131230846;
        public static int chipsRow = 2131230858;
        public static int etCustom = 2131230926;
        public static int etHeading = 2131230927;
        public static int etSecureText = 2131230928;
        public static int ivAddressIcon = 2131230979;
        public static int ivModeIcon = 2131230980;
        public static int llTemplates = 2131230993;
        public static int preview = 2131231108;
        public static int progressSaving = 2131231109;

        public static int rbAspect16x9 = 2131231114;
        public static int rbAspect4x3 = 2131231115;
        public static int rbAspectPreview = 2131231116;
        public static int recordingIndicator = 2131231117;
        public static int reviewBottomBar = 2131231121;
        public static int reviewRoot = 2131231122;
        public static int reviewTopBar = 2131231123;
        public static int reviewView = 2131231124;
        public static int rgPhotoAspect = 2131231125;
        public static int rootLayout = 2131231130;
        public static int sbSecureAlpha = 2131231136;
        public static int sbTextSize = 2131231137;
        public static int swAddress = 2131231196;
        public static int swAltitude = 2131231197;
        public static int swBackground = 2131231198;
        public static int swCustom = 2131231199;
        public static int swDate = 2131231200;
        public static int swLargeFont = 2131231201;
        public static int swLatLon = 2131231202;
        public static int swSaveOriginal = 2131231203;
        public static int swSecureMark = 2131231204;
        public static int swTime = 2131231205;
        public static int swWeather = 2131231206;
        public static int swWeekday = 2131231207;
        public static int topBar = 2131231244;
        public static int tvAddressLabel = 2131231258;
        public static int tvAmapHint = 2131231259;
        public static int tvModeLabel = 2131231260;
        public static int tvPrivacy = 2131231261;
        public static int tvPrivacyBody = 2131231262;
        public static int tvRecordingTime = 2131231263;
        public static int tvReviewHint = 2131231264;
        public static int tvTextSizeLabel = 2131231265;
        public static int tvTip = 2131231266;
        public static int tvVersion = 2131231267;
        public static int watermarkOverlay = 2131231282;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_camera = 2131427356;
        public static int activity_capture_review = 2131427357;
        public static int activity_content = 2131427358;
        public static int activity_privacy = 2131427359;
        public static int activity_settings = 2131427360;
        public static int activity_splash = 2131427361;
        public static int item_address_card = 2131427380;
        public static int item_template_card = 2131427381;
        public static int item_template_compact = 2131427382;
    }

    public static final class string {
        private string() {
        }

        public static int address_card_badge_far = 2131755035;
        public static int address_card_check_mark = 2131755036;
        public static int address_chooser_auto = 2131755037;
        public static int address_chooser_empty = 2131755038;
        public static int address_chooser_title = 2131755039;
        public static int app_name = 2131755041;
        public static int aspect_3_4 = 2131755043;
        public static int aspect_9_16 = 2131755044;
        public static int aspect_match_preview = 2131755045;
        public static int btn_address = 2131755052;
        public static int btn_album = 2131755053;
        public static int btn_back = 2131755054;
        public static int btn_cancel = 2131755055;
        public static int btn_content = 2131755056;
        public static int btn_flash = 2131755057;
        public static int btn_reset = 2131755058;
        public static int btn_retake = 2131755059;
        public static int btn_save_photo = 2131755060;
        public static int btn_settings_short = 2131755061;
        public static int btn_shutter = 2131755062;
        public static int btn_switch_camera = 2131755063;
        public static int choose_template = 2131755074;
        public static int content_note = 2131755076;
        public static int content_saved = 2131755077;
        public static int field_address = 2131755083;
        public static int field_altitude = 2131755084;
        public static int field_custom = 2131755085;
        public static int field_custom_hint = 2131755086;
        public static int field_date = 2131755087;
        public static int field_heading = 2131755088;
        public static int field_heading_hint = 2131755089;
        public static int field_heading_note = 2131755090;
        public static int field_latlon = 2131755091;
        public static int field_time = 2131755092;
        public static int field_weather = 2131755093;
        public static int field_weekday = 2131755094;
        public static int flash_state_off = 2131755095;
        public static int flash_state_on = 2131755096;
        public static int large_font = 2131755100;
        public static int large_font_note = 2131755101;
        public static int mode_photo = 2131755140;
        public static int mode_toggle = 2131755141;
        public static int mode_video = 2131755142;
        public static int permission_camera_message = 2131755210;
        public static int permission_camera_title = 2131755211;
        public static int permission_exit = 2131755212;
        public static int permission_go_settings = 2131755213;
        public static int permission_retry = 2131755214;
        public static int photo_aspect = 2131755215;
        public static int photo_aspect_hint = 2131755216;
        public static int privacy_agree = 2131755217;
        public static int privacy_exit = 2131755218;
        public static int privacy_load_failed = 2131755219;
        public static int privacy_summary = 2131755220;
        public static int privacy_view = 2131755221;
        public static int ratio_3_4 = 2131755222;
        public static int ratio_9_16 = 2131755223;
        public static int ratio_match_preview = 2131755224;
        public static int record_time_zero = 2131755225;
        public static int review_hint = 2131755226;
        public static int review_title = 2131755227;
        public static int save_original_note = 2131755228;
        public static int save_original_title = 2131755229;
        public static int section_fields = 2131755234;
        public static int section_offline_hint = 2131755235;
        public static int section_style = 2131755236;
        public static int section_template = 2131755237;
        public static int section_template_hint = 2131755238;
        public static int secure_mark_alpha = 2131755239;
        public static int secure_mark_note = 2131755240;
        public static int secure_mark_text = 2131755241;
        public static int secure_mark_text_hint = 2131755242;
        public static int secure_mark_title = 2131755243;
        public static int settings_content_moved = 2131755244;
        public static int settings_version = 2131755245;
        public static int splash_skip = 2131755248;
        public static int splash_slogan = 2131755249;
        public static int style_show_background = 2131755251;
        public static int style_text_size = 2131755252;
        public static int tip_address_picked = 2131755253;
        public static int tip_amap_key_missing = 2131755254;
        public static int tip_audio_denied = 2131755255;
        public static int tip_camera_not_ready = 2131755256;
        public static int tip_capturing = 2131755257;
        public static int tip_drag_watermark = 2131755258;
        public static int tip_environment_filled = 2131755259;
        public static int tip_flash_unsupported = 2131755260;
        public static int tip_grant_permission = 2131755261;
        public static int tip_location_disabled = 2131755262;
        public static int tip_location_failed = 2131755263;
        public static int tip_open_gallery_for_share = 2131755264;
        public static int tip_open_settings_failed = 2131755265;
        public static int tip_photo_discarded = 2131755266;
        public static int tip_photo_saved = 2131755267;
        public static int tip_photo_saved_both = 2131755268;
        public static int tip_position_saved = 2131755269;
        public static int tip_ratio_changed = 2131755270;
        public static int tip_record_failed = 2131755271;
        public static int tip_record_need_camera = 2131755272;
        public static int tip_recording = 2131755273;
        public static int tip_review_load_failed = 2131755274;
        public static int tip_save_failed = 2131755275;
        public static int tip_settings_reset = 2131755276;
        public static int tip_style_applied = 2131755277;
        public static int tip_template_applied = 2131755278;
        public static int tip_video_save_failed_detail = 2131755279;
        public static int tip_video_saved_detail = 2131755280;
        public static int title_content = 2131755281;
        public static int title_privacy = 2131755282;
    }

    public static final class style {
        private style() {
        }

        public static int ControlChip = 2131820834;
        public static int ControlIconButton = 2131820835;
        public static int ControlTextButton = 2131820836;
        public static int ControlTextButton_Large = 2131820837;
        public static int Theme_WatermarkCamera = 2131821176;
        public static int Theme_WatermarkCamera_Light = 2131821177;
        public static int TopChip = 2131821292;
    }

    public static final class color {
        private color() {
        }

        public static int brand_primary = 2131034145;
        public static int brand_primary_dark = 2131034146;
        public static int camera_background = 2131034157;
        public static int control_bar_bg = 2131034162;
        public static int control_scrim = 2131034163;
        public static int ic_launcher_background = 2131034212;
        public static int shutter_inner = 2131034883;
        public static int shutter_ring = 2131034884;
        public static int surface = 2131034885;
        public static int text_primary = 2131034892;
        public static int text_secondary = 2131034893;
        public static int watermark_accent = 2131034896;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class raw {
        private raw() {
        }

        public static int privacy_policy = 2131689472;
    }
}
