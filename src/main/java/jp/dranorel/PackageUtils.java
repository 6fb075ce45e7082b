/*
 * Decides which functions and notification channels the running app package exposes.
 * getPackageType caches a PackageType in a static field on first use, and every check here goes
 * through it. Each PackageType constant builds a boolean table indexed by Function ordinal from
 * its constructor array, which gives static availability. isFunctionEnabled adds runtime
 * conditions on top: push messaging, saved configuration, hardware features, installed packages
 * and the user's menu selection. The two channel methods filter ChannelGroup and ChannelType
 * values by whether the group is created, by function availability and by package type.
 */
package jp.dranorel;

import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.dranorel.management.NotificationHandler.ChannelGroup;
import jp.dranorel.management.NotificationHandler.ChannelType;
import jp.dranorel.preference.MotSettings;

public class PackageUtils {

    /**
     * Lazily filled cache for getPackageType. Read it only through that method so callers never
     * see it null.
     */
    private static PackageType PACKAGE_TYPE;

    /**
     * アプリパッケージ種別取得
     * @return アプリパッケージ種別
     */
    public static PackageType getPackageType() {
        // Every path here stores DRANOREL, so PACKAGE_TYPE is never null after the first call and
        // all the other checks resolve against DRANOREL.
        if (PACKAGE_TYPE == null) {
            PACKAGE_TYPE = PackageType.DRANOREL;
        }
        return PACKAGE_TYPE;
    }

    /**
     * アプリパッケージ種別確認
     * @param packageType アプリパッケージ種別
     * @return true: packageTypeと一致
     */
    public static boolean isPackageType(PackageType packageType) {
        // Identity comparison is enough because each enum constant exists exactly once.
        return (getPackageType() == packageType);
    }

    /**
     * アプリパッケージ種別がOEMか否か
     * @return true: OEM
     */
    public static boolean isPackageTypeOEM() {
        // The switch has no default, so any type not listed reaches the final false. That includes
        // DRANOREL, which getPackageType currently returns.
        switch (getPackageType()) {
            case OEM_ISLENET:
            case OEM_TAYORERU:
            case OEM_ADJUST_ONE:
            case OEM_MEGA:
            case OEM_BELLTECHNOS:
            case OEM_ALEXON:
            case OEM_BMT_CLOVA:
            case OEM_ZLINK:
            case OEM_REBITA:
            case OEM_TREEBASE:
            case OEM_LIBPORT:
            case OEM_KAWATA:
            case OEM_FAVHOTEL:
                return true;
        }
        return false;
    }

    /**
     * 予約確認app判定
     * @return true: 予約確認系
     */
    public static boolean isMelriNorApp() {
        // Reserve-check family. Membership decides which chat configuration CLOUD_CHAT checks and
        // whether the MISSED_CALL channel is dropped.
        return isPackageType(PackageType.RESERVE_CHECK) ||
                isPackageType(PackageType.BOOTH_IN) ||
                isPackageType(PackageType.OEM_REBITA) ||
                isPackageType(PackageType.OEM_TREEBASE) ||
                isPackageType(PackageType.OEM_LIBPORT) ||
                isPackageType(PackageType.OEM_KAWATA);
    }

    /**
     * ホテル系app判定
     * @return true: ホテル系
     */
    public static boolean isHotelApp() {
        // OEM_FAVHOTEL also counts as an OEM type in isPackageTypeOEM, so both checks are true for
        // it.
        return isPackageType(PackageType.BRARIRO) ||
                isPackageType(PackageType.BRARIRO_LITE) ||
                isPackageType(PackageType.OEM_FAVHOTEL);
    }

    /**
     * アプリ単位で利用可能な機能リスト取得
     * @return 利用可能な機能のリスト
     */
    public static List<Function> getAvailableFunctionList() {
        // Builds a new list on each call, ordered by Function declaration, so callers may change
        // it without touching the table.
        return getPackageType().getAvailableFunctionList();
    }

    /**
     * アプリ単位で利用可能な機能か判定
     * @param function 機能
     * @return true: 使用可能
     */
    public static boolean isFunctionAvailable(Function function) {
        // Static availability only, from the package table. Settings and device state are not
        // consulted, so use isFunctionEnabled for on-screen decisions.
        return getPackageType().isFunctionAvailable(function);
    }

