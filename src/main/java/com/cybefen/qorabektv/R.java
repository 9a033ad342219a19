package com.cybefen.qorabektv;

public final class R {

    private R() {}

    public static final class drawable {
        public static int launch_background = 2131230951;

        private drawable() {}
    }

    public static final class id {
        public static int btnBack10 = 2131361881;
        public static int btnDownload = 2131361882;
        public static int btnExit = 2131361883;
        public static int btnForward10 = 2131361884;
        public static int btnPip = 2131361885;
        public static int btnPlayPause = 2131361886;
        public static int btnResize = 2131361887;
        public static int btnRetry = 2131361888;
        public static int centerControls = 2131361893;
        public static int controlBar = 2131361915;
        public static int errorView = 2131361960;
        public static int imgLogo = 2131362050;
        public static int playerView = 2131362162;
        public static int progress = 2131362167;
        public static int root = 2131362178;
        public static int rootPlayer = 2131362179;
        public static int seekBar = 2131362216;
        public static int splash_logo = 2131362234;
        public static int txtCurrentTime = 2131362303;
        public static int txtDuration = 2131362304;
        public static int txtErrorMsg = 2131362305;
        public static int txtErrorTitle = 2131362306;
        public static int webview = 2131362320;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_player = 2131558429;
        public static int activity_splash = 2131558430;
        public static int exoplayer_control_view = 2131558457;

        private layout() {}
    }

    public static final class mipmap {
        public static int logo = 2131689472;

        private mipmap() {}
    }

    public static final class style {
        public static int CybefenButton = 2131886430;
        public static int Theme_CybefenTV = 2131886734;

        private style() {}
    }
}
