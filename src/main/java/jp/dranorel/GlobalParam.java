/*
 * Holds app-wide constants and static helpers that tune phone and UI behaviour to the detected
 * handset, the carrier flag and the package type. setPhoneType matches Build.MODEL against a long
 * if/else chain. It returns an integer handset type and, as side effects, sets the private carrier
 * code and the network and WiMAX flags. The other handset predicates never call it again: they
 * read the type back through getPhoneType and switch on the TYPE_ constants. A static initializer
 * picks MODEL, the analytics ID and the default theme from PackageUtils. Theme helpers resolve the
 * current style resource, which initParkKey and createParkKeys use to build the park-key grid. The
 * remaining methods choose screen orientation and the launcher activity from the package type,
 * settings and screen size.
 */
package jp.dranorel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;

import jp.garlerix.bmtclova.ClovaDialActivity;
import jp.obdafen.LiteMainActivity;
import jp.brariro.FavHotelMainActivity;
import jp.brariro.HotelMainActivity;
import jp.renvenor.AttendanceManagementActivity;
import jp.dranorel.activity.AlertDialogActivity;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.ui.ThemeListPreference;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.ui.MotMansionActivity;
import jp.dranorel.sipua.ui.MotMansionEntranceActivity;
import jp.dranorel.sipua.ui.DranoRel;
import jp.dranorel.sipua.ui.ParkKeyButton;
import jp.dranorel.sipua.ui.SmartMenuActivity;
import jp.raldatec.admissiontimeclock.activity.AdmissionTimeclockHomeActivity;
import jp.raldatec.preference.PreferenceUtils;
import jp.raldatec.ui.activity.ReceptionHomeActivity;
import jp.mirinor.activity.MiriNorHomeActivity;
import jp.melrinor.activity.MelriNorHome;

public class GlobalParam {
    private static final String TAG = "MOTP/GlobalParam";
    public static final String TOKEN_KEEPALIVE = "notoken";
    public static final String TOKEN_UNREGISTER = "unregister";
    public static final String TOKEN_INCOMING = "incoming";

    public static final String EXCEPT_PREF_NUMSTR = "#*";

    public static final String FREE_PROXY_ADDR = "";
    public static final String FREE_RECDIAL_NUM = "999600";
    /** ビデオ通話有効フラグ */
    public static final boolean IS_VIDEO_ENABLED    = true;
    /** ビデオ通話のログ用TAG */
    public static final String  VIDEO_TAG           = "MOT/Video";

    public static final String busy_suffix = "**486";
    public static final String deny_suffix = "**406";
    public static final String ignore_suffix = "**180";

    public static final int TYPE_ELSE = 0;
    // Sony
    public static final int TYPE_XPERIA = 0x12d;
    public static final int TYPE_XPERIA_ARC = 0x12e;
    public static final int TYPE_XPERIA_ACRO = 0x12f;
    public static final int TYPE_XPERIA_RAY = 0x131;
    public static final int TYPE_XPERIA_NX = 0x132;
    public static final int TYPE_XPERIA_ACROHD = 0x133;
    public static final int TYPE_XPERIA_SX = 0x135;
    public static final int TYPE_XPERIA_GX = 0x136;
    public static final int TYPE_XPERIA_MINI = 0x137;
    public static final int TYPE_XPERIA_AX = 0x138;
    public static final int TYPE_XPERIA_Z = 0x139;
    public static final int TYPE_XPERIA_VL = 0x13a;
    public static final int TYPE_XPERIA_A = 0x13b;
    public static final int TYPE_XPERIA_UL = 0x13c;
    public static final int TYPE_XPERIA_Z1 = 0x13d;
    public static final int TYPE_XPERIA_Z1F = 0x13e;
    public static final int TYPE_XPERIA_A2 = 0x142;    // SO-04F
    public static final int TYPE_XPERIA_Z2 = 0x141;
    public static final int TYPE_XPERIA_ZU = 0x13f;
    public static final int TYPE_SOL23 = 0x140;
    public static final int TYPE_XPERIA_Z3 = 0x143;
    public static final int TYPE_XPERIA_Z3COMPACT = 0x144;
    public static final int TYPE_XPERIA_Z4 = 0x145;    // SO-03G
    public static final int TYPE_XPERIA_A4 = 0x146;    // SO-04G
    public static final int TYPE_XPERIA_Z4_SOV31 = 0x147;   // SOV31
    public static final int TYPE_XPERIA_Z5 = 0x148; // SO-01H
    public static final int TYPE_XPERIA_Z5COMPACT = 0x149;
    public static final int TYPE_XPERIA_Z5_SOV32 = 0x14a; // SOV32
    public static final int TYPE_XPERIA_ACE_II= 0x14E; // SO-41B
    public static final int TYPE_XPERIA_5_II = 0x14e;
    // LG
    public static final int TYPE_LG_LU6800 = 0x25c;
    public static final int TYPE_OPTI_C = 0x259;
    public static final int TYPE_OPTI_B = 0x25a;
    public static final int TYPE_OPTI_LTE = 0x25b;
    public static final int TYPE_OPTI_P = 0x25d;
    public static final int TYPE_OPTI_I = 0x25e;
    public static final int TYPE_OPTI_V = 0x25f;
    public static final int TYPE_OPTI_LIFE = 0x260;
    public static final int TYPE_LG_G2 = 0x262;
    public static final int TYPE_OPTI_G = 0x261;
    public static final int TYPE_XPERIA_TAB_S = 0x17c;
    public static final int TYPE_XPERIA_TAB_SGP312 = 0x17d;
    public static final int TYPE_VEGA = 0x387;
    public static final int TYPE_VAIOPHONE = 0x14b;
    public static final int TYPE_XPERIA_XZS   = 0x14c;
    public static final int TYPE_XPERIA_XZ1   = 0x14d;

    public static final int TYPE_HTCEVO = 0x67;
    public static final int TYPE_ARIA = 0x66;
    public static final int TYPE_REGZA = 0x1f5;// T-01C
    public static final int TYPE_IS03 = 0x191;
    public static final int TYPE_IS04 = 0x1f6;
    public static final int TYPE_IS05 = 0x195;
    public static final int TYPE_IS11T = 0x1f7;// IS11T
    public static final int TYPE_REGZA_2 = 0x1f8;// T-01D
    public static final int TYPE_ARROWS_NX = 0x1f9;

    public static final int TYPE_LYNX = 0x192; // SH-03C
    public static final int TYPE_SH12C = 0x196;
    public static final int TYPE_SH13C = 0x19a;
    public static final int TYPE_SH06D = 0x19e;
    public static final int TYPE_SH10D = 0x1a5;
    public static final int TYPE_SH07D = 0x1a0;
    public static final int TYPE_SH02E = 0x1a6;
    public static final int TYPE_SH01F = 0x1aa;
    public static final int TYPE_SH08E = 0x1ab;
    public static final int TYPE_SH01G = 0x1b3;
    public static final int TYPE_SH03G = 0x1b4;
    public static final int TYPE_SH04G = 0x1b5;
    public static final int TYPE_SH51A = 0x1ba;
    public static final int TYPE_IS06 = 0x385;
    public static final int TYPE_IS11PT = 0x386;
    public static final int TYPE_GS02 = 0x326;
    public static final int TYPE_GS03 = 0x328;
    public static final int TYPE_GS01 = 0x579;

    public static final int TYPE_BLADE_V7MAX = 0x3eb; // for ZTE BLADE V0710
    public static final int TYPE_BLADE_V7LITE = 0x3ec; // for ZTE BLADE V0720
    public static final int TYPE_AXON7 = 0x3ed; // ZTE A2017G
    public static final int TYPE_003Z = 0x3e9; // for ZTE 003Z
    public static final int TYPE_009Z = 0x3ea; // for ZTE 009Z
    public static final int TYPE_INFOBAR = 0x197;
    public static final int TYPE_SH04F = 0x1ae;
    public static final int TYPE_302SH = 0x1b0;
    public static final int TYPE_IS11CA = 0x44d;
    public static final int TYPE_IS11SH = 0x198;
    public static final int TYPE_IS11S = 0x130;
    public static final int TYPE_003SH = 0x193;
    public static final int TYPE_005SH = 0x194;
    public static final int TYPE_006SH = 0x19c;
    public static final int TYPE_007SH = 0x19b;
    public static final int TYPE_009SH = 0x19d;
    public static final int TYPE_107SH = 0x1a4;
    public static final int TYPE_200SH = 0x1a7;
    public static final int TYPE_204SH = 0x1ac;
    public static final int TYPE_203SH = 0x1af;
    public static final int TYPE_303SH = 0x1b1;
    public static final int TYPE_305SH = 0x1b2;
    public static final int TYPE_502SH = 0x1b6;
    public static final int TYPE_506SH = 0x1b7;
    public static final int TYPE_SH_M06 = 0x1b8;
    public static final int TYPE_702SH = 0x1b9;

    public static final int TYPE_IS12S = 0x134;
    public static final int TYPE_SHL22 = 0x1a9;
    public static final int TYPE_SHL23 = 0x1ad;

