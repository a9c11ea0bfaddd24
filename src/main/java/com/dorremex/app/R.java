package com.dorremex.app;

public final class R {
    private R() { }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int activity_settings = 0x7f0d001d;
        public static int item_channel = 0x7f0d002b;
        private layout() { }
    }

    public static final class id {
        public static int playerView = 0x7f0a00bd;
        public static int listPanel = 0x7f0a00a9;
        public static int channelList = 0x7f0a0046;
        public static int numberInput = 0x7f0a00b4;
        public static int infoBanner = 0x7f0a009e;
        public static int infoNumber = 0x7f0a00a1;
        public static int infoName = 0x7f0a00a0;
        public static int infoDetail = 0x7f0a009f;
        public static int statusText = 0x7f0a00e7;
        public static int splash = 0x7f0a00dd;
        public static int splashImage = 0x7f0a00de;
        public static int splashSkip = 0x7f0a00e0;
        public static int splashLogo = 0x7f0a00df;
        public static int settingsButton = 0x7f0a00d4;
        public static int versionText = 0x7f0a010b;
        public static int settingsStatus = 0x7f0a00d5;
        public static int backButton = 0x7f0a003f;
        public static int pairingPanel = 0x7f0a00ba;
        public static int pairingDevice = 0x7f0a00b9;
        public static int pairingCode = 0x7f0a00b8;
        public static int channelName = 0x7f0a0047;
        public static int channelNumber = 0x7f0a0048;
        public static int channelPlaying = 0x7f0a0049;
        public static int invertCheck = 0x7f0a00a2;
        public static int udpCheck = 0x7f0a0106;
        public static int statsCheck = 0x7f0a00e5;
        public static int statsText = 0x7f0a00e6;
        public static int parallelCheck = 0x7f0a00bb;
        private id() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        private mipmap() { }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f0800b3;
        public static int bg_input = 0x7f080051;
        public static int banner = 0x7f08004f;
        public static int bg_button = 0x7f080050;
        public static int bg_item = 0x7f080052;
        public static int bg_overlay = 0x7f080053;
        private drawable() { }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int seconds = 0x7f100062;
        public static int press_back_again = 0x7f10005e;
        public static int open_settings = 0x7f10005a;
        public static int status_loading = 0x7f100085;
        public static int status_reconnecting = 0x7f100089;
        public static int status_no_playlist = 0x7f100087;
        public static int status_playlist_failed = 0x7f100088;
        public static int status_revoked = 0x7f10008a;
        public static int status_loading_playlist = 0x7f100086;
        public static int status_server_unreachable = 0x7f10008b;
        public static int info_source_line = 0x7f100058;
        public static int settings_title = 0x7f100068;
        public static int settings_invert = 0x7f100065;
        public static int settings_udp = 0x7f100069;
        public static int settings_stats = 0x7f100067;
        public static int settings_parallel = 0x7f100066;
        public static int settings_version = 0x7f10006a;
        public static int update_title = 0x7f100090;
        public static int update_message = 0x7f10008e;
        public static int update_now = 0x7f10008f;
        public static int update_later = 0x7f10008d;
        public static int update_failed = 0x7f10008c;
        public static int settings_current = 0x7f100064;
        public static int settings_back = 0x7f100063;
        public static int splash_skip = 0x7f10006b;
        public static int splash_skip_in = 0x7f10006c;
        public static int stats_video = 0x7f100083;
        public static int stats_device = 0x7f100070;
        public static int stats_format = 0x7f100073;
        public static int stats_fps = 0x7f100074;
        public static int no_such_channel = 0x7f100059;
        public static int stats_dropped = 0x7f100071;
        public static int stats_route = 0x7f10007b;
        public static int stats_udp = 0x7f100081;
        public static int stats_segments = 0x7f10007c;
        public static int stats_last = 0x7f100077;
        public static int stats_stalls = 0x7f10007d;
        public static int stats_startup = 0x7f10007e;
        public static int stats_first_segment = 0x7f100072;
        public static int stats_buffer = 0x7f10006d;
        public static int stats_jumps = 0x7f100076;
        public static int stats_steps = 0x7f10007f;
        public static int stats_decoder = 0x7f10006f;
        public static int stats_hw = 0x7f100075;
        public static int stats_sw = 0x7f100080;
        public static int stats_codec_error = 0x7f10006e;
        public static int stats_mode = 0x7f100078;
        public static int stats_on = 0x7f10007a;
        public static int stats_off = 0x7f100079;
        public static int stats_unknown = 0x7f100082;
        public static int reason_network = 0x7f10005f;
        public static int reason_stalled = 0x7f100060;
        public static int pairing_title = 0x7f10005d;
        public static int pairing_hint = 0x7f10005c;
        public static int pairing_device = 0x7f10005b;
        private string() { }
    }

    public static final class style {
        public static int Theme_TvLive = 0x7f11012b;
        public static int Theme_TvLive_Settings = 0x7f11012c;
        public static int TvButton = 0x7f110136;
        public static int PanelHeader = 0x7f1100c1;
        private style() { }
    }

    public static final class color {
        public static int scrim = 0x7f06005d;
        public static int panel = 0x7f060051;
        public static int panel_solid = 0x7f060052;
        public static int control = 0x7f06002f;
        public static int accent = 0x7f060019;
        public static int accent_dark = 0x7f06001a;
        public static int error = 0x7f060034;
        public static int favorite = 0x7f06003e;
        public static int text_primary = 0x7f060068;
        public static int text_secondary = 0x7f060069;
        public static int activated = 0x7f06001d;
        public static int brand_navy = 0x7f060024;
        private color() { }
    }
}
