/*
 * A task is built with a Command, a listener and a Context, then started with execute(); a call
 * without arguments picks that overload over AsyncTask's varargs execute, since Java tries
 * fixed-arity methods first. onPreExecute may show the dialog, doInBackground runs the command and
 * records any failure in mException, and onPostExecute dismisses the dialog and, from mException,
 * picks at most one listener callback. mException is written on the worker thread and read on the
 * main thread; AsyncTask orders those two phases.
 */
package jp.dorleria.couchdb;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.dialog.HookUpProgressDialog;
import jp.dorleria.utils.Const;
import jp.dorleria.utils.DorleriaUtils;
import jp.dorleria.utils.Logger;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

/**
 * Runs a Command off the main thread and reports to a ResultListener on the main thread, like
 * MotAsyncTask does for the other family. The progress dialog shows only for a live Activity.
 * An "Invalid token" reply from the chat server makes it log in again and retry once; if that
 * fails the user is told, unless the caller handles it itself (shouldHandleAuthException false).
 */
public class DorleriaAsyncTask<Result> extends AsyncTask<Void, Void, Result> {

    private static final String TAG = "DorleriaAsyncTask";

    private final Command<Result> mCommand;
    private final ResultListener<Result> mResultListener;
    private final Context mContext;
    private final boolean mShowProgressBar;
    private final int mProgressMsgResId;
    private final boolean mShouldHandleAuthException;

    /**
     * Null means success; the background phase sets it on each failure and clears it only after a
     * successful retry.
     */
    private Exception mException = null;
    /**
     * Stays null unless onPreExecute showed a dialog; dismissProgress resets it.
     */
    private HookUpProgressDialog mProgressDialog = null;

    /**
     * Defaults: no dialog title (resource id 0) and invalid-token handling on.
     */
    public DorleriaAsyncTask(Command<Result> command, ResultListener<Result> resultListener, Context context, boolean showProgressBar) {
        this(command, resultListener, context, showProgressBar, 0, true);
    }

    public DorleriaAsyncTask(Command<Result> command, ResultListener<Result> resultListener, Context context, boolean showProgressBar, int progressMsgResId) {
        this(command, resultListener, context, showProgressBar, progressMsgResId, true);
    }

    public DorleriaAsyncTask(Command<Result> command, ResultListener<Result> resultListener, Context context, boolean showProgressBar, boolean shouldHandleAuthException) {
        this(command, resultListener, context, showProgressBar, 0, shouldHandleAuthException);
    }

    private DorleriaAsyncTask(Command<Result> command, ResultListener<Result> resultListener, Context context, boolean showProgressBar, int progressMsgResId, boolean shouldHandleAuthException) {
        mCommand = command;
        mResultListener = resultListener;
        mContext = context;
        mShowProgressBar = showProgressBar;
        mProgressMsgResId = progressMsgResId;
        mShouldHandleAuthException = shouldHandleAuthException;
    }

    /**
     * Runs on the thread pool, so several tasks go in parallel.
     */
    public AsyncTask<Void, Void, Result> execute() {
        return super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A dialog needs the window of a live Activity, so any other Context, or an Activity that
        // is finishing, runs without one even when showProgressBar is true.
        if (mShowProgressBar && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            mProgressDialog = new HookUpProgressDialog(mContext);
            if (mProgressMsgResId != 0) {
                mProgressDialog.setTitle(mContext.getString(mProgressMsgResId));
            }
            mProgressDialog.show();
        }
    }

    @Override
    protected Result doInBackground(Void... params) {
        // Stays null when the command throws and no retry succeeds, so onResultsFail is then the
        // only signal.
        Result result = null;
        try {
            result = mCommand.execute();
        } catch (DorleriaException e) {
            mException = e;
            Logger.error(TAG, e);
            // the server no longer knows the token: log in again with the stored account, then
            // run the command once more
            if (mShouldHandleAuthException && Const.INVALID_TOKEN.equals(e.getMessage())) {
                try {
                    int accType = DranoRelApp.getChatPreferences().getActiveAccountType();
                    AuthResult auth = DorleriaUtils.authenticate(accType);
                    // When re-login returns null or fails, mException keeps the invalid-token
                    // error, which leads to the toast in onPostExecute. A second failure of the
                    // command lands in the inner catch, so there is never more than one retry.
                    if (auth != null && auth.isSuccess()) {
                        result = mCommand.execute();
                        mException = null;
                    }
                } catch (Exception retry) {
                    mException = retry;
                    Logger.error(TAG, retry);
                }
            }
        } catch (Exception e) {
            mException = e;
            Logger.error(TAG, e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        dismissProgress();
        // No callback at all when cancelled or when the Activity is finishing; the listener must
        // not count on hearing back in those cases.
        if (isCancelled()) {
            return;
        }
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }

        if (mException != null) {
            if (mShouldHandleAuthException && mException instanceof DorleriaException
                    && Const.INVALID_TOKEN.equals(mException.getMessage())) {
                DranoRelApp.showToast(DranoRelApp.getInstance().getString(R.string.errmsg_auth_invalid_token), Toast.LENGTH_LONG);
            }
            if (mResultListener != null) {
                mResultListener.onResultsFail();
            }
        } else if (mResultListener != null) {
            // Success is judged only by mException, so a command that returns null still reaches
            // onResultsSucceded with null.
            mResultListener.onResultsSucceded(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissProgress();
    }

    private void dismissProgress() {
        // dismiss can throw once the Activity's window is gone; the error is only logged so the
        // field is still cleared, which also makes a second call harmless.
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        mProgressDialog = null;
    }
}
