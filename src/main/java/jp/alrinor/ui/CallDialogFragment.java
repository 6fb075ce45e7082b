/*
 * Offers one or more phone numbers in a dialog, lets the user pick one and, for long numbers, a
 * dialing prefix, then places the call on OK. The Builder puts the number and label lists into the
 * fragment arguments. onCreateDialog reads them back, fills the spinners and configures the
 * inherited builder. The OK handler then either starts the platform dialer or goes through
 * motCall, depending on a setting. When motCall permissions are missing, the number waits in
 * mCallToNum until onRequestPermissionsResult resumes the call.
 */
package jp.alrinor.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import jp.dranorel.CallUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.ui.CallerNew;

public class CallDialogFragment extends AlertDialogFragment {
    private static final String TAG = CallDialogFragment.class.getSimpleName();

    /**
     * PHONE_LIST and LABEL_LIST key parallel lists in the arguments. TARGET_IDX and PREFIX_IDX key
     * the spinner positions kept in the nested "params" bundle.
     */
    public static final String PHONE_LIST = "phoneList";
    public static final String LABEL_LIST = "labelList";
    public static final String TARGET_IDX = "targetNum";
    public static final String PREFIX_IDX = "prefix";

    private static final int REQUEST_CALL_PERMISSION = 101; // 外線発信権限要求
    private static final int REQUEST_MOTCALL_PERMISSIONS = 102;

    /**
     * Built when OK is pressed and kept in a field so the call can still be placed after the
     * permission prompt returns.
     */
    private String mCallToNum = null;

    public static class Builder extends AlertDialogFragment.Builder {
        private ArrayList<String> phoneList = null;
        private ArrayList<String> labelList = null;

        public void setPhoneList(ArrayList<String> val) {
            phoneList = val;
        }

        public void setPhoneLabelList(ArrayList<String> val) {
            labelList = val;
        }

        @Override
        public DialogFragment create() {
            // setParameters fills the arguments first, so the lists are added next to the common
            // parameters. A list left null is simply absent, and with no phone list onCreateDialog
            // returns null.
            CallDialogFragment fragment = new CallDialogFragment();
            setParameters(fragment);

            Bundle arguments = fragment.getArguments();
            if (phoneList != null) {
                arguments.putSerializable(PHONE_LIST, phoneList);
            }
            if (labelList != null) {
                arguments.putSerializable(LABEL_LIST, labelList);
            }
            fragment.setArguments(arguments);

            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        ArrayList<String> phoneNumList = (ArrayList<String>)arguments.getSerializable(PHONE_LIST);
        ArrayList<String> labelList = (ArrayList<String>)arguments.getSerializable(LABEL_LIST);
        // Without at least one number no dialog is built and null is returned.
        if (phoneNumList == null || phoneNumList.size() <= 0)
            return null;

        ArrayList<String> labeledPhoneList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Labels pair with numbers by index, and a shorter label list leaves the extra numbers
        // unlabeled. For example, numbers [A, B] with labels [Work] give "A (Work)" and "B".
        for (int i = 0; i < phoneNumList.size(); i++) {
            sb.setLength(0);
            sb.append(phoneNumList.get(i));
            if (labelList != null && i < labelList.size())
                sb.append(" ("+labelList.get(i)+")");
            labeledPhoneList.add(sb.toString());
        }

        final View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call_with_prefix, null);
        final Spinner targetSelect = (Spinner)content.findViewById(R.id.targetSelect);
        final Spinner prefixSelect = (Spinner)content.findViewById(R.id.prefix);

