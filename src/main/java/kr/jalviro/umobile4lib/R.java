package kr.jalviro.umobile4lib;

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
        public static int nfc = 0x7f0800f6;
        public static int splash = 0x7f080104;
    }
    public static final class layout {
        private layout() {}
        public static int activity_nfc_reader = 0x7f0c001d;
        public static int activity_nfc_writer = 0x7f0c001e;
        public static int activity_permission = 0x7f0c001f;
        public static int activity_rf_tag = 0x7f0c0020;
        public static int permission_item_battery = 0x7f0c006f;
        public static int permission_item_camera = 0x7f0c0070;
        public static int permission_item_download = 0x7f0c0071;
        public static int permission_item_exit = 0x7f0c0072;
        public static int permission_item_location = 0x7f0c0073;
        public static int permission_item_wifi = 0x7f0c0074;
    }
    public static final class xml {
        private xml() {}
        public static int nfc_tech_filter = 0x7f140005;
    }
    public static final class id {
        private id() {}
        public static int confirm_button = 0x7f090080;
        public static int img_battery = 0x7f0900e7;
        public static int img_camera = 0x7f0900e8;
        public static int img_download = 0x7f0900e9;
        public static int img_exit = 0x7f0900ea;
        public static int img_location = 0x7f0900eb;
        public static int img_nfc = 0x7f0900ec;
        public static int img_wifi = 0x7f0900ed;
        public static int linearLayout = 0x7f090101;
        public static int locationLayout = 0x7f090104;
        public static int txt_battery = 0x7f0901fa;
        public static int txt_battery_detail = 0x7f0901fb;
        public static int txt_camera = 0x7f0901fc;
        public static int txt_camera_detail = 0x7f0901fd;
        public static int txt_connect_network = 0x7f0901fe;
        public static int txt_connect_network_detail = 0x7f0901ff;
        public static int txt_download = 0x7f090200;
        public static int txt_download_detail = 0x7f090201;
        public static int txt_exit = 0x7f090202;
        public static int txt_exit_detail = 0x7f090203;
        public static int txt_info = 0x7f090204;
        public static int txt_info_detail = 0x7f090205;
        public static int txt_info_necessary = 0x7f090206;
        public static int txt_info_select = 0x7f090207;
        public static int txt_info_select_detail = 0x7f090208;
        public static int txt_location = 0x7f090209;
        public static int txt_location_detail = 0x7f09020a;
        public static int txt_necessary_detail = 0x7f09020b;
    }
    public static final class string {
        private string() {}
        public static int battery_detail_for_app_permission = 0x7f110022;
        public static int battery_for_app_permission = 0x7f110023;
        public static int beacon_permission_setting_description = 0x7f110027;
        public static int beacon_require_permission_content = 0x7f11002a;
        public static int beacon_require_permission_title = 0x7f11002b;
        public static int camera_detail_for_app_permission = 0x7f11003c;
        public static int camera_for_app_permission = 0x7f11003d;
        public static int confirm = 0x7f110056;
        public static int connect_network_detail_for_app_permission = 0x7f110058;
        public static int connect_network_for_app_permission = 0x7f110059;
        public static int download_detail_for_app_permission = 0x7f11005e;
        public static int download_for_app_permission = 0x7f110060;
        public static int exit_detail_for_app_permission = 0x7f110063;
        public static int exit_for_app_permission = 0x7f110064;
        public static int location_detail_for_app_permission = 0x7f11007f;
        public static int location_for_app_permission = 0x7f110080;
        public static int necessary_detail_for_app_permission = 0x7f1100f1;
        public static int necessary_for_app_permission = 0x7f1100f2;
        public static int nfc_scanning_msg = 0x7f1100f5;
        public static int nfc_scanning_title = 0x7f1100f6;
        public static int nfc_security_msg = 0x7f1100f7;
        public static int nfc_security_title = 0x7f1100f8;
        public static int notice_for_app_permission = 0x7f1100fc;
        public static int notice_info_detail = 0x7f1100fd;
        public static int rf_nfc_msg = 0x7f110109;
        public static int rf_nfc_title = 0x7f11010a;
        public static int select_detail_for_app_permission = 0x7f110112;
        public static int select_for_app_permission = 0x7f110113;
    }
}
