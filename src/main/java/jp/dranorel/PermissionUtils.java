/*
 * Checks and requests Android runtime permissions and supplies the permission sets the app's
 * features need. Checks run through ContextCompat against the application instance.
 * checkAndRequestPermissions gets an Activity from an Activity, Fragment or PreferenceFragment
 * parent and collects the ungranted permissions. It then either requests them at once or returns
 * an unshown rationale dialog whose OK button clears first-ask flags and then requests, and the
 * result reaches the parent's onRequestPermissionsResult under the given requestCode.
 * PermissionGroup maps permissions to groups, some fixed and some built lazily by OS level, and
 * isNeverAskAgain relies on that mapping.
 */
package jp.dranorel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceFragment;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.dranorel.preference.MotSettings;

public class PermissionUtils {

    /**
     * 権限確認
     * @param permission 確認対象権限
     * @return true: 有効
     */
    public static boolean isGranted(String permission) {
        // Checked against the application context, so the answer does not depend on any Activity.
        return (ContextCompat.checkSelfPermission(
                DranoRelApp.getInstance(), permission) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * 複数権限確認 ※すべてOKになっているか？
     * @param permissions 確認対象権限
     * @return true: すべて有効
     */
    public static boolean isAllGranted(String[] permissions) {
        // A null or empty array counts as all granted.
        if (permissions != null) {
            for (String permission : permissions) {
                if (! isGranted(permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * どれか1つの権限が有効かを確認
     * @param permissions 確認対象権限
     * @return true: いずれか有効
     */
    public static boolean isAnyGranted(String[] permissions) {
        boolean ret = false;
        // Unlike isAllGranted, the array must not be null. An empty array gives false.
        for (String permission : permissions) {
            if (isGranted(permission)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * 「二度と確認しない」チェック
     * 未許可の権限について、同じ権限グループ内にRationale表示不要のものがあれば「二度と確認しない」と判定する。
     * @param activity
     * @param permission 確認対象権限
     * @return true: 「二度と確認しない」
     */
    public static boolean isNeverAskAgain(Activity activity, String permission) {
        // A granted permission is never "never ask again". For an ungranted one, any permission in
        // its group for which the system would show no rationale makes this true. The system also
        // shows none before the first request, which is why the caller also checks the first-ask
        // flag.
        if (! isGranted(permission)) {
            PermissionGroup group = PermissionGroup.fromPermission(permission);
            // NONE has a null list, so a permission found in no group gives false.
            String[] permissions = group.getPermissions();
            if (permissions != null) {
                for (String p : permissions) {
                    if (! ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 権限リクエスト
     * @param parent Activity, Fragment, またはPreferenceFragmentオブジェクト
     * @param permissions 対象権限
     * @param rationale ダイアログに表示するメッセージ
     * @param requestCode parentに渡すコード
     * @return first true: すべて許可済み
     *         first false: 権限制御必要(リクエストした場合、結果はparentのonRequestPermissionsResultに
     *         　　　　requestCodeで通知される。)
     *         second: 表示すべきダイアログ(なければnull)
     */
    public static Pair<Boolean, AlertDialog> checkAndRequestPermissions(
            Object parent,
            String[] permissions,
            int rationale,
            int requestCode) {
        // Uses the default without forcing the dialog.
        return checkAndRequestPermissions(parent, permissions, rationale, requestCode, false);
    }

    /**
     * Passing true for isFailureFixId always takes the dialog path for ungranted permissions.
     */
    public static Pair<Boolean, AlertDialog>
    checkAndRequestPermissions(
            Object parent,
            String[] permissions,
            int rationale,
            int requestCode,
            boolean isFailureFixId) {
        // With nothing to check, this reports all granted with no dialog and sends no request.
        if ((permissions == null) || (permissions.length == 0)) {
            return new Pair<>(true, null);
        }

        Activity activity = null;
        if (parent instanceof Activity) {
            activity = (Activity)parent;
        } else if (parent instanceof Fragment) {
            activity = ((Fragment)parent).getActivity();
        } else if (parent instanceof PreferenceFragment) {
            activity = ((PreferenceFragment)parent).getActivity();
        }
        // An unknown parent type or a detached fragment gives false with no dialog, and nothing is
        // requested.
        if (activity == null) {
            return new Pair<>(false, null);
        }

        List<String> permissionList = new ArrayList<>();
        // Set when at least one ungranted permission should be explained in a dialog first.
        boolean perms = false;
        for (String permission : permissions) {
            if (! isGranted(permission)) {
                // 確認ダイアログを出してからリクエストするか
                if (! isNeverAskAgain(activity, permission) ||
                        MotSettings.isFirstAskPermission(permission) || isFailureFixId) {
                    perms = true;
                }
                permissionList.add(permission);
            }
        }

        if (! permissionList.isEmpty()) {
            AlertDialog dialog = null;
            // Final so the click listener can capture it. It holds only the ungranted permissions.
            final String[] reqPerms = permissionList.toArray(new String[0]);
            if (perms) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.dialog_ttl_request_permissions)
                        .setMessage(rationale)
                        .setPositiveButton(R.string.cmd_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // First-ask flags are cleared before requesting, so later
                                        // calls judge these permissions by the rationale check
                                        // alone.
                                        for (String p : reqPerms) {
                                            if (MotSettings.isFirstAskPermission(p)) {
                                                MotSettings.setFirstAskPermissionFlg(p, false);
                                            }
                                        }
                                        requestPermissionsOnParent(parent, reqPerms, requestCode);
                                    }
                                })
                        .setCancelable(false);
                // The dialog is built but not shown; the caller must show the returned dialog.
                dialog = builder.create();
            } else {
                // No explanation is needed, so the request goes out at once and the returned
                // dialog is null.
                requestPermissionsOnParent(parent, reqPerms, requestCode);
            }
            // False whether a dialog was returned or a request was sent; the outcome arrives
            // through the parent's callback.
            return new Pair<>(false, dialog);
        }

        return new Pair<>(true, null);
    }

    private static void requestPermissionsOnParent(Object parent, String[] permissions, int requestCode) {
        // Dispatches to the matching requestPermissions. A parent of another type gets no request.
        if (parent instanceof Activity) {
            ((Activity)parent).requestPermissions(permissions, requestCode);
        } else if (parent instanceof Fragment) {
            ((Fragment)parent).requestPermissions(permissions, requestCode);
        } else if (parent instanceof PreferenceFragment) {
            ((PreferenceFragment)parent).requestPermissions(permissions, requestCode);
        }
    }

    /**
     * MoT Callに必要とされる権限
     * @return MoT Call必要権限群
     */
    public static String[] getMotCallRequiredPermissions() {
        // The default includes CAMERA when video calling is turned on.
        return getMotCallRequiredPermissions(true);
    }
    public static String[] getMotCallRequiredPermissions(boolean withVideoCall) {
        List<String> ret = new ArrayList<>();
        ret.add(Manifest.permission.CALL_PHONE);
        // ANSWER_PHONE_CALLS exists from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ret.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }
        ret.add(Manifest.permission.RECORD_AUDIO);
        ret.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Given as a string literal; added from API 30.
            ret.add("android.permission.READ_PHONE_NUMBERS");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ret.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // CAMERA is added only when the caller asks for video and the video setting is on.
        if (withVideoCall && MotSettings.Phone.useVideo()) {
            ret.add(Manifest.permission.CAMERA);
        }
        return ret.toArray(new String[0]);
    }

    /**
     * Picks one of four rationale strings by OS level (API 33 and higher or not) and the video
     * flag.
     */
    public static int getMotCallRequiredPermissionsMsgId(boolean withVideoCall) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (withVideoCall) {
                return R.string.permission_rationale_videocall_os13;
            } else {
                return R.string.permission_rationale_phone_os13;
            }
        } else {
            if (withVideoCall) {
                return R.string.permission_rationale_videocall;
            } else {
                return R.string.permission_rationale_phone;
            }
        }
    }

    /**
     * 連絡帳使用に必要とされる権限
     * @return 連絡帳使用必要権限群
     */
    public static String[] getContactRequiredPermissions() {
        // Returns the group's own array, so changing it changes the group.
        return PermissionGroup.CONTACT.getPermissions();
    }

    /**
     * 位置情報使用に必要とされる権限
     * @return 位置情報使用必要権限群
     */
    public static String[] getLocationRequiredPermissions() {
        return PermissionGroup.LOCATION.getPermissions();
    }

    /**
     * 通知表示に必要とされる権限
     * @return 通知表示必要権限群
     */
    public static String[] getNotificationRequiredPermissions() {
        List<String> ret = new ArrayList<>();
        // Empty below API 33, so isAllGranted reports true and checkAndRequestPermissions returns
        // true with nothing requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ret.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return ret.toArray(new String[0]);
    }

    /**
     * ストレージ使用に必要とされる権限
     * @return ストレージ使用必要権限群
     */
    public static String[] getStorageRequiredPermissions() {
        List<String> ret = new ArrayList<>();
        // From API 33 media-image access replaces the storage pair; API 34 adds the user-selected
        // visual media permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ret.add(Manifest.permission.READ_MEDIA_IMAGES);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ret.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            }
        } else {
            ret.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            ret.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return ret.toArray(new String[0]);
    }

    /**
     * カメラライブラリ使用に必要とされる権限
     * @return カメラライブラリ使用必要権限群
     */
    public static String[] getCameraRequiredPermissions() {
        return PermissionGroup.CAMERA.getPermissions();
    }

    /**
     * Bluetoothライブラリ使用に必要とされる権限
     * @return Bluetoothライブラリ使用必要権限群
     */
    public static String[] getBluetoothRequiredPermissions() {
        List<String> ret = new ArrayList<>();
        // Below API 31 Bluetooth uses the legacy pair plus both location permissions; from API 31
        // it uses CONNECT and SCAN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ret.add(Manifest.permission.BLUETOOTH);
            ret.add(Manifest.permission.BLUETOOTH_ADMIN);
            ret.add(Manifest.permission.ACCESS_FINE_LOCATION);
            ret.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            ret.add(Manifest.permission.BLUETOOTH_CONNECT);
            ret.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        return ret.toArray(new String[0]);
    }

    /**
     * ファームアップ時に必要とされる権限
     * @return ファームアップ必要権限群
     */
    public static String[] getFirmUpdateRequiredPermissions() {
        // The same phone-state and notification set as calls, without CALL_PHONE, audio or camera.
        List<String> ret = new ArrayList<>();
        ret.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ret.add("android.permission.READ_PHONE_NUMBERS");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ret.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return ret.toArray(new String[0]);
    }

    public static int getFirmUpdateRequiredPermissionsMsgId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return R.string.permission_rationale_update_check_os13;
        } else {
            return R.string.permission_rationale_update_check;
        }
    }

    /**
     * 権限グループ定義
     */
    public enum PermissionGroup {
        /**
         * Groups built with null get their list on the first getPermissions call; NONE stays null.
         */
        NONE(null),
        PHONE(null), // MoT Call
        NOTIFICATION(null),
        MIC(new String[] {Manifest.permission.RECORD_AUDIO}),
        BLUETOOTH(null),
        CONTACT(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}),
        STORAGE(null),
        CAMERA(new String[] {Manifest.permission.CAMERA}),
        LOCATION(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION});

        /**
         * Mutable so the lazily computed list can be stored here.
         */
        private String[] mPermissions;

        PermissionGroup(String[] permissions) {
            mPermissions = permissions;
        }

        public String[] getPermissions() {
            // Computed once and kept for the life of the process. PHONE uses the variant without
            // video, so the camera setting never affects the group.
            if (mPermissions == null) {
                // NONE has no case, so it returns null every time.
                switch (this) {
                    case PHONE:
                        mPermissions = getMotCallRequiredPermissions(false);
                        break;
                    case NOTIFICATION:
                        mPermissions = getNotificationRequiredPermissions();
                        break;
                    case STORAGE:
                        mPermissions = getStorageRequiredPermissions();
                        break;
                    case BLUETOOTH:
                        mPermissions = getBluetoothRequiredPermissions();
                        break;
                }
            }
            return mPermissions;
        }

        public static PermissionGroup fromPermission(String permission) {
            // Groups are searched in declaration order and the first match wins. Example:
            // RECORD_AUDIO is in PHONE's list, which comes before MIC, so it maps to PHONE; below
            // API 31 ACCESS_FINE_LOCATION maps to BLUETOOTH, not LOCATION.
            for (PermissionGroup group : PermissionGroup.values()) {
                String[] perms = group.getPermissions();
                if (perms != null) {
                    for (String p : perms) {
                        // The group entries are never null, so a null argument matches nothing and
                        // gives NONE.
                        if (p.equals(permission)) {
                            return group;
                        }
                    }
                }
            }
            // Fallback for unknown permissions; its null list makes isNeverAskAgain return false.
            return NONE;
        }
    }
}
