package digital.vmstudio.code;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2130968584;
        public static int window_background = 2130968589;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131099654;
        public static int ic_notification_agent = 2131099655;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131427329;

        private string() {}
    }

    public static final class style {
        public static int Theme_VMStudioCode = 2131492873;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131623936;
        public static int data_extraction_rules = 2131623937;
        public static int file_paths = 2131623938;
        public static int network_security_config = 2131623940;

        private xml() {}
    }
}
