package kr.ac.calmetor.umobile2;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int baseline_battery_alert_24 = 0x7f08007a;
        public static int baseline_exit_to_app_24 = 0x7f08007b;
        public static int baseline_file_download_24 = 0x7f08007c;
        public static int baseline_my_location_24 = 0x7f08007d;
        public static int baseline_photo_camera_24 = 0x7f08007e;
        public static int baseline_wifi_24 = 0x7f08007f;
        public static int ic_launcher_background = 0x7f0800ae;
        public static int ic_launcher_foreground = 0x7f0800af;
        public static int ic_scanning_beacon = 0x7f0800b8;
        public static int splash = 0x7f080104;
    }
    public static final class id {
        private id() {}
        public static int splashView = 0x7f0901b1;
        public static int webViewHost = 0x7f09021a;
        public static int webview = 0x7f09021b;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
        public static int activity_splash = 0x7f0c0021;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
    }
    public static final class array {
        private array() {}
        public static int lib_apps = 0x7f030000;
        public static int lib_exc_urls = 0x7f030001;
        public static int lib_hosts = 0x7f030002;
    }
    public static final class color {
        private color() {}
        public static int black = 0x7f060021;
        public static int color_primary = 0x7f060030;
        public static int gray = 0x7f06006a;
        public static int red = 0x7f0603b0;
        public static int status_bar = 0x7f0603b7;
        public static int txt_blue = 0x7f0603c0;
        public static int txt_red = 0x7f0603c1;
        public static int white = 0x7f0603c2;
    }
    public static final class bool {
        private bool() {}
        public static int use_beacon = 0x7f050003;
        public static int use_fcm = 0x7f050004;
        public static int use_gps = 0x7f050005;
        public static int use_nfc_card = 0x7f050006;
    }
    public static final class string {
        private string() {}
        public static int app_host = 0x7f11001c;
        public static int app_name = 0x7f11001d;
        public static int app_scheme = 0x7f11001e;
        public static int badge_count_api_url = 0x7f110021;
        public static int battery_detail_for_app_permission = 0x7f110022;
        public static int battery_for_app_permission = 0x7f110023;
        public static int beacon_channel_id = 0x7f110024;
        public static int beacon_channel_name = 0x7f110025;
        public static int beacon_config_api = 0x7f110026;
        public static int beacon_recommend_api = 0x7f110028;
        public static int beacon_recommend_api_2 = 0x7f110029;
        public static int beacon_require_permission_content = 0x7f11002a;
        public static int beacon_require_permission_title = 0x7f11002b;
        public static int beacon_uuid = 0x7f11002c;
        public static int bluetooth_content = 0x7f11002d;
        public static int bluetooth_not_supported = 0x7f11002e;
        public static int bluetooth_title = 0x7f11002f;
        public static int camera_detail_for_app_permission = 0x7f11003c;
        public static int camera_for_app_permission = 0x7f11003d;
        public static int cancel = 0x7f11003e;
        public static int close = 0x7f110043;
        public static int confirm_finish = 0x7f110057;
        public static int connect_network_detail_for_app_permission = 0x7f110058;
        public static int connect_network_for_app_permission = 0x7f110059;
        public static int cookie_name = 0x7f11005a;
        public static int default_web_client_id = 0x7f11005b;
        public static int deny_req_permissions = 0x7f11005d;
        public static int download_detail_for_app_permission = 0x7f11005e;
        public static int download_file = 0x7f11005f;
        public static int download_for_app_permission = 0x7f110060;
        public static int exit_detail_for_app_permission = 0x7f110063;
        public static int exit_for_app_permission = 0x7f110064;
        public static int fail_to_read_barcode = 0x7f110068;
        public static int fail_to_read_nfc = 0x7f110069;
        public static int fail_to_write_nfc = 0x7f11006a;
        public static int firebase_database_url = 0x7f11006c;
        public static int gcm_defaultSenderId = 0x7f11006d;
        public static int google_api_key = 0x7f11006e;
        public static int google_app_id = 0x7f11006f;
        public static int google_crash_reporting_api_key = 0x7f110070;
        public static int google_storage_bucket = 0x7f110071;
        public static int later = 0x7f110075;
        public static int location_detail_for_app_permission = 0x7f11007f;
        public static int location_for_app_permission = 0x7f110080;
        public static int location_permission_content = 0x7f110081;
        public static int location_permission_title = 0x7f110082;
        public static int main_url = 0x7f110094;
        public static int mobile_card_url = 0x7f1100ab;
        public static int my_notice_page_url = 0x7f1100ee;
        public static int necessary_detail_for_app_permission = 0x7f1100f1;
        public static int necessary_for_app_permission = 0x7f1100f2;
        public static int nfc_content = 0x7f1100f3;
        public static int nfc_not_supported = 0x7f1100f4;
        public static int nfc_title = 0x7f1100f9;
        public static int no_internet_content = 0x7f1100fa;
        public static int no_internet_title = 0x7f1100fb;
        public static int notice_for_app_permission = 0x7f1100fc;
        public static int notice_info_detail = 0x7f1100fd;
        public static int notification_channel_id = 0x7f1100fe;
        public static int notification_channel_name = 0x7f1100ff;
        public static int ok = 0x7f110100;
        public static int project_id = 0x7f110106;
        public static int pyxis_version = 0x7f110107;
        public static int retry = 0x7f110108;
        public static int rooting_device = 0x7f11010b;
        public static int scanning_for_beacons = 0x7f11010c;
        public static int security_mode = 0x7f110111;
        public static int select_detail_for_app_permission = 0x7f110112;
        public static int select_for_app_permission = 0x7f110113;
        public static int settings = 0x7f110114;
        public static int shutdown = 0x7f110115;
        public static int unread_notifications = 0x7f110119;
        public static int update = 0x7f11011a;
        public static int update_content = 0x7f11011b;
        public static int update_content_force = 0x7f11011c;
        public static int update_title = 0x7f11011d;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f12000b;
        public static int FullScreenTheme = 0x7f120126;
        public static int Theme_UMobile4WS = 0x7f1202ba;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f140004;
        public static int remote_config_defaults = 0x7f140006;
    }
}
