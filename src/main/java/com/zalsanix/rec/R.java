package com.zalsanix.rec;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f060019;
        public static int band_bg = 0x7f060022;
        public static int bg = 0x7f060023;
        public static int chip_off = 0x7f060032;
        public static int field_bg = 0x7f060066;
        public static int hint_dark = 0x7f06006b;
        public static int ok = 0x7f0602fd;
        public static int on_accent = 0x7f0602fe;
        public static int panel = 0x7f0602ff;
        public static int rec = 0x7f060308;
        public static int text = 0x7f060315;
        public static int text_dark = 0x7f060316;
        public static int text_dark_dim = 0x7f060317;
        public static int text_dim = 0x7f060318;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_chip = 0x7f080079;
        public static int bg_icon_btn = 0x7f08007a;
        public static int bg_panel = 0x7f08007b;
        public static int bg_sel_mask = 0x7f08007c;
        public static int bg_thumb_btn = 0x7f08007d;
        public static int btn_photo_bg = 0x7f080082;
        public static int btn_photo_press_bg = 0x7f080083;
        public static int btn_rec_bg = 0x7f080088;
        public static int btn_rec_stop_bg = 0x7f080089;
        public static int dot_gray = 0x7f08008f;
        public static int dot_ok = 0x7f080090;
        public static int dot_rec = 0x7f080091;
        public static int ic_back = 0x7f0800e4;
        public static int ic_back_light = 0x7f0800e5;
        public static int ic_check_circle = 0x7f0800ec;
        public static int ic_exit = 0x7f0800ef;
        public static int ic_folder = 0x7f0800f0;
        public static int ic_gallery = 0x7f0800f1;
        public static int ic_launcher_bg = 0x7f0800f3;
        public static int ic_launcher_fg = 0x7f0800f4;
        public static int ic_play_badge = 0x7f0800fc;
        public static int ic_qr = 0x7f0800fd;
        public static int ic_save = 0x7f0800fe;
        public static int ic_search = 0x7f0800ff;
        public static int ic_settings = 0x7f080101;
        public static int ic_settings_btn = 0x7f080102;
        public static int ic_settings_dark = 0x7f080103;
        public static int ic_watch = 0x7f080104;
    }

    public static final class id {
        private id() {}
        public static int bandLeft = 0x7f0a0052;
        public static int bandRight = 0x7f0a0053;
        public static int bottomBar = 0x7f0a005a;
        public static int btnAll = 0x7f0a005c;
        public static int btnAssignStream = 0x7f0a005d;
        public static int btnBack = 0x7f0a005e;
        public static int btnDel = 0x7f0a005f;
        public static int btnDiscover = 0x7f0a0060;
        public static int btnExit = 0x7f0a0061;
        public static int btnFiles = 0x7f0a0062;
        public static int btnFree = 0x7f0a0063;
        public static int btnRec = 0x7f0a0064;
        public static int btnSave = 0x7f0a0065;
        public static int btnSettings = 0x7f0a0066;
        public static int btnUpdate = 0x7f0a0067;
        public static int cbSel = 0x7f0a006b;
        public static int chkBurn = 0x7f0a0075;
        public static int chkCos = 0x7f0a0076;
        public static int dot = 0x7f0a009d;
        public static int edtCode = 0x7f0a00ab;
        public static int edtDevice = 0x7f0a00ac;
        public static int edtPushUrl = 0x7f0a00ad;
        public static int edtPwd = 0x7f0a00ae;
        public static int empty = 0x7f0a00b1;
        public static int line1 = 0x7f0a0121;
        public static int line2 = 0x7f0a0122;
        public static int list = 0x7f0a0125;
        public static int llMatchInfo = 0x7f0a0128;
        public static int mainRow = 0x7f0a012a;
        public static int preview = 0x7f0a0198;
        public static int previewFrame = 0x7f0a0199;
        public static int rbFps20 = 0x7f0a019e;
        public static int rbFps30 = 0x7f0a019f;
        public static int rbLandscape = 0x7f0a01a0;
        public static int rbModeRecord = 0x7f0a01a1;
        public static int rbModeSemi = 0x7f0a01a2;
        public static int rbPortrait = 0x7f0a01a3;
        public static int rbRes1080 = 0x7f0a01a4;
        public static int rbRes720 = 0x7f0a01a5;
        public static int rgFps = 0x7f0a01a9;
        public static int rgMode = 0x7f0a01aa;
        public static int rgOrient = 0x7f0a01ab;
        public static int rgRes = 0x7f0a01ac;
        public static int spinnerChannel = 0x7f0a01d8;
        public static int spinnerCourt = 0x7f0a01d9;
        public static int statusBox = 0x7f0a01e9;
        public static int topBar = 0x7f0a0215;
        public static int tvMeta = 0x7f0a0223;
        public static int tvName = 0x7f0a0224;
        public static int txtCount = 0x7f0a0225;
        public static int txtMatch = 0x7f0a0226;
        public static int txtMatchPlayers = 0x7f0a0227;
        public static int txtMatchScore = 0x7f0a0228;
        public static int txtMatchTitle = 0x7f0a0229;
        public static int txtNextGame = 0x7f0a022a;
        public static int txtScore = 0x7f0a022b;
        public static int txtSel = 0x7f0a022c;
        public static int txtStat = 0x7f0a022d;
        public static int txtState = 0x7f0a022e;
        public static int txtStatus = 0x7f0a022f;
        public static int txtStream = 0x7f0a0230;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d001c;
        public static int activity_settings = 0x7f0d001d;
        public static int activity_video_list = 0x7f0d001e;
        public static int item_found_match = 0x7f0d003b;
        public static int item_spinner_court = 0x7f0d003c;
        public static int item_video = 0x7f0d003d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f12001c;
        public static int back = 0x7f12001f;
        public static int cancel = 0x7f12002d;
        public static int clear_all = 0x7f120031;
        public static int delete = 0x7f120034;
        public static int delete_hint = 0x7f120035;
        public static int delete_many_title = 0x7f120036;
        public static int delete_multi_hint = 0x7f120037;
        public static int delete_one = 0x7f120038;
        public static int deleted_n = 0x7f120039;
        public static int deleting = 0x7f12003a;
        public static int empty_media = 0x7f12003b;
        public static int fill_off = 0x7f120075;
        public static int fill_on = 0x7f120076;
        public static int filter_all = 0x7f120077;
        public static int filter_photo = 0x7f120078;
        public static int filter_video = 0x7f120079;
        public static int gallery = 0x7f12007a;
        public static int idle = 0x7f12007d;
        public static int last_rec = 0x7f12007f;
        public static int nothing_selected = 0x7f1200ed;
        public static int open = 0x7f1200ee;
        public static int pc_addr = 0x7f1200f4;
        public static int photo = 0x7f1200f5;
        public static int recording = 0x7f1200f6;
        public static int report = 0x7f1200f7;
        public static int rotate = 0x7f1200f8;
        public static int select = 0x7f1200fd;
        public static int select_all = 0x7f1200fe;
        public static int select_none = 0x7f1200ff;
        public static int selected_count = 0x7f120100;
        public static int settings = 0x7f120101;
        public static int start = 0x7f120104;
        public static int stop = 0x7f120106;
        public static int upload_all_confirm = 0x7f120107;
        public static int upload_gallery_confirm = 0x7f120108;
        public static int upload_pc_addr_hint = 0x7f120109;
        public static int upload_pc_addr_saved = 0x7f12010a;
        public static int upload_pc_addr_title = 0x7f12010b;
        public static int upload_pc_confirm = 0x7f12010c;
        public static int upload_pc_empty = 0x7f12010d;
        public static int upload_pc_fail = 0x7f12010e;
        public static int upload_pc_finding = 0x7f12010f;
        public static int upload_pc_noaddr = 0x7f120110;
        public static int upload_pc_notfound = 0x7f120111;
        public static int upload_pc_progress = 0x7f120112;
        public static int upload_pc_success = 0x7f120113;
        public static int upload_to_pc = 0x7f120114;
        public static int videos = 0x7f120115;
    }

    public static final class style {
        private style() {}
        public static int Chip = 0x7f130122;
        public static int DialogButton = 0x7f130123;
        public static int SectionLabel = 0x7f130177;
        public static int Theme_MultiCam = 0x7f13029c;
        public static int Theme_MultiCam_Dialog = 0x7f13029d;
        public static int Theme_MultiCam_LightField = 0x7f13029e;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f150000;
    }
}
