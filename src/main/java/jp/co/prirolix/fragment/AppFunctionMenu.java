/*
 * Chooses which menu items the app offers according to the package type reported by PackageUtils,
 * and describes each item as an enum constant holding a title value and an icon value.
 * getBottomMenuList and MelriNor.getDisplayMenuList both read the package type on every call, so
 * nothing is cached and a changed type takes effect at the next call. LiteMenu, MiriNor and
 * MelriNor each offer fromOrdinal, so a stored ordinal can be turned back into a constant, with
 * HOME returned when the ordinal is out of range. Selections are reported as plain Enum values
 * through AppFunctionMenuListener, so one callback can serve every menu enum.
 */
package jp.co.prirolix.fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;

/**
 * フラグメントのメニュー項目リスト等
 */
public class AppFunctionMenu {

    /**
     * パッケージ種別ごとのボトムメニュー項目
     */
    public static List<Enum> getBottomMenuList() {
        // The list starts empty and is filled only by the OEM_REBITA, OEM_TREEBASE and default
        // branches; the other two branches return without touching it.
        List<Enum> list = new ArrayList<>();
        switch (PackageUtils.getPackageType()) {
            case BRARIRO_LITE:
                // Arrays.asList gives a fixed-size list, so callers must not add or remove items
                // on these two branches, while the remaining branches return a growable ArrayList.
                return Arrays.asList(LiteMenu.values());
            case MY_SEMINAR:
                return Arrays.asList(MiriNor.values());
            case OEM_REBITA:
                // The order of the adds is the order of the returned list; OEM_REBITA yields five
                // items with UNLOCK_ENTRANCE third, and OEM_TREEBASE the same four without it.
                list.add(MelriNor.HOME);
                list.add(MelriNor.PRODUCT_RESERVE);
                list.add(MelriNor.UNLOCK_ENTRANCE);
                list.add(MelriNor.SETTINGS);
                list.add(MelriNor.MANUAL);
                break;
            case OEM_TREEBASE:
                list.add(MelriNor.HOME);
                list.add(MelriNor.PRODUCT_RESERVE);
                list.add(MelriNor.SETTINGS);
                list.add(MelriNor.MANUAL);
                break;
            default:
                list.add(MelriNor.HOME);
                list.add(MelriNor.PRODUCT_RESERVE);
                list.add(MelriNor.RESERVATION_LIST);
                list.add(MelriNor.SHOW_PRODUCT_QRCODE);
                list.add(MelriNor.SHOW_MEMBER_QRCODE);
                break;
        }
        return list;
    }

    /**
     * Receives the chosen constant typed only as Enum, so a listener has to check which enum it
     * belongs to before casting.
     */
    public interface AppFunctionMenuListener {
        void onMenuSelected(Enum value);
    }

    public enum DialpadMenu {
        PHONE,
        TELHISTORY,
        CONTACTS,
        SETTINGS,
    }

    public enum LiteMenu {
        HOME(R.string.obdaFen_menu_home, R.drawable.obdafen_menu_home),
        PHONE(R.string.obdaFen_menu_phone, R.drawable.obdafen_menu_phone),
        LOSTITEM(R.string.obdaFen_menu_lostItem, R.drawable.obdafen_menu_lostitem),
        /**
         * TELHISTORY holds 0 for both title and icon, which is not a valid Android resource id.
         */
        TELHISTORY(0, 0),
        CONTACTS(R.string.obdaFen_menu_contacts, R.drawable.obdafen_menu_contact),
        SETTINGS(R.string.obdaFen_menu_settings, R.drawable.obdafen_menu_settings),
        ;

        /**
         * Maps a stored ordinal back to a constant; with six constants, any value outside 0..5
         * such as -1 or 6 yields HOME instead of throwing.
         */
        public static LiteMenu fromOrdinal(int ord) {
            LiteMenu[] values = LiteMenu.values();
            if (ord < 0 || ord >= values.length) {
                return LiteMenu.HOME;
            }
            return values[ord];
        }
        private int mTitleId;
        private int mIconId;
        LiteMenu(int title, int icon) {
            mTitleId = title;
            mIconId = icon;
        }
        public int getTitleId() {return mTitleId;}
        public int getIconId() {return mIconId;}
    }

