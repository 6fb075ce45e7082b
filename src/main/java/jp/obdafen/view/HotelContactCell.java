/*
 * Renders a list cell as either a section header or a contact row showing name, reading and
 * number. Child views are looked up in onFinishInflate, so a bindView overload must only be called
 * after inflation. Tapping a hotel contact row opens a confirmation dialog. Its positive button
 * places the call either through CallUtils' number check or, when the shown checkbox is ticked, as
 * a forced PSTN call.
 */
package jp.obdafen.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.obdafen.data.HotelContact;
import jp.alrinor.data.SimpleContactData;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class HotelContactCell extends LinearLayout {

    private TextView mTelNumberName;
    private TextView mTelNumberKanaName;
    private TextView mTelNumber;
    private TextView mNumberSpellName;
    /**
     * Container for the name, reading and number views; it is hidden whenever the cell shows a
     * header.
     */
    private LinearLayout mContactCell;

    public HotelContactCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContactCell = (LinearLayout) findViewById(R.id.hotel_contact_cell);
        mTelNumberName = (TextView) findViewById(R.id.tv_tel_number_name);
        mTelNumberKanaName = (TextView) findViewById(R.id.tv_tel_number_kana_name);
        mTelNumber = (TextView) findViewById(R.id.tv_tel_number);
        //「あ行/か行」の表示セルの初期化
        mNumberSpellName = (TextView) findViewById(R.id.tv_number_spell_name);
    }

    /**
     * With titleFlag set, the contact's name is shown as header text. inOutType 0 means a local
     * call and any other value international. That choice selects the prefix put before the
     * number, and the same rule picks the dialog text.
     */
    public void bindView(final HotelContact contact, boolean titleFlag, Context context) {
        if (titleFlag) {
            mContactCell.setVisibility(GONE);
            mNumberSpellName.setVisibility(VISIBLE);
            mNumberSpellName.setText(contact.getName());
        } else {
            mNumberSpellName.setVisibility(GONE);
            mContactCell.setVisibility(VISIBLE);
            mTelNumberName.setText(contact.getName());
            mTelNumberKanaName.setText(contact.getKana());

            int messageResId = R.string.dialog_check_local_call;
            if (contact.getInOutType() != 0) {
                //国際通話
                messageResId = R.string.dialog_check_global_call;
            }
            String telCallMessage = DranoRelApp.getInstance().getString(messageResId);
            mTelNumber.setText(telCallMessage + contact.getTelNumber());

            mContactCell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCheckCallDialog(context, contact);
                }
            });
            setEnabled(false);
        }
    }

    /**
     * Variant for SIM contacts that toggles only the name view, leaving mContactCell's visibility
     * as it was last set.
     */
    public void bindView(SimpleContactData simContactData, boolean titleFlag) {
        if (titleFlag) {
            mTelNumberName.setVisibility(GONE);
            mNumberSpellName.setVisibility(VISIBLE);
            mNumberSpellName.setText(simContactData.getDisplayName());
        } else {
            mNumberSpellName.setVisibility(GONE);
            mTelNumberName.setVisibility(VISIBLE);
            mTelNumberName.setText(simContactData.getDisplayName());
        }
    }

    /**
     * Header-only binding, as used for the kana row titles.
     */
    public void bindView(String title) {
        mContactCell.setVisibility(GONE);
        mNumberSpellName.setVisibility(VISIBLE);
        mNumberSpellName.setText(title);
    }

    private void showCheckCallDialog(final Context context, final HotelContact item) {
        // The dialog and CallUtils.checkNumToMotCall need an Activity; with any other context the
        // tap does nothing.
        if (!(context instanceof Activity)) {
            return;
        }
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_hotel_call_select_hotelcontact, null);
        StringBuilder sb = new StringBuilder();

        if (item.getInOutType() == 0) {
            sb.append(context.getString(R.string.dialog_check_local_call));
        } else {
            sb.append(context.getString(R.string.dialog_check_global_call));
        }

        sb.append(item.getTelNumber());

        // 国際通話の場合はPSTN推奨表示
        if (item.getInOutType() != 0) {
            sb.append("\n" + context.getString(R.string.dialog_call_policy_message));
        }
        TextView messageTxt = (TextView) view.findViewById(R.id.discription_message);
        messageTxt.setText(sb.toString());

        int isVisible = View.VISIBLE;
        // 国際通話以外、またはランドスケープモードの場合は非表示
        if (GlobalParam.useLandscapeScreen() || item.getInOutType() == 0) {
            isVisible = View.GONE;
        }

        final CheckBox callTypeCheck = (CheckBox) view.findViewById(R.id.check_call_type);
        callTypeCheck.setChecked(false);
        callTypeCheck.setVisibility(isVisible);

        // Wraps the context in the Holo dialog theme so the dialog has that style regardless of
        // the activity theme.
        new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog))
                .setTitle(item.getName())
                .setView(view)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.menu_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With an empty number, the dialog just closes without calling.
                        if (TextUtils.isEmpty(item.getTelNumber())) {
                            return;
                        }
                        if (!callTypeCheck.isChecked()) {
                            CallUtils.checkNumToMotCall(
                                    (Activity) context, item.getTelNumber());
                        } else {
                            CallUtils.forcePSTNCall(item.getTelNumber());
                        }
                    }
                })
                .setCancelable(true)
                .show();
    }
}
