package top.norrafen.player;

public final class R {
    private R() {}

    public static final class id {
        public static int rvPage           = 2131231163;
        public static int miniPlayer        = 2131231057;
        public static int tabAll            = 2131231231;
        public static int tabArtist         = 2131231232;
        public static int tabAlbum          = 2131231230;
        public static int tabFav            = 2131231234;
        public static int btnQueue          = 2131230847;
        public static int btnFolders        = 2131230829;
        public static int btnSettings       = 2131230850;
        public static int tabComputer       = 2131231233;
        public static int tabOnline         = 2131231238;
        public static int btnLegacyLogin    = 2131230832;
        public static int homePager         = 2131230980;
        public static int tabRow            = 2131231240;
        public static int tabFolder         = 2131231235;
        public static int tabPlaylist       = 2131231239;
        public static int btnSearch         = 2131230849;
        public static int btnMore           = 2131230838;
        public static int tabIndicator      = 2131231236;
        public static int indAll            = 2131230993;
        public static int indArtist         = 2131230994;
        public static int indAlbum          = 2131230992;
        public static int indFolder         = 2131230995;
        public static int tvTabAll          = 2131231324;
        public static int tvTabArtist       = 2131231325;
        public static int tvTabAlbum        = 2131231323;
        public static int tvTabFolder       = 2131231326;

        public static int tvUsername        = 2131231329;
        public static int tvCredits         = 2131231294;
        public static int tvQishui          = 2131231314;
        public static int btnTopUp          = 2131230853;
        public static int btnLogout         = 2131230835;
        public static int btnLogin          = 2131230834;
        public static int btnGoogle         = 2131230830;
        public static int tvGroupTitle      = 2131231302;

        public static int etUsername        = 2131230946;
        public static int etPassword        = 2131230943;
        public static int btnBack           = 2131230821;
        public static int btnSmb            = 2131230851;
        public static int btnPrivacy        = 2131230846;

        public static int webView           = 2131231346;

        public static int btnPlay           = 2131230842;
        public static int btnPrev           = 2131230845;
        public static int btnNext           = 2131230841;
        public static int ivMiniCover       = 2131231006;
        public static int topBar            = 2131231276;
        public static int tvSubtitle        = 2131231322;
        public static int cvCover           = 2131230895;
        public static int discRot           = 2131230917;
        public static int ivCover           = 2131231004;
        public static int tvDiscNum         = 2131231296;
        public static int tvDiscSub         = 2131231297;
        public static int seekBar           = 2131231187;
        public static int tvPosition        = 2131231313;
        public static int tvDuration        = 2131231298;
        public static int controlRow        = 2131230886;
        public static int btnRepeat         = 2131230848;
        public static int btnFavorite       = 2131230828;
        public static int discLabel         = 2131230916;
        public static int pbMini            = 2131231136;

        public static int tvLoginStatus     = 2131231305;

        public static int etPlaylistName    = 2131230944;
        public static int btnPlayAll        = 2131230843;
        public static int tvOrigin          = 2131231308;

        public static int tvBalance         = 2131231293;
        public static int btnCreditHistory  = 2131230824;
        public static int rootCard          = 2131231159;

        public static int tvVersion         = 2131231331;

        public static int btnLocalCover     = 2131230833;
        public static int tvAddCoverTitle   = 2131231291;
        public static int tvAddCoverFooter  = 2131231290;
        public static int btnCloudCover     = 2131230822;

        public static int infoRows          = 2131230998;

        public static int btnCover          = 2131230823;

        public static int btnPlaylistMore   = 2131230844;

        public static int tvEmpty           = 2131231299;

        public static int rvRecords        = 2131231165;

        public static int ivRecent1        = 2131231008;
        public static int tvRecent1Title   = 2131231316;
        public static int tvRecent1Artist  = 2131231315;
        public static int recentCard1      = 2131231149;
        public static int ivRecent2        = 2131231009;
        public static int tvRecent2Title   = 2131231318;
        public static int tvRecent2Artist  = 2131231317;
        public static int recentCard2      = 2131231150;
        public static int ivRecent3        = 2131231010;
        public static int tvRecent3Title   = 2131231320;
        public static int tvRecent3Artist  = 2131231319;
        public static int recentCard3      = 2131231151;
        public static int btnMoreRecent    = 2131230839;

        public static int btnNewPlaylist   = 2131230840;
        public static int etSearch         = 2131230945;

        public static int btnFab           = 2131230827;

        public static int tvPageEmpty      = 2131231309;

