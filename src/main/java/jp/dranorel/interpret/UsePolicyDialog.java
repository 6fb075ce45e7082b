/*
 * Alert dialog that shows the bundled use-policy HTML in a WebView, with a title and an optional
 * accept checkbox. Builder sets whether the checkbox shows, adds a commence button when a listener
 * is given, and can add a close button. When the dialog stops, the WebView's cache and history are
 * cleared. When it is detached, the WebView is destroyed and the field is set to null.
 */
package jp.dranorel.interpret;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.dranorel.R;

public class UsePolicyDialog extends AlertDialog {

  private static final String AGREEMENT_URI = "file:///android_res/raw/interpret_use_policy.html";

  private TextView titleView;
  private WebView webView;
  private CheckBox acceptPolicy;

  public UsePolicyDialog(Context context) {
    super(context);
    // The context is cast to Activity to get its inflater, so a context that is not an Activity
    // fails here.
    View v = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_interpret_usepolicy, null);
    titleView = (TextView)v.findViewById(R.id.title);
    webView = (WebView)v.findViewById(R.id.webview);
    acceptPolicy = (CheckBox) v.findViewById(R.id.acceptPolicy);
    titleView.setText(R.string.interpret_use_policy);
    webView.loadUrl(AGREEMENT_URI);
    setView(v);
  }

  @Override
  public void onStop() {
    super.onStop();
    // The field is set to null after detach, so this check skips the cleanup once the WebView is
    // destroyed.
    if (webView != null) {
      // clear cache
      webView.clearCache(true);
      webView.clearHistory();
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (webView != null) {
      // release the WebView
      webView.stopLoading();
      webView.setWebViewClient(null);
      webView.setWebChromeClient(null);
      webView.destroy();
      // Setting the field to null stops later onStop or detach calls from using a destroyed
      // WebView.
      webView = null;
    }
  }

  public void showCheckbox(boolean v) {
    acceptPolicy.setVisibility(v ? View.VISIBLE : View.GONE);
  }

  public boolean isAccepted() {
    // Reports false when there is no checkbox; otherwise it gives the box's checked state, even
    // when the box is hidden.
    return acceptPolicy != null ? acceptPolicy.isChecked() : false;
  }

  public static class Builder extends AlertDialog.Builder {

    private Context mContext;
    private DialogInterface.OnClickListener mListener;
    /**
     * By default the checkbox shows and the close button does not.
     */
    private boolean showCheckbox = true;
    private boolean showCancelBtn = false;

    public Builder(Context context, DialogInterface.OnClickListener listener) {
      super(context);
      mContext = context;
      mListener = listener;
    }

    public Builder showAcceptCheckbox(boolean v) {
      showCheckbox = v;
      return this;
    }

    public Builder showCancelBtn(boolean v) {
      showCancelBtn = v;
      return this;
    }

    @Override
    public UsePolicyDialog create() {
      UsePolicyDialog dlg = new UsePolicyDialog(mContext);
      dlg.showCheckbox(showCheckbox);
      // Without a listener the dialog has no commence button.
      if (mListener != null)
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.interpret_commence), mListener);
      if (showCancelBtn) {
        // A button with a null listener just dismisses the dialog when tapped.
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.cmd_close), (DialogInterface.OnClickListener)null);
      }
      return dlg;
    }
  }
}
