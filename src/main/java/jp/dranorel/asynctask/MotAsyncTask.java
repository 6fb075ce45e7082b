/*
 * Runs a Command on AsyncTask's thread pool and hands the outcome to a ResultListener on the main
 * thread. Any exception thrown by the command is caught and stored, then reported through
 * onResultsFail instead of a result. When the context is an Activity and progress is requested, a
 * dialog is shown in onPreExecute and dismissed when the task ends or is cancelled.
 * setProgressDialog and setProgressMessage take effect only when called before execute, since the
 * dialog is prepared in onPreExecute.
 */
package jp.dranorel.asynctask;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import jp.dorleria.dialog.HookUpProgressDialog;
import jp.dranorel.LogUtils;

public class MotAsyncTask<Result> extends AsyncTask<Void, Void, Result> {
    /**
     * Set on the background thread and read in onPostExecute; AsyncTask runs the two in that
     * order.
     */
    private Exception mException = null;

	private Context mContext;
	private Command<Result> mCommand;
	private ResultListener<Result> mResultListener;
	private Dialog mProgressDialog = null;
	private String mProgressMessage = null;

    private boolean mShowProgressBar;

    public MotAsyncTask(Command<Result> command, ResultListener<Result> resultListener, Context context, boolean showProgressBar) {
		mCommand = command;
		mResultListener = resultListener;
		mContext = context;
        mShowProgressBar = showProgressBar;
	}
	
	public AsyncTask<Void, Void, Result> execute(){
		if (Build.VERSION.SDK_INT < 11) {
			return super.execute();
		} else {
			// The thread pool lets several tasks run in parallel instead of queuing behind one
			// another.
			return super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
        if(mShowProgressBar && mContext instanceof Activity) {
			// A dialog supplied through setProgressDialog is used as is; the message is applied
			// only to one created here.
			if(mProgressDialog == null) {
				mProgressDialog = new HookUpProgressDialog(mContext);
				if(!TextUtils.isEmpty(mProgressMessage)) {
					mProgressDialog.setTitle(mProgressMessage);
				}
			}

			if (!((Activity) mContext).isFinishing()) {
				mProgressDialog.show();
			}
        }
	}

	@Override
	protected Result doInBackground(Void... params) {
		Result result = null;
		try {
			result = mCommand.execute();
		} catch (Exception e) {
            mException = e;
            LogUtils.put("SIP", "MotAsyncTask failed: " + e);
		}
        return result;
	}

	@Override
	protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (isCancelled()) {
            return;
        }

		if (mContext instanceof Activity) {
            // When the Activity is finishing, the dialog is left alone and the listener is never
            // called.
            if(((Activity)mContext).isFinishing()) {
                return;
            }
            if(mShowProgressBar) {
                try {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}

		if (mResultListener != null) {
			// A stored exception takes precedence, and in that case the result is null.
			if (mException != null) {
				mResultListener.onResultsFail(mException);
			} else {
				mResultListener.onResultsSucceded(result);
			}
		}
	}

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Dismisses the dialog only while the Activity is still alive; a dismiss failure is logged
        // rather than thrown.
        if(mShowProgressBar && (mContext instanceof Activity) && !((Activity)mContext).isFinishing()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    LogUtils.put(null, "MotAsyncTask cancel failed: " + e);
                }
            }
        }
    }

    public void setProgressDialog(Dialog dialog) {
		mProgressDialog = dialog;
	}

	public void setProgressMessage(String message) {
		mProgressMessage = message;
	}
}