    public enum MiriNor {
        HOME(R.string.smnar_menu_title_home, 498),
        SEMINAR(R.string.smnar_menu_title_seminar, 501),
        NOTICE(R.string.smnar_menu_title_notice, 499),
        TELHISTORY(R.string.smnar_menu_title_phone, 500),
        /**
         * PHONE holds 0 for both values, like TELHISTORY in LiteMenu.
         */
        PHONE(0, 0),
        SETTINGS(R.string.smnar_menu_title_settings, 502),
        ;

        /**
         * Same fallback as LiteMenu: ord 3 returns TELHISTORY, while ord 6 returns HOME.
         */
        public static MiriNor fromOrdinal(int ord) {
            MiriNor[] values = MiriNor.values();
            if (ord < 0 || ord >= values.length) {
                return MiriNor.HOME;
            }
            return values[ord];
        }
        private int mTitleId;
        private int mIconId;
        MiriNor(int title, int icon) {
            mTitleId = title;
            mIconId = icon;
        }
        public int getTitleId() {return mTitleId;}
        /**
         * The icon value is exposed as getStyledIconId rather than getIconId, so code handling
         * both LiteMenu and MiriNor must call the matching getter.
         */
        public int getStyledIconId() {return mIconId;}
    }

    public enum MelriNor {
        HOME(475, 462),
        PRODUCT_RESERVE(479, 466),
        RESERVATION_LIST(480, 467),
        SHOW_PRODUCT_QRCODE(485, 472),
        SHOW_MEMBER_QRCODE(483, 470),
        NOTICE(478, 465),
        ATTENDANSE(474, 461),
        UNLOCK_ENTRANCE(486, 473),
        SETTINGS(482, 469),
        SERVICE_MOTEXPENSE(481, 468),
        MANUAL(477, 464),
        INVOICE(476, 463),
        SHOW_PINCODE(484, 471),
        ;

        /**
         * With thirteen constants, ord 12 returns SHOW_PINCODE and ord 13 falls back to HOME.
         */
        public static MelriNor fromOrdinal(int ord) {
            MelriNor[] values = MelriNor.values();
            if (ord < 0 || ord >= values.length) {
                return MelriNor.HOME;
            }
            return values[ord];
        }
        /**
         * Returns a fixed ten-item list for OEM_KAWATA and OEM_LIBPORT, an empty list for
         * OEM_REBITA and OEM_TREEBASE, and otherwise every constant in declaration order except
         * INVOICE and SHOW_PINCODE, which gives eleven items.
         */
        public static List<MelriNor> getDisplayMenuList() {
            List<MelriNor> list = new ArrayList<>();
            switch (PackageUtils.getPackageType()) {
                case OEM_KAWATA:
                case OEM_LIBPORT:
                    // Replaces the empty ArrayList with a fixed-size Arrays.asList list, so on
                    // this branch the caller cannot grow the result.
                    list = Arrays.asList(MelriNor.HOME,
                            MelriNor.UNLOCK_ENTRANCE,
                            MelriNor.SHOW_MEMBER_QRCODE,
                            MelriNor.PRODUCT_RESERVE,
                            MelriNor.SHOW_PRODUCT_QRCODE,
                            MelriNor.RESERVATION_LIST,
                            MelriNor.NOTICE,
                            MelriNor.INVOICE,
                            MelriNor.SETTINGS,
                            MelriNor.MANUAL
                    );
                    break;
                case OEM_REBITA:
                case OEM_TREEBASE:
                    break;
                default:
                    for (MelriNor menu : MelriNor.values()) {
                        if (menu == INVOICE || menu == SHOW_PINCODE) {
                            continue;
                        }
                        list.add(menu);
                    }
                    break;
            }
            return list;
        }
        private int mTitleId;
        private int mIconId;
        MelriNor(int title, int icon) {
            mTitleId = title;
            mIconId = icon;
        }
        /**
         * Visibility is looked up in MotSettings on each call, keyed by this constant, and is
         * separate from whether getDisplayMenuList includes it.
         */
        public boolean isVisible() {
            return MotSettings.MelriNor.isMenuVisible(this);
        }
        public int getStyledTitleId() {return mTitleId;}
        public int getStyledIconId() {return mIconId;}
    }
}