    /**
     * アプリ単位での機能有効判定
     * @param function 機能
     * @return true: 使用可能
     */
    public static boolean isFunctionEnabled(Function function) {
        // A function missing from the package table is never enabled, whatever the settings say.
        if (! isFunctionAvailable(function)) {
            return false;
        }

        // Each case either returns a final answer or breaks to reach the menu-setting check at the
        // end. PHONE, CONTACTS and TELHISTORY have no extra condition.
        switch (function) {
            case PHONE:
                break;
            case CONTACTS:
                break;
            case TELHISTORY:
                break;
            case CHAT:
                // Plain chat needs push messaging; if it is available, the menu setting decides.
                if (! DranoRelApp.isAvailablePushMessage()) {
                    return false;
                }
                break;

            // The order matters. Push must work first. Reserve-check apps then use their own chat
            // config and skip the MiveRo config entirely. If that config fails, they still fall
            // back to the menu setting rather than returning false.
            case CLOUD_CHAT:
                if (! DranoRelApp.isAvailablePushMessage()) {
                    return false;
                }
                if (isMelriNorApp()) {
                    // A valid reserve-check chat config enables cloud chat outright; otherwise the
                    // break leads to the menu setting.
                    if (MotSettings.MelriNor.checkChatConfig()) {
                        return true;
                    }
                    break;
                }
                // All non reserve-check types need the MiveRo configuration before anything else
                // is considered.
                if (! MotSettings.MiveRo.checkConfig()) {
                    return false;
                }
                // Entrance apps show cloud chat as soon as MiveRo is configured, regardless of
                // the menu selection.
                switch (getPackageType()) {
                    case MOT_ENTRANCE:
                    case MOT_ENTRANCE_CLIENT:
                        return true;
                }
                // Types other than the entrance pair, such as DRANOREL, continue to the menu
                // setting.
                break;

            case ATTENDANCE:
                // For OEM_ALEXON attendance is always on. ATTENDANCE (with SETTINGS) is the only
                // entry in its table.
                if (isPackageType(PackageType.OEM_ALEXON)) {
                    return true;
                }
                break;

            case BLE_UNLOCK: {
                // BLE unlock needs API 18 or higher and the Bluetooth LE system feature. Failing
                // either gives false before the menu setting is read.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ||
                        ! DranoRelApp.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    return false;
                }
                break;
            }
            case NOTICE_IN_COMPANY:
                // The result comes only from the company-notice configuration, with no
                // menu-setting check.
                return MotSettings.NoticeInCompany.checkConfig();

            case BIZCARD:
                // Business cards need the external package installed on the device.
                if (! DranoRelApp.isInstalledPackage("jp.motbizcard")) {
                    return false;
                }
                break;

            // These three are forced off. No package table lists them, so the availability gate
            // already rejects them; this case keeps them off if one is added.
            case CALENDAR:
            case PLUTO:
            case INTERPRET:
                return false;

            default:
                break;
        }
        // Final answer for functions that reached a break or the default, for example SETTINGS,
        // CALL_REJECT, TRANSCEIVER, CLOUD or MANUAL: the user's optional-menu selection.
        return MotSettings.SelectApp.isOptionalMenuShown(function);
    }

    /**
     * アプリ単位で利用可能な通知チャンネルグループリスト取得
     * @return 通知チャンネルグループリスト
     */
    public static List<ChannelGroup> getEnableChannelGroups() {
        // Kept groups stay in ChannelGroup declaration order.
        List<ChannelGroup> ret = new ArrayList<>();
        for (ChannelGroup group : ChannelGroup.values()) {
            if (group.needToCreate()) {
                switch (getPackageType()) {
                    case MOT_ENTRANCE:
                    case MOT_ENTRANCE_CLIENT:
                        // Entrance apps omit the CHAT group. getEnableChannelTypes drops
                        // CHAT-group types for the same types, so no returned type points at a
                        // group left out here.
                        if (group == ChannelGroup.CHAT) {
                            continue;
                        }
                        break;
                }
                ret.add(group);
            }
        }
        return ret;
    }

    /**
     * アプリ単位で利用可能な通知チャンネルタイプリスト取得
     * @return 通知チャンネルタイプリスト
     */
    public static List<ChannelType> getEnableChannelTypes() {
        List<ChannelType> ret = new ArrayList<>();
        // A type is kept only if its group is created and it passes every filter below.
        for (ChannelType type : ChannelType.values()) {
            if (! type.getGroup().needToCreate()) {
                continue;
            }
            switch (type) {
                case INCOMING_CALL:
                    // The incoming-call channel is dropped only when incoming notifications are
                    // off and the transceiver is unavailable; either one keeps it.
                    if (! GlobalParam.useIncomingNotification() &&
                            ! isFunctionAvailable(Function.TRANSCEIVER)) {
                        continue;
                    }
                    break;
                case CHAT_SILENCE:
                    // Depends on static PHONE availability, not on isFunctionEnabled. For
                    // OEM_ALEXON, which lacks PHONE, the silent chat channel is left out.
                    if (! isFunctionAvailable(Function.PHONE)) {
                        continue;
                    }
                    break;
                case UPDATE_APP:
                    // The app-update channel exists only while firmware update is available.
                    if (! MotSettings.VersionInfo.isFirmupAvailable()) {
                        continue;
                    }
                    break;
            }
            // The branches never overlap, because no reserve-check type is one of the entrance
            // types. Reserve-check apps lose only MISSED_CALL; entrance apps lose every CHAT-group
            // type.
            if (isMelriNorApp()) {
                if (type == ChannelType.MISSED_CALL) {
                    continue;
                }
            } else {
                switch (getPackageType()) {
                    case MOT_ENTRANCE:
                    case MOT_ENTRANCE_CLIENT:
                        if (type.getGroup() == ChannelGroup.CHAT) {
                            continue;
                        }
                        break;
                }
            }
            ret.add(type);
        }
        return ret;
    }

    /**
     * 不在着信通知表示判定
     * アプリによっては設定しても表示しないことがある(仕様)
     * @return true: 表示する
     */
    public static boolean isShowMissedCallNotification() {
        // PHONE must pass both the table and the runtime checks, including the menu setting. For
        // example, OEM_ALEXON has no PHONE, so this gives false.
        if (! isFunctionEnabled(Function.PHONE)) {
            return false;
        }
        // BRARIRO_LITE is not listed, so it still shows them, unlike BRARIRO.
        switch (getPackageType()) {
            case OEM_FAVHOTEL:
            case BRARIRO:
            case MOT_RECEPTION:
                return false;
        }
        return true;
    }

    /**
     * アプリ単位で利用可能な機能を表現する列挙型
     */
    public enum Function {
        /**
         * Ordinals index every PackageType flag table. The tables are sized from values() and
         * filled by ordinal when the enum loads, so adding a constant extends every table, with
         * the new entry false unless listed.
         */
        PHONE,              // 電話
        CONTACTS,           // 連絡先
        TELHISTORY,         // 通話履歴
        SETTINGS,           // 設定
        CALL_REJECT,        // 着信拒否
        TRANSCEIVER,        // トランシーバー

        CHAT,               // チャット
        CLOUD_CHAT,         // チャット(サブアカ)
        CLOUD,

        MOTHG,
        ATTENDANCE,         // 勤怠打刻
        BLE_UNLOCK,
        ENTRANCE_UNLOCK,    // 入退室(MoT Entrance)
        QRCODE,
        SERVICE_MOTEXPENSE,
        SERVICE_BCP,

        SUPPORT,            // サポート
        MANUAL,             // マニュアル

        NOTICE_IN_COMPANY,  // 社内お知らせ
        BIZCARD,

        CALENDAR,           // カレンダー
        PLUTO,              // pluto
        INTERPRET,          // 通訳
    }

    /**
     * アプリパッケージ
     *     列挙型でアプリパッケージの種類を識別するための定数を定義するのみでなく、
     *     アプリ毎に利用可否を定めた機能の一覧を静的に保持する。
     * ※一部の機能に関してはここでの利用可否設定時点で利用できない
     * ⇒利用可能か否かの確認は{@link PackageUtils#isFunctionEnabled(Function)}を用いること。
     */
    public enum PackageType {
        /**
         * The type getPackageType returns, and the widest list here.
         */
        DRANOREL(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE, Function.CONTACTS, Function.TELHISTORY, Function.CALL_REJECT,
                        Function.TRANSCEIVER,
                        Function.CHAT, Function.CLOUD_CHAT,
                        Function.CLOUD,
                        Function.MOTHG,
                        Function.ATTENDANCE, Function.BLE_UNLOCK, Function.ENTRANCE_UNLOCK,
                        Function.QRCODE, Function.SERVICE_MOTEXPENSE,
                        Function.SERVICE_BCP,
                        Function.SUPPORT, Function.MANUAL,
                        Function.NOTICE_IN_COMPANY, Function.BIZCARD
                }),

        /**
         * Same as DRANOREL without TRANSCEIVER and MOTHG.
         */
        DRANOREL_LAND(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE, Function.CONTACTS, Function.TELHISTORY, Function.CALL_REJECT,
                        Function.CHAT, Function.CLOUD_CHAT,
                        Function.CLOUD,
                        Function.ATTENDANCE, Function.BLE_UNLOCK, Function.ENTRANCE_UNLOCK,
                        Function.QRCODE, Function.SERVICE_MOTEXPENSE,
                        Function.SERVICE_BCP,
                        Function.SUPPORT, Function.MANUAL,
                        Function.NOTICE_IN_COMPANY, Function.BIZCARD
                }),

        /**
         * MOT_ENTRANCE and MOT_ENTRANCE_CLIENT list the same functions. Both also get special
         * handling in isFunctionEnabled and in the channel methods.
         */
        MOT_ENTRANCE(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE, Function.CONTACTS, Function.TELHISTORY,
                        Function.CLOUD_CHAT,
                        Function.ENTRANCE_UNLOCK,
                }),

        MOT_ENTRANCE_CLIENT(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE, Function.CONTACTS, Function.TELHISTORY,
                        Function.CLOUD_CHAT,
                        Function.ENTRANCE_UNLOCK, }),

        /**
         * RESERVE_CHECK and BOOTH_IN list the same functions.
         */
        RESERVE_CHECK(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE,
                        Function.CLOUD_CHAT,
                        Function.ATTENDANCE,
                        Function.ENTRANCE_UNLOCK,
                        Function.SERVICE_MOTEXPENSE,
                        Function.MANUAL,
                }),

        BOOTH_IN(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE,
                        Function.CLOUD_CHAT,
                        Function.ATTENDANCE,
                        Function.ENTRANCE_UNLOCK,
                        Function.SERVICE_MOTEXPENSE,
                        Function.MANUAL,
                }),
        OEM_REBITA(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE,
                        Function.CLOUD_CHAT,
                        Function.ENTRANCE_UNLOCK,
                        Function.MANUAL,
                }),
        OEM_TREEBASE(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE,
                        Function.CLOUD_CHAT,
                        Function.MANUAL,
                }),
        OEM_LIBPORT(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE,
                        Function.CLOUD_CHAT,
                        Function.ENTRANCE_UNLOCK,
                        Function.MANUAL,
                }),
        OEM_KAWATA(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE,
                        Function.CLOUD_CHAT,
                        Function.ENTRANCE_UNLOCK,
                        Function.MANUAL,
                }),

        MY_SEMINAR(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE, Function.TELHISTORY,
                        Function.CLOUD_CHAT,
                }),
        /**
         * PHONE is listed, but isShowMissedCallNotification still returns false for this type.
         */
        MOT_RECEPTION(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE, Function.CONTACTS,
                }),

        BRARIRO(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE,
                }),
        BRARIRO_LITE(
                new Function[] {
                        Function.PHONE, Function.CONTACTS, Function.TELHISTORY,
                }),

        OEM_FAVHOTEL(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE,
                }),
        OEM_ISLENET(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE, Function.CONTACTS, Function.TELHISTORY,
                }),
        OEM_TAYORERU(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE, Function.CONTACTS, Function.TELHISTORY,
                }),
        OEM_ADJUST_ONE(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE, Function.CONTACTS, Function.TELHISTORY,
                        Function.CLOUD,
                        Function.ATTENDANCE,
                }),
        OEM_MEGA(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE, Function.CONTACTS, Function.TELHISTORY,
                        Function.CHAT,
                        Function.CLOUD,
                }),
        OEM_BELLTECHNOS(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE, Function.CONTACTS, Function.TELHISTORY,
                        Function.CLOUD_CHAT,
                        Function.CLOUD,
                        Function.ATTENDANCE,
                        Function.BLE_UNLOCK,
                }),
        /**
         * With no PHONE, this type gets neither missed-call notifications nor the silent chat
         * channel.
         */
        OEM_ALEXON(
                new Function[] {
                        // 使用可能機能
                        Function.ATTENDANCE,
                }),
        OEM_BMT_CLOVA(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE,
                }),
        OEM_ZLINK(
                new Function[] {
                        // 使用可能機能
                        Function.PHONE, Function.CONTACTS, Function.TELHISTORY,
                }),
        /**
         * Ends the constant list; the fields and constructor follow.
         */
        ;
        /**
         * One flag per Function, indexed by ordinal. SETTINGS is always true after construction.
         */
        private boolean[] mAvailableFlg = new boolean[Function.values().length];

        PackageType(Function[] availableFunction) {
            // Clears every flag before the listed functions are marked.
            Arrays.fill(mAvailableFlg, false);

            for (Function f : availableFunction) {
                // A function listed twice just sets the same flag again.
                mAvailableFlg[f.ordinal()] = true;
            }

            // 設定は全アプリで無条件に有効
            mAvailableFlg[Function.SETTINGS.ordinal()] = true;
        }

        /**
         * A null table or an out-of-range ordinal gives false instead of throwing.
         */
        private boolean isFunctionAvailable(Function function) {
            if ((mAvailableFlg != null) &&
                    (function.ordinal() < mAvailableFlg.length)) {
                return mAvailableFlg[function.ordinal()];
            }
            return false;
        }

        /**
         * The output follows Function declaration order, not the constructor array. For
         * DRANOREL_LAND, SETTINGS comes fourth, after TELHISTORY and before CALL_REJECT.
         */
        private List<Function> getAvailableFunctionList() {
            List<Function> list = new ArrayList<>();
            if (mAvailableFlg != null) {
                for (Function f : Function.values()) {
                    if (mAvailableFlg[f.ordinal()]) {
                        list.add(f);
                    }
                }
            }
            return list;
        }
    }
}
