/*
 * Base fragment that logs its lifecycle, keeps a LocalBroadcastReceiver registered between onStart
 * and onStop, and releases the drawables of its view tree when the view is destroyed. It holds at
 * most one progress dialog and one permission dialog, closing the first on stop and the second on
 * destroy. For each permission request code it records a message id, so onRequestPermissionsResult
 * can show that message as a toast when the request is denied.
 */
package jp.alrinor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.activity.LocalBroadcastReceiver;

public class BaseFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    protected FragmentActivity parent;
    /**
     * Non-null from showProgressDialog until closeProgressDialog or onDetach clears it.
     */
    protected CustomProgressDialog dialog;
    /**
     * Holds whatever super.onCreateView returned; unbindDrawables starts from it.
     */
    protected View root;
    private LocalBroadcastReceiver mLocalReceiver;

    /**
     * Permission dialog returned by PermissionUtils; only one is kept, and it is dismissed when
     * replaced and in onDestroy.
     */
    private AlertDialog mDialog = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        parent = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.put("SIP", "======== " + getClass().getSimpleName() + "[" + hashCode() + "]");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.put("SIP", "======== " + getClass().getSimpleName() + "[" + hashCode() + "]");
        return root = super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        LogUtils.put("SIP", "======== " + getClass().getSimpleName() + "[" + hashCode() + "]");
        super.onStart();

        // Created once and reused; it is registered on each start and unregistered on each stop,
        // so it receives broadcasts only while the fragment is started.
        if (mLocalReceiver == null) {
            mLocalReceiver = new LocalBroadcastReceiver(this);
        }

        mLocalReceiver.register();
    }

    @Override
    public void onResume() {
        LogUtils.put("SIP", "======== " + getClass().getSimpleName() + "[" + hashCode() + "]");
        super.onResume();
    }

    @Override
    public void onPause() {
        LogUtils.put("SIP", "======== " + getClass().getSimpleName() + "[" + hashCode() + "]");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        closeProgressDialog();

        if (mLocalReceiver != null) {
            mLocalReceiver.unregister();
        }
    }

    @Override
    public void onDestroy() {
        LogUtils.put("SIP", "======== " + getClass().getSimpleName() + "[" + hashCode() + "]");
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LogUtils.put("SIP", "======== " + getClass().getSimpleName() + "[" + hashCode() + "]");

        super.onDetach();
        root = null;
        parent = null;
        dialog = null;
    }

    /**
     * 空のBundleで状態保存されないよう、ダミーの値を入れてからsuperを呼ぶ
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        this.setUserVisibleHint(true);
        if (outState.isEmpty()) {
            outState.putBoolean("WORKAROUND_FOR_BUG_19917_KEY", true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // If root is null the walk does nothing.
        unbindDrawables(root);
        super.onDestroyView();
    }
    private void unbindDrawables(View view) {

        if (view != null) {
            // Clearing the callback detaches the drawable from the view before the background
            // itself is removed.
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }


            DranoRelApp.setViewBackground(view, null);

            // Branch order matters: ImageButton is an ImageView and AdapterView is a ViewGroup, so
            // the specific types come first. AdapterView is stopped before the ViewGroup branch
            // because its removeAllViews throws UnsupportedOperationException.
            if (view instanceof ImageButton) {
                ImageButton imageButton = (ImageButton) view;
                imageButton.setImageDrawable(null);
            } else if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                imageView.setImageDrawable(null);
            } else if (view instanceof SeekBar) {
                SeekBar seekBar = (SeekBar) view;
                seekBar.setProgressDrawable(null);
            } else if (view instanceof AdapterView) {
                // AdapterViewの子ビューは処理しない
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;

                // Children are cleared recursively before they are removed from the group; an
                // exception from removeAllViews is logged and does not stop the teardown.
                for (int i = 0, size = viewGroup.getChildCount(); i < size; i++) {
                    unbindDrawables(viewGroup.getChildAt(i));
                }

                try {
                    viewGroup.removeAllViews();
                }
                catch (Exception e) {
                    Log.e(getClass().getCanonicalName(), "unbindDrawables() error: " + Log.getStackTraceString(e));
                }
            }
        }
    }
    /**
     * Does nothing while a progress dialog is already held, so repeated calls still show a single
     * dialog; the back key cannot cancel it.
     */
    public void showProgressDialog() {
        if (dialog == null) {
            dialog = new CustomProgressDialog(getActivity());
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void closeProgressDialog() {
        // Once the field is null, further calls do nothing.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
            dialog = null;
        }
    }

    private SparseIntArray mPermissionRationaleMsgId = new SparseIntArray();

    protected boolean checkPermissions(@NonNull String[] permissions, int content, int requestCode) {
        // Records the toast message for this request code before asking, so the result handler can
        // find it later.
        mPermissionRationaleMsgId.append(requestCode, content);
        Pair<Boolean, AlertDialog> result = PermissionUtils.checkAndRequestPermissions(this, permissions, content, requestCode);
        // A non-null second element is a dialog to show now, and it replaces any previous one; the
        // first element is the check result returned to the caller.
        if (result.second != null) {
            // Dismiss existing dialog
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();

            mDialog = result.second;
            mDialog.show();
        }
        return result.first;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isDenied = false;
        // Any result that is not granted and not flagged never-ask-again marks the request denied;
        // the toast then shows only when the request code has a positive message id.
        for (int i = 0; i < grantResults.length; ++i) {
            String permission = null;
            if (i < permissions.length) {
                permission = permissions[i];
            }
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !PermissionUtils.isNeverAskAgain(getActivity(), permission)) {
                isDenied = true;
            }
        }
        if (isDenied) {
            int msgId = mPermissionRationaleMsgId.get(requestCode);
            if (msgId > 0)
                DranoRelApp.showCustomToast(msgId, Toast.LENGTH_LONG);
        }
    }

    /**
     * By default no key is handled and false is returned; subclasses override this to consume
     * keys.
     */
    public boolean dispatchKeyEvent(KeyEvent ev) {
        return false;
    }
}