    public static final int TYPE_P07C = 0x389;
    public static final int TYPE_P01D = 0x38a;
    public static final int TYPE_P04D = 0x38b;
    public static final int TYPE_ELUGA_V = 0x38c;
    public static final int TYPE_ELUGA_X = 0x38d;
    public static final int TYPE_LUMIX = 0x38e;
    public static final int TYPE_ELUGA_P = 0x38f;
    public static final int TYPE_ELUGA_PW = 0x390;

    public static final int TYPE_GALAXY_NEXUS = 0xcc;
    public static final int TYPE_STREAM_X = 0x32a;
    public static final int TYPE_IS12SH = 0x199; // IS12SH
    public static final int TYPE_IS13SH = 0x19f; // IS13SH
    public static final int TYPE_ISW16SH = 0x1a1; // ISW16SH
    public static final int TYPE_IS17SH = 0x1a2; // IS17SH
    public static final int TYPE_IS15SH = 0x1a3; // IS15SH
    public static final int TYPE_HTCJ = 0x69;
    public static final int TYPE_GALAXY = 0xc9;
    public static final int TYPE_DESIRE = 0x65;
    public static final int TYPE_GALAXY_NOTE = 0xce;
    public static final int TYPE_GALAXY_S3 = 0xcf;
    public static final int TYPE_GALAXY_TAB = 0xd0;
    public static final int TYPE_GALAXY_S3a = 0xd1;
    public static final int TYPE_GALAXY_NOTE2 = 0xd2;
    public static final int TYPE_GALAXY_S3P = 0xd3;
    public static final int TYPE_GALAXY_S4 = 0xd4;
    public static final int TYPE_GALAXY_J = 0xd5;
    public static final int TYPE_GALAXY_S5 = 0xd6; // SC-04F
    public static final int TYPE_GALAXY_S5_ACTIVE = 0xd7;
    public static final int TYPE_GALAXY_S6 = 0xd8;
    public static final int TYPE_GALAXY_NOTE_EDGE = 0xd9;
    public static final int TYPE_GALAXY_S7 = 0xda;
    public static final int TYPE_GALAXY_S8 = 0xdb;
    public static final int TYPE_SH06E = 0x1a8;
    public static final int TYPE_HTCJ_HTL21 = 0x6a;
    public static final int TYPE_HTCJ_HTV31 = 0x6c;
    public static final int TYPE_HTCJ_ONE = 0x6b;
    public static final int TYPE_ISW11K = 0x641; // ISW11K
    public static final int TYPE_DIGNO_DUAL = 0x642;
    public static final int TYPE_DIGNO_DUAL2 = 0x643;
    public static final int TYPE_CLOVA_ALFRED = 0x8fd;
    public static final int TYPE_IDEOS_X5 = 0x323;
    public static final int TYPE_S41HW = 0x324;
    public static final int TYPE_S42HW = 0x325;
    public static final int TYPE_007HW = 0x327;
    public static final int TYPE_201HW = 0x329;
    public static final int TYPE_ASCEND = 0x32b;
    public static final int TYPE_G6L22 = 0x32C;
    public static final int TYPE_MEDIAS = 0x2bd;
    public static final int TYPE_MEDIAS_WP = 0x2be;
    public static final int TYPE_MEDIAS_PP = 0x2bf;
    public static final int TYPE_MEDIAS_LTE = 0x2c0;
    public static final int TYPE_MEDIAS_X = 0x2c1;
    public static final int TYPE_MEDIAS_U = 0x2c2;
    public static final int TYPE_MEDIAS_ES = 0x2c3;
    public static final int TYPE_F12C = 0x4b1;
    public static final int TYPE_F05D = 0x4b2;
    public static final int TYPE_F07D = 0x4b3;
    public static final int TYPE_F10D = 0x4b4;
    public static final int TYPE_F11D = 0x4b5;
    public static final int TYPE_F12D = 0x4b6;
    public static final int TYPE_F04E = 0x4b7;
    public static final int TYPE_F02E = 0x4b8;
    public static final int TYPE_F06E = 0x4b9;
    public static final int TYPE_F04F = 0x4ba;
    public static final int TYPE_F06F = 0x4bc;
    public static final int TYPE_M305 = 0x4bd;
    public static final int TYPE_M02 = 0x4be;
    public static final int TYPE_M03 = 0x4bf;
    public static final int TYPE_M357 = 0x4c0;
    public static final int TYPE_DROID2 = 0x515;
    public static final int TYPE_EIS01PT = 0x5dd;
    public static final int TYPE_NEXUS_5 = 0x776;
    public static final int TYPE_PIXEL_3 = 0x777;
    public static final int TYPE_PIXEL_4A = 0x778;
    public static final int TYPE_ICONIATAB = 0x7d1;
    public static final int TYPE_FT132A = 0x835;
    public static final int TYPE_FT142A = 0x836;
    public static final int TYPE_FT151A = 0x837;
    public static final int TYPE_FTJ152A = 0x838;
    public static final int TYPE_FTJ152B = 0x839;
    public static final int TYPE_FTJ162D = 0x83a;
    public static final int TYPE_TA2CA41R3 = 0x709;
    public static final int TYPE_CPD02 = 0x6a5; // for covia_CP-D02
    public static final int TYPE_CAL21 = 0x44e;
    public static final int TYPE_ZENFONE2_LASER = 0x899;
    public static final int TYPE_CPF03A = 0x6a6;
    public static final int TYPE_CPF40S = 0x6a7;
    public static final int TYPE_CPF50AK = 0x6a8;
    public static final int TYPE_IS12M = 0x518;
    public static final int TYPE_404KC = 0x645;
    public static final int TYPE_SKT01 = 0x646;
    public static final int TYPE_KYV35 = 0x647;
    public static final int TYPE_503KC = 0x648;
    public static final int TYPE_KYV38 = 0x64a;
    public static final int TYPE_KYV37 = 0x649;
    public static final int TYPE_KYY21 = 0x644;
    public static final int TYPE_ISW11M = 0x516;
    public static final int TYPE_LT_H0310A = 0x8fd;
    public static final int TYPE_ZENFONE3 = 0x89a;
    public static final int TYPE_ZENFONE3_MAX = 0x89b;
    public static final int TYPE_ZENFONE5 = 0x89c;

    /**
     * Threshold in milliseconds used by isIgnoreBackKeyLongPressEvent. A back-key event is ignored
     * when its event time minus its down time exceeds this value.
     */
    private static final int BACK_ENABLE_TIME = 700;

    /**
     * Fixed at 2, so getFirmType always returns 2 and isFirmType is true only for 2. That is also
     * the value of FIRM_DEFAULT_V3.
     */
    private static final int FIRM_TYPE = 2;
    public static final int APN_SPMODE = -1;
    public static final int APN_INVALID_EMB = -2;
    public static final String SPMODE_APN = "spmode.ne.jp";
    public static final String EMB_VALID_APN = "emb.ne.jp";
    public static final String MOPERA_APN = "mpr2.bizho.net";
    public static final boolean PTIME_FLG = true;
    /**
     * MODEL, GOOGLE_ANALYTICS_ID and DEFAULT_THEME are public mutable statics. They are first
     * written by the static block below, based on the package type.
     */
    public static String MODEL;
    public static String GOOGLE_ANALYTICS_ID;
    /**
     * Stays null after class loading for the DRANOREL_LAND and default package types. Read it
     * through getDefaultThemeName, which substitutes "Blue" on first use, rather than reading the
     * field directly.
     */
    public static String DEFAULT_THEME;

    // パッケージ種別ごとのモデル名・既定テーマ
    static {
        // Runs once when the class loads, so PackageUtils must already report the package type by
        // then. DRANOREL_LAND and the default branch set no DEFAULT_THEME; getDefaultThemeName
        // fills it in on first use.
        switch (PackageUtils.getPackageType()) {
            case DRANOREL_LAND:
                MODEL = "DL6";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case OEM_ISLENET:
                MODEL = "I6";
                DEFAULT_THEME = "IsleNet";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case OEM_TAYORERU:
                MODEL = "T6";
                DEFAULT_THEME = "Tayoreru";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case OEM_ADJUST_ONE:
                MODEL = "AD1";
                DEFAULT_THEME = "AdjustOne";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case OEM_MEGA:
                MODEL = "SPICA";
                DEFAULT_THEME = "Mega";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case OEM_BELLTECHNOS:
                MODEL = "OP";
                DEFAULT_THEME = "BellTechnos";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case OEM_ALEXON:
                MODEL = "BS";
                DEFAULT_THEME = "Alexon";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case OEM_BMT_CLOVA:
                MODEL = "CLV";
                DEFAULT_THEME = "Clova";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case OEM_ZLINK:
                MODEL = "ZL";
                DEFAULT_THEME = "Zlink";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case RESERVE_CHECK:
                MODEL = "RCK1";
                DEFAULT_THEME = "MelriNor";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case BOOTH_IN:
                MODEL = "RCK2";
                DEFAULT_THEME = "BoothIn";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case OEM_REBITA:
                MODEL = "RCK3";
                DEFAULT_THEME = "ReBITA";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case OEM_LIBPORT:
                MODEL = "RCK4";
                DEFAULT_THEME = "Libport";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case OEM_KAWATA:
                MODEL = "RCK5";
                DEFAULT_THEME = "Kawata";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case OEM_TREEBASE:
                MODEL = "RCK6";
                DEFAULT_THEME = "TreeBase";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case MY_SEMINAR:
                MODEL = "MS1";
                DEFAULT_THEME = "MiriNor";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case MOT_ENTRANCE:
                MODEL = "ME1";
                DEFAULT_THEME = "Mansion01";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case MOT_ENTRANCE_CLIENT:
                MODEL = "MM1";
                DEFAULT_THEME = "Mansion01";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case MOT_RECEPTION:
                MODEL = "MR1";
                DEFAULT_THEME = "RaldaTec";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case BRARIRO:
                MODEL = "HP8";
                DEFAULT_THEME = "Brariro";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case BRARIRO_LITE:
                MODEL = "HP9";
                DEFAULT_THEME = "BrariroLite";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            case OEM_FAVHOTEL:
                MODEL = "FAV1";
                DEFAULT_THEME = "FavHotel";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
            default:
                MODEL = "D6";
                GOOGLE_ANALYTICS_ID = "UA-00000000-0";
                break;
        }
    }

