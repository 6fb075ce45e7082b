/*
 * Turns user input, either a Bundle of ARG_* values or an Emoticon, into a Message addressed to
 * the current target user or group, or takes a message stored earlier, and pairs a SendMessage
 * command with a SendMessageFinish listener. Either constructor builds the task at once, but
 * nothing runs until execute(). SendMessage uploads any local file first, writes the returned
 * server id into the message, then creates or updates the message on the server for a user or a
 * group. After that it removes or stores the local draft depending on the outcome.
 */
package jp.dorleria.messageshandling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Emoticon;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.utils.Logger;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.FileUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.activity.LocalBroadcastReceiver;

import org.json.JSONException;

/**
 * Builds a chat message, or takes an existing one, and sends it on a DorleriaAsyncTask. Both
 * outcomes are broadcast through LocalBroadcastReceiver, and a failed send is saved as a draft.
 */
public class SendMessageAsync {

    /**
     * Bundle keys read by createMessage and by the first constructor; ARG_FILE_PATH names the
     * local file that SendMessage uploads.
     */
    static public final String ARG_MSG_TYPE = "type";
    static public final String ARG_BODY = "body";
    static public final String ARG_LATITUDE = "latitude";
    static public final String ARG_LONGITUDE = "longitude";
    static public final String ARG_IMG_FILE_ID = "imgFileId";
    static public final String ARG_IMG_THUMB_FILE_ID = "imgThumbFileId";
    static public final String ARG_VIDEO_FILE_ID = "videoFileId";
    static public final String ARG_VOICE_FILE_ID = "voiceFileId";
    static public final String ARG_FILE_PATH = "filePath";
    static public final String ARG_TITLE = "title";

    /**
     * Kind of content to send; createMessage maps each value to a messageType string, and COMMENT
     * has no case there, so it reaches the default branch and yields null.
     */
    public enum Type {
        TEXT,
        IMAGE,
        VIDEO,
        VOICE,
        LOCATION,
        EMOTICON,
        COMMENT,
        ;
        /**
         * Turns a stored ordinal back into a Type, e.g. 2 gives VIDEO; any value outside 0..6
         * throws instead of returning null.
         */
        public static Type fromOrdinal(int ordinal) {
            Type[] values = Type.values();
            if ((ordinal < 0)|| (ordinal >= values.length)) {
                // Called an illegal value.
                throw new ArrayIndexOutOfBoundsException("SendMessageAsync.Type.fromOrdinal :" + ordinal);
            }
            return values[ordinal];
        }
    }

    private static final String TAG = "SendMessage";

    private Context mContext;
    private Message mMessage = null;
    private DorleriaAsyncTask<Boolean> task;
    /**
     * Local file to upload, taken from the Bundle or, for a draft, from its stored file id field;
     * stays null for text, location and emoticon messages.
     */
    private String mFilePath = null;
    private String mReplyId = null;

    /**
     * createMessage can return null when there is no target, no login user or an unhandled type;
     * the task is still built, and SendMessage then returns false without saving anything.
     */
    public SendMessageAsync(int accType, Context context, Type type, Object object, String replyId, boolean progress) {
        mContext = context;
        mMessage = createMessage(accType, type, object);

        mReplyId = replyId;
        // Only Bundle input can carry a file, so an Emoticon leaves mFilePath null.
        if (object instanceof Bundle) {
            mFilePath = ((Bundle)object).getString(ARG_FILE_PATH);
        }

        // Command and listener hold the same Message reference, so the ids and paths set while
        // sending are what the broadcast carries.
        task = new DorleriaAsyncTask<Boolean>(
                new SendMessage(accType, mMessage, mFilePath, mReplyId),
                new SendMessageFinish(mMessage),
                context, progress, false);
    }

    /**
     * For a draft, the file id field of an image, video or voice message holds the local path kept
     * after a failed upload, so it becomes the upload source again; no reply id is passed on this
     * path.
     */
    public SendMessageAsync(int accType, Context context, Message message, boolean progress) {
        mContext = context;
        mMessage = message;
        if (mMessage.isDraft()) {
            mFilePath = getFilePathForDraft(mMessage);
        }

        task = new DorleriaAsyncTask<Boolean>(
                new SendMessage(accType, mMessage, mFilePath, null),
                new SendMessageFinish(mMessage),
                context, progress, false);
    }

    public void execute() {
        if (task != null) {
            task.execute();
        }
    }

