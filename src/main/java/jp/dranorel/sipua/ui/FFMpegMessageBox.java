/*
 * Shows a cancelable alert with a title, a message and an OK button that only dismisses it; the
 * exception overload titles it "Error" and uses the exception's message.
 */
package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class FFMpegMessageBox {
	public static void show(Context context, String title, String message) {
		new AlertDialog.Builder(context).setMessage(message).setTitle(title)
				.setCancelable(true).setNeutralButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	public static void show(Context context, Exception e) {
		show(context, "Error", e.getMessage());
	}

}