    /**
     * Evaluated once, when the class initializes and after the static block above has run. It is
     * 12 if either the park-key or line-key setting is on at that moment, otherwise 0. Changing
     * those settings later does not change it within the same process. createParkKeys only has 12
     * background attributes, so any other non-zero value would overrun that array.
     */
    public static final int KEY_COUNT = ((MotSettings.Phone.useParkKey() || MotSettings.Phone.useLineKey())) ? 12 : 0;
    public static final int ITSP_DOCOMO = 1;
    public static final int ITSP_AU = 2;
    public static final int ITSP_SOFTBANK = 3;
    public static final int FIRM_DEFAULT_V3 = 2;

    public static final String MOT_MANSION_SERVER = "https://mansion.server.example:4443";

    /**
     * Carrier code written only by setPhoneType and compared only by isItspType. Before
     * setPhoneType runs it holds 0, which matches none of ITSP_DOCOMO, ITSP_AU or ITSP_SOFTBANK,
     * so every isItspType call is false until then.
     */
    private static int ITSP_TYPE;
    private static  final boolean useCentrex = false;
    private static  final String centrexServer = null;
    private static  final int centrexExtNumLen = 4;

    public static String APP_NAME = null;
    /**
     * Pixel size cached by getScreenSize. Zero means not yet measured, and isScreenSize uses that
     * to trigger the lookup lazily.
     */
    public static int SCREEN_WIDTH = 0;
    public static int SCREEN_HEIGHT = 0;
    /**
     * Set to true only inside setPhoneType branches and never set back to false there. Once any
     * call has set it, it stays true for the rest of the process.
     */
    public static boolean ENABLED_WIMAX = false;
    /**
     * Exposed through enableConnAct. setPhoneType assigns it only in some branches and does not
     * reset it first. A model whose branch leaves it untouched keeps whatever value was already
     * there, false unless an earlier call changed it.
     */
    private static boolean NET_TYPE = false;

    /**
     * Chooses notification-based incoming-call handling purely by API level: true on Android 10
     * (API 29) and above, false below, whatever the handset type.
     */
    public final static boolean useIncomingNotification() {
        boolean useNotification = false;
        if (Build.VERSION.SDK_INT >= 29) {
            useNotification = true;
        }
        return useNotification;
    }

