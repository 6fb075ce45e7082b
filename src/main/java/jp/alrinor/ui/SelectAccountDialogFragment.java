/*
 * Builds a list dialog for choosing among SIP accounts given by index. Builder.setIndexList turns
 * each index into a title naming the account's realm and marking it primary or secondary, and
 * passes the titles to setItems. create then stores the index list for the fragment, whose
 * onCreateDialog only defers to the parent class.
 */
package jp.alrinor.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.ui.Receiver;

public class SelectAccountDialogFragment extends AlertDialogFragment {
    private static final String TAG = SelectAccountDialogFragment.class.getSimpleName();

    public static final String INDEX_LIST = "idxList";

    public static class Builder extends AlertDialogFragment.Builder {
        private ArrayList<Integer> idxList = null;

        public void setIndexList(ArrayList<Integer> val) {
            idxList = val;

            List<String> titleList = new ArrayList<>();

            // Titles are built only for more than one index. With a null list or one holding zero
            // or one index, the dialog gets an empty item list.
            if (idxList != null && idxList.size() > 1) {
                SipdroidEngine engine = Receiver.engine();
                Context cxt = DranoRelApp.getInstance();
                for (int idx : idxList) {
                    UserAgent ua = engine == null ? null : engine.getUserAgent(idx);
                    // The realm is null when the engine, the user agent or its profile is missing,
                    // and it is still passed to the format string.
                    String realm = ua == null || ua.getUaProfile() == null ? null : ua.getUaProfile().realm;
                    // インデックス 3 未満はプライマリアカウント
                    if (idx < 3) {
                        titleList.add(cxt.getString(R.string.sip_account_primary, realm));
                    } else {
                        titleList.add(cxt.getString(R.string.sip_account_secondary, realm));
                    }
                }
            }

            setItems(titleList.toArray(new String[0]));
        }

        @Override
        public DialogFragment create() {
            AlertDialogFragment fragment = new SelectAccountDialogFragment();
            setParameters(fragment);
            // setIndexList must run before create, or neither the items nor the index list are
            // present. The list is nested under "params" next to the values setParameters wrote.
            Bundle params = fragment.getArguments();
            if (idxList != null) {
                Bundle dlgArgs = new Bundle();
                dlgArgs.putSerializable(INDEX_LIST, idxList);
                params.putBundle("params", dlgArgs);
            }
            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}
