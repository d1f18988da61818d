package ru.melnovio.app;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_dark = 2130903042;
        public static int brand_lime = 2130903043;
        public static int brand_muted = 2130903044;
        public static int brand_text = 2130903045;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131034118;

        private drawable() {}
    }

    public static final class id {
        public static int app_root = 2131099686;
        public static int fullscreen_container = 2131099693;
        public static int offline_panel = 2131099705;
        public static int retry_button = 2131099707;
        public static int web_view = 2131099732;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131230720;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int file_chooser_title = 2131296265;
        public static int offline_message = 2131296266;
        public static int offline_title = 2131296267;
        public static int push_community_channel = 2131296268;
        public static int push_messages_channel = 2131296269;
        public static int push_moderation_channel = 2131296270;
        public static int push_service_body = 2131296271;
        public static int push_service_channel = 2131296272;
        public static int push_service_title = 2131296273;
        public static int retry = 2131296274;
        public static int update_download_active = 2131296276;
        public static int update_download_description = 2131296277;
        public static int update_download_failed = 2131296278;
        public static int update_download_started = 2131296279;
        public static int update_download_title = 2131296280;
        public static int update_install_permission = 2131296281;
        public static int update_installer_unavailable = 2131296282;

        private string() {}
    }

    public static final class style {
        public static int Theme_MelnoVio = 2131361797;
        public static int Theme_MelnoVio_Base = 2131361798;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131492864;

        private xml() {}
    }
}