        public static int btnStoragePerm  = 2131230852;

        public static int progressRow     = 2131231144;

        public static int tvKind   = 2131231303;
        public static int tvLabel  = 2131231304;

        public static int btnDeleteAccount  = 2131230825;
        public static int btnExpand         = 2131230826;
        public static int btnLanguage       = 2131230831;
        public static int btnMiniNext       = 2131230836;
        public static int btnMiniPlay       = 2131230837;
        public static int ivFolderIcon      = 2131231005;
        public static int ivPlaylistIcon    = 2131231007;
        public static int lyricsView        = 2131231024;
        public static int meta              = 2131231054;
        public static int rvFolderSongs     = 2131231162;
        public static int rvPlaylistSongs   = 2131231164;
        public static int searchRow         = 2131231176;
        public static int tvArtist          = 2131231292;
        public static int tvDelta           = 2131231295;
        public static int tvFolderCount     = 2131231300;
        public static int tvFolderName      = 2131231301;
        public static int tvMiniArtist      = 2131231306;
        public static int tvMiniTitle       = 2131231307;
        public static int tvPageTitle       = 2131231310;
        public static int tvPlaylistCount   = 2131231311;
        public static int tvPlaylistName    = 2131231312;
        public static int tvStatus          = 2131231321;
        public static int tvTime            = 2131231327;
        public static int tvTitle           = 2131231328;
        public static int tvValue           = 2131231330;

        private id() {}
    }

    public static final class drawable {
        public static int bg_bottom_panel          = 2131165306;
        public static int bg_chip                  = 2131165309;
        public static int bg_tab_active             = 2131165324;
        public static int bg_cover              = 2131165311;
        public static int bg_disc_label             = 2131165313;
        public static int bg_card_light            = 2131165308;
        public static int bg_search                 = 2131165322;
        public static int ic_back                   = 2131165364;
        public static int ic_refresh              = 2131165402;
        public static int ic_prev                   = 2131165400;
        public static int ic_repeat                 = 2131165403;
        public static int ic_music_note             = 2131165391;
        public static int ic_heart                  = 2131165376;
        public static int bg_tabs                   = 2131165325;

        public static int ic_folder                 = 2131165375;
        public static int ic_library               = 2131165380;
        public static int ic_settings               = 2131165407;
        public static int ic_plus                  = 2131165399;
        public static int ic_search                 = 2131165405;
        public static int feige_icon_120           = 2131165359;
        public static int ic_upload                 = 2131165408;
        public static int ic_home                   = 2131165378;

        public static int bg_banner                 = 2131165305;
        public static int bg_brand                  = 2131165307;
        public static int bg_circle_accent          = 2131165310;
        public static int bg_dialog_cover           = 2131165312;
        public static int bg_fab                    = 2131165314;
        public static int bg_input                  = 2131165315;
        public static int bg_mini                   = 2131165316;
        public static int bg_mini_player            = 2131165317;
        public static int bg_nav_selected           = 2131165318;
        public static int bg_pill                   = 2131165319;
        public static int bg_play_button            = 2131165320;
        public static int bg_player                 = 2131165321;
        public static int bg_sq_badge               = 2131165323;
        public static int feige_icon                = 2131165358;
        public static int ic_auto_awesome           = 2131165363;
        public static int ic_chevron_right          = 2131165371;
        public static int ic_edit                   = 2131165374;
        public static int ic_heart_filled           = 2131165377;
        public static int ic_logout                 = 2131165381;
        public static int ic_more                   = 2131165385;
        public static int ic_movie                  = 2131165386;
        public static int ic_next                   = 2131165392;
        public static int ic_pause                  = 2131165396;
        public static int ic_play                   = 2131165397;
        public static int ic_playlist               = 2131165398;
        public static int ic_queue                  = 2131165401;
        public static int ic_repeat_one             = 2131165404;

        private drawable() {}
    }

    public static final class color {
        public static int accent           = 2131034137;
        public static int accent_dark      = 2131034138;
        public static int accent_soft      = 2131034141;
        public static int text             = 2131034922;
        public static int text_dim         = 2131034923;
        public static int text_faint       = 2131034924;
        public static int bg               = 2131034148;
        public static int panel            = 2131034899;
        public static int panel_hi         = 2131034900;
        public static int stroke           = 2131034915;
        public static int lyric_current   = 2131034225;
        public static int lyric_dim       = 2131034226;
        public static int lyric_faint     = 2131034227;
        public static int lyric_karaoke_bottom = 2131034228;
        public static int ic_launcher_background = 2131034224;

