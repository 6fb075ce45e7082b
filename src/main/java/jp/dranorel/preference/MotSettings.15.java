/*
 * Builds the settings screen on PreferenceActivity and holds the lookup tables for per-account
 * preferences. Phone.AccountType maps each SIP account slot to the preference key and default
 * value of each of its fields. HeaderAdapter draws the header rows and fills cloud and chat titles
 * with labels read from the current theme. Two dialog listeners turn a chosen index in the
 * exported-profile list into a file under DIR_EXPORTED_FILES. One passes that file on for delete
 * confirmation; the other imports it in the background and reports the result.
 */
package jp.dranorel.preference;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.dranorel.sipua.R;

import org.json.JSONException;
import org.dratevan.sip.provider.SipStack;

/**
 * 設定画面
 */
public class MotSettings extends PreferenceActivity implements ChatServerSettingsDialog.ChatServerSettingsDialogListener {

    /** EXPORTしたファイルのディレクトリ */
    private static String DIR_EXPORTED_FILES;
    /** FontColor (タイトル) */
    private static final int TEXT_COLOR_TITLE;
    /** FontColor (要約) */
    private static final int TEXT_COLOR_SUMMRY;
    /** FontColor (タイトル disabled) */
    private static final int TEXT_COLOR_TITLE_DISABLED;
    /** FontColor (要約 disabled) */
    private static final int TEXT_COLOR_SUMMRY_DISABLED;

    /**
     * Phone系の設定項目
     */
    public static class Phone {

        /** DEFAULT_PORT: SIP */
        public static final String DEFAULT_PORT_SIP = "" + SipStack.default_port;
        /** DEFAULT_SERVER: その他 */
        private static final String DEFAULT_SERVER = "sip-server.example";
        /** DEFAULT_SERVER: 3G */
        private static final String DEFAULT_SERVER_3G = "sip-server-3g.example";

        /**
         * アカウント
         */
        public enum AccountType {

            /**
             * Declaration order is part of the contract: getIndex returns the ordinal, and
             * fromIndex hard-codes the same numbers, so inserting or reordering constants breaks
             * the round trip.
             */
            NONE, PRIMARY_L, PRIMARY_G,
            SECONDARY_L, SECONDARY_G, TRANSCEIVER;

            /**
             * Returns the zero-based declaration position, e.g. NONE gives 0 and TRANSCEIVER gives
             * 5.
             */
            public int getIndex() {
                return ordinal();
            }

            /**
             * Reverses getIndex for 1 through 5, e.g. fromIndex(3) gives SECONDARY_L, whose
             * ordinal is 3. Zero, negative and out-of-range values all fall to NONE, so bad input
             * never throws.
             */
            public static AccountType fromIndex(int val) {
                switch (val) {
                case 1:
                    return PRIMARY_L;
                case 2:
                    return PRIMARY_G;
                case 3:
                    return SECONDARY_L;
                case 4:
                    return SECONDARY_G;
                case 5:
                    return TRANSCEIVER;
                default:
                    return NONE;
                }
            }

            /**
             * PRIMARY_L and PRIMARY_G share one key, as do the two secondary slots, so writing the
             * tenant code for one line also changes its pair. NONE returns null here and in every
             * other key getter, so callers must check for null before using the key.
             */
            public String getKey_tenantCode() {
                switch (this) {
                case PRIMARY_L:
                    return "tenantCode";
                case PRIMARY_G:
                    return "tenantCode";
                case SECONDARY_L:
                    return "tenantCode_2";
                case SECONDARY_G:
                    return "tenantCode_2";
                case TRANSCEIVER:
                    return "transceiver_acc_tenantCode";
                default:
                    return null;
                }
            }

            /**
             * This is the only key getter that gives each of the four L/G slots its own key, so
             * each line can be switched on or off separately.
             */
            public String getKey_enable() {
                switch (this) {
                case PRIMARY_L:
                    return "wlan";
                case PRIMARY_G:
                    return "3g";
                case SECONDARY_L:
                    return "wlan2";
                case SECONDARY_G:
                    return "3g2";
                case TRANSCEIVER:
                    return "transceiver_acc_enable";
                default:
                    return null;
                }
            }

