package com.welmerix.cartoninspector;

public final class R {
    public static final class id {
        public static final int btnSubmitOk = 0x7f02000d;
        public static final int btnSubmitNg = 0x7f02000c;
        public static final int btnCaptureSplit = 0x7f020000;
        public static final int btnRetake = 0x7f020009;
        public static final int btnReviewMore = 0x7f02000a;
        public static final int rightWorkPane = 0x7f02001b;
        public static final int splitPreviewBar = 0x7f02001f;
        public static final int fullscreenHud = 0x7f020010;
        public static final int btnFsCapture = 0x7f020006;
        public static final int btnExitFullscreen = 0x7f020005;
        public static final int splitDivider = 0x7f02001e;
        public static final int leftRefPane = 0x7f020015;
        public static final int btnStandalonePickRef = 0x7f02000b;
        public static final int reviewBar = 0x7f02001a;
        public static final int cameraTexture = 0x7f02000e;
        public static final int overlayView = 0x7f020019;
        public static final int topBar = 0x7f020020;
        public static final int tvModeTag = 0x7f020023;
        public static final int tvActiveSku = 0x7f020021;
        public static final int ivZoomPhoto = 0x7f020013;
        public static final int tvSyncStatus = 0x7f020028;
        public static final int btnMoreMenu = 0x7f020007;
        public static final int btnOpenDrawer = 0x7f020008;
        public static final int btnEnterFullscreen = 0x7f020004;
        public static final int tvVerdictBanner = 0x7f020029;
        public static final int llDefectChips = 0x7f020017;
        public static final int skuDrawerBackdrop = 0x7f02001c;
        public static final int skuDrawerPanel = 0x7f02001d;
        public static final int tvLeftHeader = 0x7f020022;
        public static final int leftRefView = 0x7f020016;
        public static final int tvRightHeader = 0x7f020024;
        public static final int etSearchSku = 0x7f02000f;
        public static final int btnConnectServer = 0x7f020002;
        public static final int lvSkus = 0x7f020018;
        public static final int btnDrawerSync = 0x7f020003;
        public static final int btnCloseDrawer = 0x7f020001;
        public static final int ivSkuThumb = 0x7f020012;
        public static final int tvSkuCode = 0x7f020025;
        public static final int tvSkuName = 0x7f020027;
        public static final int tvSkuMeta = 0x7f020026;
        public static final int tvZoomTitle = 0x7f02002b;
        public static final int ivZoomRef = 0x7f020014;
        public static final int tvZoomDetail = 0x7f02002a;
        public static final int hsvDefects = 0x7f020011;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;
        public static final int item_sku = 0x7f030002;
        public static final int dialog_defect_zoom = 0x7f030001;
    }

    public static final class drawable {
        public static final int btn_ok = 0x7f010002;
        public static final int btn_ng = 0x7f010001;
        public static final int btn_primary = 0x7f010003;
        public static final int btn_dark = 0x7f010000;
        public static final int btn_secondary = 0x7f010004;
        public static final int ic_launcher = 0x7f010005;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f060000;
    }
}
