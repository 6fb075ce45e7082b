/*
 * Builds an alert dialog that shows the interpretation attention text for a target number.
 * Builder.create puts the number and the button text ids into the fragment's arguments, and
 * onCreateDialog reads them back. The dialog reuses the use-policy layout, shows only its plain
 * message view, and hides the web view and the accept checkbox.
 */
package jp.dranorel.interpret;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.alrinor.ui.AlertDialogFragment;
import jp.dranorel.R;

public class InterpretAttentionDialogFragment extends AlertDialogFragment {

  public static final String ARG_TARGET_NUM = "targetNum";

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The "params" bundle is filled in by Builder.create when a target number was set.
    Bundle params = getArguments().getBundle("params");
    String targetNum = params.getString(ARG_TARGET_NUM);
    // With no target number there is nothing to show, so no dialog is created.
    if (TextUtils.isEmpty(targetNum)) {
      return null;
    }
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View v = inflater.inflate(R.layout.dialog_interpret_usepolicy, null);
    ((TextView)v.findViewById(R.id.title)).setText(R.string.interpret_attention);
    ((TextView)v.findViewById(R.id.messageView)).setText(R.string.interpret_attention_text);
    // The shared use-policy layout also holds a web view and a checkbox, which this dialog hides
    // so only the text message shows.
    v.findViewById(R.id.messageView).setVisibility(View.VISIBLE);
    v.findViewById(R.id.webview).setVisibility(View.GONE);
    v.findViewById(R.id.acceptPolicy).setVisibility(View.GONE);
    // The view must be set on the inherited builder before the superclass builds the dialog from
    // it.
    builder.setView(v);
    return super.onCreateDialog(savedInstanceState);
  }

  public static class Builder extends AlertDialogFragment.Builder {

    private String targetNum;

    public Builder() {
      super();
    }

    public void setTargetNum(String targetNum) {
      this.targetNum = targetNum;
    }

    @Override
    public DialogFragment create() {
      InterpretAttentionDialogFragment d = new InterpretAttentionDialogFragment();
      setParameters(d);
      Bundle args = d.getArguments();
      // If setTargetNum was never called, no number is stored, so onCreateDialog later returns
      // null.
      if (targetNum != null) {
        Bundle params = args.getBundle("params");
        if (params == null) params = new Bundle();
        params.putString(ARG_TARGET_NUM, targetNum);
        args.putBundle("params", params);
      }
      args.putInt("positive_text_id", R.string.interpret_call);
      args.putInt("negative_text_id", R.string.cmd_cancel);
      d.setArguments(args);
      return d;
    }
  }

}