    /**
     * Maps Build.MODEL to one TYPE_ constant through an ordered if/else chain, and sets the
     * carrier code and network flags as side effects. The first matching branch wins. Several
     * branches use contains rather than equals, so moving a branch can change which type a model
     * gets. Unknown models return TYPE_ELSE. For example, "SOV31" returns TYPE_XPERIA_Z4_SOV31,
     * sets NET_TYPE false and sets the carrier to AU.
     */
    static int setPhoneType() {
        // Resets the carrier to DOCOMO on every call before any matching. Branches that do not set
        // ITSP_TYPE therefore count as DOCOMO, and a null model also leaves DOCOMO in place.
        ITSP_TYPE = ITSP_DOCOMO;
        // A null model skips all matching and the log line, returning TYPE_ELSE with the carrier
        // already reset to DOCOMO.
        if (Build.MODEL == null) {

            return TYPE_ELSE;
        }
        int mtype = TYPE_ELSE;
        if (Build.MODEL.equals("IS03")) {
            mtype = TYPE_IS03;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("IS04")) {
            mtype = TYPE_IS04;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("IS05")) {
            mtype = TYPE_IS05;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("IS06")) {
            mtype = TYPE_IS06;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("IS11PT")) {
            mtype = TYPE_IS11PT;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("PTL21")) {
            mtype = TYPE_VEGA;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.contains("SH-03C")) {
            mtype = TYPE_LYNX;
        } else if (Build.MODEL.equals("SH-12C")) {
            mtype = TYPE_SH12C;
        } else if (Build.MODEL.equals("SH-13C")) {
            mtype = TYPE_SH13C;
        } else if (Build.MODEL.equals("SH-07D")) {
            mtype = TYPE_SH07D;
        } else if (Build.MODEL.equals("SH-10D")) {
            mtype = TYPE_SH10D;
        } else if (Build.MODEL.equals("SH-06D")) {
            mtype = TYPE_SH06D;
        } else if (Build.MODEL.equals("SH-06E")) {
            mtype = TYPE_SH06E;
        } else if (Build.MODEL.equals("SH-08E")) {
            mtype = TYPE_SH08E;
        } else if (Build.MODEL.equals("SH-04F")) {
            mtype = TYPE_SH04F;
        } else if (Build.MODEL.equals("SH-02E")) {
            mtype = TYPE_SH02E;
        } else if (Build.MODEL.equals("SH-01F")) {
            mtype = TYPE_SH01F;
        } else if (Build.MODEL.equals("SH-01G")) {
            mtype = TYPE_SH01G;
        } else if (Build.MODEL.equals("SH-03G")) {
            mtype = TYPE_SH03G;
        } else if (Build.MODEL.equals("SH-04G")) {
            mtype = TYPE_SH04G;
        } else if (Build.MODEL.equals("SBM203SH")) {
            mtype = TYPE_203SH;
            // Only the branches that assign NET_TYPE change it, as with this run of assignments to
            // false. Branches without the assignment leave the previous value as it was.
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SBM302SH")) {
            mtype = TYPE_302SH;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SBM303SH")) {
            mtype = TYPE_303SH;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("305SH")) {
            mtype = TYPE_305SH;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("502SH")) {
            mtype = TYPE_502SH;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("506SH")) {
            mtype = TYPE_506SH;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SH-M06")) {
            mtype = TYPE_SH_M06;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("702SH")) {
            mtype = TYPE_702SH;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SH-51A")) {
            mtype = TYPE_SH51A;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("IS13SH")) {
            mtype = TYPE_IS13SH;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("ISW16SH")) {
            // This is one of the branches that sets all three side effects. Besides the type, it
            // marks the network flag, the AU carrier and WiMAX as enabled.
            mtype = TYPE_ISW16SH;
            NET_TYPE = true;
            ITSP_TYPE = ITSP_AU;
            ENABLED_WIMAX = true;
        } else if (Build.MODEL.equals("IS17SH")) {
            mtype = TYPE_IS17SH;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("IS15SH")) {
            mtype = TYPE_IS15SH;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("SHL22")) {
            mtype = TYPE_SHL22;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("SHL23")) {
            mtype = TYPE_SHL23;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.contains("SO-01B")) {
            mtype = TYPE_XPERIA;
        } else if (Build.MODEL.contains("SO-01C")) {
            mtype = TYPE_XPERIA_ARC;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-02C")) {
            mtype = TYPE_XPERIA_ACRO;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-03C") || Build.MODEL.equals("ST18i")) {
            // Two different model strings share one type here, so code that checks TYPE_XPERIA_RAY
            // cannot tell them apart.
            mtype = TYPE_XPERIA_RAY;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-02D")) {
            mtype = TYPE_XPERIA_NX;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-03D")) {
            mtype = TYPE_XPERIA_ACROHD;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-05D")) {
            mtype = TYPE_XPERIA_SX;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-04D")) {
            mtype = TYPE_XPERIA_GX;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-01E")) {
            mtype = TYPE_XPERIA_AX;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-02E")) {
            mtype = TYPE_XPERIA_Z;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-03F")) {
            mtype = TYPE_XPERIA_Z2;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-04E")) {
            mtype = TYPE_XPERIA_A;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-04F")) {
            mtype = TYPE_XPERIA_A2;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-01F")) {
            mtype = TYPE_XPERIA_Z1;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-02F")) {
            mtype = TYPE_XPERIA_Z1F;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-01G")) {
            mtype = TYPE_XPERIA_Z3;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-02G")) {
            mtype = TYPE_XPERIA_Z3COMPACT;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-03G")) {
            mtype = TYPE_XPERIA_Z4;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SOV31")) {
            mtype = TYPE_XPERIA_Z4_SOV31;
            NET_TYPE = false;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("SO-04G")) {
            mtype = TYPE_XPERIA_A4;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-01H")) {
            mtype = TYPE_XPERIA_Z5;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SO-02H")) {
            mtype = TYPE_XPERIA_Z5COMPACT;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SOV32")) {
            mtype = TYPE_XPERIA_Z5_SOV32;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("VPA051")) {
            mtype = TYPE_VAIOPHONE;
        } else if (Build.MODEL.equals("602SO")) {
            mtype = TYPE_XPERIA_XZS;
        } else if (Build.MODEL.equals("SOV36") || Build.MODEL.equals("SO-01K")) {
            mtype = TYPE_XPERIA_XZ1;
        } else if (Build.MODEL.equals("SO-41B") || Build.MODEL.equals("SO-52A")) {
            mtype = TYPE_XPERIA_ACE_II;
        } else if (Build.MODEL.equals("SGP312")) {
            mtype = TYPE_XPERIA_TAB_SGP312;
        } else if (Build.MODEL.equals("blb0f25263") || Build.MODEL.equals("IS11S")) {
            mtype = TYPE_IS11S;
            NET_TYPE = false;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("IS12S")) {
            mtype = TYPE_IS12S;
            NET_TYPE = false;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("SOL21")) {
            mtype = TYPE_XPERIA_VL;
            NET_TYPE = false;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("SOL22")) {
            mtype = TYPE_XPERIA_UL;
            NET_TYPE = false;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("SOL24")) {
            mtype = TYPE_XPERIA_ZU;
            NET_TYPE = false;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("SOL23")) {
            mtype = TYPE_SOL23;
            NET_TYPE = false;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.contains("T-01C")) {
            mtype = TYPE_REGZA;
        } else if (Build.MODEL.equals("X06HT")) {
            mtype = TYPE_DESIRE;
        } else if (Build.MODEL.equals("HTC Liberty")) {
            mtype = TYPE_ARIA;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("SBM003SH")) {
            mtype = TYPE_003SH;
        } else if (Build.MODEL.equals("SBM005SH")) {
            mtype = TYPE_005SH;
        } else if (Build.MODEL.equals("L-04C")) {
            mtype = TYPE_OPTI_C;
        } else if (Build.MODEL.equals("L-07C")) {
            mtype = TYPE_OPTI_B;
        } else if (Build.MODEL.equals("LG-LU6800")) {
            mtype = TYPE_LG_LU6800;
        } else if (Build.MODEL.equals("L-01D")) {
            mtype = TYPE_OPTI_LTE;
        } else if (Build.MODEL.equals("L-02D")) {
            mtype = TYPE_OPTI_P;
        } else if (Build.MODEL.equals("L-05D")) {
            mtype = TYPE_OPTI_I;
        } else if (Build.MODEL.equals("L-06D")) {
            mtype = TYPE_OPTI_V;
        } else if (Build.MODEL.equals("L-02E")) {
            mtype = TYPE_OPTI_LIFE;
        } else if (Build.MODEL.equals("L-01F")) {
            mtype = TYPE_LG_G2;
        } else if (Build.MODEL.equals("Nexus 5")) {
            mtype = TYPE_NEXUS_5;
        } else if (Build.MODEL.equals("Pixel 3")) {
            mtype = TYPE_PIXEL_3;
        }else if (Build.MODEL.equals("Pixel 4a")) {
            mtype = TYPE_PIXEL_4A;
        } else if (Build.MODEL.equals("S41HW")) {
            mtype = TYPE_S41HW;
        } else if (Build.MODEL.equals("S42HW")) {
            mtype = TYPE_S42HW;
        } else if (Build.MODEL.equals("GL07S")) {
            mtype = TYPE_STREAM_X;
        } else if (Build.MODEL.equals("S51SE")) {
            mtype = TYPE_XPERIA_MINI;
        } else if (Build.MODEL.contains("DROID2")) {
            mtype = TYPE_DROID2;
            NET_TYPE = true;
        } else if (Build.MODEL.contains("ISW11M")) {
            mtype = TYPE_ISW11M;
            NET_TYPE = true;
            ITSP_TYPE = ITSP_AU;
            ENABLED_WIMAX = true;
        } else if (Build.MODEL.contains("IS12M")) {
            mtype = TYPE_IS12M;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("GS02")) {
            mtype = TYPE_GS02;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("GS03")) {
            mtype = TYPE_GS03;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("GS01")) {
            mtype = TYPE_GS01;
            NET_TYPE = false;
        } else if (Build.MODEL.equals("007HW")) {
            mtype = TYPE_007HW;
        } else if (Build.MODEL.equals("201HW")) {
            mtype = TYPE_201HW;
        } else if (Build.MODEL.equals("HW-01E")) {
            mtype = TYPE_ASCEND;
        } else if (Build.MODEL.equals("HUAWEI G6-L22")) {
            mtype = TYPE_G6L22;
        } else if (Build.MODEL.contains("N-04C")) {
            mtype = TYPE_MEDIAS;
        } else if (Build.MODEL.contains("N-06C")) {
            mtype = TYPE_MEDIAS_WP;
        } else if (Build.MODEL.contains("N-01D")) {
            mtype = TYPE_MEDIAS_PP;
        } else if (Build.MODEL.contains("N-04D")) {
            mtype = TYPE_MEDIAS_LTE;
        } else if (Build.MODEL.contains("N-07D")) {
            mtype = TYPE_MEDIAS_X;
        } else if (Build.MODEL.contains("N-02E")) {
            mtype = TYPE_MEDIAS_U;
        } else if (Build.MODEL.contains("N-05D")) {
            mtype = TYPE_MEDIAS_ES;
        } else if (Build.MODEL.contains("PC36100") || Build.MODEL.contains("ISW11HT") || Build.MODEL.contains("ISW12HT")) {
            mtype = TYPE_HTCEVO;
            NET_TYPE = true;
            ENABLED_WIMAX = true;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.contains("ISW13HT")) {
            mtype = TYPE_HTCJ;
            NET_TYPE = true;
            ENABLED_WIMAX = true;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.contains("HTL21")) {
            mtype = TYPE_HTCJ_HTL21;
            NET_TYPE = true;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.contains("HTL22")) {
            mtype = TYPE_HTCJ_ONE;
            NET_TYPE = true;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.contains("HTV31")) {
            mtype = TYPE_HTCJ_HTV31;
            NET_TYPE = true;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("INFOBAR A01")) {
            mtype = TYPE_INFOBAR;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("IS11CA")) {
            mtype = TYPE_IS11CA;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("CAL21")) {
            mtype = TYPE_CAL21;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("IS11SH")) {
            mtype = TYPE_IS11SH;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("IS12SH")) {
            mtype = TYPE_IS12SH;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("EIS01PT")) {
            mtype = TYPE_EIS01PT;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("LGL21")) {
            mtype = TYPE_OPTI_G;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("P-07C")) {
            mtype = TYPE_P07C;
        } else if (Build.MODEL.equals("P-01D")) {
            mtype = TYPE_P01D;
        } else if (Build.MODEL.equals("P-04D")) {
            mtype = TYPE_P04D;
        } else if (Build.MODEL.equals("P-06D")) {
            mtype = TYPE_ELUGA_V;
        } else if (Build.MODEL.equals("P-02E")) {
            mtype = TYPE_ELUGA_X;
        } else if (Build.MODEL.equals("P-02D")) {
            mtype = TYPE_LUMIX;
        } else if (Build.MODEL.equals("P-03E")) {
            mtype = TYPE_ELUGA_P;
        } else if (Build.MODEL.equals("P-07D")) {
            mtype = TYPE_ELUGA_PW;
        } else if (Build.MODEL.equals("F-12C")) {
            mtype = TYPE_F12C;
        } else if (Build.MODEL.equals("F-05D") || Build.MODEL.equals("ISW11F")) {
            // Both model strings share TYPE_F05D. The inner check then adds the AU carrier,
            // network flag and WiMAX only when the model string contains ISW11F. For example,
            // "F-05D" keeps DOCOMO, while "ISW11F" becomes AU with WiMAX enabled.
            mtype = TYPE_F05D;
            if (Build.MODEL.contains("ISW11F")) {
                ITSP_TYPE = ITSP_AU;
                NET_TYPE = true;
                ENABLED_WIMAX = true;
            }
        } else if (Build.MODEL.equals("F-07D")) {
            mtype = TYPE_F07D;
        } else if (Build.MODEL.equals("F-10D")) {
            mtype = TYPE_F10D;
        } else if (Build.MODEL.equals("F-11D")) {
            mtype = TYPE_F11D;
        } else if (Build.MODEL.equals("F-12D")) {
            mtype = TYPE_F12D;
        } else if (Build.MODEL.equals("F-04E")) {
            mtype = TYPE_F04E;
        } else if (Build.MODEL.equals("F-02E")) {
            mtype = TYPE_F02E;
        } else if (Build.MODEL.equals("F-06E")) {
            mtype = TYPE_F06E;
        } else if (Build.MODEL.equals("F-04F")) {
            mtype = TYPE_F04F;
        } else if (Build.MODEL.equals("F-06F")) {
            mtype = TYPE_F06F;
        } else if (Build.MODEL.equals("M305")) {
            mtype = TYPE_M305;
        } else if (Build.MODEL.equals("M02")) {
            mtype = TYPE_M02;
        } else if (Build.MODEL.equals("arrowsM03")) {
            mtype = TYPE_M03;
        } else if (Build.MODEL.equals("M357")) {
            mtype = TYPE_M357;
        } else if (Build.MODEL.equals("SBM007SH")) {
            mtype = TYPE_007SH;
        } else if (Build.MODEL.equals("SBM006SH")) {
            mtype = TYPE_006SH;
        } else if (Build.MODEL.equals("SBM009SHY") || Build.MODEL.equals("SBM009SH")) {
            mtype = TYPE_009SH;
        } else if (Build.MODEL.equals("SBM107SH")) {
            mtype = TYPE_107SH;
        } else if (Build.MODEL.equals("SBM200SH")) {
            mtype = TYPE_200SH;
        } else if (Build.MODEL.equals("SBM204SH")) {
            mtype = TYPE_204SH;
        } else if (Build.MODEL.equals("IS11T")) {
            mtype = TYPE_IS11T;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("ISW11K")) {
            mtype = TYPE_ISW11K;
            NET_TYPE = true;
            ITSP_TYPE = ITSP_AU;
            ENABLED_WIMAX = true;
        } else if (Build.MODEL.equals("KYY21")) {
            mtype = TYPE_KYY21;
            NET_TYPE = true;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.equals("WX04K")) {
            mtype = TYPE_DIGNO_DUAL;
        } else if (Build.MODEL.equals("WX10K")) {
            mtype = TYPE_DIGNO_DUAL2;
        } else if (Build.MODEL.equals("404KC")) {
            mtype = TYPE_404KC;
        } else if (Build.MODEL.equals("SKT01")) {
            mtype = TYPE_SKT01;
        } else if (Build.MODEL.equals("KYV35")) {
            mtype = TYPE_KYV35;
        } else if (Build.MODEL.equals("503KC")) {
            mtype = TYPE_503KC;
        } else if (Build.MODEL.equals("KYV37")) {
            mtype = TYPE_KYV37;
        } else if (Build.MODEL.equals("KYV38")) {
            mtype = TYPE_KYV38;
        } else if (Build.MODEL.equals("T-01D")) {
            mtype = TYPE_REGZA_2;
        } else if (Build.MODEL.equals("F-01F")) {
            mtype = TYPE_ARROWS_NX;
        } else if (Build.MODEL.equals("SC-05D") || Build.MODEL.equals("SHV-E160K")) {
            // Because this exact match comes first, "SHV-E160K" becomes TYPE_GALAXY_NOTE with
            // NET_TYPE untouched. Any other model containing SHV-E160, such as a different suffix,
            // falls through to the contains branch below, which also sets NET_TYPE true.
            mtype = TYPE_GALAXY_NOTE;
        } else if (Build.MODEL.equals("SC-06D")) {
            mtype = TYPE_GALAXY_S3;
        } else if (Build.MODEL.equals("SC-01E")) {
            mtype = TYPE_GALAXY_TAB;
        } else if (Build.MODEL.equals("SC-03E")) {
            mtype = TYPE_GALAXY_S3a;
        } else if (Build.MODEL.equals("SC-02E")) {
            mtype = TYPE_GALAXY_NOTE2;
        } else if (Build.MODEL.equals("SC-04E")) {
            mtype = TYPE_GALAXY_S4;
        } else if (Build.MODEL.equals("SC-02F")) {
            mtype = TYPE_GALAXY_J;
        } else if (Build.MODEL.equals("SC-04F")) {
            mtype = TYPE_GALAXY_S5;
        } else if (Build.MODEL.equals("SC-02G")) {
            mtype = TYPE_GALAXY_S5_ACTIVE;
        } else if (Build.MODEL.equals("SC-04G")) {
            mtype = TYPE_GALAXY_S6;
        } else if (Build.MODEL.equals("SC-01G")) {
            mtype = TYPE_GALAXY_NOTE_EDGE;
        } else if (Build.MODEL.equals("SC-02H")) {
            mtype = TYPE_GALAXY_S7;
        } else if (Build.MODEL.equals("SC-02J")) {
            mtype = TYPE_GALAXY_S8;
        } else if (Build.MODEL.equals("SCL21")) {
            mtype = TYPE_GALAXY_S3P;
            ITSP_TYPE = ITSP_AU;
        } else if (Build.MODEL.contains("SHV-E160")) {
            // Reached only by SHV-E160 variants that the exact "SHV-E160K" match above did not
            // catch. These get the same type as that model but with NET_TYPE set to true.
            mtype = TYPE_GALAXY_NOTE;
            NET_TYPE = true;
        } else if (Build.MODEL.contains("SHV-E210")) {
            mtype = TYPE_GALAXY_S3;
            NET_TYPE = true;
        } else if ((Build.MODEL.contains("SHV-E") || Build.MODEL.contains("SHW-M250"))
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Reached only when the API level is above HONEYCOMB_MR2. On older releases the same
            // model strings skip this branch and land in the broad branch below, which also gives
            // TYPE_GALAXY but sets NET_TYPE false instead of true.
            mtype = TYPE_GALAXY;
            NET_TYPE = true;
        } else if (Build.MODEL.contains("Galaxy Nexus") || Build.MODEL.contains("SHW-M420")) {
            mtype = TYPE_GALAXY_NEXUS;
        } else if (Build.MODEL.contains("SC-02B")
                || Build.MODEL.contains("SHW-M110S")
                || Build.MODEL.contains("SHW-M190S")
                || Build.MODEL.contains("GT-I9000") || Build.MODEL.contains("SC-01C")
                || Build.MODEL.contains("SHV-E")
                || Build.MODEL.contains("SHW-M250L")
                || Build.MODEL.contains("SHW-M250S")
                || Build.MODEL.contains("SHW-M250K")
                || Build.MODEL.contains("SC-03D")
                || Build.MODEL.equals("SC-02C") || Build.MODEL.equals("ISW11SC")
                || Build.BRAND.equals("Samsung") || Build.BRAND.equals("samsung")) {
            // Catch-all for this family: besides the listed model substrings, any device whose
            // Build.BRAND is exactly "Samsung" or "samsung" lands here. It does so only if no
            // earlier branch matched, so specific models above keep their own type.
            mtype = TYPE_GALAXY;
            NET_TYPE = false;
            // Within the catch-all, ISW11SC alone is switched to the AU carrier with the network
            // flag and WiMAX on. Every other model here keeps NET_TYPE false and the DOCOMO
            // carrier.
            if (Build.MODEL.contains("ISW11SC")) {
                ITSP_TYPE = ITSP_AU;
                NET_TYPE = true;
                ENABLED_WIMAX = true;
            }
        } else if (Build.MODEL.equals("IDEOS X5") || Build.MODEL.contains("U8800") || Build.MODEL.contains("u8800")) {
            // Both an exact name and case-sensitive substrings are checked, so the upper- and
            // lower-case variants of the U8800 model string are matched separately.
            mtype = TYPE_IDEOS_X5;
            NET_TYPE = true;
        } else if (Build.MODEL.equals("003Z")) {
            mtype = TYPE_003Z;
        } else if (Build.MODEL.equals("009Z")) {
            mtype = TYPE_009Z;
        } else if (Build.MODEL.equals("ZTE BLADE V0710")) {
            mtype = TYPE_BLADE_V7MAX;
        } else if (Build.MODEL.equals("ZTE BLADE V0720")) {
            mtype = TYPE_BLADE_V7LITE;
        } else if (Build.MODEL.equals("ZTE A2017G")) {
            mtype = TYPE_AXON7;
        } else if (Build.MODEL.equals("covia_CP-D02")) {
            mtype = TYPE_CPD02;
        } else if (Build.MODEL.equals("CP-F03a")) {
            mtype = TYPE_CPF03A;
        } else if (Build.MODEL.equals("CP-F40s")) {
            mtype = TYPE_CPF40S;
        } else if (Build.MODEL.equals("CP-F50aK")) {
            mtype = TYPE_CPF50AK;
        } else if (Build.MODEL.contains("ISW")) {
            // Generic fallback for any remaining model containing ISW. The specific ISW models are
            // matched earlier. This branch sets AU, the network flag and WiMAX but leaves the type
            // as TYPE_ELSE.
            ITSP_TYPE = ITSP_AU;
            NET_TYPE = true;
            ENABLED_WIMAX = true;
        } else if (Build.MODEL.contains("TA2C-A41R3")) {
            mtype = TYPE_TA2CA41R3;
        } else if (Build.MODEL.equals("A500")) {
            mtype = TYPE_ICONIATAB;
        } else if (Build.MODEL.equals("FT132A")) {
            mtype = TYPE_FT132A;
        } else if (Build.MODEL.equals("FT142A")) {
            mtype = TYPE_FT142A;
        } else if (Build.MODEL.equals("FT151A")) {
            mtype = TYPE_FT151A;
        } else if (Build.MODEL.equals("FTJ152A")) {
            mtype = TYPE_FTJ152A;
        } else if (Build.MODEL.equals("FTJ152B")) {
            mtype = TYPE_FTJ152B;
        } else if (Build.MODEL.equals("FTJ162D")) {
            mtype = TYPE_FTJ162D;
        } else if (Build.MODEL.equals("ASUS_Z00ED")) {
            mtype = TYPE_ZENFONE2_LASER;
        } else if (Build.MODEL.equals("ASUS_Z012DA")) {
            mtype = TYPE_ZENFONE3;
        } else if (Build.MODEL.equals("ASUS_X008DB")) {
            mtype = TYPE_ZENFONE3_MAX;
        } else if (Build.MODEL.equals("ASUS_T00P")) {
            mtype = TYPE_ZENFONE5;
        } else if (Build.MODEL.equals("LT-H0310A") || Build.MODEL.equals("QUAD-CORE R311 perf")) {
            // Two unrelated model strings map to the same type constant here.
            mtype = TYPE_LT_H0310A;

        }

        // Logs every non-null model together with the type it resolved to, including TYPE_ELSE for
        // unmatched models. This makes the log the place to check when a new handset is not
        // recognised.
        LogUtils.put("SIP", "** Build MODEL:" + Build.MODEL + ", Mtype=" + mtype);
        return mtype;
    }

