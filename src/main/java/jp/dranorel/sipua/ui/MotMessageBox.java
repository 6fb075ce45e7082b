package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

/**
 * Displays a MessageBox with various buttons.
 * 
 */
public class MotMessageBox
{
    /**
     * displays an alert dialog
     * @param context The context in which the dialog should run.
     * @param dialogTitle The title of the dialog.
     * @param message The message shown in the dialog.
     */
    static public AlertDialog alert( Context context, String dialogTitle, int message, Drawable drawable )
    {
        // Returns the shown dialog so the caller can dismiss it. It has no buttons, so only
        // cancelling closes it.
        return new AlertDialog.Builder(context).setMessage(message).setTitle(dialogTitle).
                setIcon(drawable).setCancelable(true).show();
    }

    /**
     * displays an alert dialog
     * @param context The context in which the dialog should run.
     * @param dialogTitle The title of the dialog.
     * @param message The message shown in the dialog.
     */
    static public void show( Context context, String dialogTitle, String message )
    {
        new AlertDialog.Builder(context).setMessage(message).setTitle(dialogTitle).
                setCancelable(true)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Empty on purpose, because a neutral button dismisses the dialog by itself.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
    
    /**
     * displays an error MessageBox
     * @param context The context in which the dialog should run.
     * @param exception The Exception
     */
    static public void show( Context context, Exception exception )
    {
        // The title is always "Error". The message is null if the exception carries none.
        show( context, "Error", exception.getMessage() );
    }
    
}
