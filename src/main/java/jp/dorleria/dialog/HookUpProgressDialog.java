/*
 * Non-cancelable transparent progress dialog whose title stays hidden until setTitle or
 * show(title) reveals it. Both check for GONE, so the title can be set only once, and losing
 * window focus dismisses the dialog.
 */
package jp.dorleria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.dranorel.R;

public class HookUpProgressDialog extends Dialog {
	private TextView mTvProgressTitle;

	public HookUpProgressDialog(Context context) {
		super(context, R.style.Theme_Transparent);
		setContentView(R.layout.dialog_progress);

		mTvProgressTitle = (TextView)findViewById(R.id.tvProgressTitle);
		mTvProgressTitle.setVisibility(View.GONE);
		
		setCancelable(false);
	}
	
	/**
	 * Unlike show(title), this also swaps the background to a frame and does not display the
	 * dialog.
	 */
	public void setTitle(final String title) {
		if (mTvProgressTitle.getVisibility() == View.GONE) {
			mTvProgressTitle.setVisibility(View.VISIBLE);
			mTvProgressTitle.setText(title);
			((RelativeLayout)findViewById(R.id.dialogBack)).setBackgroundResource(R.drawable.dialog_frame);
		}
	}
	
	public void show(final String title) {
		if (mTvProgressTitle.getVisibility() == View.GONE) {
			mTvProgressTitle.setVisibility(View.VISIBLE);
			mTvProgressTitle.setText(title);
		}
		show();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.v("Dialog focus change", "" + hasFocus);
		// Dismisses before forwarding the event, so any focus loss, such as another window coming
		// on top, closes the dialog.
		if (!hasFocus) {
			dismiss();
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
