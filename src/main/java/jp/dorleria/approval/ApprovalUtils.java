/*
 * Sends an approve or reject action for a message's approval request to the URL the message
 * carries and parses the JSON reply into an AuthResult. Three public entry points, one per
 * approval kind, take the message's send parameters, add the action code and comment under that
 * kind's key names, and for expense and overtime also the client code, user ID and password from
 * MotSettings.MiveRo. They then hand off to one private sender that wraps the HTTP post in a
 * Command run by MotAsyncTask, which delivers the result to the listener and can show progress.
 */
package jp.dorleria.approval;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import jp.dorleria.couchdb.model.Message;
import jp.dranorel.HttpConnUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;

import org.json.JSONException;

public class ApprovalUtils {

    public static void sendSettleApprovalActionAsync( Message message, int action, String comment,
                                                      ResultListener<AuthResult> listener, final Context context, boolean showProgress ) {
        final String url = message.getApprovalSendUrl();
        Map<String, String> sendParams = message.getApprovalSendParams();
        // The action code is sent as its decimal string, so action 1 becomes "1".
        sendParams.put( Const.SettleApproval.ACTION, String.valueOf( action ) );
        sendParams.put( Const.SettleApproval.COMMENT, comment );
        sendApprovalActionAsync( url, sendParams, listener, context, showProgress );
    }

    public static void sendExpenseApprovalActionAsync( Message message, int action, String comment,
                                                       ResultListener<AuthResult> listener, final Context context, boolean showProgress ) {
        final String url = message.getApprovalSendUrl();
        Map<String, String> sendParams = message.getApprovalSendParams();
        // Unlike settle approval, these requests also carry the account's client code, user ID and
        // password.
        sendParams.put( Const.Expense.CLIENT_CODE, MotSettings.MiveRo.getCustomerCode() );
        sendParams.put( Const.Expense.USER_ID, MotSettings.MiveRo.getUserId() );
        sendParams.put( Const.Expense.PASSWORD, MotSettings.MiveRo.getPasswd() );
        sendParams.put( Const.Expense.ACTION, String.valueOf( action ) );
        sendParams.put( Const.Expense.COMMENT, comment );
        sendApprovalActionAsync( url, sendParams, listener, context, showProgress );
    }

    public static void sendOvertimeApprovalActionAsync( Message message, int action, String comment,
                                                        ResultListener<AuthResult> listener, final Context context, boolean showProgress ) {
        String url = message.getApprovalSendUrl();
        Map<String, String> sendParams = message.getApprovalSendParams();
        sendParams.put( Const.Overtime.CLIENT_CODE, MotSettings.MiveRo.getCustomerCode() );
        sendParams.put( Const.Overtime.USER_ID, MotSettings.MiveRo.getUserId() );
        sendParams.put( Const.Overtime.PASSWORD, MotSettings.MiveRo.getPasswd() );
        sendParams.put( Const.Overtime.ACTION, String.valueOf( action ) );
        sendParams.put( Const.Overtime.COMMENT, comment );
        sendApprovalActionAsync( url, sendParams, listener, context, showProgress );
    }

    private static void sendApprovalActionAsync( final String url, final Map<String, String> params,
                                                 ResultListener<AuthResult> listener, final Context context, boolean showProgress ) {
        // execute runs inside MotAsyncTask; each return below decides what the listener receives.
        Command<AuthResult> command = new Command<AuthResult>() {
            @Override
            public AuthResult execute() throws JSONException, IOException {
                // A message without a send URL yields a failed result with a localized message
                // instead of a network call.
                if ( TextUtils.isEmpty( url ) ) {
                    return new AuthResult( false, R.string.approval_msg_cannot_approval_data );
                }
                // The parameters are posted with a JSON content type.
                HttpURLConnection locConn = HttpConnUtils.sendPostRequest( url, "application/json", params );
                // A missing connection or an empty body returns null rather than an AuthResult, so
                // listeners must handle a null result apart from a failed one.
                if ( locConn == null ) {
                    return null;
                }
                String response = HttpConnUtils.getHttpResponse( locConn );
                if ( TextUtils.isEmpty( response ) ) {
                    return null;
                }

                // Fields are filled from the reply's "result" and "errmsg" keys; a reply of
                // {"result":false,"errmsg":"x"} gives isSuccess false and error message "x".
                return new Gson().fromJson( response, AuthResult.class );
            }
        };

        MotAsyncTask<AuthResult> task = new MotAsyncTask<AuthResult>( command, listener, context, showProgress );
        task.execute();
    }

    /**
     * Outcome of an approval request, built either from the server's JSON reply or locally from a
     * string resource.
     */
    public static class AuthResult {
        @Expose
        @SerializedName( Const.ERROR_MSG )
        private String mErrMsg;
        @Expose
        @SerializedName( Const.RESULT )
        private boolean mIsSuccess;

        /**
         * Resolves the resource through the application instance, so no caller Context is needed.
         */
        public AuthResult( boolean result, int resId ) {
            this( result, DranoRelApp.getInstance().getString( resId ) );
        }

        public AuthResult( boolean result, String errMsg ) {
            mIsSuccess = result;
            mErrMsg = errMsg;
        }

        public boolean isSuccess() {
            return mIsSuccess;
        }

        /**
         * Returns null whenever the result succeeded, even if a message was set; the text only
         * comes back on failure.
         */
        public String getErrorMsg() {
            if ( mIsSuccess ) {
                return null;
            } else {
                return mErrMsg;
            }
        }

        public void setErrorMsg( String msg ) {
            mErrMsg = msg;
        }
    }

}
