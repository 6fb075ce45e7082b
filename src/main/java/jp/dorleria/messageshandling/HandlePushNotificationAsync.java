/*
 * Decodes a push intent on a DorleriaAsyncTask through PushMessageHandler.read, then decides what
 * the current activity does with it. If the activity is a WallActivity whose open chat matches the
 * push (the group for group pushes, the user otherwise), the wall refreshes and no banner appears.
 * Otherwise a MainMenuActivity refreshes, and PushNotification shows the banner when one was
 * supplied. A failed read is ignored.
 */
package jp.dorleria.messageshandling;

import android.app.Activity;
import android.content.Intent;
import android.widget.RelativeLayout;

import java.io.IOException;

import jp.dorleria.MainMenuActivity;
import jp.dorleria.WallActivity;
import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.dialog.PushNotification;
import jp.dorleria.management.UsersManagement;
import jp.dranorel.DranoRelApp;

import org.json.JSONException;

/**
 * Handles a chat push that reaches an open chat screen: a push for the talk on the screen
 * refreshes it, any other shows the push banner.
 */
public class HandlePushNotificationAsync {

    private final int mAccType;
    private final Activity mActivity;
    private final Intent mIntent;
    private final RelativeLayout mBanner;
    /**
     * Forwarded to DorleriaAsyncTask along with the activity as its context.
     */
    private final boolean mProgress;

    public HandlePushNotificationAsync(int accType, Activity activity, Intent intent, RelativeLayout banner, boolean progress) {
        mAccType = accType;
        mActivity = activity;
        mIntent = intent;
        mBanner = banner;
        mProgress = progress;
    }

    public void execute() {
        new DorleriaAsyncTask<PushNotificationData>(new Command<PushNotificationData>() {
            @Override
            public PushNotificationData execute() throws JSONException, IOException, DorleriaException {
                return PushMessageHandler.read(mAccType, mIntent);
            }
        }, new ResultListener<PushNotificationData>() {
            @Override
            public void onResultsSucceded(PushNotificationData data) {
                // read returns null when the intent holds no chat push, and then nothing happens.
                if (data == null) {
                    return;
                }
                // The open-talk check comes first, so a push for the chat already on screen never
                // also shows a banner.
                if (isOpenTalk(data)) {
                    if (mActivity instanceof WallActivity) {
                        ((WallActivity) mActivity).refreshContents();
                    }
                    return;
                }
                // The main menu refreshes for every push that is not for the open talk, whether or
                // not a banner is shown.
                if (mActivity instanceof MainMenuActivity) {
                    ((MainMenuActivity) mActivity).refreshContents();
                }
                if (mBanner != null) {
                    PushNotification.show(mAccType, mActivity, mBanner, data);
                }
            }

            // On failure there is no refresh and no banner.
            @Override
            public void onResultsFail() {
            }
        }, mActivity, mProgress, false).execute();
    }

    private boolean isOpenTalk(PushNotificationData data) {
        // Only the wall screen has an open talk; on any other activity the push counts as coming
        // from elsewhere.
        if (!(mActivity instanceof WallActivity)) {
            return false;
        }
        UsersManagement um = DranoRelApp.getUsersManagement();
        // Group pushes match by group id only, so a group post from the user you are chatting with
        // one-to-one still shows a banner.
        if (data.isFromType("group")) {
            Group group = um.getToGroup(mAccType);
            return group != null && group.getId() != null && group.getId().equals(data.getFromGroupId());
        }
        User user = um.getToUser(mAccType);
        // With no open chat partner or no id, the result is a mismatch rather than an exception.
        return user != null && user.getId() != null && user.getId().equals(data.getFromUserId());
    }
}