    /**
     * Reads the type held by DranoRelApp instead of re-running the model chain, so all predicates
     * below see whatever value the application supplies.
     */
    public static int getPhoneType() {
        return DranoRelApp.getPhoneType();
    }

    /**
     * Simple equality on the stored type. For an unrecognised model, isPhoneType(TYPE_ELSE) is
     * true and every specific type check is false.
     */
    public static boolean isPhoneType(int type) {
        return (getPhoneType() == type);
    }

    /**
     * Tests Build.BRAND ignoring case, independently of the type from setPhoneType. It can be true
     * even for a model that setPhoneType matched to a different type.
     */
    public static boolean isGalaxySeries() {
        return Build.BRAND.equalsIgnoreCase("samsung");
    }

    /**
     * Decides the PSTN caller path from the API level and handset type. Any API 24+ device returns
     * true at once through isUseNewPSTNCaller. Otherwise the result is false on API 23+ for
     * TYPE_XPERIA_Z5, false below API 19 or for the four listed types, and true in all other
     * cases. For example, API 21 on TYPE_FTJ152A gives false, and API 21 on an unlisted type gives
     * true.
     */
    public static boolean isUsePSTNCALLflagment () {
        boolean result = true;
        if(isUseNewPSTNCaller()){
            return true;
        }
        // Checked before the API-19 branch, so on API 23 this handset is excluded even though it
        // would pass the later test.
        if(Build.VERSION.SDK_INT >= 23 && isPhoneType(TYPE_XPERIA_Z5)){
            result = false;
        } else if(Build.VERSION.SDK_INT < 19
                || isPhoneType(TYPE_HTCJ_HTV31)
                || isPhoneType(TYPE_FTJ152A)
                || isPhoneType(TYPE_FTJ152B)
                || isPhoneType(TYPE_FTJ162D)
                ) {
            result = false;
        }

        return result;
    }

