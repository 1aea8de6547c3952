package ru.telrerex.app;

/**
 * Android resource identifiers.
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static int door_widget_on_primary = 0x7f04000f;
        public static int door_widget_primary = 0x7f040010;
        public static int door_widget_secondary_text = 0x7f040011;
        public static int door_widget_surface = 0x7f040012;
        public static int door_widget_text = 0x7f040013;

        private color() {
        }
    }

    public static final class drawable {
        public static int door_widget_background = 0x7f060014;
        public static int door_widget_button = 0x7f060015;
        public static int door_widget_settings = 0x7f060016;
        public static int ic_launcher_background = 0x7f060070;

        private drawable() {
        }
    }

    public static final class id {
        public static int door_widget_address = 0x7f08003d;
        public static int door_widget_configure = 0x7f08003e;
        public static int door_widget_name = 0x7f08003f;
        public static int door_widget_open = 0x7f080040;

        private id() {
        }
    }

    public static final class layout {
        public static int door_widget = 0x7f0a0001;
        public static int door_widget_compact = 0x7f0a0002;
        public static int recorded_video = 0x7f0a0015;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_foreground = 0x7f0b0001;
        public static int ic_launcher_round = 0x7f0b0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e0003;
        public static int door_widget_configure = 0x7f0e0021;
        public static int door_widget_description = 0x7f0e0022;
        public static int door_widget_login = 0x7f0e0023;
        public static int door_widget_open = 0x7f0e0024;
        public static int door_widget_opened = 0x7f0e0025;
        public static int door_widget_opening = 0x7f0e0026;
        public static int door_widget_title = 0x7f0e0027;
        public static int door_widget_unavailable = 0x7f0e0028;
        public static int door_widget_unconfirmed = 0x7f0e0029;
        public static int gcm_defaultSenderId = 0x7f0e0060;
        public static int google_api_key = 0x7f0e0061;
        public static int google_app_id = 0x7f0e0062;
        public static int google_crash_reporting_api_key = 0x7f0e0063;
        public static int google_storage_bucket = 0x7f0e0064;
        public static int project_id = 0x7f0e00ad;

        private string() {
        }
    }

    public static final class xml {
        public static int door_widget_info = 0x7f110000;

        private xml() {
        }
    }
}
