package com.talvino.videorecorder;

public final class R {
    private R() {}

    public static final class id {
        public static int webview = 2131296781;

        private id() {}
    }

    public static final class layout {
        public static int bridge_layout_main = 2131492894;

        private layout() {}
    }
}
