/*
 * Turns a push intent into PushNotificationData and fills in a display name from the local
 * database. handlePushNotificationAsync runs read on a MotAsyncTask and hands the result to the
 * caller's listener. read is package-private and is also called directly by
 * HandlePushNotificationAsync inside its own task.
 */
package jp.dorleria.messageshandling;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;

import org.json.JSONException;

/**
 * Reads a chat push off the main thread (the sender's name comes from the local database).
 */
public class PushMessageHandler {

    /**
     * The listener receives null when the intent holds no chat push, so it must handle that as
     * well as real data.
     */
    public static void handlePushNotificationAsync(final int accType, final Intent intent,
            ResultListener<PushNotificationData> listener, Context context, boolean progress) {
        new MotAsyncTask<PushNotificationData>(new Command<PushNotificationData>() {
            @Override
            public PushNotificationData execute() throws JSONException, IOException {
                return read(accType, intent);
            }
        }, listener, context, progress).execute();
    }

    /**
     * null when the intent carries no chat push.
     */
    static PushNotificationData read(int accType, Intent intent) {
        // Without extras there is nothing to parse, and null tells callers to ignore the intent.
        if (intent == null || intent.getExtras() == null) {
            return null;
        }
        PushNotificationData data = new PushNotificationData(intent.getExtras());
        // A bundle with neither a sender user id nor a group id is not treated as a chat push.
        if (data.isEmpty()) {
            return null;
        }
        String name = null;
        // Looked up for group pushes too, because the name shown there combines the sender and the
        // group.
        User user = DorleriaDBUtils.getUser(accType, data.getFromUserId());
        if (user != null) {
            name = user.getName();
        }
        if (data.isFromType("group")) {
            Group group = DorleriaDBUtils.getGroupById(accType, data.getFromGroupId());
            if (group != null) {
                // User and group both found gives "<user> @ <group>"; only the group gives its
                // name; with neither found, the name stays null and the banner shows an empty
                // sender line.
                name = name != null ? name + " @ " + group.getName() : group.getName();
            }
        }
        data.setSenderName(name);
        return data;
    }
}