            /**
             * Only PRIMARY_G and TRANSCEIVER start enabled. Every other slot, including NONE,
             * starts disabled.
             */
            public boolean getDefault_enable() {
                switch (this) {
                case PRIMARY_G:
                    return true;
                case TRANSCEIVER:
                    return true;
                default:
                    return false;
                }
            }

            /**
             * Each slot has its own key, unlike tenant code and display name, so the L and G lines
             * of one account can use different user names.
             */
            public String getKey_userName() {
                switch (this) {
                case PRIMARY_L:
                    return "username";
                case PRIMARY_G:
                    return "username_3g";
                case SECONDARY_L:
                    return "username2";
                case SECONDARY_G:
                    return "username_3g2";
                case TRANSCEIVER:
                    return "transceiver_acc_userName";
                default:
                    return null;
                }
            }

            public String getKey_password() {
                switch (this) {
                case PRIMARY_L:
                    return "password";
                case PRIMARY_G:
                    return "password_3g";
                case SECONDARY_L:
                    return "password2";
                case SECONDARY_G:
                    return "password_3g2";
                case TRANSCEIVER:
                    return "transceiver_acc_password";
                default:
                    return null;
                }
            }

            /**
             * Shared between the L and G line of the same account, like the tenant code.
             */
            public String getKey_dispName() {
                switch (this) {
                case PRIMARY_L:
                    return "displayName";
                case PRIMARY_G:
                    return "displayName";
                case SECONDARY_L:
                    return "displayName2";
                case SECONDARY_G:
                    return "displayName2";
                case TRANSCEIVER:
                    return "transceiver_acc_dispName";
                default:
                    return null;
                }
            }

            /**
             * Only the primary slots store a domain. Secondary, transceiver and NONE get null.
             */
            public String getKey_domain() {
                switch (this) {
                case PRIMARY_L:
                    return "domain";
                case PRIMARY_G:
                    return "domain_3g";
                default:
                    return null;
                }
            }

            /**
             * Returns null exactly where getKey_domain does, and an empty string for the two
             * primary slots.
             */
            public String getDefault_domain() {
                switch (this) {
                case PRIMARY_L:
                    return "";
                case PRIMARY_G:
                    return "";
                default:
                    return null;
                }
            }

            public String getKey_server() {
                switch (this) {
                case PRIMARY_L:
                    return "server";
                case PRIMARY_G:
                    return "server_3g";
                case SECONDARY_L:
                    return "server2";
                case SECONDARY_G:
                    return "server_3g2";
                case TRANSCEIVER:
                    return "transceiver_acc_server";
                default:
                    return null;
                }
            }

            /**
             * L slots default to DEFAULT_SERVER and G slots to DEFAULT_SERVER_3G. TRANSCEIVER and
             * NONE get an empty string rather than null, unlike most key getters.
             */
            public String getDefault_server() {
                switch (this) {
                case PRIMARY_L:
                    return DEFAULT_SERVER;
                case PRIMARY_G:
                    return DEFAULT_SERVER_3G;
                case SECONDARY_L:
                    return DEFAULT_SERVER;
                case SECONDARY_G:
                    return DEFAULT_SERVER_3G;
                default:
                    return "";
                }
            }

            /**
             * Only the primary slots keep a from-user value. Its default is an empty string for
             * every slot.
             */
            public String getKey_fromUser() {
                switch (this) {
                case PRIMARY_L:
                    return "fromuser";
                case PRIMARY_G:
                    return "fromuser_3g";
                default:
                    return null;
                }
            }

            public String getDefault_fromUser() {
                switch (this) {
                default:
                    return "";
                }
            }

            /**
             * Only the L slots have this key, so the G slots, TRANSCEIVER and NONE return null.
             * The default is false for all slots.
             */
            public String getKey_forceWiFi() {
                switch (this) {
                case PRIMARY_L:
                    return "force_localwifi";
                case SECONDARY_L:
                    return "force_localwifi2";
                default:
                    return null;
                }
            }