        public static int p_bg        = 2131034889;
        public static int p_bg_top    = 2131034890;
        public static int p_elev      = 2131034893;
        public static int p_line      = 2131034897;
        public static int p_ink       = 2131034894;
        public static int p_ink2      = 2131034895;
        public static int p_ink3      = 2131034896;
        public static int p_accent    = 2131034886;
        public static int p_accent_deep = 2131034887;
        public static int p_accent_soft = 2131034888;
        public static int p_disc      = 2131034891;
        public static int p_mark      = 2131034898;
        public static int p_disc_label = 2131034892;

        public static int bg_banner_end   = 2131034149;
        public static int bg_banner_start = 2131034150;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name          = 2131755039;
        public static int privacy_policy    = 2131755268;
        public static int tab_all           = 2131755280;
        public static int tab_playlist      = 2131755285;
        public static int tab_folder        = 2131755283;
        public static int top_up            = 2131755286;
        public static int smb_share         = 2131755278;
        public static int settings          = 2131755275;
        public static int more              = 2131755197;
        public static int new_playlist      = 2131755260;
        public static int now_playing       = 2131755261;
        public static int folders           = 2131755134;
        public static int tab_online        = 2131755284;
        public static int fullscreen_lyrics = 2131755135;
        public static int manage_folders    = 2131755168;
        public static int legacy_login      = 2131755147;
        public static int recent_played    = 2131755270;
        public static int tab_computer     = 2131755281;
        public static int google_account   = 2131755137;
        public static int logout            = 2131755151;
        public static int delete_account   = 2131755101;
        public static int language          = 2131755146;
        public static int login_hint      = 2131755149;
        public static int login_sub        = 2131755150;
        public static int qishui_entry = 2131755269;

        public static int login_btn        = 2131755148;
        public static int hint_username    = 2131755141;
        public static int hint_password    = 2131755139;
        public static int hint_search       = 2131755140;
        public static int albums           = 2131755035;
        public static int play_all          = 2131755267;
        public static int artists          = 2131755041;
        public static int cd_back          = 2131755055;
        public static int ch_balance       = 2131755068;
        public static int cd_next          = 2131755061;
        public static int cd_play_pause    = 2131755062;
        public static int cd_loop          = 2131755059;
        public static int cd_queue         = 2131755064;
        public static int cd_collapse      = 2131755057;
        public static int cd_search        = 2131755066;
        public static int cd_more           = 2131755060;

        public static int credit_history = 2131755096;
        public static int credit_history_empty = 2131755097;
        public static int credit_history_failed = 2131755098;
        public static int ch_consume      = 2131755069;
        public static int ch_refund       = 2131755073;
        public static int ch_adjust       = 2131755067;
        public static int credits_zero     = 2131755099;

        public static int ch_lyric         = 2131755071;
        public static int ch_cover         = 2131755070;
        public static int ch_purchase      = 2131755072;

        public static int cd_scan        = 2131755065;
        public static int cd_fav         = 2131755058;

        public static int export_lyrics_cover = 2131755130;

        public static int unknown_group    = 2131755287;

        public static int version_text = 2131755288;

        public static int cd_prev          = 2131755063;

        public static int cd_close         = 2131755056;
        public static int gen_cover        = 2131755136;
        public static int home_slogan_1    = 2131755142;
        public static int home_slogan_2    = 2131755143;
        public static int tab_fav          = 2131755282;

        private string() {}
    }

    public static final class layout {
        public static int activity_main      = 2131427360;
        public static int activity_login          = 2131427358;

        public static int dialog_playlist_input    = 2131427383;
        public static int item_group_header       = 2131427388;
        public static int item_home_page          = 2131427390;
        public static int activity_player             = 2131427361;
        public static int item_home_header        = 2131427389;
        public static int activity_lyrics         = 2131427359;

        public static int item_credit_record = 2131427386;

        public static int activity_credit_history  = 2131427356;

        public static int activity_folder_detail   = 2131427357;
        public static int activity_playlist_detail = 2131427362;
        public static int activity_privacy         = 2131427363;
        public static int activity_settings        = 2131427364;
        public static int activity_song_info       = 2131427365;
        public static int dialog_add_cover         = 2131427382;
        public static int item_folder              = 2131427387;
        public static int item_playlist            = 2131427391;
        public static int item_song                = 2131427392;
        public static int item_song_info_row       = 2131427393;

        private layout() {}
    }

    public static final class style {
        public static int Theme_Feige = 2131821100;

        private style() {}
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951617;
    }
}
