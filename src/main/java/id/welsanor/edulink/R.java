package id.welsanor.edulink;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099762;

        private color() {}
    }

    public static final class drawable {
        public static int bg_call_avatar = 2131230842;
        public static int bg_call_circle_dark = 2131230843;
        public static int bg_call_circle_green = 2131230844;
        public static int bg_call_circle_red = 2131230845;
        public static int ic_call_answer = 2131230885;
        public static int ic_call_decline = 2131230889;
        public static int ic_call_message = 2131230891;
        public static int ic_launcher_background = 2131230897;
        public static int ic_launcher_foreground = 2131230898;
        public static int splash = 2131230982;

        private drawable() {}
    }

    public static final class id {
        public static int btnAccept = 2131296365;
        public static int btnDecline = 2131296366;
        public static int btnMessage = 2131296367;
        public static int callerAvatar = 2131296370;
        public static int callerName = 2131296371;
        public static int mediaLabel = 2131296546;

        private id() {}
    }

    public static final class layout {
        public static int activity_incoming_call = 2131492893;
        public static int activity_main = 2131492894;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class raw {
        public static int incoming_call = 2131755009;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int custom_url_scheme = 2131820610;
        public static int default_web_client_id = 2131820612;
        public static int firebase_database_url = 2131820629;
        public static int gcm_defaultSenderId = 2131820630;
        public static int google_api_key = 2131820634;
        public static int google_app_id = 2131820635;
        public static int google_crash_reporting_api_key = 2131820636;
        public static int google_storage_bucket = 2131820637;
        public static int package_name = 2131820749;
        public static int project_id = 2131820755;
        public static int title_activity_main = 2131820764;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_AnswerTrampoline = 2131886092;
        public static int AppTheme_IncomingCall = 2131886094;
        public static int AppTheme_NoActionBar = 2131886095;
        public static int AppTheme_NoActionBarLaunch = 2131886096;

        private style() {}
    }

    public static final class xml {
        public static int config = 2132017152;
        public static int file_paths = 2132017153;
        public static int network_security_config = 2132017159;

        private xml() {}
    }
}
