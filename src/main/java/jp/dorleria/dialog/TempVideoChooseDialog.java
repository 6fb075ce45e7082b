/*
 * Shows a transparent-themed dialog with a camera choice and a gallery choice. The caller attaches
 * each button's click handler afterwards through setOnButtonClickListener, keyed by BUTTON_CAMERA
 * or BUTTON_GALLERY, and tapping the background area dismisses the dialog.
 */
package jp.dorleria.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import jp.dranorel.R;

public class TempVideoChooseDialog extends Dialog {
	
	public static final int BUTTON_CAMERA = 1;
	public static final int BUTTON_GALLERY = 2;
	
	private View mRlDialogBack;
	private View mLlBtnCamera;
	private View mLlBtnGallery;

	public TempVideoChooseDialog(Context context) {
		super(context, R.style.Theme_Transparent);
		setContentView(R.layout.dialog_video_dev_select);
		setCancelable(true);
		
		mLlBtnCamera = findViewById(R.id.llBtnCamera);
		mLlBtnGallery = findViewById(R.id.llBtnGallery);
		
		// The outer back area works as a tap-outside-to-close region, and setCancelable above also
		// lets the back key cancel the dialog.
		mRlDialogBack = findViewById(R.id.rlDialogBack);
		mRlDialogBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * A component value other than the two BUTTON constants matches no case and is ignored, and
	 * passing null clears that button's listener.
	 */
	public void setOnButtonClickListener(int component, View.OnClickListener clickListener) {
		switch (component) {
		case BUTTON_CAMERA:
			mLlBtnCamera.setOnClickListener(clickListener);
			break;
		case BUTTON_GALLERY:
			mLlBtnGallery.setOnClickListener(clickListener);
			break;
		}
	}
}
