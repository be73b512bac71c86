package com.sylato.tv;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int faid_1 = 0x7f01001c;
        public static int faid_2 = 0x7f01001d;
    }

    public static final class color {
        private color() {}

        public static int DoradoOro = 0x7f060000;
        public static int amarillo = 0x7f06001c;
        public static int black = 0x7f060023;
        public static int category_focused_color = 0x7f060032;
        public static int general_sylato = 0x7f060069;
        public static int ic_banner_background = 0x7f06006c;
        public static int ic_launcher_background = 0x7f06006d;
        public static int white = 0x7f060326;
    }

    public static final class dimen {
        private dimen() {}

        public static int exo_custom_progress_thumb_size = 0x7f070090;
        public static int pixel_20dp = 0x7f070353;
        public static int pixel_40dp = 0x7f070354;
    }

    public static final class drawable {
        private drawable() {}

        public static int aspect_ratio = 0x7f080077;
        public static int bg_gradient_soft = 0x7f08007a;
        public static int border = 0x7f08007b;
        public static int botton_rounded = 0x7f08007c;
        public static int botton_rounded_email = 0x7f08007d;
        public static int botton_rounded_negro = 0x7f08007e;
        public static int buttom_borde = 0x7f080087;
        public static int buttom_borde_google = 0x7f080088;
        public static int buttom_borde_peliculas2 = 0x7f080089;
        public static int buttom_red_select = 0x7f08008a;
        public static int buttom_serie = 0x7f08008b;
        public static int button_red = 0x7f08008c;
        public static int calendar_ic = 0x7f08008d;
        public static int card_view_bg = 0x7f08008e;
        public static int category_item_background = 0x7f08008f;
        public static int coin_dos = 0x7f080090;
        public static int degradado_1 = 0x7f080091;
        public static int degradado_2 = 0x7f080092;
        public static int degrado_1 = 0x7f080093;
        public static int degrado_2 = 0x7f080094;
        public static int hide = 0x7f0800e9;
        public static int ic_action_name = 0x7f0800ea;
        public static int ic_ads_back = 0x7f0800eb;
        public static int ic_ads_list_grilla = 0x7f0800ec;
        public static int ic_ads_next = 0x7f0800ed;
        public static int ic_adult = 0x7f0800ee;
        public static int ic_adult24 = 0x7f0800ef;
        public static int ic_banner = 0x7f0800f3;
        public static int ic_baseline_calendar_today_24 = 0x7f0800f4;
        public static int ic_baseline_date_range_24 = 0x7f0800f5;
        public static int ic_baseline_keyboard_arrow_right_24 = 0x7f0800f6;
        public static int ic_baseline_navigate_before_24 = 0x7f0800f7;
        public static int ic_cerrar_sesion = 0x7f0800fe;
        public static int ic_exit = 0x7f080104;
        public static int ic_hd = 0x7f080125;
        public static int ic_logo = 0x7f080127;
        public static int ic_outline_diamond_24 = 0x7f0801b8;
        public static int ic_search = 0x7f0801b9;
        public static int ic_settings = 0x7f0801bb;
        public static int ic_simbolo = 0x7f0801bc;
        public static int ic_stat_name = 0x7f0801bd;
        public static int ic_streax = 0x7f0801be;
        public static int ic_streax2 = 0x7f0801bf;
        public static int ic_whatsapp = 0x7f0801c9;
        public static int icon_adelante = 0x7f0801ca;
        public static int icon_ajustar = 0x7f0801cb;
        public static int icon_atras = 0x7f0801cc;
        public static int icon_expandir = 0x7f0801cd;
        public static int icon_pause = 0x7f0801ce;
        public static int icon_series = 0x7f0801cf;
        public static int icon_volver = 0x7f0801d0;
        public static int layout_drawable_1 = 0x7f0801d2;
        public static int mail2 = 0x7f0801de;
        public static int no_camera = 0x7f08022d;
        public static int pass = 0x7f08023b;
        public static int pelicula_background = 0x7f08023c;
        public static int peliculas_selector = 0x7f08023d;
        public static int redondo = 0x7f08023e;
        public static int rounded_image_background = 0x7f08023f;
        public static int row = 0x7f080240;
        public static int selector_focusable = 0x7f080241;
        public static int show = 0x7f080242;
        public static int simbolo = 0x7f080243;
        public static int telefono = 0x7f080244;
        public static int televisor = 0x7f080245;
        public static int text_border = 0x7f080247;
    }

    public static final class font {
        private font() {}

        public static int bariol_bold = 0x7f090000;
        public static int nunito_bold = 0x7f090001;
    }

    public static final class id {
        private id() {}

        public static int MovieIcon = 0x7f0a0006;
        public static int MovieRecyclerView = 0x7f0a0007;
        public static int MovieTitle = 0x7f0a0008;
        public static int TVRecyclerView = 0x7f0a0011;
        public static int TVTitle = 0x7f0a0012;
        public static int VolverAtras = 0x7f0a0013;
        public static int anterior_canal_button = 0x7f0a0056;
        public static int app_bar = 0x7f0a0059;
        public static int app_bar2 = 0x7f0a005a;
        public static int booton_cerrar = 0x7f0a006a;
        public static int bottomSheetContainer = 0x7f0a006c;
        public static int btnCancelar = 0x7f0a0071;
        public static int btnChangeResizeMode = 0x7f0a0072;
        public static int btnShow = 0x7f0a0073;
        public static int btn_datos_vacios = 0x7f0a0074;
        public static int btn_maximo_user = 0x7f0a0075;
        public static int btn_user_incorrecto = 0x7f0a0076;
        public static int btncambiopin = 0x7f0a0077;
        public static int btnsalir = 0x7f0a0078;
        public static int btnsaliruser = 0x7f0a0079;
        public static int btnsaliruser2 = 0x7f0a007a;
        public static int button2 = 0x7f0a007b;
        public static int cambiapin = 0x7f0a007f;
        public static int cambiar_canal_button = 0x7f0a0080;
        public static int categoryTitle3 = 0x7f0a0084;
        public static int channelIcon = 0x7f0a008d;
        public static int channelRecyclerView3 = 0x7f0a008e;
        public static int channelTitle = 0x7f0a008f;
        public static int control_overlay = 0x7f0a00a2;
        public static int controls_root = 0x7f0a00a3;
        public static int d = 0x7f0a00ac;
        public static int enterProgressBar = 0x7f0a00d8;
        public static int episodeIcon = 0x7f0a00d9;
        public static int episodeRecyclerView = 0x7f0a00da;
        public static int episodeTitle = 0x7f0a00db;
        public static int exo_ffwd = 0x7f0a00ee;
        public static int exo_rew = 0x7f0a0102;
        public static int exo_track_selection_view = 0x7f0a010d;
        public static int fechaVencimiento = 0x7f0a0112;
        public static int fecha_vencimiento = 0x7f0a0113;
        public static int idEnterCode = 0x7f0a013a;
        public static int idEnterCode2 = 0x7f0a013b;
        public static int imageSettings = 0x7f0a0140;
        public static int imageView = 0x7f0a0141;
        public static int imageView4 = 0x7f0a0142;
        public static int linearLayoutVencimiento = 0x7f0a0156;
        public static int listViewChannels = 0x7f0a0158;
        public static int list_canales_button = 0x7f0a0159;
        public static int list_item_bar = 0x7f0a015b;
        public static int ll_phone = 0x7f0a015c;
        public static int ll_tv = 0x7f0a015d;
        public static int notice = 0x7f0a01e8;
        public static int pass = 0x7f0a0207;
        public static int plan = 0x7f0a020e;
        public static int player_view = 0x7f0a020f;
        public static int poster_ico = 0x7f0a0213;
        public static int relativeLayout = 0x7f0a021a;
        public static int root = 0x7f0a0221;
        public static int salir = 0x7f0a0224;
        public static int searchButton = 0x7f0a022f;
        public static int searchButton2 = 0x7f0a0230;
        public static int searchEditText = 0x7f0a0231;
        public static int searchRecyclerView = 0x7f0a0232;
        public static int select_tracks_button = 0x7f0a023e;
        public static int serieTitle = 0x7f0a0241;
        public static int splashtext2 = 0x7f0a0254;
        public static int tab_layout = 0x7f0a026d;
        public static int textInputVersion = 0x7f0a027e;
        public static int textViewVersion = 0x7f0a0283;
        public static int title_in_player = 0x7f0a0291;
        public static int toolbar = 0x7f0a0294;
        public static int toolbar_layout2 = 0x7f0a0295;
        public static int track_selection_dialog_cancel_button = 0x7f0a0299;
        public static int track_selection_dialog_ok_button = 0x7f0a029a;
        public static int track_selection_dialog_tab_layout = 0x7f0a029b;
        public static int track_selection_dialog_view_pager = 0x7f0a029c;
        public static int usuario = 0x7f0a02ad;
        public static int view_pager = 0x7f0a02b2;
        public static int volverAjustes = 0x7f0a02bb;
    }

    public static final class layout {
        private layout() {}

        public static int activity_expiro_user = 0x7f0d001c;
        public static int activity_login = 0x7f0d001d;
        public static int activity_main = 0x7f0d001e;
        public static int activity_player = 0x7f0d001f;
        public static int activity_selection = 0x7f0d0020;
        public static int activity_settings = 0x7f0d0021;
        public static int activity_splash = 0x7f0d0022;
        public static int custom_dialog_layout = 0x7f0d0024;
        public static int custom_list_channel = 0x7f0d0025;
        public static int dialog_cerrar_sesion = 0x7f0d0035;
        public static int dialog_datos_vacios = 0x7f0d0036;
        public static int dialog_pin = 0x7f0d0037;
        public static int dialog_pin_cambiar = 0x7f0d0038;
        public static int dialog_user_incorrecto = 0x7f0d0039;
        public static int dialog_user_maximo = 0x7f0d003a;
        public static int dialog_usuario_bug = 0x7f0d003b;
        public static int dialog_usuario_off = 0x7f0d003c;
        public static int exo_track_selection_dialog = 0x7f0d0047;
        public static int fragment_search = 0x7f0d0048;
        public static int item_episode = 0x7f0d004b;
        public static int item_movie = 0x7f0d004c;
        public static int item_movie_phone = 0x7f0d004d;
        public static int item_serie = 0x7f0d004e;
        public static int item_serie_phone = 0x7f0d004f;
        public static int item_tv = 0x7f0d0050;
        public static int item_tv_phone = 0x7f0d0051;
        public static int item_view_pager = 0x7f0d0052;
        public static int login_screen = 0x7f0d0053;
        public static int player_view = 0x7f0d00a5;
        public static int popup_episode_list = 0x7f0d00a6;
        public static int track_selection_dialog = 0x7f0d00ab;
        public static int vista_movie = 0x7f0d00ac;
        public static int vista_series = 0x7f0d00ad;
        public static int vista_tv = 0x7f0d00ae;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;
        public static int exo_track_selection_title_audio = 0x7f11005e;
        public static int exo_track_selection_title_text = 0x7f11005f;
        public static int exo_track_selection_title_video = 0x7f110060;
        public static int maximo_usuarios = 0x7f110093;
        public static int new_expiro_user_description = 0x7f1100f4;
        public static int new_expiro_user_titulo = 0x7f1100f5;
        public static int nombre_app = 0x7f1100f6;
        public static int select_quality = 0x7f110100;
        public static int user_datos_vacios = 0x7f110104;
        public static int user_incorrecto = 0x7f110105;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f12000b;
        public static int Base_Theme_AppTV = 0x7f12005a;
        public static int CustomTheme = 0x7f120124;
        public static int DialogStyle = 0x7f120125;
        public static int MySweetAlertDialogStyle = 0x7f12015a;
        public static int PlayerTheme = 0x7f120169;
        public static int Theme_AppTV = 0x7f120255;
        public static int TrackSelectionDialogThemeOverlay = 0x7f120321;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
    }
}
