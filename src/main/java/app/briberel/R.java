package app.briberel;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_accessibility = 2131230842;

        public static int ic_admin = 2131230843;

        public static int ic_back = 2131230844;

        public static int ic_backup = 2131230845;

        public static int ic_battery = 2131230846;

        public static int ic_bubble = 2131230847;

        public static int ic_call = 2131230848;

        public static int ic_call_in = 2131230855;

        public static int ic_call_out = 2131230856;

        public static int ic_check_circle = 2131230857;

        public static int ic_chevron_right = 2131230858;

        public static int ic_close = 2131230859;

        public static int ic_copy = 2131230860;

        public static int ic_crown = 2131230861;

        public static int ic_delete = 2131230862;

        public static int ic_download = 2131230863;

        public static int ic_edit = 2131230864;

        public static int ic_folder = 2131230865;

        public static int ic_forward = 2131230866;

        public static int ic_help = 2131230867;

        public static int ic_import = 2131230868;

        public static int ic_info = 2131230869;

        public static int ic_language = 2131230870;

        public static int ic_launcher_background = 2131230871;

        public static int ic_launcher_foreground = 2131230872;

        public static int ic_launcher_monochrome = 2131230873;

        public static int ic_lock = 2131230874;

        public static int ic_mic = 2131230875;

        public static int ic_mic_off = 2131230876;

        public static int ic_pause = 2131230877;

        public static int ic_person = 2131230878;

        public static int ic_play = 2131230879;

        public static int ic_power = 2131230880;

        public static int ic_radio_off = 2131230881;

        public static int ic_restore = 2131230882;

        public static int ic_rewind = 2131230883;

        public static int ic_search = 2131230884;

        public static int ic_settings = 2131230885;

        public static int ic_share = 2131230886;

        public static int ic_shield = 2131230887;

        public static int ic_sim = 2131230888;

        public static int ic_star = 2131230889;

        public static int ic_star_outline = 2131230890;

        public static int ic_stat_recorder = 2131230891;

        public static int ic_storage = 2131230892;

        public static int ic_timer = 2131230893;

        public static int ic_vip = 2131230894;

        public static int ic_warning = 2131230895;

        public static int ic_waveform = 2131230896;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;
    }

    public static final class plurals {
        private plurals() {}

        public static int backfill_message = 2131623936;

        public static int calls_count = 2131623937;

        public static int expiring_title = 2131623938;

        public static int retention_days = 2131623939;
    }

    public static final class string {
        private string() {}

        public static int access_open = 2131755035;

        public static int access_open_failed = 2131755036;

        public static int access_what_body = 2131755037;

        public static int access_what_title = 2131755038;

        public static int access_why_body = 2131755039;

        public static int access_why_title = 2131755040;

        public static int account_create = 2131755041;

        public static int account_delete = 2131755042;

        public static int account_delete_body = 2131755043;

        public static int account_delete_sub = 2131755044;

        public static int account_delete_title = 2131755045;

        public static int account_deleted = 2131755046;

        public static int account_device_limit = 2131755047;

        public static int account_email = 2131755048;

        public static int account_email_first = 2131755049;

        public static int account_email_invalid = 2131755050;

        public static int account_email_taken = 2131755051;

        public static int account_error_generic = 2131755052;

        public static int account_forgot = 2131755053;

        public static int account_google = 2131755054;

        public static int account_google_failed = 2131755055;

        public static int account_google_not_ready = 2131755056;

        public static int account_have_account = 2131755057;

        public static int account_i_verified = 2131755058;

        public static int account_intro = 2131755059;

        public static int account_name = 2131755060;

        public static int account_new_here = 2131755061;

        public static int account_no_google_account = 2131755062;

        public static int account_no_internet = 2131755063;

        public static int account_not_configured = 2131755064;

        public static int account_not_verified_yet = 2131755065;

        public static int account_or = 2131755066;

        public static int account_password = 2131755067;

        public static int account_password_empty = 2131755068;

        public static int account_password_hint_new = 2131755069;

        public static int account_password_short = 2131755070;

        public static int account_permission_denied = 2131755071;

        public static int account_please_wait = 2131755072;

        public static int account_recent_login = 2131755073;

        public static int account_resend = 2131755074;

        public static int account_reset_sent = 2131755075;

        public static int account_server_missing = 2131755076;

        public static int account_sign_in = 2131755077;

        public static int account_sign_in_sub = 2131755078;

        public static int account_sign_in_title = 2131755079;

        public static int account_sign_out = 2131755080;

        public static int account_signed_in = 2131755081;

        public static int account_signed_out = 2131755082;

        public static int account_title = 2131755083;

        public static int account_too_many = 2131755084;

        public static int account_unverified_body = 2131755085;

        public static int account_unverified_title = 2131755086;

        public static int account_verification_sent = 2131755087;

        public static int account_verified_ok = 2131755088;

        public static int account_verify_sent = 2131755089;

        public static int account_weak_password = 2131755090;

        public static int account_with_email = 2131755091;

        public static int account_with_google = 2131755092;

        public static int account_wrong_login = 2131755093;

        public static int action_allow = 2131755094;

        public static int action_cancel = 2131755095;

        public static int action_continue = 2131755096;

        public static int action_delete = 2131755097;

        public static int action_edit = 2131755098;

        public static int action_not_now = 2131755099;

        public static int action_open = 2131755100;

        public static int action_pause = 2131755101;

        public static int action_play = 2131755102;

        public static int action_save = 2131755103;

        public static int action_share = 2131755104;

        public static int action_star = 2131755105;

        public static int action_starred = 2131755106;

        public static int action_turn_off = 2131755107;

        public static int action_turn_on = 2131755108;

        public static int admin_access_hint = 2131755109;

        public static int admin_accounts = 2131755110;

        public static int admin_add_admin = 2131755111;

        public static int admin_add_vip = 2131755112;

        public static int admin_calls_section = 2131755113;

        public static int admin_cannot_change_super = 2131755114;

        public static int admin_delete = 2131755115;

        public static int admin_delete_body = 2131755116;

        public static int admin_delete_sub = 2131755117;

        public static int admin_delete_title = 2131755118;

        public static int admin_deleted = 2131755119;

        public static int admin_detail_active = 2131755120;

        public static int admin_detail_change_role = 2131755121;

        public static int admin_detail_email = 2131755122;

        public static int admin_detail_joined = 2131755123;

        public static int admin_detail_role = 2131755124;

        public static int admin_detail_title = 2131755125;

        public static int admin_give_access = 2131755126;

        public static int admin_loading = 2131755127;

        public static int admin_no_results = 2131755128;

        public static int admin_no_such_user = 2131755129;

        public static int admin_not_verified = 2131755130;

        public static int admin_only_super = 2131755131;

        public static int admin_overview = 2131755132;

        public static int admin_paid = 2131755133;

        public static int admin_panel = 2131755134;

        public static int admin_panel_sub = 2131755135;

        public static int admin_payments = 2131755136;

        public static int admin_payments_checking = 2131755137;

        public static int admin_payments_live = 2131755138;

        public static int admin_payments_missing = 2131755139;

        public static int admin_payments_off = 2131755140;

        public static int admin_payments_ready_live = 2131755141;

        public static int admin_payments_ready_test = 2131755142;

        public static int admin_payments_test = 2131755143;

        public static int admin_role_admin_sub = 2131755144;

        public static int admin_role_set = 2131755145;

        public static int admin_role_user_sub = 2131755146;

        public static int admin_role_vip_sub = 2131755147;

        public static int admin_search_hint = 2131755148;

        public static int admin_stat_active = 2131755149;

        public static int admin_stat_admins = 2131755150;

        public static int admin_stat_free = 2131755151;

        public static int admin_stat_new = 2131755152;

        public static int admin_stat_paying = 2131755153;

        public static int admin_stat_total = 2131755154;

        public static int admin_stat_vip = 2131755155;

        public static int admin_unlock = 2131755156;

        public static int admin_unlock_body = 2131755157;

        public static int admin_unlock_sub = 2131755158;

        public static int admin_unlock_title = 2131755159;

        public static int admin_unlocked = 2131755160;

        public static int admin_verified = 2131755161;

        public static int age_days = 2131755162;

        public static int age_months = 2131755163;

        public static int age_never = 2131755164;

        public static int age_today = 2131755165;

        public static int age_yesterday = 2131755166;

        public static int app_name = 2131755170;

        public static int audio_save_failed = 2131755171;

        public static int audio_saved = 2131755172;

        public static int autobackup_daily = 2131755173;

        public static int autobackup_dest_both = 2131755174;

        public static int autobackup_dest_drive = 2131755175;

        public static int autobackup_dest_phone = 2131755176;

        public static int autobackup_drive = 2131755177;

        public static int autobackup_drive_off = 2131755178;

        public static int autobackup_drive_on = 2131755179;

        public static int autobackup_frequency = 2131755180;

        public static int autobackup_info = 2131755181;

        public static int autobackup_monthly = 2131755182;

        public static int autobackup_now = 2131755183;

        public static int autobackup_off = 2131755184;

        public static int autobackup_phone = 2131755185;

        public static int autobackup_phone_sub = 2131755186;

        public static int autobackup_result_failed = 2131755187;

        public static int autobackup_result_ok = 2131755188;

        public static int autobackup_running = 2131755189;

        public static int autobackup_title = 2131755190;

        public static int autobackup_weekly = 2131755191;

        public static int autobackup_where = 2131755192;

        public static int backfill_copy_now = 2131755193;

        public static int backfill_done = 2131755194;

        public static int backfill_done_failed = 2131755195;

        public static int backfill_running = 2131755196;

        public static int backfill_title = 2131755197;

        public static int backup_choose_destination = 2131755198;

        public static int backup_created = 2131755199;

        public static int backup_creating = 2131755200;

        public static int backup_drive_api_off = 2131755201;

        public static int backup_drive_connected = 2131755202;

        public static int backup_drive_failed = 2131755203;

        public static int backup_drive_reconnect_text = 2131755204;

        public static int backup_drive_reconnect_title = 2131755205;

        public static int backup_failed = 2131755206;

        public static int backup_strip_action = 2131755207;

        public static int backup_strip_hide = 2131755208;

        public static int backup_strip_never = 2131755209;

        public static int backup_strip_stale = 2131755210;

        public static int badge_action = 2131755211;

        public static int badge_off = 2131755212;

        public static int badge_paused = 2131755213;

        public static int badge_protected = 2131755214;

        public static int badge_recording = 2131755215;

        public static int badge_sign_in = 2131755216;

        public static int badge_starting = 2131755217;

        public static int badge_verify = 2131755218;

        public static int bg_restart_title = 2131755219;

        public static int button_enable_access = 2131755220;

        public static int button_enable_auto = 2131755221;

        public static int button_fix_permissions = 2131755222;

        public static int button_open_account = 2131755223;

        public static int button_resume = 2131755224;

        public static int button_starting = 2131755225;

        public static int button_turn_off_auto = 2131755226;

        public static int buy_day_sub = 2131755227;

        public static int buy_day_title = 2131755228;

        public static int buy_fair_body = 2131755229;

        public static int buy_fair_title = 2131755230;

        public static int buy_title = 2131755231;

        public static int buy_vip_link_title = 2131755232;

        public static int buy_week_credit = 2131755233;

        public static int buy_week_sub = 2131755234;

        public static int buy_week_title = 2131755235;

        public static int call_title_sim = 2131755243;

        public static int call_title_source = 2131755244;

        public static int cap_more = 2131755245;

        public static int cap_sim = 2131755246;

        public static int cd_back_10 = 2131755247;

        public static int cd_clear_search = 2131755248;

        public static int cd_close_player = 2131755249;

        public static int cd_close_search = 2131755250;

        public static int cd_forward_10 = 2131755251;

        public static int cd_no_audio = 2131755252;

        public static int cd_play_pause = 2131755253;

        public static int cd_play_recording = 2131755254;

        public static int cd_search = 2131755255;

        public static int chip_all = 2131755256;

        public static int chip_incoming = 2131755257;

        public static int chip_outgoing = 2131755258;

        public static int chip_starred = 2131755259;

        public static int confirm_off_keep = 2131755279;

        public static int confirm_off_msg = 2131755280;

        public static int confirm_off_msg_recording = 2131755281;

        public static int confirm_off_title = 2131755282;

        public static int days_empty = 2131755284;

        public static int days_intro = 2131755285;

        public static int days_intro_free_use = 2131755286;

        public static int days_keep_price = 2131755287;

        public static int days_keep_week_price = 2131755288;

        public static int days_keep_what_body = 2131755289;

        public static int days_keep_what_title = 2131755290;

        public static int days_loading = 2131755291;

        public static int days_restore = 2131755292;

        public static int days_restored = 2131755293;

        public static int days_restored_failed = 2131755294;

        public static int days_restoring = 2131755295;

        public static int days_settings_sub = 2131755296;

        public static int days_state_kept = 2131755297;

        public static int days_state_removed = 2131755298;

        public static int days_state_until = 2131755299;

        public static int days_title = 2131755300;

        public static int default_web_client_id = 2131755302;

        public static int delete_also_copy = 2131755303;

        public static int delete_done = 2131755304;

        public static int delete_keep = 2131755305;

        public static int delete_message = 2131755306;

        public static int delete_title = 2131755307;

        public static int detail_audio = 2131755308;

        public static int detail_call = 2131755309;

        public static int detail_country = 2131755310;

        public static int detail_label = 2131755311;

        public static int detail_no_audio = 2131755312;

        public static int detail_not_saved = 2131755313;

        public static int detail_number = 2131755314;

        public static int detail_phone_copy = 2131755315;

        public static int detail_region = 2131755316;

        public static int detail_saved_in = 2131755317;

        public static int detail_when = 2131755318;

        public static int developer_line = 2131755319;

        public static int direction_call = 2131755320;

        public static int direction_incoming = 2131755321;

        public static int direction_missed = 2131755322;

        public static int direction_outgoing = 2131755323;

        public static int disc_access_body = 2131755324;

        public static int disc_access_title = 2131755325;

        public static int disc_account_body = 2131755326;

        public static int disc_account_title = 2131755327;

        public static int disc_audio_body = 2131755328;

        public static int disc_audio_title = 2131755329;

        public static int disc_details_body = 2131755330;

        public static int disc_details_owner = 2131755331;

        public static int disc_details_title = 2131755332;

        public static int disc_online_body = 2131755333;

        public static int disc_online_title = 2131755334;

        public static int disc_private_body = 2131755335;

        public static int disc_private_title = 2131755336;

        public static int disc_sim_body = 2131755337;

        public static int disc_title = 2131755338;

        public static int done = 2131755339;

        public static int edit_name = 2131755340;

        public static int edit_note = 2131755341;

        public static int edit_note_hint = 2131755342;

        public static int edit_title = 2131755343;

        public static int empty_no_match = 2131755344;

        public static int empty_no_view = 2131755345;

        public static int empty_nothing = 2131755346;

        public static int empty_signed_out_text = 2131755347;

        public static int empty_signed_out_title = 2131755348;

        public static int empty_vault_text = 2131755349;

        public static int empty_vault_title = 2131755350;

        public static int err_auto_failed = 2131755351;

        public static int err_backup_invalid = 2131755352;

        public static int err_backup_missing_audio = 2131755353;

        public static int err_backup_missing_recording = 2131755354;

        public static int err_backup_open = 2131755355;

        public static int err_backup_version = 2131755356;

        public static int err_not_backup = 2131755357;

        public static int err_recording_missing = 2131755358;

        public static int expiring_highlight = 2131755359;

        public static int expiring_text = 2131755360;

        public static int expiry_strip_action = 2131755361;

        public static int gcm_defaultSenderId = 2131755372;

        public static int google_api_key = 2131755376;

        public static int google_app_id = 2131755377;

        public static int google_storage_bucket = 2131755378;

        public static int guide_1_body = 2131755379;

        public static int guide_1_title = 2131755380;

        public static int guide_2_body = 2131755381;

        public static int guide_2_title = 2131755382;

        public static int guide_3_body = 2131755383;

        public static int guide_3_body_owner = 2131755384;

        public static int guide_3_title = 2131755385;

        public static int guide_4_body = 2131755386;

        public static int guide_4_title = 2131755387;

        public static int guide_5_body = 2131755388;

        public static int guide_5_title = 2131755389;

        public static int guide_6_body = 2131755390;

        public static int guide_6_title = 2131755391;

        public static int guide_8_body = 2131755392;

        public static int guide_8_body_free = 2131755393;

        public static int guide_8_title = 2131755394;

        public static int guide_9_body = 2131755395;

        public static int guide_free_body = 2131755396;

        public static int guide_free_title = 2131755397;

        public static int guide_intro = 2131755398;

        public static int guide_privacy_body = 2131755399;

        public static int guide_privacy_title = 2131755400;

        public static int guide_title = 2131755401;

        public static int header_subtitle = 2131755402;

        public static int hint_accessibility = 2131755403;

        public static int hint_free_limit = 2131755404;

        public static int hint_keep_notification = 2131755405;

        public static int hint_online_off = 2131755406;

        public static int hint_online_on = 2131755407;

        public static int hint_paused = 2131755408;

        public static int hint_permissions = 2131755409;

        public static int hint_recording = 2131755410;

        public static int hint_sign_in = 2131755411;

        public static int import_already = 2131755412;

        public static int import_failed = 2131755413;

        public static int import_failed_count = 2131755414;

        public static int import_imported = 2131755415;

        public static int import_other = 2131755416;

        public static int import_running = 2131755417;

        public static int language_bulgarian = 2131755418;

        public static int language_english = 2131755419;

        public static int language_system = 2131755420;

        public static int language_title = 2131755421;

        public static int list_recordings = 2131755422;

        public static int list_results = 2131755423;

        public static int list_sim_calls = 2131755424;

        public static int list_source_calls = 2131755425;

        public static int listener_label = 2131755426;

        public static int locked_backup_body = 2131755427;

        public static int locked_backup_server_body = 2131755428;

        public static int locked_backup_server_title = 2131755429;

        public static int locked_backup_title = 2131755430;

        public static int locked_body = 2131755431;

        public static int locked_sheet_title = 2131755432;

        public static int locked_storage_sub = 2131755433;

        public static int locked_storage_title = 2131755434;

        public static int locked_title = 2131755435;

        public static int locked_vip_body = 2131755436;

        public static int locked_vip_title = 2131755437;

        public static int n_of_m = 2131755438;

        public static int online_b1_body = 2131755439;

        public static int online_b1_title = 2131755440;

        public static int online_b2_body = 2131755441;

        public static int online_b2_title = 2131755442;

        public static int online_b3_title = 2131755443;

        public static int online_b4_body = 2131755444;

        public static int online_b4_title = 2131755445;

        public static int online_open = 2131755446;

        public static int online_title = 2131755447;

        public static int open_app_info = 2131755448;

        public static int open_failed = 2131755449;

        public static int pay_already_free_use = 2131755450;

        public static int pay_already_kept = 2131755451;

        public static int pay_already_vip = 2131755452;

        public static int pay_cancelled = 2131755453;

        public static int pay_done_calls = 2131755454;

        public static int pay_done_vip = 2131755455;

        public static int pay_no_subscription = 2131755456;

        public static int pay_not_ready = 2131755457;

        public static int pay_not_your_purchase = 2131755458;

        public static int pay_opening = 2131755459;

        public static int pay_play_failed = 2131755460;

        public static int pay_play_unavailable = 2131755461;

        public static int pay_processing = 2131755462;

        public static int pay_secure_note = 2131755463;

        public static int pay_secure_note_play = 2131755464;

        public static int pay_verify_email = 2131755465;

        public static int play_blocked_recorder = 2131755466;

        public static int play_failed = 2131755467;

        public static int profile_default = 2131755468;

        public static int project_id = 2131755469;

        public static int briberel_accessibility_service_description = 2131755470;

        public static int briberel_accessibility_service_name = 2131755471;

        public static int restore_action = 2131755472;

        public static int restore_body = 2131755473;

        public static int restore_done = 2131755474;

        public static int restore_failed = 2131755475;

        public static int restore_running = 2131755476;

        public static int restore_title = 2131755477;

        public static int retention_today = 2131755478;

        public static int role_admin = 2131755479;

        public static int role_admin_body = 2131755480;

        public static int role_admin_line = 2131755481;

        public static int role_free = 2131755482;

        public static int role_free_body = 2131755483;

        public static int role_free_line = 2131755484;

        public static int role_superadmin = 2131755485;

        public static int role_superadmin_body = 2131755486;

        public static int role_superadmin_line = 2131755487;

        public static int role_vip = 2131755488;

        public static int role_vip_body = 2131755489;

        public static int role_vip_line = 2131755490;

        public static int search_hint = 2131755491;

        public static int section_account = 2131755493;

        public static int section_account_danger = 2131755494;

        public static int section_profile = 2131755495;

        public static int section_recording = 2131755496;

        public static int section_storage = 2131755497;

        public static int settings_backfill = 2131755498;

        public static int settings_backfill_sub = 2131755499;

        public static int settings_backup = 2131755500;

        public static int settings_guide = 2131755501;

        public static int settings_guide_sub = 2131755502;

        public static int settings_import = 2131755503;

        public static int settings_import_sub = 2131755504;

        public static int settings_language = 2131755505;

        public static int settings_last = 2131755506;

        public static int settings_mirror = 2131755507;

        public static int settings_mirror_sub = 2131755508;

        public static int settings_restore = 2131755509;

        public static int settings_restore_sub = 2131755510;

        public static int settings_setup_done = 2131755511;

        public static int settings_title = 2131755512;

        public static int settings_where = 2131755513;

        public static int settings_where_sub = 2131755514;

        public static int setup_access = 2131755515;

        public static int setup_access_sub = 2131755516;

        public static int setup_battery = 2131755517;

        public static int setup_battery_sub = 2131755518;

        public static int setup_card_title = 2131755519;

        public static int setup_checklist = 2131755520;

        public static int setup_contacts = 2131755521;

        public static int setup_contacts_sub = 2131755522;

        public static int setup_copies = 2131755523;

        public static int setup_copies_sub = 2131755524;

        public static int setup_online = 2131755525;

        public static int setup_online_sub = 2131755526;

        public static int setup_permissions = 2131755527;

        public static int setup_permissions_sub = 2131755528;

        public static int setup_restricted_tip = 2131755529;

        public static int share_chooser = 2131755530;

        public static int share_none = 2131755531;

        public static int share_subject = 2131755532;

        public static int source_online = 2131755533;

        public static int stat_avg = 2131755534;

        public static int stat_calls = 2131755535;

        public static int stat_calls_week = 2131755536;

        public static int stat_copies_off = 2131755537;

        public static int stat_none = 2131755538;

        public static int stat_on_server = 2131755539;

        public static int stat_phone_copies = 2131755540;

        public static int stat_stored = 2131755541;

        public static int stat_talk = 2131755542;

        public static int stat_uploading = 2131755543;

        public static int status_access_off = 2131755544;

        public static int status_finish_setup = 2131755546;

        public static int status_off = 2131755547;

        public static int status_off_sub = 2131755548;

        public static int status_on = 2131755549;

        public static int status_on_sub = 2131755550;

        public static int status_paused = 2131755551;

        public static int status_paused_sub = 2131755552;

        public static int status_permission_removed = 2131755553;

        public static int status_recording_sim = 2131755554;

        public static int status_recording_source = 2131755555;

        public static int status_sign_in = 2131755556;

        public static int status_sign_in_sub = 2131755557;

        public static int status_starting = 2131755558;

        public static int status_starting_sub = 2131755559;

        public static int status_verify = 2131755560;

        public static int status_verify_sub = 2131755561;

        public static int step1_body_accessibility = 2131755562;

        public static int step1_body_notifications = 2131755563;

        public static int step1_title = 2131755564;

        public static int step2_body = 2131755565;

        public static int step2_title = 2131755566;

        public static int step3_body = 2131755567;

        public static int step3_title = 2131755568;

        public static int steps_accessibility_name = 2131755569;

        public static int steps_done = 2131755570;

        public static int steps_notification_name = 2131755571;

        public static int steps_title = 2131755572;

        public static int storage_backup_now = 2131755573;

        public static int storage_copies_off_body = 2131755574;

        public static int storage_copies_on = 2131755575;

        public static int storage_copies_title = 2131755576;

        public static int storage_free_keep_body = 2131755577;

        public static int storage_free_keep_title = 2131755578;

        public static int storage_free_phone_body = 2131755579;

        public static int storage_free_phone_title = 2131755580;

        public static int storage_free_server_body = 2131755581;

        public static int storage_free_server_title = 2131755582;

        public static int storage_intro = 2131755583;

        public static int storage_intro_free = 2131755584;

        public static int storage_library_body = 2131755585;

        public static int storage_library_title = 2131755586;

        public static int storage_title = 2131755587;

        public static int storage_years_body = 2131755588;

        public static int storage_years_title = 2131755589;

        public static int storage_zip_body = 2131755590;

        public static int storage_zip_title = 2131755591;

        public static int svc_alert_channel = 2131755592;

        public static int svc_alert_channel_desc = 2131755593;

        public static int svc_archive_failed = 2131755594;

        public static int svc_armed = 2131755595;

        public static int svc_capture_failed_note = 2131755596;

        public static int svc_capture_start_failed = 2131755597;

        public static int svc_channel_desc = 2131755598;

        public static int svc_data_failed = 2131755599;

        public static int svc_details_not_saved = 2131755600;

        public static int svc_details_only = 2131755601;

        public static int svc_encoder_unavailable = 2131755602;

        public static int svc_ended_no_mp3 = 2131755603;

        public static int svc_ended_saving = 2131755604;

        public static int svc_finish_failed = 2131755605;

        public static int svc_finishing_off = 2131755606;

        public static int svc_input_stopped = 2131755607;

        public static int svc_low_signal = 2131755608;

        public static int svc_mic_start_failed = 2131755609;

        public static int svc_monitor_failed = 2131755610;

        public static int svc_mp3_save_failed = 2131755611;

        public static int svc_need_mic = 2131755612;

        public static int svc_need_phone = 2131755613;

        public static int svc_no_audible = 2131755614;

        public static int svc_no_samples = 2131755615;

        public static int svc_no_signal = 2131755616;

        public static int svc_no_telephony = 2131755617;

        public static int svc_note_no_online_name = 2131755618;

        public static int svc_note_no_sim_name = 2131755619;

        public static int svc_note_video = 2131755620;

        public static int svc_online_input = 2131755621;

        public static int svc_online_saved = 2131755622;

        public static int svc_paused_text = 2131755623;

        public static int svc_paused_title = 2131755624;

        public static int svc_protecting = 2131755625;

        public static int svc_recording_online = 2131755626;

        public static int svc_recording_sim_active = 2131755627;

        public static int svc_recording_sim_incoming = 2131755628;

        public static int svc_recording_sim_outgoing = 2131755629;

        public static int svc_recording_with = 2131755630;

        public static int svc_resumed = 2131755631;

        public static int svc_ringing = 2131755632;

        public static int svc_ringing_from = 2131755633;

        public static int svc_save_failed = 2131755634;

        public static int svc_saved = 2131755635;

        public static int svc_saved_low = 2131755636;

        public static int svc_saved_no_mp3 = 2131755637;

        public static int svc_saving_mp3 = 2131755638;

        public static int svc_sign_in_needed = 2131755639;

        public static int svc_sim_armed = 2131755640;

        public static int svc_sim_off = 2131755641;

        public static int svc_sim_ringing = 2131755642;

        public static int svc_sim_ringing_wait = 2131755643;

        public static int svc_sim_saved = 2131755644;

        public static int svc_storage_unavailable = 2131755645;

        public static int svc_tap_needed_note = 2131755646;

        public static int svc_tap_text = 2131755647;

        public static int svc_tap_title = 2131755648;

        public static int sync_channel = 2131755649;

        public static int sync_channel_desc = 2131755650;

        public static int talk_hm = 2131755651;

        public static int talk_m = 2131755652;

        public static int talk_s = 2131755653;

        public static int toast_app_settings_failed = 2131755654;

        public static int toast_armed_partial = 2131755655;

        public static int toast_auto_on = 2131755656;

        public static int toast_enable_failed = 2131755657;

        public static int toast_needs_permissions = 2131755658;

        public static int toast_no_browser = 2131755659;

        public static int toast_no_folder_picker = 2131755660;

        public static int toast_permissions_off = 2131755661;

        public static int toast_storage_permission = 2131755662;

        public static int today = 2131755663;

        public static int unknown_caller = 2131755664;

        public static int version_line = 2131755665;

        public static int vip_b1_body = 2131755666;

        public static int vip_b1_title = 2131755667;

        public static int vip_b2_body = 2131755668;

        public static int vip_b2_title = 2131755669;

        public static int vip_b3_body = 2131755670;

        public static int vip_b3_title = 2131755671;

        public static int vip_best = 2131755672;

        public static int vip_continue = 2131755673;

        public static int vip_ends = 2131755674;

        public static int vip_get = 2131755675;

        public static int vip_get_sub = 2131755676;

        public static int vip_manage = 2131755677;

        public static int vip_monthly = 2131755678;

        public static int vip_monthly_price = 2131755679;

        public static int vip_monthly_sub = 2131755680;

        public static int vip_renews = 2131755681;

        public static int vip_sub_title = 2131755682;

        public static int vip_terms = 2131755683;

        public static int vip_terms_play = 2131755684;

        public static int vip_title = 2131755685;

        public static int vip_yearly = 2131755686;

        public static int vip_yearly_price = 2131755687;

        public static int vip_yearly_sub = 2131755688;

        public static int yesterday = 2131755689;
    }

    public static final class style {
        private style() {}

        public static int BribeRelDialog = 2131820715;

        public static int BribeRelTheme = 2131820716;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131951617;

        public static int locales_config = 2131951619;

        public static int briberel_accessibility_service = 2131951620;
    }
}
