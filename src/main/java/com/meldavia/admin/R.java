package com.meldavia.admin;

public final class R {
    private R() {}

    public static final class color {
        public static int anvil = 2131099677;
        public static int paper = 2131099718;
        public static int steel = 2131099734;
        public static int brass = 2131099683;
        public static int spark = 2131099733;
        private color() {}
    }

    public static final class drawable {
        public static int ic_admin_mark = 2131230809;
        private drawable() {}
    }

    public static final class id {
        public static int adminWeb = 2131296315;
        public static int authScroll = 2131296319;
        public static int email = 2131296339;
        public static int homePanel = 2131296353;
        public static int opsContainer = 2131296375;
        public static int opsScroll = 2131296376;
        public static int password = 2131296378;
        public static int primary = 2131296379;
        public static int refreshOps = 2131296383;
        public static int roleBadge = 2131296387;
        public static int signOut = 2131296407;
        public static int signedIn = 2131296408;
        public static int sso = 2131296415;
        public static int status = 2131296416;
        public static int tabCommand = 2131296419;
        public static int tabCrm = 2131296420;
        public static int tabOpsNative = 2131296422;
        public static int tabProducts = 2131296423;
        public static int tabQuotes = 2131296424;
        public static int tabStudio = 2131296425;
        private id() {}
    }

    public static final class layout {
        public static int activity_admin = 2131492892;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        private string() {}
    }

    public static final class style {
        public static int Theme_MeldaviaAdmin = 2131689738;
        private style() {}
    }
}
