package com.ellebex.phone;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }
        public static int relay_icon_background = 2130903046;
    }

    public static final class drawable {

        private drawable() {
        }
        public static int ic_gateway = 2131034118;
        public static int relay_icon = 2131034132;
        public static int relay_icon_foreground = 2131034133;
    }

    public static final class mipmap {

        private mipmap() {
        }
        public static int ic_launcher = 2131296256;
    }

    public static final class string {

        private string() {
        }
        public static int enable_gateway = 2131361800;
        public static int last_server_contact = 2131361801;
        public static int messages_sent = 2131361802;
        public static int test_sms_body = 2131361804;
        public static int timing_defaults = 2131361805;
        public static int timing_immediate = 2131361806;
        public static int timing_revision = 2131361807;
        public static int timing_seconds = 2131361808;
        public static int timing_summary = 2131361809;
    }

    public static final class style {

        private style() {
        }
        public static int Theme_Relay = 2131427333;
        public static int Theme_Relay_Base = 2131427334;
    }

    public static final class xml {

        private xml() {
        }
        public static int data_extraction_rules = 2131558400;
        public static int network_security_config = 2131558401;
        public static int update_paths = 2131558402;
    }
}