    /**
     * Builds a message from the login user of accType to the current target, or returns null if
     * there is no target, no login user, or the type is unhandled or given the wrong object.
     */
    public static Message createMessage(int accType, Type type, Object object) {
        String messageBody = null;
        String emoticonUrl = null;
        String messageType = null;
        // location
        String latitude = null;
        String longitude = null;
        
        Message message = new Message();
        message.setType("message");
        message.setValid(true);
        message.setId("_id");
        message.setRev("_rev");

        // A target user takes precedence over a target group when both are set.
        User toUser = DranoRelApp.getUsersManagement().getToUser(accType);
        if (toUser != null) {
            // toUser
            toUser = DranoRelApp.getUsersManagement().getToUser(accType);
            message.setMessageTargetType("user");
            message.setToUserId(toUser.getId());
            message.setToUserName(toUser.getName());
        } else {
            Group toGroup = DranoRelApp.getUsersManagement().getToGroup(accType);
            if (toGroup != null) {
                // toGroup
                toGroup = DranoRelApp.getUsersManagement().getToGroup(accType);
                message.setMessageTargetType("group");
                message.setToGroupId(toGroup.getId());
                message.setToGroupName(toGroup.getName());
            } else {
                // error!
                return null;
            }
        }

        // Integer division by 1000 drops the remainder, e.g. 12345 becomes 12; created and
        // modified start equal.
        long created = DorleriaUtils.getCurrentDateTime() / 1000;
        message.setCreated(created);
        message.setModified(created);

        User user = DranoRelApp.getUsersManagement().getLoginUser(accType);
        if (user == null)
            return null;

        // now user is from
        message.setFromUserId(user.getId());
        message.setFromUserName(user.getName());

        // args stays null when an Emoticon is passed; the TEXT, VIDEO, VOICE and LOCATION cases
        // read from it directly.
        Bundle args = null;
        if (object instanceof Bundle) {
            args = (Bundle)object;
        }

        // set messageBody and messageType
        switch (type) {
        case TEXT:
            messageType = "text";
            messageBody = args.getString(ARG_BODY);
            break;
        // An image message carries no body; its file id is filled in later by SendMessage.
        case IMAGE:
            messageType = "image";
            break;
        case VIDEO:
            messageType = "video";
            messageBody = args.getString(ARG_TITLE);
            break;
        case VOICE:
            messageType = "voice";
            messageBody = args.getString(ARG_TITLE);
            break;
        case LOCATION:
            messageType = "location";
            messageBody = args.getString(ARG_BODY);
            latitude = args.getString(ARG_LATITUDE);
            longitude = args.getString(ARG_LONGITUDE);
            break;
        // The body holds the emoticon identifier, and its image URL goes into a separate field.
        case EMOTICON:
            if (object instanceof Emoticon) {
                Emoticon emoticon = (Emoticon)object;
                messageType = "emoticon";
                messageBody = emoticon.getIdentifier();
                emoticonUrl = emoticon.getImageUrl();
            }
            else {
                Log.e(TAG, "Invalid argument for Emoticon.");
                return null;
            }
            break;
        default:
            Log.e(TAG, "Unknown Message Type");
            return null;
        }
        Logger.view(TAG, messageType+ ": " + messageBody);
        message.setMessageType(messageType);
        // Null values are skipped, so a setter is only called with a value that was actually
        // supplied.
        if (messageBody != null) {
            message.setBody(messageBody);
        }
        if (latitude != null) {
            message.setLatitude(latitude);
        }
        if (longitude != null) {
            message.setLongitude(longitude);
        }
        if (emoticonUrl != null) {
            message.setEmoticonImageUrl(emoticonUrl);
        }
        // Every message returned from here carries the draft flag before it is sent.
        message.setDraftFlg(true);
        return message;
    }

    /**
     * Picks the file id field that matches the message type, e.g. a video message gives
     * getVideoFileId(); any other type gives null, so no upload is attempted.
     */
    private String getFilePathForDraft(Message message) {
        if ("image".equals(message.getMessageType())) {
            return message.getImageFileId();
        } else if ("video".equals(message.getMessageType())) {
            return message.getVideoFileId();
        } else if ("voice".equals(message.getMessageType())) {
            return message.getVoiceFileId();
        }
        return null;
    }

    /**
     * onResultsSucceded passes the command's boolean through, which can itself be false, while
     * onResultsFail always broadcasts false.
     */
    private static class SendMessageFinish implements ResultListener<Boolean> {
        private Message mMessage;

        public SendMessageFinish(Message message) {
            mMessage = message;
        }
        
        @Override
        public void onResultsSucceded(Boolean result) {
            LocalBroadcastReceiver.sendChatMessageSentIntent(result, mMessage);
        }

        @Override
        public void onResultsFail() {
            LocalBroadcastReceiver.sendChatMessageSentIntent(false, mMessage);
        }
    }

    /**
     * Runs the upload, the create or update call, and the local draft bookkeeping for a single
     * message.
     */
    private static class SendMessage implements Command<Boolean> {
        private int mAccType;
        private Message mMessage;
        private String mFilePath;
        private String mReplyId;

        public SendMessage(int accType, Message message, String path, String replyId) {
            mAccType = accType;
            mMessage = message;
            mFilePath = path;
            mReplyId = replyId;
        }