        // 9 文字なければプレフィックスは選択させない
        String title;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                            android.R.layout.simple_spinner_item,
                                            labeledPhoneList.toArray(new String[0]));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_bgdark);
        targetSelect.setAdapter(adapter);
        // prefixSelect のドロップダウンにも同じレイアウトを設定する
        SpinnerAdapter prefixSelectAdapter = prefixSelect.getAdapter();
        if (prefixSelectAdapter instanceof ArrayAdapter)
            ((ArrayAdapter<?>)prefixSelectAdapter).setDropDownViewResource(R.layout.spinner_dropdown_bgdark);

        // Both positions are reset to 0 each time the dialog is built. They are stored back so the
        // "params" bundle exists before the listener below reads it.
        Bundle dlgIndexes = getArguments().getBundle("params");
        if (dlgIndexes == null)
            dlgIndexes = new Bundle();
        dlgIndexes.putInt(TARGET_IDX, 0);
        dlgIndexes.putInt(PREFIX_IDX, 0);
        getArguments().putBundle("params", dlgIndexes);

        AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                // One listener serves both spinners, and the parent view decides which key is
                // updated.
                String targetSelectKey = parentView.equals(targetSelect) ? TARGET_IDX : PREFIX_IDX;
                Bundle dlgIndexes = getArguments().getBundle("params");
                dlgIndexes.putInt(targetSelectKey, parentView.getSelectedItemPosition());
                getArguments().putBundle("params", dlgIndexes);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        };
        targetSelect.setOnItemSelectedListener(selectedListener);
        prefixSelect.setOnItemSelectedListener(selectedListener);

        // 一つだけの場合は電話番号を、複数の場合は選択のプロンプトを表示するようにする
        if (phoneNumList.size() == 1) {
            title = getString(R.string.dialog_ttl_call_with_prefix_one, phoneNumList.get(0));
            // 発信先選択スピナが一つなのでスピナ自体は表示しない
            content.findViewById(R.id.targetField).setVisibility(View.GONE);
        } else {
            title = getString(R.string.dialog_ttl_call_with_prefix);
        }

        // The longest number decides whether a prefix can be chosen: if the longest entry has 8
        // characters the prefix field is hidden, and a 9-character entry shows it.
        int longestLength = 0;
        for (String num : phoneNumList) {
            if (num.length() > longestLength)
                longestLength = num.length();
        }
        if (longestLength < 9) {
            content.findViewById(R.id.prefixField).setVisibility(View.GONE);
        }

        // 管理会社番号をメッセージに表示する
        if (PackageUtils.isPackageType(PackageUtils.PackageType.MY_SEMINAR)) {
            String msgCompanyNum = phoneNumList.get(0);
            builder.setMessage(getString(R.string.smnar_dlg_msg_callTo_managementCompany, msgCompanyNum));
        } else {
            builder.setTitle(title);
            builder.setView(content);
        }

        builder.setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
            // Indexed by the prefix spinner's position, so its order must match that spinner's
            // entries.
            String[] prefixes = getResources().getStringArray(R.array.dialog_call_select_prefix_values);

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int targetNumIdx = targetSelect.getSelectedItemPosition();
                String targetNum = phoneNumList.get(targetNumIdx);

                StringBuilder sb = new StringBuilder();
                // When the prefix field is hidden, the selected number is dialed unchanged.
                if (content.findViewById(R.id.prefixField).isShown()) {
                    sb.append(prefixes[prefixSelect.getSelectedItemPosition()]);
                    // Only a non-empty chosen prefix triggers this step. The first prefix from the
                    // array already found at the start of the number is removed, so the choice
                    // replaces it instead of stacking. For example, if the array held "P" and "Q",
                    // choosing "Q" for "P0123" yields "Q0123".
                    if (sb.length() > 0) {
                        for (String prefix : prefixes) {
                            if (prefix.length() > 0 && targetNum.startsWith(prefix)) {
                                targetNum = targetNum.substring(prefix.length());
                                break;
                            }
                        }
                    }
                }
                sb.append(targetNum);
                mCallToNum = sb.toString();

                if (MotSettings.Contact.useOtherAppForCall()) {
                    // If CALL_PHONE is not granted, checkPermissions returns false and the click
                    // ends without a call. onRequestPermissionsResult does not act on this request
                    // code.
                    if (!checkPermissions( new String[]{Manifest.permission.CALL_PHONE}
                                         , R.string.permission_rationale_outgoing_call
                                         , REQUEST_CALL_PERMISSION
                    )) {
                        return;
                    }
                    // Uri.fromParts encodes the number, so decoding it first keeps an already
                    // escaped number from being escaped twice.
                    Uri telUri = Uri.fromParts("tel", Uri.decode(mCallToNum), null);
                    Intent intent = new Intent(Intent.ACTION_CALL, telUri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                        // The call is recorded only after startActivity returned without throwing.
                        CallerNew.savePstnCalledStat(mCallToNum, System.currentTimeMillis(), false);
                    } catch (Exception ex) {
                        Log.e(TAG, "call failed: "+Log.getStackTraceString(ex));
                    }
                } else {
                    // motCall 発信 (0: 待機中, 3/4: 通話中・保留中)
                    switch (CallConnectionManager.getMotCallUaState()) {
                      case 0:
                        int msgId = PermissionUtils.getMotCallRequiredPermissionsMsgId(false);
                        if (!checkPermissions( PermissionUtils.getMotCallRequiredPermissions(false)
                                             , msgId
                                             , REQUEST_MOTCALL_PERMISSIONS
                        )) {
                            return;
                        } else {
                            CallUtils.checkNumToMotCall(getActivity(), mCallToNum);
                        }
                        break;
                      case 3:
                      case 4:
                        // While a call is active or on hold, the number goes to the call screen in
                        // the "target_num" extra instead of being dialed directly.
                        Intent intent = DranoRelApp.getMotCallScreenIntent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.putExtra("target_num", mCallToNum);
                        startActivity(intent);
                        break;
                    }
                }
            }
        }).setNegativeButton(R.string.cmd_cancel, null);

        // All builder setup above happens before this call, which returns the dialog.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the motCall request resumes the call. It dials the number stored by the OK click
        // once every permission is granted.
        switch (requestCode) {
          case REQUEST_MOTCALL_PERMISSIONS:
            if (PermissionUtils.isAllGranted(permissions)) {
                CallUtils.checkNumToMotCall(getActivity(), mCallToNum);
            }
            break;
        }
    }
}