    /**
     * Pure API-level test: true from Android 7.0 (API 24) up.
     */
    public static boolean isUseNewPSTNCaller(){
        return  Build.VERSION.SDK_INT >= 24;
    }

    /**
     * Returns true whenever the carrier is AU, as the existing comment says. For other carriers it
     * is true only for the ten handset types in the switch and false for every other type. The
     * carrier check comes first, so an AU handset returns true even if its type is absent from the
     * list.
     */
    public static boolean isDenyPstnCallWhileIpTalking() {
        // auの場合、IP通話中のPSTN着信は許可しない
        if(isItspType(ITSP_AU)) {
            return true;
        }

        int mtype = getPhoneType();
        // The empty default falls out of the switch to the final return false.
        switch(mtype){
            case TYPE_XPERIA_Z5:
            case TYPE_XPERIA_Z5COMPACT:
            case TYPE_005SH:
            case TYPE_SH12C:
            case TYPE_200SH:
            case TYPE_502SH:
            case TYPE_506SH:
            case TYPE_007SH:
            case TYPE_006SH:
            case TYPE_009SH:
                return true;
            default:
                ;
        }
        return false;
    }

    /**
     * Returns true for a fixed list of handset types. For the one type checked against the API
     * level, it is true only on API 24 and above. Every other type, including TYPE_S7 below 24 if
     * unlisted, falls through to the user's call-waiting handling setting. A listed type is true
     * even when that setting is off.
     */
    public static boolean isRingingPstnInterruptedCall(){
        int mtype = getPhoneType();
        switch(mtype){
            case TYPE_GALAXY_S3a:
            case TYPE_GALAXY_NOTE2:
            case TYPE_GALAXY_S4:
            case TYPE_GALAXY_J:
            case TYPE_GALAXY_S5:
            case TYPE_GALAXY_S5_ACTIVE:
            case TYPE_GALAXY_S6:
            case TYPE_GALAXY_NOTE_EDGE:
            case TYPE_XPERIA_Z:
            case TYPE_XPERIA_A:
            case TYPE_XPERIA_Z1:
            case TYPE_XPERIA_Z1F:
            case TYPE_XPERIA_A2:
            case TYPE_XPERIA_Z4:
            case TYPE_XPERIA_A4:
            case TYPE_XPERIA_Z4_SOV31:
            case TYPE_VAIOPHONE:
            case TYPE_XPERIA_XZ1:
            case TYPE_003SH:
            case TYPE_SH07D:
            case TYPE_SH10D:
            case TYPE_SH02E:
            case TYPE_SH06E:
            case TYPE_SH01F:
            case TYPE_SH08E:
            case TYPE_204SH:
            case TYPE_SH04F:
            case TYPE_203SH:
            case TYPE_302SH:
            case TYPE_303SH:
            case TYPE_305SH:
            case TYPE_SH03G:
            case TYPE_SH04G:
            case TYPE_506SH:
            case TYPE_702SH:
            case TYPE_ARROWS_NX:
            case TYPE_OPTI_LTE:
            case TYPE_OPTI_I:
            case TYPE_OPTI_V:
            case TYPE_OPTI_LIFE:
            case TYPE_LG_G2:
            case TYPE_ELUGA_X:
            case TYPE_ELUGA_P:
            case TYPE_F02E:
            case TYPE_F06E:
            case TYPE_F04F:
            case TYPE_F06F:
            case TYPE_M357:
            case TYPE_DIGNO_DUAL:
            case TYPE_DIGNO_DUAL2:
            case TYPE_404KC:
            case TYPE_KYV35:
            case TYPE_503KC:
            case TYPE_NEXUS_5:
            case TYPE_PIXEL_3:
            case TYPE_FTJ152B:
            case TYPE_FTJ162D:
                return true;
            case TYPE_GALAXY_S7:
                // This type is only treated like the listed ones on API 24+. Below that it returns
                // false directly, without falling back to the user setting.
                return Build.VERSION.SDK_INT >= 24;
            default:
                ;
        }
        // 「通話中の着信通知」が有効の場合、有効にする
        return MotSettings.Phone.isPstnCallWaitingHandlingFlgOn();
    }
    /**
     * Same structure as isRingingPstnInterruptedCall: a fixed list returns true, TYPE_GALAXY_S7
     * depends on API 24, and others defer to the call-waiting setting. The lists differ, for
     * example TYPE_XPERIA_Z3 and TYPE_XPERIA_Z5 appear here but not there, so the two must be
     * edited separately.
     */
    public static boolean skipPstnVibrateSettingOff() {
        int mtype = getPhoneType();
        switch (mtype) {
            case TYPE_GALAXY_S3a:
            case TYPE_GALAXY_NOTE2:
            case TYPE_XPERIA_Z1:
            case TYPE_XPERIA_Z1F:
            case TYPE_SH10D:
            case TYPE_SH02E:
            case TYPE_SH03G:
            case TYPE_SH04G:
            case TYPE_OPTI_I:
            case TYPE_OPTI_V:
            case TYPE_KYV35:
            case TYPE_503KC:
            case TYPE_GALAXY_S4:
            case TYPE_GALAXY_J:
            case TYPE_GALAXY_S5:
            case TYPE_GALAXY_S5_ACTIVE:
            case TYPE_GALAXY_S6:
            case TYPE_GALAXY_NOTE_EDGE:
            case TYPE_XPERIA_Z:
            case TYPE_XPERIA_A:
            case TYPE_XPERIA_A2:
            case TYPE_XPERIA_Z3:
            case TYPE_XPERIA_Z3COMPACT:
            case TYPE_XPERIA_Z4:
            case TYPE_XPERIA_A4:
            case TYPE_XPERIA_Z4_SOV31:
            case TYPE_XPERIA_Z5:
            case TYPE_XPERIA_Z5COMPACT:
            case TYPE_VAIOPHONE:
            case TYPE_XPERIA_XZ1:
            case TYPE_SH07D:
            case TYPE_SH06E:
            case TYPE_506SH:
            case TYPE_702SH:
            case TYPE_ARROWS_NX:
            case TYPE_ELUGA_X:
            case TYPE_ELUGA_P:
            case TYPE_F06F:
            case TYPE_M357:
            case TYPE_NEXUS_5:
            case TYPE_PIXEL_3:
            case TYPE_FTJ152B:
            case TYPE_FTJ162D:
            case TYPE_SH01F:
            case TYPE_SH08E:
            case TYPE_204SH:
            case TYPE_203SH:
            case TYPE_302SH:
            case TYPE_303SH:
            case TYPE_305SH:
                return true;
            case TYPE_GALAXY_S7:
                // As in the method above, this type below API 24 returns false outright and does
                // not consult the setting.
                return Build.VERSION.SDK_INT >= 24;
            default: {
            }
        }
        // 「通話中の着信通知」が有効の場合、有効にする
        return MotSettings.Phone.isPstnCallWaitingHandlingFlgOn();
    }
    /**
     * True for only six handset types. Unlike the two methods above there is no settings fallback,
     * so every other type gets false.
     */
    public static boolean setStreamSoloAtInterruptIncomingCall() {
        int mtype = getPhoneType();
        switch (mtype) {
            case GlobalParam.TYPE_XPERIA_Z5:
            case GlobalParam.TYPE_XPERIA_Z5COMPACT:
            case GlobalParam.TYPE_SH08E:
            case GlobalParam.TYPE_OPTI_I:
            case GlobalParam.TYPE_OPTI_V:
            case GlobalParam.TYPE_OPTI_LIFE:
                return true;
            default: {
            }
        }
        return false;
    }