        @Override
        public Boolean execute() throws JSONException, IOException, DorleriaException {
            // result becomes true only when a message exists, and each failed step clears it; the
            // send step runs only while it is still true.
            boolean result = false;
            if (mMessage != null) {
                result = true;
                // message has a local file to upload
                if (!TextUtils.isEmpty(mFilePath)) {
                    String couchFileId = null;
                    String couchThumbFileId = null;
                    // While offline the local path is kept where the server id would go, so a
                    // saved draft can retry the upload.
                    if (!NetworkMonitor.hasNetworkConnection()) {
                        // we don't have connection now, leave draft message in odb
                        couchFileId = mFilePath;
                        result = false;
                    } else {
                        try {
                            // An upload exception is logged and handled the same way as an empty
                            // id.
                            couchFileId = CouchDB.uploadFile(mAccType, mFilePath);
                        } catch (Exception e) {
                            Log.d(TAG, "updateFile() failed: " + Log.getStackTraceString(e));
                        }
                        if (!TextUtils.isEmpty(couchFileId)) {
                            if ("image".equals(mMessage.getMessageType())) {
                                // we want only picture as thumnail
                                Bitmap orgbmp = BitmapFactory.decodeFile(mFilePath);
                                // The thumbnail is scaled with 240 by 240 as the limits, written
                                // to a temporary jpg and uploaded as a file of its own.
                                Bitmap thumb = DorleriaUtils.scaleBitmap(orgbmp, 240, 240);
                                String cachePath = FileUtils.getTmpFile(FileUtils.getExternalCacheDir(), "jpg").getAbsolutePath();
                                DorleriaUtils.saveBitmapToFile(thumb, cachePath);
                                try {
                                    couchThumbFileId = CouchDB.uploadFile(mAccType, cachePath);
                                } catch (Exception e) {}
                                // if failed to upload thumbnail, use original image as thumbnail temporary
                                if (TextUtils.isEmpty(couchThumbFileId)) {
                                    // A failed thumbnail upload is not fatal: the full image id is
                                    // reused as the thumbnail id.
                                    couchThumbFileId = couchFileId;
                                }
                                mMessage.setImageThumbFileId(couchThumbFileId);
                                // delete temporary thumbnail file after uploading it
                                File localFile = new File(cachePath);
                                // The temporary thumbnail is removed whether or not its upload
                                // succeeded.
                                localFile.delete();
                            }
                        } else {
                            // upload failed, keep the local path
                            couchFileId = mFilePath;
                            result = false;
                        }
                    }

                    // couch db image fileId
                    if ("image".equals(mMessage.getMessageType())) {
                        // Writes the server id, or the local path after a failure, into the field
                        // that matches the message type.
                        mMessage.setImageFileId(couchFileId);
                    }
                    // couch db video fileId
                    else if ("video".equals(mMessage.getMessageType())) {
                        mMessage.setVideoFileId(couchFileId);
                    }
                    // couch db voice fileId
                    else if ("voice".equals(mMessage.getMessageType())) {
                        mMessage.setVoiceFileId(couchFileId);
                    }
                }

                // send message, get result
                if (result) {
                    // The reply id only comes from the first constructor; an empty value means the
                    // message is not a reply.
                    if (!TextUtils.isEmpty(mReplyId)) {
                        mMessage.setReplyId(mReplyId);
                    }
                    try {
                        // Any target type other than "user" goes to the group calls, and
                        // isNewMessage chooses between create and update.
                        if ("user".equals(mMessage.getMessageTargetType())) {
                            // send to user
                            result = mMessage.isNewMessage() ? CouchDB.sendMessageToUser(mAccType, mMessage) : CouchDB.updateMessageForUser(mAccType, mMessage);
                        }
                        else {
                            // send to group
                            result = mMessage.isNewMessage() ? CouchDB.sendMessageToGroup(mAccType, mMessage) : CouchDB.updateMessageForGroup(mAccType, mMessage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                    }
                    // The file id field holds the server id at this point; putting the local path
                    // back lets a saved draft upload the file again.
                    if (!result && !TextUtils.isEmpty(mFilePath)) {
                        // file message and we already got fileId but sending message failed, store filePath in db
                        if ("image".equals(mMessage.getMessageType())) {
                            mMessage.setImageFileId(mFilePath);
                        } else if ("video".equals(mMessage.getMessageType())) {
                            mMessage.setVideoFileId(mFilePath);
                        } else if ("voice".equals(mMessage.getMessageType())) {
                            mMessage.setVoiceFileId(mFilePath);
                        }
                    }
                    // Only the local image file is deleted, once the message is sent; video and
                    // voice files stay on disk after upload.
                    if (result && !TextUtils.isEmpty(mFilePath) && "image".equals(mMessage.getMessageType())) {
                        new File(mFilePath).delete();
                    }
                }
                // delete draft data only when current message is draft
                if (mMessage.isDraft()) {
                    // delete photo after updating image file id
                    if (result && "image".equals(mMessage.getMessageType())) {
                        String filePath = mMessage.getImageFileId();
                        if (!TextUtils.isEmpty(filePath)) {
                            File localFile = new File(filePath);
                            localFile.delete();
                        }
                    }
                    // delete draft message
                    DorleriaDBUtils.deleteDraftMessage(mAccType, mMessage);
                }
                // A draft is first deleted and then saved again if sending failed, so it keeps the
                // updated file fields; a new message is only saved on failure.
                if (!result) {
                    // message sending failed
                    DorleriaDBUtils.saveDraftMessage(mAccType, mMessage);
                }
            }
            // True only if the message existed, any file upload returned an id, and the create or
            // update call returned true.
            return result;
        }
    }
}
