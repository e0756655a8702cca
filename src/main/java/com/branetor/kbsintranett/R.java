package com.branetor.kbsintranett;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int recurrence_freq_array = 2130903040;
    }

    public static final class color {
        private color() {}

        public static int black = 2131099681;

        public static int ic_launcher_background = 2131099753;

        public static int kbs_logo_accent_red = 2131099754;

        public static int kbs_logo_blue = 2131099755;

        public static int kbs_logo_light_blue = 2131099756;

        public static int kbs_muted_blue_gray = 2131099757;

        public static int kbs_soft_light_pink_beige = 2131099758;

        public static int kbs_very_light_blue = 2131099759;

        public static int selector_day_text = 2131100400;

        public static int white = 2131100409;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_category_selected = 2131230842;

        public static int bg_category_unselected = 2131230843;

        public static int bg_date_box = 2131230844;

        public static int ic_book = 2131230880;

        public static int ic_form = 2131230883;

        public static int ic_handbook_car = 2131230884;

        public static int ic_handbook_doc = 2131230885;

        public static int ic_handbook_general = 2131230886;

        public static int ic_handbook_health = 2131230887;

        public static int ic_handbook_people = 2131230888;

        public static int ic_handbook_warning = 2131230889;

        public static int ic_home = 2131230890;

        public static int ic_launcher_background = 2131230892;

        public static int ic_launcher_foreground = 2131230893;

        public static int ic_stat_kbs = 2131230902;

        public static int selector_day_toggle = 2131230975;
    }

    public static final class id {
        private id() {}

        public static int action_formsListFragment_to_formsDetailFragment = 2131296317;

        public static int action_handbook_to_detail = 2131296318;

        public static int action_handbook_to_form = 2131296319;

        public static int action_home_to_calendarFull = 2131296320;

        public static int action_home_to_create_event = 2131296321;

        public static int action_home_to_newsDetail = 2131296322;

        public static int action_home_to_newsFull = 2131296323;

        public static int action_home_to_tasks = 2131296324;

        public static int action_login_to_home = 2131296326;

        public static int action_newsFull_to_newsDetail = 2131296332;

        public static int action_profile_to_form = 2131296333;

        public static int action_profile_to_login = 2131296334;

        public static int btn_add_to_calendar = 2131296369;

        public static int btn_cancel = 2131296370;

        public static int btn_clear_date = 2131296371;

        public static int btn_close_details = 2131296372;

        public static int btn_close_image = 2131296373;

        public static int btn_close_profile = 2131296374;

        public static int btn_create_event = 2131296375;

        public static int btn_delete = 2131296376;

        public static int btn_delete_task = 2131296377;

        public static int btn_done = 2131296378;

        public static int btn_edit = 2131296379;

        public static int btn_edit_task = 2131296380;

        public static int btn_end_date = 2131296381;

        public static int btn_end_date_picker = 2131296382;

        public static int btn_end_time = 2131296383;

        public static int btn_logout = 2131296384;

        public static int btn_profile = 2131296385;

        public static int btn_save_event = 2131296386;

        public static int btn_save_task = 2131296387;

        public static int btn_select_participants = 2131296388;

        public static int btn_start_date = 2131296389;

        public static int btn_start_time = 2131296390;

        public static int btn_task_date = 2131296391;

        public static int btn_task_users = 2131296392;

        public static int btn_toggle_history = 2131296393;

        public static int btn_update_info = 2131296394;

        public static int btn_view_all = 2131296395;

        public static int cal_day = 2131296398;

        public static int cal_month = 2131296399;

        public static int cal_time = 2131296400;

        public static int cal_title = 2131296401;

        public static int category_name = 2131296405;

        public static int cb_show_completed = 2131296406;

        public static int chip_group_reminders = 2131296417;

        public static int container_participants_status = 2131296430;

        public static int date_box_background = 2131296444;

        public static int desc = 2131296452;

        public static int detail_author = 2131296458;

        public static int detail_category = 2131296459;

        public static int detail_date = 2131296460;

        public static int detail_image = 2131296461;

        public static int detail_loading = 2131296462;

        public static int detail_task_date = 2131296463;

        public static int detail_task_desc = 2131296464;

        public static int detail_task_title = 2131296465;

        public static int detail_title = 2131296466;

        public static int detail_toolbar = 2131296467;

        public static int detail_webview = 2131296468;

        public static int drawer_layout = 2131296485;

        public static int empty_view_calendar = 2131296495;

        public static int et_count = 2131296500;

        public static int et_desc = 2131296501;

        public static int et_interval = 2131296502;

        public static int et_location = 2131296503;

        public static int et_task_desc = 2131296504;

        public static int et_task_title = 2131296505;

        public static int et_title = 2131296506;

        public static int fab_add_calendar_event = 2131296510;

        public static int fab_add_task = 2131296511;

        public static int form_container = 2131296526;

        public static int form_scroll_view = 2131296527;

        public static int forms_container = 2131296528;

        public static int full_screen_image = 2131296531;

        public static int historyContainer = 2131296544;

        public static int history_wrapper = 2131296545;

        public static int icon = 2131296550;

        public static int layout_admin_buttons = 2131296569;

        public static int layout_owner_actions = 2131296570;

        public static int layout_weekdays = 2131296571;

        public static int lbl_history = 2131296572;

        public static int loading_full_calendar = 2131296582;

        public static int loading_image = 2131296583;

        public static int loading_news_full = 2131296584;

        public static int loading_spinner = 2131296585;

        public static int main_loading_spinner = 2131296589;

        public static int main_recycler_view = 2131296590;

        public static int mobile_navigation = 2131296619;

        public static int nav_header_email = 2131296652;

        public static int nav_header_image = 2131296653;

        public static int nav_header_name = 2131296654;

        public static int nav_host_fragment = 2131296655;

        public static int nav_view = 2131296657;

        public static int navigation_calendar_full = 2131296664;

        public static int navigation_create_event = 2131296665;

        public static int navigation_forms = 2131296666;

        public static int navigation_forms_detail = 2131296667;

        public static int navigation_handbook = 2131296668;

        public static int navigation_handbook_detail = 2131296669;

        public static int navigation_home = 2131296671;

        public static int navigation_login = 2131296672;

        public static int navigation_news_detail = 2131296673;

        public static int navigation_news_full = 2131296674;

        public static int navigation_profile = 2131296675;

        public static int navigation_tasks = 2131296676;

        public static int news_category = 2131296680;

        public static int news_date = 2131296681;

        public static int news_excerpt = 2131296682;

        public static int news_image = 2131296683;

        public static int news_title = 2131296684;

        public static int profile_email = 2131296728;

        public static int profile_image = 2131296729;

        public static int profile_name = 2131296730;

        public static int profile_role = 2131296731;

        public static int progressBar = 2131296732;

        public static int rb_count = 2131296737;

        public static int rb_date = 2131296738;

        public static int rb_never = 2131296739;

        public static int rb_visibility_all = 2131296740;

        public static int rb_visibility_specific = 2131296741;

        public static int recycler_categories = 2131296743;

        public static int recycler_full_calendar = 2131296744;

        public static int recycler_handbook = 2131296745;

        public static int recycler_news_full = 2131296746;

        public static int recycler_tasks = 2131296747;

        public static int reviewer_login_text = 2131296750;

        public static int rg_end = 2131296751;

        public static int search_field = 2131296774;

        public static int sheet_calendar_name = 2131296785;

        public static int sheet_desc = 2131296786;

        public static int sheet_location = 2131296787;

        public static int sheet_organizer = 2131296788;

        public static int sheet_participants = 2131296789;

        public static int sheet_time = 2131296790;

        public static int sheet_title = 2131296791;

        public static int sign_in_button = 2131296796;

        public static int spinner_calendar = 2131296810;

        public static int spinner_freq = 2131296811;

        public static int spinner_recurrence = 2131296812;

        public static int status_text = 2131296829;

        public static int swipe_refresh = 2131296835;

        public static int swipe_refresh_home = 2131296836;

        public static int swipe_refresh_tasks = 2131296837;

        public static int switch_all_day = 2131296838;

        public static int switch_notifications = 2131296839;

        public static int task_checkbox = 2131296854;

        public static int task_creator = 2131296855;

        public static int task_date = 2131296856;

        public static int task_progress = 2131296857;

        public static int task_tabs = 2131296858;

        public static int task_title = 2131296859;

        public static int tg_fri = 2131296876;

        public static int tg_mon = 2131296877;

        public static int tg_sat = 2131296878;

        public static int tg_sun = 2131296879;

        public static int tg_thu = 2131296880;

        public static int tg_tue = 2131296881;

        public static int tg_wed = 2131296882;

        public static int title = 2131296884;

        public static int toolbar = 2131296888;

        public static int tv_version_info = 2131296900;

        public static int txt_calendar_year = 2131296901;

        public static int txt_date_preview = 2131296902;

        public static int txt_section_title = 2131296903;

        public static int txt_selected_participants = 2131296904;

        public static int txt_sheet_title = 2131296905;

        public static int txt_status = 2131296906;

        public static int txt_time_preview = 2131296907;

        public static int txt_users_preview = 2131296908;

        public static int webview = 2131296923;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;

        public static int activity_webview = 2131492893;

        public static int bottom_sheet_add_task = 2131492894;

        public static int bottom_sheet_calendar_details = 2131492895;

        public static int bottom_sheet_task_details = 2131492896;

        public static int dialog_custom_recurrence = 2131492913;

        public static int fragment_calendar_full = 2131492914;

        public static int fragment_create_event = 2131492915;

        public static int fragment_forms = 2131492916;

        public static int fragment_forms_list = 2131492917;

        public static int fragment_handbook = 2131492918;

        public static int fragment_handbook_detail = 2131492919;

        public static int fragment_home = 2131492920;

        public static int fragment_image_dialog = 2131492921;

        public static int fragment_login = 2131492922;

        public static int fragment_news_detail = 2131492923;

        public static int fragment_news_full = 2131492924;

        public static int fragment_profile = 2131492925;

        public static int fragment_tasks = 2131492926;

        public static int item_calendar = 2131492927;

        public static int item_calendar_year_header = 2131492928;

        public static int item_category = 2131492929;

        public static int item_handbook = 2131492930;

        public static int item_home_create_btn = 2131492931;

        public static int item_home_empty_tasks = 2131492932;

        public static int item_home_header = 2131492933;

        public static int item_home_section_title = 2131492934;

        public static int item_news = 2131492935;

        public static int item_task = 2131492936;

        public static int nav_header_main = 2131492988;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 2131623936;

        public static int drawer_menu = 2131623937;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;

        public static int ic_launcher_foreground = 2131689473;

        public static int ic_launcher_round = 2131689474;
    }

    public static final class navigation {
        private navigation() {}

        public static int mobile_navigation = 2131755008;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131951644;

        public static int default_web_client_id = 2131951674;

        public static int gcm_defaultSenderId = 2131951682;

        public static int google_api_key = 2131951683;

        public static int google_app_id = 2131951684;

        public static int google_crash_reporting_api_key = 2131951685;

        public static int google_storage_bucket = 2131951686;

        public static int project_id = 2131951797;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_KBSIntranett = 2132017241;

        public static int DayToggle = 2132017443;

        public static int Theme_KBSIntranett = 2132017705;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132148224;

        public static int data_extraction_rules = 2132148225;

        public static int file_paths = 2132148226;
    }
}
