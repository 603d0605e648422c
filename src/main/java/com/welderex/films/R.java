package com.welderex.films;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int slide_in_right = 2130772014;

        private anim() {
        }
    }

    public static final class color {
        public static int accent_color = 2131099673;
        public static int active_tab_color = 2131099676;
        public static int background = 2131099679;
        public static int bg_dark = 2131099684;
        public static int black = 2131099685;
        public static int black_grey = 2131099686;
        public static int button_accent = 2131099697;
        public static int button_green = 2131099698;
        public static int button_primary = 2131099701;
        public static int card_dark = 2131099704;
        public static int colorAccent = 2131099709;
        public static int colorPrimary = 2131099710;
        public static int colorPrimaryDark = 2131099711;
        public static int dark_background = 2131099723;
        public static int dark_blue = 2131099724;
        public static int dark_gray = 2131099725;
        public static int error_color = 2131099770;
        public static int gray_dark = 2131099782;
        public static int gray_light = 2131099783;
        public static int gray_medium = 2131099784;
        public static int green_active = 2131099785;
        public static int hint_color = 2131099788;
        public static int light_blue = 2131099789;
        public static int light_gray = 2131099790;
        public static int progress_bg = 2131100457;
        public static int red_expired = 2131100458;
        public static int search_bar_bg = 2131100461;
        public static int statusBarColor = 2131100466;
        public static int tab_text_color = 2131100473;
        public static int white = 2131100477;
        public static int white_50 = 2131100478;
        public static int white_70 = 2131100479;

        private color() {
        }
    }

    public static final class drawable {
        public static int active_user_card_bg = 2131230840;
        public static int baseline_arrow_back_24 = 2131230843;
        public static int baseline_arrow_downward_24 = 2131230844;
        public static int baseline_close_24 = 2131230845;
        public static int baseline_emoji_emotions_24 = 2131230846;
        public static int baseline_play_arrow_24 = 2131230847;
        public static int baseline_search_24 = 2131230848;
        public static int baseline_skip_next_24 = 2131230849;
        public static int bg_card = 2131230850;
        public static int bg_edittext = 2131230851;
        public static int bg_gradient_dark = 2131230852;
        public static int bg_payment_option = 2131230853;
        public static int bg_success_banner = 2131230854;
        public static int button_black = 2131230863;
        public static int button_rounded_accent = 2131230864;
        public static int button_rounded_green = 2131230865;
        public static int button_rounded_primary = 2131230866;
        public static int button_state_animator = 2131230867;
        public static int cancaled = 2131230868;
        public static int complated = 2131230889;
        public static int controls_rewind = 2131230890;
        public static int controls_rewindcontrols_rewind = 2131230891;
        public static int cute_card_background = 2131230892;
        public static int ebir_logo = 2131230898;
        public static int edahab = 2131230899;
        public static int edittext_rounded_bg = 2131230900;
        public static int error = 2131230901;
        public static int evc = 2131230902;
        public static int exo_controls_fastforward = 2131230903;
        public static int exo_controls_next = 2131230904;
        public static int exo_controls_play = 2131230905;
        public static int exo_controls_previous = 2131230906;
        public static int exo_controls_rewind = 2131230907;
        public static int exo_controls_swing = 2131230908;
        public static int expired_user_card_bg = 2131230990;
        public static int fo = 2131231240;
        public static int golis = 2131231241;
        public static int guest_background_gradient = 2131231244;
        public static int ic_account_circle = 2131231245;
        public static int ic_arrow_back = 2131231246;
        public static int ic_arrow_left = 2131231248;
        public static int ic_arrow_right = 2131231249;
        public static int ic_check_circle = 2131231257;
        public static int ic_close = 2131231261;
        public static int ic_download = 2131231262;
        public static int ic_download1 = 2131231263;
        public static int ic_launcher_background = 2131231265;
        public static int ic_launcher_foreground = 2131231266;
        public static int ic_logo = 2131231267;
        public static int ic_microphone = 2131231271;
        public static int ic_notification = 2131231276;
        public static int ic_phone = 2131231278;
        public static int ic_premium = 2131231279;
        public static int ic_search = 2131231280;
        public static int ic_search_24dp = 2131231281;
        public static int ic_search_empty = 2131231283;
        public static int ic_soccer_ball = 2131231284;
        public static int ic_stat_onesignal_default = 2131231285;
        public static int logo_soomali_films = 2131231287;
        public static int method_selected_bg = 2131231309;
        public static int placeholder = 2131231361;
        public static int progress_horizontal = 2131231362;
        public static int rounded_background = 2131231363;
        public static int rounded_button = 2131231364;
        public static int sahal = 2131231365;
        public static int search_input_background = 2131231366;
        public static int search_input_bg = 2131231367;
        public static int shadow_bg = 2131231368;
        public static int waafi = 2131231372;
        public static int waiting = 2131231373;

        private drawable() {
        }
    }

    public static final class id {
        public static int app_header = 2131361943;
        public static int app_logo = 2131361944;
        public static int app_name = 2131361945;
        public static int audioControlView = 2131361949;
        public static int backButton = 2131361955;
        public static int btnDalbo = 2131361973;
        public static int btnEbir = 2131361974;
        public static int btnEdahab = 2131361975;
        public static int btnEvc = 2131361976;
        public static int btnLogin = 2131361977;
        public static int btnSahal = 2131361978;
        public static int btnWaafi = 2131361979;
        public static int btnZaad = 2131361980;
        public static int cancelDownloadButton = 2131361984;
        public static int cardEpisode = 2131361987;
        public static int cardProfile = 2131361988;
        public static int cardSeries = 2131361989;
        public static int card_view = 2131361991;
        public static int channel = 2131362001;
        public static int clearButton = 2131362006;
        public static int contentContainer = 2131362018;
        public static int continueWatchingButton = 2131362021;
        public static int continueWatchingContainer = 2131362022;
        public static int continueWatchingRecycler = 2131362023;
        public static int continueWatchingTitle = 2131362024;
        public static int countryCodePicker = 2131362030;
        public static int date = 2131362037;
        public static int deleteButton = 2131362043;
        public static int downloadList = 2131362059;
        public static int downloadPercent = 2131362060;
        public static int downloadProgressBar = 2131362061;
        public static int download_icon = 2131362062;
        public static int downloadingTitle = 2131362063;
        public static int editPhone = 2131362078;
        public static int edtTransactionNumber = 2131362082;
        public static int emptyState = 2131362085;
        public static int errorMessage = 2131362091;
        public static int errorState = 2131362092;
        public static int exactMatchHeader = 2131362094;
        public static int exo_compact_controls = 2131362104;
        public static int exo_download = 2131362109;
        public static int exo_time_layout = 2131362146;
        public static int formLayout = 2131362169;
        public static int header_left = 2131362182;
        public static int header_right = 2131362183;
        public static int imageView = 2131362199;
        public static int imgProfile = 2131362202;
        public static int imgStatus = 2131362203;
        public static int league_name = 2131362219;
        public static int loadingEpisodes = 2131362231;
        public static int loadingSpinner = 2131362232;
        public static int login_scroll = 2131362233;
        public static int main = 2131362235;
        public static int mainMoviesTitle = 2131362236;
        public static int match_time = 2131362241;
        public static int methodLayout = 2131362266;
        public static int movie_image = 2131362276;
        public static int movie_title = 2131362277;
        public static int movies_button = 2131362278;
        public static int notificationBar = 2131362318;
        public static int notification_icon = 2131362320;
        public static int partialMatchHeader = 2131362355;
        public static int phoneInputLayout = 2131362361;
        public static int planContainer = 2131362363;
        public static int planDetails = 2131362364;
        public static int planPriceBtn = 2131362365;
        public static int planTitle = 2131362366;
        public static int playerView = 2131362367;
        public static int progressBar = 2131362373;
        public static int progressIndicator = 2131362374;
        public static int rawResponseTextView = 2131362379;
        public static int recommendedRecycler = 2131362380;
        public static int recyclerEpisodes = 2131362382;
        public static int recyclerSeries = 2131362383;
        public static int recyclerView = 2131362384;
        public static int retryButton = 2131362387;
        public static int retryErrorButton = 2131362388;
        public static int searchContainer = 2131362409;
        public static int searchInput = 2131362410;
        public static int searchLayout = 2131362411;
        public static int searchProgressBar = 2131362412;
        public static int searchRecyclerView = 2131362413;
        public static int searchSeries = 2131362414;
        public static int search_icon = 2131362421;
        public static int seriesLogo = 2131362429;
        public static int seriesProgress = 2131362430;
        public static int seriesTitle = 2131362431;
        public static int seriesVideoLogo = 2131362432;
        public static int seriesVideoTitle = 2131362433;
        public static int seriesVideosLayout = 2131362434;
        public static int series_button = 2131362435;
        public static int skipHint = 2131362444;
        public static int sports_button = 2131362457;
        public static int statusLayout = 2131362472;
        public static int swipeRefreshLayout = 2131362480;
        public static int team1Name = 2131362495;
        public static int team1_logo = 2131362496;
        public static int team2Name = 2131362497;
        public static int team2_logo = 2131362498;
        public static int textSubtitle = 2131362505;
        public static int textTitle = 2131362506;
        public static int thumbImage = 2131362523;
        public static int titleText = 2131362527;
        public static int txtAccountStatus = 2131362544;
        public static int txtAudioLabel = 2131362545;
        public static int txtExpiryDate = 2131362546;
        public static int txtInstructions = 2131362547;
        public static int txtPhone = 2131362548;
        public static int txtPhoneNumber = 2131362549;
        public static int txtRemainingDays = 2131362550;
        public static int txtRenewHint = 2131362551;
        public static int txtRenewTitle = 2131362552;
        public static int txtRetrievedNumber = 2131362553;
        public static int txtRetrievedPlan = 2131362554;
        public static int txtRetrievedPrice = 2131362555;
        public static int txtStatus = 2131362556;
        public static int waafi = 2131362573;
        public static int waafiContainer = 2131362574;
        public static int watchedLabel = 2131362575;
        public static int watchedRecycler = 2131362576;
        public static int webView = 2131362577;

        private id() {
        }
    }

    public static final class layout {
        public static int active = 2131558428;
        public static int activity2_payment = 2131558429;
        public static int activity_auth = 2131558430;
        public static int activity_histro = 2131558431;
        public static int activity_main = 2131558432;
        public static int activity_main_series = 2131558433;
        public static int activity_payment = 2131558434;
        public static int activity_search = 2131558435;
        public static int activity_search_page = 2131558436;
        public static int activity_series_videos = 2131558437;
        public static int activity_sports = 2131558438;
        public static int custom_exo_controller = 2131558442;
        public static int expired = 2131558468;
        public static int guest = 2131558470;
        public static int header_layout = 2131558471;
        public static int item_downloaded_video = 2131558474;
        public static int item_downloading_video = 2131558475;
        public static int item_series = 2131558476;
        public static int item_series_video = 2131558477;
        public static int match_card = 2131558487;
        public static int movie_item = 2131558502;
        public static int subscription_card = 2131558554;
        public static int tokenplayer = 2131558556;
        public static int vdeoactivity = 2131558557;
        public static int video_down = 2131558558;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int wait = 2131820585;

        private raw() {
        }
    }

    public static final class string {
        public static int app = 2131886108;
        public static int app_name = 2131886109;
        public static int channel_icon_desc = 2131886124;
        public static int contact_icon = 2131886148;
        public static int gcm_defaultSenderId = 2131886212;
        public static int google_api_key = 2131886213;
        public static int google_app_id = 2131886214;
        public static int google_crash_reporting_api_key = 2131886215;
        public static int google_storage_bucket = 2131886216;
        public static int home_icon = 2131886218;
        public static int league_icon_desc = 2131886221;
        public static int project_id = 2131886337;
        public static int replay_icon = 2131886338;
        public static int team1_logo_desc = 2131886348;
        public static int team2_logo_desc = 2131886349;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppTheme_LightStatusBar = 2131951628;
        public static int Base_Theme_SomaliFilms = 2131951738;
        public static int ButtonText = 2131951906;
        public static int CustomExoTimeBar = 2131951910;
        public static int ShapeAppearance_MaterialComponents_MediumComponent = 2131952034;
        public static int Theme_MovieApp = 2131952286;
        public static int Theme_SomaliFilms = 2131952287;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;

        private xml() {
        }
    }
}