            public boolean getDefault_forceWiFi() {
                switch (this) {
                default:
                    return false;
                }
            }

            /**
             * The protocol key is shared per account. PRIMARY_L and PRIMARY_G both read
             * "protocol_1", so one protocol setting covers both lines.
             */
            public String getKey_sipProtocol() {
                switch (this) {
                case PRIMARY_L:
                    return "protocol_1";
                case PRIMARY_G:
                    return "protocol_1";
                case SECONDARY_L:
                    return "protocol_2";
                case SECONDARY_G:
                    return "protocol_2";
                case TRANSCEIVER:
                    return "transceiver_sipProtocol";
                default:
                    return null;
                }
            }

            /**
             * Every slot defaults to "udp", even those with no protocol key.
             */
            public String getDefault_sipProtocol() {
                switch (this) {
                default:
                    return "udp";
                }
            }

            /**
             * Each slot has its own SIP port key. The default for all slots is
             * SipStack.default_port turned into a string.
             */
            public String getKey_sipPort() {
                switch (this) {
                case PRIMARY_L:
                    return "port";
                case PRIMARY_G:
                    return "port_3g";
                case SECONDARY_L:
                    return "port2";
                case SECONDARY_G:
                    return "port_3g2";
                case TRANSCEIVER:
                    return "transceiver_acc_sipPort";
                default:
                    return null;
                }
            }

            public String getDefault_sipPort() {
                switch (this) {
                default:
                    return Phone.DEFAULT_PORT_SIP;
                }
            }

            /**
             * No HTTP keys exist for TRANSCEIVER or NONE, so both return null from this getter and
             * from getKey_httpPort.
             */
            public String getKey_httpProtocol() {
                switch (this) {
                case PRIMARY_L:
                    return "protocol_http";
                case PRIMARY_G:
                    return "protocol_http_3g";
                case SECONDARY_L:
                    return "protocol_http_2";
                case SECONDARY_G:
                    return "protocol_http_3g2";
                default:
                    return null;
                }
            }

            public String getDefault_httpProtocol() {
                switch (this) {
                default:
                    return "http";
                }
            }

            public String getKey_httpPort() {
                switch (this) {
                case PRIMARY_L:
                    return "port_http";
                case PRIMARY_G:
                    return "port_http_3g";
                case SECONDARY_L:
                    return "port_http_2";
                case SECONDARY_G:
                    return "port_http_3g2";
                default:
                    return null;
                }
            }

            /**
             * The default depends on the protocol passed in, not on the slot. Exactly "http" gives
             * "18080"; any other value, including null or "https", gives "18090".
             */
            public String getDefault_httpPort(String protocol) {
                switch (this) {
                default:
                    if ("http".equals(protocol)) {
                        return "18080";
                    } else {
                        return "18090";
                    }
                }
            }

            public String getDefault_dispName() {
                switch (this) {
                default:
                    return "";
                }
            }

            public String getDefault_tenantCode() {
                switch (this) {
                default:
                    return "";
                }
            }

            public String getDefault_userName() {
                switch (this) {
                default:
                    return "";
                }
            }
        }
    }

    /**
     * 発信アカウント
     */
    public enum MakeCallAccountType {

        /**
         * PRIMARY and SECONDARY choose an account for an outgoing call, and ASK defers the choice.
         */
        PRIMARY, SECONDARY, ASK;

        /**
         * name() is already upper case, so the result equals the constant name, e.g. ASK gives
         * "ASK".
         */
        public String getValue() {
            return name().toUpperCase();
        }
    }

    /**
     * 設定変更時の処理
     */
    public interface OnChangeListener {

        /**
         * 設定変更時の処理
         */
        void onSettingsChanged();
    }

    /**
     * ヘッダ一覧のアダプタ
     */
    private class HeaderAdapter extends ArrayAdapter<Header> {

        /**
         * Both fields are fetched once in the constructor so getView does not look them up for
         * every row.
         */
        private LayoutInflater mInflater;
        private Resources resouces;

