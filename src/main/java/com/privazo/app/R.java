package com.privazo.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131492892;
        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131165286;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_PrivaZo = 2131558671;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131689472;
        public static int network_security_config = 2131689473;
        private xml() {}
    }
}
