package ke.co.satas.call;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int gcm_defaultSenderId = 0x7f0c0046;
        public static int google_api_key = 0x7f0c0047;
        public static int google_app_id = 0x7f0c0048;
        public static int google_crash_reporting_api_key = 0x7f0c0049;
        public static int google_storage_bucket = 0x7f0c004a;
        public static int project_id = 0x7f0c0054;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f04000f;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f06001c;
        public static int ic_notification = 0x7f06001d;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f0f0001;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SatasDialer = 0x7f0d0008;
    }
}
