package cn.ixdalin.lifecalendar;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f070000;
    }

    public static final class string {
        private string() {}

        public static int add = 0x7f060000;
        public static int add_log = 0x7f060001;
        public static int add_short = 0x7f060002;
        public static int add_supplement = 0x7f060003;
        public static int add_task = 0x7f060004;
        public static int add_widget = 0x7f060005;
        public static int added_items = 0x7f060006;
        public static int all_categories = 0x7f060007;
        public static int all_items = 0x7f060008;
        public static int allow_install = 0x7f060009;
        public static int android_too_old = 0x7f06000a;
        public static int app_name = 0x7f06000b;
        public static int app_update = 0x7f06000c;
        public static int app_version = 0x7f06000d;
        public static int appearance = 0x7f06000e;
        public static int apply = 0x7f06000f;
        public static int apricot = 0x7f060010;
        public static int archive_explain = 0x7f060011;
        public static int archive_item = 0x7f060012;
        public static int archived_suffix = 0x7f060013;
        public static int assign_items = 0x7f060014;
        public static int back_app = 0x7f060015;
        public static int backfill = 0x7f060016;
        public static int backup_exported = 0x7f060017;
        public static int backup_format = 0x7f060018;
        public static int backup_help = 0x7f060019;
        public static int backup_merged = 0x7f06001a;
        public static int backup_prefix = 0x7f06001b;
        public static int backup_too_large = 0x7f06001c;
        public static int badge_rest = 0x7f06001d;
        public static int badge_work = 0x7f06001e;
        public static int batch_help = 0x7f06001f;
        public static int batch_limit = 0x7f060020;
        public static int batch_names = 0x7f060021;
        public static int battery_help = 0x7f060022;
        public static int blue = 0x7f060023;
        public static int brightness = 0x7f060024;
        public static int browser_download = 0x7f060025;
        public static int browser_missing = 0x7f060026;
        public static int cache_error = 0x7f060027;
        public static int calendar = 0x7f060028;
        public static int cancel = 0x7f060029;
        public static int category = 0x7f06002a;
        public static int category_examples = 0x7f06002b;
        public static int category_invalid = 0x7f06002c;
        public static int category_name = 0x7f06002d;
        public static int check_failed = 0x7f06002e;
        public static int check_input = 0x7f06002f;
        public static int check_new = 0x7f060030;
        public static int check_update = 0x7f060031;
        public static int checking = 0x7f060032;
        public static int choose_color = 0x7f060033;
        public static int choose_kind = 0x7f060034;
        public static int close = 0x7f060035;
        public static int color_help = 0x7f060036;
        public static int color_preview = 0x7f060037;
        public static int completed_on = 0x7f060038;
        public static int confirm = 0x7f060039;
        public static int connection_interrupted = 0x7f06003a;
        public static int current_version = 0x7f06003b;
        public static int custom_color = 0x7f06003c;
        public static int cycle_change_help = 0x7f06003d;
        public static int cycle_dates = 0x7f06003e;
        public static int cycle_missing = 0x7f06003f;
        public static int cycle_preview_hint = 0x7f060040;
        public static int cycle_saved = 0x7f060041;
        public static int cycle_summary = 0x7f060042;
        public static int cycle_until = 0x7f060043;
        public static int daily_reminder = 0x7f060044;
        public static int date_range = 0x7f060045;
        public static int day = 0x7f060046;
        public static int days_unit = 0x7f060047;
        public static int delete_category = 0x7f060048;
        public static int delete_category_help = 0x7f060049;
        public static int delete_item = 0x7f06004a;
        public static int delete_item_explain = 0x7f06004b;
        public static int delete_item_title = 0x7f06004c;
        public static int details = 0x7f06004d;
        public static int did_it = 0x7f06004e;
        public static int disable_reminder = 0x7f06004f;
        public static int disabled = 0x7f060050;
        public static int done = 0x7f060051;
        public static int done_that_day = 0x7f060052;
        public static int done_today = 0x7f060053;
        public static int download_failed = 0x7f060054;
        public static int download_incomplete = 0x7f060055;
        public static int download_progress = 0x7f060056;
        public static int download_reconnecting = 0x7f060057;
        public static int download_verified = 0x7f060058;
        public static int downloading = 0x7f060059;
        public static int due_date = 0x7f06005a;
        public static int due_label = 0x7f06005b;
        public static int duration_days = 0x7f06005c;
        public static int duration_month_one = 0x7f06005d;
        public static int duration_months = 0x7f06005e;
        public static int edit_cycle = 0x7f06005f;
        public static int empty_day = 0x7f060060;
        public static int empty_items = 0x7f060061;
        public static int empty_start = 0x7f060062;
        public static int existing_record_error = 0x7f060063;
        public static int export_backup = 0x7f060064;
        public static int extend = 0x7f060065;
        public static int extend_default = 0x7f060066;
        public static int extend_toggle = 0x7f060067;
        public static int extended_suffix = 0x7f060068;
        public static int festival_double_ninth = 0x7f060069;
        public static int festival_eve = 0x7f06006a;
        public static int festival_laba = 0x7f06006b;
        public static int festival_lantern = 0x7f06006c;
        public static int festival_qixi = 0x7f06006d;
        public static int file_read_error = 0x7f06006e;
        public static int file_write_error = 0x7f06006f;
        public static int first_start = 0x7f060070;
        public static int fixed_toggle = 0x7f060071;
        public static int follow_system = 0x7f060072;
        public static int from_completion = 0x7f060073;
        public static int generic_error = 0x7f060074;
        public static int graphite = 0x7f060075;
        public static int hash_error = 0x7f060076;
        public static int history = 0x7f060077;
        public static int holiday_detail = 0x7f060078;
        public static int holiday_dragon = 0x7f060079;
        public static int holiday_labor = 0x7f06007a;
        public static int holiday_midautumn = 0x7f06007b;
        public static int holiday_national = 0x7f06007c;
        public static int holiday_new_year = 0x7f06007d;
        public static int holiday_qingming = 0x7f06007e;
        public static int holiday_spring = 0x7f06007f;
        public static int holidays_help = 0x7f060080;
        public static int holidays_title = 0x7f060081;
        public static int holidays_unavailable = 0x7f060082;
        public static int https_required = 0x7f060083;
        public static int import_backup = 0x7f060084;
        public static int import_count = 0x7f060085;
        public static int install_denied = 0x7f060086;
        public static int install_update = 0x7f060087;
        public static int installer_missing = 0x7f060088;
        public static int interval_label = 0x7f060089;
        public static int item_deleted = 0x7f06008a;
        public static int item_invalid = 0x7f06008b;
        public static int item_missing = 0x7f06008c;
        public static int items = 0x7f06008d;
        public static int keep_overdue = 0x7f06008e;
        public static int kind_log = 0x7f06008f;
        public static int kind_supplement = 0x7f060090;
        public static int kind_task = 0x7f060091;
        public static int language = 0x7f060092;
        public static int last_checked = 0x7f060093;
        public static int last_done = 0x7f060094;
        public static int legend = 0x7f060095;
        public static int life_log = 0x7f060096;
        public static int local_data = 0x7f060097;
        public static int log_examples = 0x7f060098;
        public static int log_explain = 0x7f060099;
        public static int log_once = 0x7f06009a;
        public static int loop_cycle = 0x7f06009b;
        public static int lunar_short = 0x7f06009c;
        public static int makeup_workday = 0x7f06009d;
        public static int manage_categories = 0x7f06009e;
        public static int merge = 0x7f06009f;
        public static int merge_help = 0x7f0600a0;
        public static int metadata_large = 0x7f0600a1;
        public static int missed_default = 0x7f0600a2;
        public static int month = 0x7f0600a3;
        public static int months_unit = 0x7f0600a4;
        public static int more_items = 0x7f0600a5;
        public static int moss = 0x7f0600a6;
        public static int name_length = 0x7f0600a7;
        public static int name_required = 0x7f0600a8;
        public static int names_label = 0x7f0600a9;
        public static int network_error = 0x7f0600aa;
        public static int network_timeout = 0x7f0600ab;
        public static int new_category = 0x7f0600ac;
        public static int new_cycle_date = 0x7f0600ad;
        public static int new_version = 0x7f0600ae;
        public static int next_cycle = 0x7f0600af;
        public static int no_dose = 0x7f0600b0;
        public static int no_extend = 0x7f0600b1;
        public static int no_future_log = 0x7f0600b2;
        public static int no_next_cycle = 0x7f0600b3;
        public static int no_records = 0x7f0600b4;
        public static int no_repeat = 0x7f0600b5;
        public static int not_completed = 0x7f0600b6;
        public static int not_taken = 0x7f0600b7;
        public static int notification_body = 0x7f0600b8;
        public static int notification_channel = 0x7f0600b9;
        public static int notification_title = 0x7f0600ba;
        public static int number_range = 0x7f0600bb;
        public static int off_duration = 0x7f0600bc;
        public static int official_holidays = 0x7f0600bd;
        public static int on_duration = 0x7f0600be;
        public static int open_calendar = 0x7f0600bf;
        public static int operation_failed = 0x7f0600c0;
        public static int ordinary_task = 0x7f0600c1;
        public static int overdue_group = 0x7f0600c2;
        public static int overdue_today = 0x7f0600c3;
        public static int package_error = 0x7f0600c4;
        public static int page_color = 0x7f0600c5;
        public static int past_rule_error = 0x7f0600c6;
        public static int planned_pause = 0x7f0600c7;
        public static int purple = 0x7f0600c8;
        public static int read_error_body = 0x7f0600c9;
        public static int read_error_title = 0x7f0600ca;
        public static int record_invalid = 0x7f0600cb;
        public static int record_limit = 0x7f0600cc;
        public static int redirect_error = 0x7f0600cd;
        public static int redirect_many = 0x7f0600ce;
        public static int reminder_time = 0x7f0600cf;
        public static int rename_category = 0x7f0600d0;
        public static int repeat_days = 0x7f0600d1;
        public static int repeat_invalid = 0x7f0600d2;
        public static int repeat_label = 0x7f0600d3;
        public static int restore_item = 0x7f0600d4;
        public static int restore_question = 0x7f0600d5;
        public static int retry = 0x7f0600d6;
        public static int rose = 0x7f0600d7;
        public static int rule_invalid = 0x7f0600d8;
        public static int save = 0x7f0600d9;
        public static int save_failed = 0x7f0600da;
        public static int saved_cycle = 0x7f0600db;
        public static int server_status = 0x7f0600dc;
        public static int set_time = 0x7f0600dd;
        public static int settings = 0x7f0600de;
        public static int signature_error = 0x7f0600df;
        public static int signature_missing = 0x7f0600e0;
        public static int size_error = 0x7f0600e1;
        public static int size_mismatch = 0x7f0600e2;
        public static int status_done = 0x7f0600e3;
        public static int status_missed = 0x7f0600e4;
        public static int status_paused = 0x7f0600e5;
        public static int status_pending = 0x7f0600e6;
        public static int status_planned = 0x7f0600e7;
        public static int status_unknown = 0x7f0600e8;
        public static int supplement_cycle = 0x7f0600e9;
        public static int supplement_examples = 0x7f0600ea;
        public static int taken = 0x7f0600eb;
        public static int task_examples = 0x7f0600ec;
        public static int term_autumn = 0x7f0600ed;
        public static int term_autumn_equinox = 0x7f0600ee;
        public static int term_cold_dew = 0x7f0600ef;
        public static int term_end_heat = 0x7f0600f0;
        public static int term_frost = 0x7f0600f1;
        public static int term_grain_buds = 0x7f0600f2;
        public static int term_grain_ear = 0x7f0600f3;
        public static int term_grain_rain = 0x7f0600f4;
        public static int term_insects = 0x7f0600f5;
        public static int term_major_cold = 0x7f0600f6;
        public static int term_major_heat = 0x7f0600f7;
        public static int term_major_snow = 0x7f0600f8;
        public static int term_minor_cold = 0x7f0600f9;
        public static int term_minor_heat = 0x7f0600fa;
        public static int term_minor_snow = 0x7f0600fb;
        public static int term_rain = 0x7f0600fc;
        public static int term_spring = 0x7f0600fd;
        public static int term_spring_equinox = 0x7f0600fe;
        public static int term_summer = 0x7f0600ff;
        public static int term_summer_solstice = 0x7f060100;
        public static int term_white_dew = 0x7f060101;
        public static int term_winter = 0x7f060102;
        public static int term_winter_solstice = 0x7f060103;
        public static int today = 0x7f060104;
        public static int too_many_items = 0x7f060105;
        public static int try_later = 0x7f060106;
        public static int uncategorized = 0x7f060107;
        public static int undo = 0x7f060108;
        public static int up_to_date = 0x7f060109;
        public static int update_banner = 0x7f06010a;
        public static int update_dir_error = 0x7f06010b;
        public static int update_downloaded = 0x7f06010c;
        public static int update_file = 0x7f06010d;
        public static int update_help = 0x7f06010e;
        public static int update_incomplete = 0x7f06010f;
        public static int update_mismatch = 0x7f060110;
        public static int update_now = 0x7f060111;
        public static int update_ready = 0x7f060112;
        public static int update_response_invalid = 0x7f060113;
        public static int update_save_error = 0x7f060114;
        public static int update_unconfigured = 0x7f060115;
        public static int use_due_date = 0x7f060116;
        public static int version_preserve = 0x7f060117;
        public static int week = 0x7f060118;
        public static int widget_check = 0x7f060119;
        public static int widget_color = 0x7f06011a;
        public static int widget_count = 0x7f06011b;
        public static int widget_description = 0x7f06011c;
        public static int widget_empty = 0x7f06011d;
        public static int widget_empty_short = 0x7f06011e;
        public static int widget_error = 0x7f06011f;
        public static int widget_follow_theme = 0x7f060120;
        public static int widget_help = 0x7f060121;
        public static int widget_manual = 0x7f060122;
        public static int widget_more = 0x7f060123;
        public static int widget_name = 0x7f060124;
        public static int widget_registered = 0x7f060125;
        public static int widget_rejected = 0x7f060126;
        public static int widget_scroll_summary = 0x7f060127;
        public static int widget_summary = 0x7f060128;
        public static int widget_today = 0x7f060129;
        public static int widget_uncheck = 0x7f06012a;
        public static int widget_unknown = 0x7f06012b;
        public static int widgets = 0x7f06012c;
    }

    public static final class layout {
        private layout() {}

        public static int widget_row = 0x7f040000;
        public static int widget_today = 0x7f040001;
    }

    public static final class xml {
        private xml() {}

        public static int debug_network = 0x7f080000;
        public static int locale_config = 0x7f080001;
        public static int today_widget = 0x7f080002;
    }

    public static final class color {
        private color() {}

        public static int icon_b_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_app = 0x7f020000;
        public static int pigeon_b = 0x7f020001;
        public static int widget_bg = 0x7f020002;
        public static int widget_check_selector = 0x7f020003;
        public static int widget_checked = 0x7f020004;
        public static int widget_unchecked = 0x7f020005;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f050000;
    }

    public static final class id {
        private id() {}

        public static int open_update_page = 0x7f030000;
        public static int row_done = 0x7f030001;
        public static int row_title = 0x7f030002;
        public static int widget_add = 0x7f030003;
        public static int widget_empty = 0x7f030004;
        public static int widget_root = 0x7f030005;
        public static int widget_rows = 0x7f030006;
        public static int widget_summary = 0x7f030007;
        public static int widget_title = 0x7f030008;
    }
}
