package io.r3al.ytkaraoke;

public final class R {

    public static final class drawable {
        public static int app_banner = 2131230800;
        public static int control_bg = 2131230809;
        public static int ic_launcher_background = 2131230897;
        public static int key_bg = 2131230898;
        public static int primary_button_bg = 2131230912;
        public static int search_item_bg = 2131230913;
        public static int thumb_placeholder = 2131230915;
        public static int toggle_bg = 2131230916;

        private drawable() {
        }
    }

    public static final class id {
        public static int bleQrBox = 2131361880;
        public static int bleQrImage = 2131361881;
        public static int connectUrl = 2131361904;
        public static int contentRow = 2131361908;
        public static int controlBar = 2131361910;
        public static int countdownNext = 2131361912;
        public static int countdownOverlay = 2131361913;
        public static int countdownSeconds = 2131361914;
        public static int idleOverlay = 2131362020;
        public static int idleSearchButton = 2131362021;
        public static int karaokeToggle = 2131362035;
        public static int keyboard = 2131362036;
        public static int keyboardSizeToggle = 2131362037;
        public static int licenseActivateButton = 2131362041;
        public static int licenseCode = 2131362042;
        public static int licenseKeyInput = 2131362043;
        public static int licenseOverlay = 2131362044;
        public static int licensePasteButton = 2131362045;
        public static int licenseQr = 2131362046;
        public static int licenseRemoteGroup = 2131362047;
        public static int licenseSelfGroup = 2131362048;
        public static int licenseShareButton = 2131362049;
        public static int licenseStatus = 2131362050;
        public static int licenseUrl = 2131362051;
        public static int listsButton = 2131362057;
        public static int loadingLabel = 2131362058;
        public static int loadingOverlay = 2131362059;
        public static int micIcon = 2131362065;
        public static int nextButton = 2131362072;
        public static int playPauseButton = 2131362092;
        public static int playerView = 2131362093;
        public static int progressBar = 2131362097;
        public static int qrButton = 2131362100;
        public static int qrImage = 2131362101;
        public static int qrPanel = 2131362102;
        public static int qrPanelBle = 2131362103;
        public static int qrPanelBleImage = 2131362104;
        public static int qrPanelImage = 2131362105;
        public static int qrPanelUrl = 2131362106;
        public static int queueTicker = 2131362107;
        public static int root = 2131362116;
        public static int scoreMessage = 2131362118;
        public static int scoreOverlay = 2131362119;
        public static int scoreValue = 2131362120;
        public static int searchButton = 2131362125;
        public static int searchInput = 2131362126;
        public static int searchPanel = 2131362127;
        public static int searchResults = 2131362128;
        public static int searchScroll = 2131362129;
        public static int searchStatus = 2131362130;
        public static int timeLabel = 2131362195;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_monochrome = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_YtKaraoke = 2131820847;

        private style() {
        }
    }

    private R() {
    }
}