        /**
         * コンストラクタ
         * 
         * @param context コンテキスト
         * @param headers ヘッダリスト
         */
        public HeaderAdapter(Context context, List<Header> headers) {
            // Passes 0 as the layout resource because getView inflates its own layout and never
            // uses ArrayAdapter's default view.
            super(context, 0, headers);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resouces = context.getResources();
        }

        /**
         * Reuses convertView and its tagged ViewHolder when present. It then fixes the title and
         * summary for cloud, chat and attendance headers, and binds icon, text and colors.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new row is inflated without attaching it to the parent, and its holder is kept in
            // the tag so later reuse skips the findViewById calls.
            if (view == null) {
                view = mInflater.inflate(jp.dranorel.R.layout.preference_screen, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Header header = getItem(position);
            int iconRes = header.iconRes;
            String fragment = header.fragment;

            // テーマからクラウド・チャットの表示名を取得
            TypedArray array = obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
            // Reads labels by fixed index from the theme's CustomTheme attributes. The theme is
            // fetched again for every row drawn.
            String cloudLabel = array.getString(127);
            array.getString(245);
            String chatLabel = array.getString(126);
            // Must come after all reads, because the TypedArray may not be used once it has been
            // recycled.
            array.recycle();

            CharSequence title = header.getTitle(resouces);
            CharSequence summary = header.getSummary(resouces);
            // Matches on the fragment's class name. Cloud headers replace both title and summary
            // with format strings filled with the cloud label, so those headers need titleRes and
            // summaryRes set to format resources.
            if (CloudSettings.class.getCanonicalName().equals(fragment)) {
                title = getString(header.titleRes, cloudLabel);
                summary = getString(header.summaryRes, cloudLabel);
            } else if (ChatSettings.class.getCanonicalName().equals(fragment)) {
                title = getString(header.titleRes, chatLabel);
                // The chat summary is built in a StringBuilder so that an extra line can be added
                // after the formatted text.
                StringBuilder builder = new StringBuilder(getString(header.summaryRes, chatLabel));
                // クラウドチャットのみ利用可能な場合は登録が必要な旨を追記
                if (!PackageUtils.isMelriNorApp()
                        && PackageUtils.isFunctionAvailable(PackageUtils.Function.CLOUD_CHAT)
                        && !PackageUtils.isFunctionAvailable(PackageUtils.Function.CHAT)) {
                    // The registration note is added only when the build is not the reserve-check
                    // app, cloud chat is available and plain chat is not, e.g. with cloud chat
                    // only, two lines are shown.
                    builder.append("\n").append(
                            getString(jp.dranorel.R.string.settings_need_to_register_cloud, cloudLabel));
                }
                summary = builder.toString();
            } else if (AttendanceSettings.class.getCanonicalName().equals(fragment)) {
                // Attendance headers keep their normal title; only the summary is formatted, and
                // it takes the cloud label rather than a label of its own.
                summary = getString(header.summaryRes, cloudLabel);
            }

            boolean enabled = isHeaderEnabled(header);
            view.setEnabled(enabled);
            holder.setData(iconRes, title, summary, enabled);
            return view;
        }

        /**
         * Returns true for every header, so each row is set enabled and drawn with the normal
         * title and summary colors.
         */
        private boolean isHeaderEnabled(Header header) {
            return true;
        }

        /**
         * Holds the icon, title and summary views found once per inflated row.
         */
        private class ViewHolder {

            private ImageView ivIcon;
            private TextView tvTitle;
            private TextView tvSummary;

            public ViewHolder(View view) {
                ivIcon = (ImageView) view.findViewById(android.R.id.icon);
                tvTitle = (TextView) view.findViewById(android.R.id.title);
                tvSummary = (TextView) view.findViewById(android.R.id.summary);
            }

