package com.huawei.android.apkbatchinstall;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int icon = 2130837504;
    }

    public static final class id {
        public static final int View01 = 2131034125;
        public static final int apk_checked = 2131034122;
        public static final int apk_img = 2131034115;
        public static final int apk_name = 2131034116;
        public static final int apk_size = 2131034121;
        public static final int apk_size_lab = 2131034120;
        public static final int apk_versionname = 2131034119;
        public static final int apk_versionname_lab = 2131034118;
        public static final int apkcount = 2131034124;
        public static final int custom_title_root = 2131034123;
        public static final int layout_file = 2131034117;
        public static final int layout_file_detail = 2131034114;
        public static final int left_text = 2131034112;
        public static final int no_all_btn = 2131034129;
        public static final int no_btn = 2131034128;
        public static final int right_text = 2131034113;
        public static final int yes_all_btn = 2131034127;
        public static final int yes_btn = 2131034126;
    }

    public static final class layout {
        public static final int apk_batch_activity_title = 2130903040;
        public static final int apk_list = 2130903041;
        public static final int apk_list_item = 2130903042;
        public static final int apklist_actionbar = 2130903043;
        public static final int setdialog = 2130903044;
    }

    public static final class string {
        public static final int apk_exist_info = 2130968605;
        public static final int apk_integrated_info = 2130968609;
        public static final int apk_size_lable = 2130968581;
        public static final int apk_size_unknow = 2130968582;
        public static final int apk_version_name_label = 2130968580;
        public static final int apk_version_unknow = 2130968583;
        public static final int app_name = 2130968576;
        public static final int back_title = 2130968602;
        public static final int check_sdcard_dailog_text = 2130968591;
        public static final int directory_count = 2130968584;
        public static final int failed_information = 2130968603;
        public static final int file_count = 2130968585;
        public static final int initialization_scan = 2130968586;
        public static final int install_button = 2130968588;
        public static final int install_done = 2130968600;
        public static final int install_failed_inconsistent_certificates = 2130968622;
        public static final int install_information = 2130968599;
        public static final int install_information_success = 2130968601;
        public static final int installed_successe = 2130968610;
        public static final int installing_apk = 2130968597;
        public static final int installing_init = 2130968615;
        public static final int loading = 2130968587;
        public static final int main_title = 2130968577;
        public static final int multi_select = 2130968616;
        public static final int no_all = 2130968596;
        public static final int not_find_title = 2130968579;
        public static final int notification_message = 2130968611;
        public static final int out_of_space_dlg_Message = 2130968613;
        public static final int out_of_space_dlg_confirm = 2130968614;
        public static final int out_of_space_dlg_title = 2130968612;
        public static final int out_space_info = 2130968604;
        public static final int packagefile_invalid_info = 2130968607;
        public static final int packagename_exist_inf = 2130968606;
        public static final int scan_end_toast = 2130968593;
        public static final int scanning_directory = 2130968592;
        public static final int selectall_button = 2130968589;
        public static final int set_dialog_title = 2130968594;
        public static final int unknow_app_cancel = 2130968619;
        public static final int unknow_app_message = 2130968620;
        public static final int unknow_app_set = 2130968621;
        public static final int unknow_app_title = 2130968618;
        public static final int unknow_name = 2130968598;
        public static final int unknown_error = 2130968617;
        public static final int unselectall_button = 2130968590;
        public static final int update_view_display = 2130968578;
        public static final int uri_invalid_info = 2130968608;
        public static final int yes_all = 2130968595;
    }
}
