/*
 * Shows an indeterminate progress spinner as the whole content of a dialog with a custom theme,
 * and sends key events to the owning activity.
 */
package jp.alrinor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.alrinor.Utility;
import jp.dranorel.R;

public class CustomProgressDialog extends Dialog {
    private Context context;

    public CustomProgressDialog(Context context) {
        super(context, R.style.Theme_CustomProgressDialog);

        this.context = context;
		ProgressBar pb = new ProgressBar(context, null,android.R.attr.progressBarStyle);
		pb.setIndeterminate(true);

		FrameLayout fl = new FrameLayout(context);
		fl.addView(pb);

		setContentView(fl);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Utility.Log.i(getClass(), " context="+this.context);
        // When the context is an Activity, keys such as back go through the activity's own
        // dispatch instead of the dialog's. Any other context keeps normal dialog handling.
        if (this.context instanceof Activity)
            return ((Activity)this.context).dispatchKeyEvent(event);
        else
            return super.dispatchKeyEvent(event);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
