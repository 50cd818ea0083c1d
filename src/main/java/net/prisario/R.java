package net.prisario;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class id {
        public static int splash = 0x7f08008b;
        public static int splash_word = 0x7f08008d;
        public static int splash_cursor = 0x7f08008c;
        public static int webview = 0x7f0800b5;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int notification_channel_name = 0x7f0d0026;
        public static int notification_channel_desc = 0x7f0d0025;
        public static int starting_node = 0x7f0d0028;
        public static int node_running = 0x7f0d0024;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f100000;
        private xml() {}
    }
}