    /**
     * Disabled for exactly one handset type and enabled for all others, including unrecognised
     * models.
     */
    public static boolean useProximityScreenGuard() {
        return  !isPhoneType(TYPE_MEDIAS);
    }

    /**
     * Compares against the carrier code left by the last setPhoneType call.
     * isItspType(ITSP_SOFTBANK) can never be true, because no branch in setPhoneType assigns that
     * code.
     */
    public static boolean isItspType(int type){
        boolean result = false;
        if(type == ITSP_TYPE){
            result = true;
        }
        return result;

    }

    public static boolean isUseCentrex(){
        return useCentrex;
    }

    public static String getCentrexServer(){
        return  centrexServer;
    }
    public static int getCentrexExtNumLength(){
            return centrexExtNumLen;
    }

    /**
     * Returns the flag that setPhoneType raises for certain models. Because nothing resets it to
     * false, it reflects any true set during the process.
     */
    public static boolean isEnabledWimax(){
        return ENABLED_WIMAX;
    }

    /**
     * Returns a display model name. Most types pass Build.MODEL through unchanged, but three types
     * are normalised to a fixed name, so variants of one handset report the same string. An
     * empty-string result is not possible here, because every path assigns a value.
     */
    public static String getPhoneModel(){

        String model = "";
        switch (getPhoneType()){
            case  TYPE_IDEOS_X5 :
                model = "IDEOS X5";break;
            case TYPE_HTCEVO :
                model = "ISW11HT";break;
            case TYPE_GALAXY :
                // Any of the three SHW-M250 variants or the exact SC-02C string reports as
                // "SC-02C". Other models in this family, which setPhoneType also sends to
                // TYPE_GALAXY, fall to the Galaxy Nexus check and then to the raw model string.
                if(Build.MODEL.contains("SHW-M250L")
                    ||  Build.MODEL.contains("SHW-M250K")
                    ||  Build.MODEL.contains("SHW-M250S")
                    || Build.MODEL.equals("SC-02C")) {
                    model = "SC-02C";
                } else if(Build.MODEL.contains("Galaxy Nexus")) {
                    // Only reached when the stored type is TYPE_GALAXY. Models that setPhoneType
                    // matched to TYPE_GALAXY_NEXUS go to the default case and return Build.MODEL
                    // directly.
                    model = "Galaxy Nexus";
                } else {
                    model = Build.MODEL;
                }
                break;
            case TYPE_IS11S :
                model = "IS11S";break;
            default:
                model = Build.MODEL;break;
        }
        return model;
    }

    /**
     * Keep-on is true by default only for TYPE_IS11S; every other type returns false.
     */
    public static boolean getDefaultKeepOn() {
        switch (getPhoneType()) {
            case TYPE_IS11S:
                return true;
            default:
                return false;

        }
    }

    /**
     * Exposes NET_TYPE, so the answer depends on the last setPhoneType branch that assigned it,
     * and on its initial false when none did.
     */
    public static boolean enableConnAct() {
        return NET_TYPE;
    }

