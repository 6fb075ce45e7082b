/*
 * Shows a confirmation dialog before calling one of a list of phone numbers passed in through the
 * fragment arguments. newInstance stores the list in the argument bundle, and onCreateDialog reads
 * it back and builds an AlertDialog with a spinner of the numbers. The positive button reduces the
 * chosen number with Utility.getRawNumber and passes it to CallUtils.checkNumToMotCall. With a
 * single number the spinner is hidden and that number is written into the message instead.
 */
package jp.obdafen.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import jp.alrinor.Utility;
import jp.dranorel.CallUtils;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;

/**
 * Hotel向け発信確認ダイアログ
 *
 */
public class CallConfirmationDialog extends DialogFragment {

    /**
     * Argument key shared by newInstance and onCreateDialog; both must use the same key for the
     * list to come back out of the bundle.
     */
    private static final String EXTRA_PHONENUM_LIST = "phoneNumList";
    private List<String> phoneNumList;

    private Dialog callPolicyDialog = null;

    /**
     * The list goes into the argument bundle rather than a field, so it is still there when the
     * framework recreates the fragment and calls onCreateDialog again.
     */
    public static DialogFragment newInstance(ArrayList<String> phoneNumList) {
        DialogFragment fragment = new CallConfirmationDialog();

        Bundle args = new Bundle();
        args.putStringArrayList(EXTRA_PHONENUM_LIST, phoneNumList);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            phoneNumList = arguments.getStringArrayList(EXTRA_PHONENUM_LIST);
        }

        // With no arguments, or a null or empty list, no dialog is built and null is returned.
        if (phoneNumList == null || phoneNumList.size() <= 0) {
            return null;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog));

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_hotel_call_confirmation, null);

        // viewの設定
        builder.setView(view);

        final TextView tvPhoneNum = view.findViewById(R.id.tvPhoneNum);
        final Spinner mSpPhoneNum = view.findViewById(R.id.spPhoneNum);

        // spinnerに番号一覧を設定する
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.contact_datatype_spinner, phoneNumList.toArray(new String[]{}));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpPhoneNum.setAdapter(adapter);

        // One number: it is shown in the message text and the spinner is hidden. Two or more: a
        // selection prompt is shown with the spinner.
        if (phoneNumList.size() == 1) {
            tvPhoneNum.setText(getString(R.string.dialog_ttl_call_with_prefix_one, phoneNumList.get(0)));
            mSpPhoneNum.setVisibility(View.GONE);
        } else {
            tvPhoneNum.setText(R.string.dialog_call_select_targetNum);
            mSpPhoneNum.setVisibility(View.VISIBLE);
        }

        builder.setPositiveButton(R.string.dialog_call_confirmation_local, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String phoneNum;
                // The visibility set above decides the source: the spinner is visible only for two
                // or more numbers, and otherwise the first list entry is the only choice.
                if (mSpPhoneNum.isShown()) {
                    phoneNum = Utility.getRawNumber(mSpPhoneNum.getSelectedItem().toString());
                } else {
                    phoneNum = Utility.getRawNumber(phoneNumList.get(0));
                }
                CallUtils.checkNumToMotCall(getActivity(), phoneNum);
            }
        });
        if (!PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO_LITE)) {
            //ライトの場合は海外発信はできないようにする
            builder.setNeutralButton(R.string.dialog_call_confirmation_global, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }

        builder.setNegativeButton(R.string.cmd_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();

        // Besides the cancel button, the back key and a touch outside the dialog also close it.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

}