            public void setData(int iconRes, CharSequence title, CharSequence summary, boolean enabled) {
                // A resource id of 0 or less hides the icon. The visibility is set in both
                // branches because a reused row may still show the previous header's icon.
                if (iconRes > 0) {
                    ivIcon.setVisibility(View.VISIBLE);
                    ivIcon.setImageResource(iconRes);
                } else {
                    ivIcon.setVisibility(View.GONE);
                }
                int titleColor;
                int summaryColor;
                if (enabled) {
                    titleColor = TEXT_COLOR_TITLE;
                    summaryColor = TEXT_COLOR_SUMMRY;
                } else {
                    titleColor = TEXT_COLOR_TITLE_DISABLED;
                    summaryColor = TEXT_COLOR_SUMMRY_DISABLED;
                }
                tvTitle.setText(title);
                tvTitle.setTextColor(titleColor);
                // A null or empty summary hides the summary view, so the title stays alone. Hiding
                // it is needed again because rows are reused.
                if (!TextUtils.isEmpty(summary)) {
                    tvSummary.setVisibility(View.VISIBLE);
                    tvSummary.setText(summary);
                    tvSummary.setTextColor(summaryColor);
                } else {
                    tvSummary.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Maps the tapped item index to a file name in the list given at construction. The list must
     * be in the same order as the items shown in the dialog.
     */
    private class DeleteProfileListener implements DialogInterface.OnClickListener {

        private String mDeleteFile;
        private List<String> mFileList;

        /**
         * コンストラクタ
         * 
         * @param fileList ファイルリスト
         */
        public DeleteProfileListener(List<String> fileList) {
            mFileList = fileList;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // An index outside the list throws IndexOutOfBoundsException. The chosen name is kept
            // in mDeleteFile as well as used at once.
            mDeleteFile = mFileList.get(which);
            // Resolves the name against DIR_EXPORTED_FILES and passes a file Uri to
            // showDeleteSettingsDialog. Nothing is deleted in this listener itself.
            File deleteFile = new File(DIR_EXPORTED_FILES, mDeleteFile);
            showDeleteSettingsDialog(Uri.fromFile(deleteFile));
        }
    }

    /**
     * Imports the exported profile at the tapped index. File reading and parsing run inside a
     * MotAsyncTask command rather than in the click handler.
     */
    private class ImportProfileListener implements DialogInterface.OnClickListener {

        private List<String> mFileList;

        /**
         * コンストラクタ
         * 
         * @param fileList ファイルリスト
         */
        public ImportProfileListener(List<String> fileList) {
            mFileList = fileList;
        }

        @Override
        public void onClick(DialogInterface dialog, final int which) {

            // which is final because the anonymous Command captures it. The Command reads the file
            // and returns whether importSettings succeeded, and the ResultListener turns that into
            // UI feedback.
            new MotAsyncTask<Boolean>(new jp.dranorel.asynctask.Command<Boolean>() {
                @Override
                public Boolean execute() throws JSONException, IOException {
                    boolean importResult = false;
                    // The file is resolved inside execute, so the list lookup and file access both
                    // happen in the command rather than at click time.
                    File importFile = new File(DIR_EXPORTED_FILES, mFileList.get(which));
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(importFile);
                        // importSettings reads the stream. Its JSONException and IOException are
                        // not caught here and leave execute, which declares both.
                        importResult = importSettings(in);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error path: it yields false, which still
                        // reaches onResultsSucceded.
                        importResult = false;
                    } finally {
                        // Closes the stream in finally on every path, including when
                        // importSettings throws. A failure while closing is ignored so it cannot
                        // hide the import result.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e1) {
                                // Ignore
                            }
                        }
                    }
                    // Returns true only when the file opened and importSettings reported success.
                    return importResult;
                }
            }, new jp.dranorel.asynctask.ResultListener<Boolean>() {
                @Override
                public void onResultsSucceded(Boolean result) {
                    // Both true and false results go to postExecuteAfterImport, so a failed
                    // import, such as a missing file, is handled there and not in onResultsFail.
                    postExecuteAfterImport(result);
                }

                @Override
                public void onResultsFail(Exception e) {
                    // Logs under the "SIP" tag and shows a short import-error toast. No result is
                    // passed to postExecuteAfterImport on this path.
                    LogUtils.put("SIP", "import failed: " + e);
                    DranoRelApp.showCustomToast(jp.dranorel.R.string.settings_profile_import_error,
                            Toast.LENGTH_SHORT);
                }
            }, MotSettings.this, false).execute();
        }
    }

}