    /**
     * Fills the cached width and height from the default display in pixels. The values reflect the
     * orientation at the moment of the call. Nothing here refreshes them later, because
     * isScreenSize only re-measures while a cached value is still zero.
     */
    private static void getScreenSize() {
        WindowManager wm = (WindowManager) DranoRelApp.getSystemServiceInstance(
                Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        SCREEN_HEIGHT = dm.heightPixels;
        SCREEN_WIDTH = dm.widthPixels;
    }

    /**
     * Exact pixel comparison against the cached size. For example, isScreenSize(1080, 1920) is
     * true only if the first measurement gave width 1080 and height 1920. The same call made after
     * rotation can still compare against the old orientation.
     */
    public static boolean isScreenSize(int width, int height) {
        if (SCREEN_WIDTH == 0 || SCREEN_HEIGHT == 0) {
            getScreenSize();
        }
        return width == SCREEN_WIDTH && height == SCREEN_HEIGHT;
    }

    /**
     * Lazily supplies "Blue" when the static block left the default theme null, and stores it so
     * later calls return the same value.
     */
    public static String getDefaultThemeName() {
        if(DEFAULT_THEME == null) {
            DEFAULT_THEME = "Blue";
        }
        return DEFAULT_THEME;
    }

    /**
     * Resolves the current theme name to a style resource named name plus "Theme" in the app
     * package. For example, the default "Blue" looks up style BlueTheme. getIdentifier returns 0
     * if no such style exists.
     */
    public static int getThemeId() {
        Context context = DranoRelApp.getInstance();

        String theme = MotSettings.Phone.getTheme(false);
        // A stored theme that is not in the theme list is replaced by the default and written
        // back, so the bad value does not persist. An empty stored theme uses the default without
        // writing anything.
        if (!TextUtils.isEmpty(theme)) {
            if (!ThemeListPreference.getThemeList().contains(theme)) {
                theme = getDefaultThemeName();
                MotSettings.Phone.setTheme(theme);
            }
        } else {
            theme = getDefaultThemeName();
        }
        return context.getResources().getIdentifier(
                theme + "Theme", "style", context.getPackageName());
    }

    /**
     * Reads the dial icon resource from the current theme's CustomTheme attributes. It returns 0
     * when the theme does not define the attribute. The TypedArray is recycled before returning,
     * as the framework requires.
     */
    public static int getDialogIconId() {
        Context context = DranoRelApp.getInstance();
        TypedArray ta = context.obtainStyledAttributes(getThemeId(),
                jp.dranorel.sipua.R.styleable.CustomTheme);
        int incoming_call_bg = ta.getResourceId(
                jp.dranorel.sipua.R.styleable.CustomTheme_dial_icon, 0);

        ta.recycle();

        return incoming_call_bg;
    }

    /**
     * Builds the park-key rows inside the given keypad and returns the buttons in index order. It
     * returns null when the view is not a TableLayout. It also returns null when KEY_COUNT is 0,
     * in which case it adds no rows. Callers must handle both null cases.
     */
    public static ParkKeyButton[] initParkKey(Context ctx, View standard_view) {

        if (!(standard_view instanceof TableLayout)) {
            return null;
        } else {

            TableLayout buttons_standard = (TableLayout) standard_view;

            int numberKey = KEY_COUNT;
            ParkKeyButton keyButton[] = null;
            if (numberKey > 0) {
                // Buttons are created first, so their theme backgrounds are set before they are
                // placed in rows.
                keyButton = createParkKeys(ctx);
                TypedArray a = ctx.obtainStyledAttributes(getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
                int sl = (int) a.getDimension(jp.dranorel.sipua.R.styleable.CustomTheme_keypad_row_margin_left, 0);
                int sb = (int) a.getDimension(jp.dranorel.sipua.R.styleable.CustomTheme_keypad_row_margin_bottom, 0);
                // Each row fills the width and gets the theme's bottom margin. Each button gets
                // width 0 with weight 1, so the three buttons in a row split the width equally,
                // with the theme's left margin applied on both sides.
                TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);
                tlp.setMargins(0, 0, 0, sb);

                TableRow.LayoutParams lp = new TableRow.LayoutParams(0,
                        (int) a.getDimension(jp.dranorel.sipua.R.styleable.CustomTheme_keypad_row_height, 25));
                lp.setMargins(sl, 0, sl, 0);
                lp.weight = 1f;
                // Recycled only after all three dimensions have been read, since the TypedArray
                // must not be used once recycled.
                a.recycle();

                // Rows of three. With KEY_COUNT 12 this gives kmax 4, and rows with index 2 and 3
                // (kmax/2 or more) are the second half. Those rows are hidden unless line keys are
                // enabled, so only buttons 0 to 5 show by default.
                int kmax = numberKey / 3;
                int ii = 0;
                for (int i = 0; i < kmax; i++) {
                    TableRow tr = new TableRow(ctx);
                    tr.setGravity(Gravity.CENTER);
                    // 後半の行はラインキー有効時のみ表示
                    if ((kmax / 2) <= i && !SipdroidEngine.isLinekeyEnabled) {
                        tr.setVisibility(View.GONE);
                    }
                    // ii runs across rows, so row i holds buttons 3i to 3i+2. This stays in bounds
                    // only while KEY_COUNT is a multiple of 3, which holds for both 0 and 12.
                    for (int k = 0; k < 3; k++) {
                        tr.addView(keyButton[ii]
                                , lp);
                        ii++;
                    }
                    buttons_standard.addView(tr, tlp);
                }
            }
            return keyButton;
        }
    }

    /**
     * Creates one button per key with its index as identity. Each button takes its image from the
     * matching theme attribute and starts in the idle state. The attribute array has 12 entries,
     * matching the only non-zero KEY_COUNT.
     */
    private static ParkKeyButton[] createParkKeys(Context ctx) {
        ParkKeyButton keys[] = new ParkKeyButton[KEY_COUNT];
        TypedArray a = ctx.obtainStyledAttributes(getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);

        // Order matters: entry i becomes the image of button i, so digits 0 to 9 come first, then
        // the marks key and then the pound key. Reordering this array changes which image each key
        // shows.
        int pkDrawables[] = {jp.dranorel.sipua.R.styleable.CustomTheme_parkkey_0_bg
                , jp.dranorel.sipua.R.styleable.CustomTheme_parkkey_1_bg, jp.dranorel.sipua.R.styleable.CustomTheme_parkkey_2_bg
                , jp.dranorel.sipua.R.styleable.CustomTheme_parkkey_3_bg, jp.dranorel.sipua.R.styleable.CustomTheme_parkkey_4_bg
                , jp.dranorel.sipua.R.styleable.CustomTheme_parkkey_5_bg, jp.dranorel.sipua.R.styleable.CustomTheme_parkkey_6_bg
                , jp.dranorel.sipua.R.styleable.CustomTheme_parkkey_7_bg, jp.dranorel.sipua.R.styleable.CustomTheme_parkkey_8_bg
                , jp.dranorel.sipua.R.styleable.CustomTheme_parkkey_9_bg, jp.dranorel.sipua.R.styleable.CustomTheme_parkkey_marks_bg
                , jp.dranorel.sipua.R.styleable.CustomTheme_parkkey_pound_bg
        };

        for (int i = 0; i < KEY_COUNT; i++) {
            // A missing image attribute yields resource id 0, which leaves the button without an
            // image rather than failing.
            keys[i] = new ParkKeyButton(i, ctx, null, R.attr.parkkey_btn_style);

            keys[i].setImageResource(a.getResourceId(
                    pkDrawables[i], 0));
            keys[i].setIdle();
        }
        a.recycle();
        return keys;
    }

    /**
     * Applies the orientation policy to an activity. The dialog activity always follows the
     * activity behind it. The OEM_BMT_CLOVA package leaves orientation as the manifest sets it.
     * All others are forced to landscape or portrait according to useLandscapeScreen().
     */
    public static void setScreenOrientation(Activity activity) {
        if (activity instanceof AlertDialogActivity) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
            return;
        }
        // This return happens before useLandscapeScreen is consulted, so for this package neither
        // preference nor screen size can change orientation.
        if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_BMT_CLOVA)) {
            return;
        }
        if (useLandscapeScreen()) {
            activity.getWindowManager().getDefaultDisplay().getRotation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static int getFirmType() {
        return FIRM_TYPE;
    }

    /**
     * True only for 2, the fixed FIRM_TYPE; every other argument gives false.
     */
    public static boolean isFirmType(int type) {
        boolean result = false;
        if(type == FIRM_TYPE) {
            result = true;
        }
        return result;
    }

    public static boolean isFirmType_V3() {
        boolean result = true;
        return result;
    }

    public static boolean useMediaPlayerRingtone(){
        return true;
    }

    /**
     * Uses the stored preference; see the overload for the rules.
     */
    public static boolean useLandscapeScreen() {
        return useLandscapeScreen(false);
    }

    /**
     * Decides landscape by package type first, then by tablet type, and finally by screen size
     * combined with the preference. Passing true for ignorePreference starts from false instead of
     * the user setting, but tablet types and large screens can still turn it to true.
     */
    public static boolean useLandscapeScreen(boolean ignorePreference) {
        // Three package cases are always portrait, and these come before every other rule,
        // including the tablet list.
        if(PackageUtils.isPackageType(PackageUtils.PackageType.DRANOREL)
                || PackageUtils.isPackageType(PackageUtils.PackageType.MY_SEMINAR)
                || PackageUtils.isMelriNorApp())  {
            return false;
        } else if((PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ZLINK) || PackageUtils.isPackageType(PackageUtils.PackageType.DRANOREL_LAND))
                || PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION)) {
            // These package types are always landscape, regardless of settings or screen size.
            return true;
        } else {

            boolean isUseLand = MotSettings.Phone.useLandscapeScreen();
            if(ignorePreference) {
                // Only the starting value is cleared; the size checks below may still set
                // landscape.
                isUseLand = false;
            }

            // タブレット端末は横向き固定にする
            switch(getPhoneType()) {
                // The listed tablet types return true even when ignorePreference is set and even
                // on small screens.
                case GlobalParam.TYPE_XPERIA_TAB_S:
                case GlobalParam.TYPE_XPERIA_TAB_SGP312:
                case GlobalParam.TYPE_ICONIATAB:
                    return true;
            }

            Configuration cfg = DranoRelApp.getInstance().getResources().getConfiguration();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Android 3.0未満では設定値に従う
                return isUseLand;
            } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                    // Between API 11 and 13, the low four bits of screenLayout are the size class.
                    // Values above 3 (the extra-large class) force landscape. Smaller screens keep
                    // the preference value.
                    if((cfg.screenLayout & 0xf) > 3) {
                        isUseLand = true;
                    }
            } else {
                // Android 3.2以降では画面サイズが600dp以上の場合、横向き
                if(cfg.smallestScreenWidthDp >= 600) {
                    // For example, a smallest width of 720dp forces landscape, while 360dp keeps
                    // the preference, or false when it is ignored.
                    isUseLand = true;
                }
            }
            return isUseLand;
        }
    }

    /**
     * Most named OEM and service packages never use the smart menu, and the two entrance packages
     * always do. Every other package type uses it only when the stored theme, as read with
     * getTheme(true), is exactly "SmartMenu".
     */
    public static boolean useSmartMenuHome() {
        switch(PackageUtils.getPackageType()) {
            case OEM_ISLENET:
            case OEM_TAYORERU:
            case OEM_ADJUST_ONE:
            case OEM_MEGA:
            case OEM_BELLTECHNOS:
            case OEM_ALEXON:
            case OEM_ZLINK:
            case RESERVE_CHECK:
            case BOOTH_IN:
            case OEM_REBITA:
            case OEM_LIBPORT:
            case OEM_KAWATA:
            case OEM_TREEBASE:
            case MY_SEMINAR:
                return false;
            case MOT_ENTRANCE:
            case MOT_ENTRANCE_CLIENT:
                return true;
            default:
                return "SmartMenu".equals(MotSettings.Phone.getTheme(true));
        }
    }

    /**
     * Picks the first activity to launch. The separate app check comes first. Then the switch keys
     * on the enum ordinal of the package type, so adding or reordering PackageType constants
     * silently changes which screen each package opens. Unlisted ordinals fall back to the
     * smart-menu or standard home.
     */
    public static Class<? extends Activity> getLauncherActivity() {

        Class<? extends Activity> clazz;

        // This check wins over the ordinal switch, whatever the package type is.
        if (PackageUtils.isMelriNorApp()) {
            clazz = MelriNorHome.class;
        } else {
            // パッケージ種別の序数で起動画面を決定する
            switch(PackageUtils.getPackageType().ordinal()) {
                case 2:
                    clazz = MotMansionEntranceActivity.class;
                    break;
                case 3:
                    clazz = MotMansionActivity.class;
                    break;
                case 10:
                    clazz = MiriNorHomeActivity.class;
                    break;
                case 11:
                    // This ordinal goes through a second choice by reader mode: the
                    // admission-timeclock mode gets its own home, and every other mode, including
                    // unset ones, gets the reception home.
                    switch (PreferenceUtils.FacilityReserve.getReaderMode()) {
                        case ADMISSION_TIMECLOCK:
                            clazz = AdmissionTimeclockHomeActivity.class;
                            break;
                        default:
                            clazz = ReceptionHomeActivity.class;
                            break;
                    }
                    break;
                case 12:
                    clazz = HotelMainActivity.class;
                    break;
                case 13:
                    clazz = LiteMainActivity.class;
                    break;
                case 14:
                    clazz = FavHotelMainActivity.class;
                    break;
                case 21:
                    clazz =  ClovaDialActivity.class;
                    break;
                case 20:
                    clazz =  AttendanceManagementActivity.class;
                    break;
                default:
                    // The fallback defers to useSmartMenuHome, so for these packages the theme
                    // setting can switch between the smart menu and the standard home.
                    if (GlobalParam.useSmartMenuHome()) {
                        clazz = SmartMenuActivity.class;
                    } else {
                        clazz = DranoRel.class;
                    }
                    break;
            }
        }

        return clazz;
    }

    /**
     * Only the two listed handset types filter back-key events, and only when the key has been
     * held longer than BACK_ENABLE_TIME. For example, a down time of 1000 ms with an event time of
     * 1800 ms gives 800 > 700, so the event is ignored. All other types never ignore.
     */
    public static boolean isIgnoreBackKeyLongPressEvent(KeyEvent event) {
        boolean result = false;
        // 長押しの誤作動を防ぐため、一定時間以上押された場合は無視する
        switch(getPhoneType()) {
            case GlobalParam.TYPE_GALAXY_S6:
            case GlobalParam.TYPE_GALAXY_S7:
                // Strictly greater than: a hold of exactly 700 ms is still accepted.
                if (event.getEventTime() - event.getDownTime() > BACK_ENABLE_TIME) {
                    result = true;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Always the communication audio mode, whatever the handset type.
     */
    public static int getAudioMode() {
        return AudioManager.MODE_IN_COMMUNICATION;
    }
}
