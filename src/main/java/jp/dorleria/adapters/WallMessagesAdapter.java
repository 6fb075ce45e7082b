/*
 * Renders each chat Message as one list row and routes taps on that row to dialogs, viewer
 * activities and background tasks. getView inflates or reuses a row layout that holds both a "from
 * me" half and a "to me" half, and its ViewHolder wraps each half in a MessageArea. For each row,
 * only the half matching Message.isFromMe is shown, and it is filled by setData, the sender info
 * and an async reply preview. Click listeners read the Message or user id stored as a view tag,
 * then open an editor, copy text, send or delete drafts, download attachments, or report reply and
 * approval selections to the parent through WallActivityListener. The selected reply and approval
 * messages are kept in adapter fields and tint the matching balloon on the next redraw. setParams
 * supplies the account type used by the database, download and user-name lookups.
 */
package jp.dorleria.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import jp.dorleria.LocationActivity;
import jp.dorleria.MessageEditActivity;
import jp.dorleria.MyProfileActivity;
import jp.dorleria.PDFViewerActivity;
import jp.dorleria.PhotoActivity;
import jp.dorleria.UserProfileActivity;
import jp.dorleria.VideoActivity;
import jp.dorleria.VoiceActivity;
import jp.dorleria.WallActivity;
import jp.dorleria.WallActivityListener;
import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Emoticon;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.dialog.HookUpDialog;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.messageshandling.SendMessageAsync;
import jp.dorleria.utils.ChatPreferences;
import jp.dorleria.utils.CloudService;
import jp.dorleria.utils.DataUtils;
import jp.dorleria.utils.LayoutHelper;
import jp.dorleria.utils.DorleriaUtils;
import jp.alrinor.Utility;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;

import org.json.JSONException;

/**
 * The list passed to the constructor is handed to ArrayAdapter and is also kept in mMessages, so
 * getView reads rows from the same list the adapter counts.
 */
public class WallMessagesAdapter extends ArrayAdapter<Message> {
    private static final String TAG = "WallMessagesAdapter";
    /**
     * A single layout holds both message halves, and ViewHolder hides whichever half does not
     * apply to the row.
     */
    private static final int LAYOUT_RES_ID = R.layout.message;
    /**
     * This key is used for the Message extra in every viewer and editor Intent, and also as the
     * label of the copied ClipData.
     */
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Extra key under which LocationActivity receives the message's service request type.
     */
    public static final String EXTRA_CLOUDSERVICE_REQTYPE = "cloudsrv_reqtype";
    /**
     * Each icon is one supplementary code point, so Character.toChars returns a surrogate pair and
     * the String is two chars long; createBodyString puts these icons in front of the media
     * labels.
     */
    private static final String ICON_LOCATION = new String(Character.toChars(0x1f6a9));
    private static final String ICON_VOICE = new String(Character.toChars(0x1f50a));
    private static final String ICON_VIDEO = new String(Character.toChars(0x1f4f9));
    /**
     * This is the same List object given to super, so changes made through the adapter or by the
     * caller are seen here.
     */
    private List<Message> mMessages;
    /**
     * The constructor casts the context to Activity, so building the adapter with a context that
     * is not an Activity throws ClassCastException.
     */
    private Activity mParent;
    private LayoutInflater inflater;
    private boolean mIsUserChat;
    private boolean mShowSenderInfo;
    /**
     * Stays null when the context does not implement WallActivityListener, which is why every
     * callback is null-checked.
     */
    private WallActivityListener mListener;
    /**
     * Stays 0 until setParams is called.
     */
    private int mAccType;
    /**
     * Attached to each whole row view. Taps are forwarded only when the hosting Activity is a
     * WallActivity.
     */
    private View.OnClickListener wallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mParent instanceof WallActivity) {
                ((WallActivity)mParent).onMessageViewClicked();
            }
        }
    };
    /**
     * One instance of this listener is shared by the top field of every row. Approval messages go
     * to the approval view; image and emoticon messages get no menu; all other messages get a
     * dialog of modify and copy actions.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        // Because the listener is shared, this field holds the one menu dialog for all rows. A
        // dialog still showing is dismissed before a new one is built.
        private AlertDialog mSelectMenuDialog = null;
        @Override
        public void onClick(View v) {
            // setData stores the Message in the top field's tag, and this guard ignores any view
            // without one.
            if (!(v.getTag() instanceof Message)) {
                return;
            }
            final Message message = (Message)v.getTag();
            String msgType = message.getMessageType();
            // The three approval request types are handled before the type checks below, so they
            // open the approval selection instead of a menu.
            switch (message.getServiceRequestType()) {
            case SETTLE_APPROVAL:
            case EXPENSE_APPROVAL:
            case OVERTIME_APPROVAL:
                showApprovalView(message);
                return;
            default:
                break;
            }
            // These types also have their menu icon hidden by ViewHolder, so a tap on the top
            // field does nothing.
            if ("image".equals(msgType) || "emoticon".equals(msgType)) {
                return;
            }
            showSelectMenuDialog(message);
        }
        private void showSelectMenuDialog(final Message message) {
            // options and optionIds are parallel lists, and the dialog's position index is mapped
            // back through optionIds. For example, a received text message yields options [copy]
            // and ids [1], so position 0 runs the copy branch.
            final List<CharSequence> options = new ArrayList<CharSequence>();
            final List<Integer> optionIds = new ArrayList<Integer>();
            Context ctx = DranoRelApp.getInstance();
            String msgType = message.getMessageType();
            // Modify is offered only for sent, already-posted text messages. Drafts are edited
            // through the draft icon menu instead.
            if ("text".equals(msgType) && message.isFromMe(mAccType) && !message.isDraft()) {
                options.add(ctx.getString(R.string.cmd_modify));
                optionIds.add(0);
            }
            final String text = message.getBody();
            if (!TextUtils.isEmpty(text)) {
                options.add(ctx.getString(R.string.cmd_copy));
                optionIds.add(1);
            }
            // No dialog is built when there is nothing to offer or when the Activity is finishing.
            if (optionIds.size() <= 0 || mParent.isFinishing()) {
                return;
            }
            if (mSelectMenuDialog != null && mSelectMenuDialog.isShowing()) {
                mSelectMenuDialog.dismiss();
            }
            mSelectMenuDialog = new AlertDialog.Builder(mParent).setItems(
                    options.toArray(new CharSequence[0]),
                    new DialogInterface.OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (optionIds.get(which)) {
                    case 0:
                        Intent modifyIntent = new Intent(mParent, MessageEditActivity.class);
                        modifyIntent.putExtra(EXTRA_MESSAGE, message);
                        // Request code 7 is returned to the parent's onActivityResult; the draft
                        // menu's edit action uses the same code.
                        mParent.startActivityForResult(modifyIntent, 7);
                        break;
                    case 1:
                        // The copied text is the body captured when the menu was built, not one
                        // read again at click time.
                        ClipData.Item clipItem = new ClipData.Item(text);
                        ClipData clip = new ClipData(
                                EXTRA_MESSAGE, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, clipItem);
                        ClipboardManager clipboard = (ClipboardManager)mParent.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(clip);
                        break;
                    }
                }
            }).create();
            mSelectMenuDialog.show();
        }
    };
    /**
     * Attached to the row's draft icon. ViewHolder sets the icon's tag to the Message and shows
     * the icon only for drafts.
     */
    private View.OnClickListener draftIconClickListener = new View.OnClickListener() {
        private AlertDialog draftMenuDialog = null;
        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof Message)) {
                return;
            }
            final Message message = (Message)v.getTag();
            if (message.isDraft()) {
                showDraftMenuDialog(message);
            }
        }
        private void showDraftMenuDialog(final Message message) {
            if (mParent.isFinishing()) {
                return;
            }
            // Only one draft menu is kept; an earlier dialog still on screen is dismissed before
            // the new one replaces it.
            if (draftMenuDialog != null && draftMenuDialog.isShowing()) {
                draftMenuDialog.dismiss();
            }
            // The switch below maps positions 0, 1 and 2 to send, edit and delete, so the entries
            // of R.array.draft_menus must be in that order.
            draftMenuDialog = new AlertDialog.Builder(mParent).setItems(
                    R.array.draft_menus,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The field already refers to this dialog, because it is assigned before show
                    // is called.
                    draftMenuDialog.dismiss();
                    switch (which) {
                    case 0:
                        //send the message now
                        SendMessageAsync sendAsync = new SendMessageAsync(mAccType, mParent, message, true);
                        sendAsync.execute();
                        break;
                    case 1:
                        //edit
                        Intent modifyIntent = new Intent(mParent, MessageEditActivity.class);
                        modifyIntent.putExtra(EXTRA_MESSAGE, message);
                        mParent.startActivityForResult(modifyIntent, 7);
                        break;
                    case 2:
                        //delete
                        final HookUpDialog deleteDialog = new HookUpDialog(mParent);
                        deleteDialog.setOnButtonClickListener(1001,
                                                              new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteDialog.dismiss();
                                deleteDraftAsync(message);
                            }
                        });
                        deleteDialog.show(mParent.getString(R.string.msg_delete_message));
                        break;
                    }
                }
            }).create();
            draftMenuDialog.show();
        }
        class DeleteDraftFinish implements ResultListener<Boolean> {
            /**
             * A true result means the draft record was removed, and the listener is told to reload
             * drafts. A false result or a failed task both show the same error toast.
             */
            @Override public void onResultsSucceded(Boolean result) {
                if (result) {
                    if (mListener != null) {
                        mListener.onDraftMessagesChanged();
                    }
                }
                else {
                    DranoRelApp.showCustomToast(R.string.errmsg_failed_to_delete_message, Toast.LENGTH_LONG);
                }
            }
            @Override public void onResultsFail() {
                DranoRelApp.showCustomToast(R.string.errmsg_failed_to_delete_message, Toast.LENGTH_LONG);
            }
        }
        // Runs on a DorleriaAsyncTask. For an image draft, the local file is deleted first, and
        // its boolean result is not checked. The database deletion then decides what
        // DeleteDraftFinish receives.
        private void deleteDraftAsync(final Message message) {
            DorleriaAsyncTask<Boolean> asyncTask = new DorleriaAsyncTask<Boolean>(new Command<Boolean>(){
                @Override
                public Boolean execute() throws JSONException, IOException,
                        DorleriaException {
                    if ("image".equals(message.getMessageType())) {
                        // For drafts, imageFileId holds a local file path; setData reads the same
                        // value with FileInputStream.
                        String draftFilePath = message.getImageFileId();
                        if (!TextUtils.isEmpty(draftFilePath)) {
                            File draftFile = new File(draftFilePath);
                            draftFile.delete();
                        }
                    }
                    return DorleriaDBUtils.deleteDraftMessage(mAccType, message);
                }
            }, new DeleteDraftFinish(), mParent, false, false);
            asyncTask.execute();
        }
    };
    /**
     * Attached to the balloon, the type icon and the image field. The action depends both on the
     * message type and on which of those views was tapped. Viewer activities are started at the
     * end, while office attachments take an async download path.
     */
    private View.OnClickListener messageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof Message)) {
                return;
            }
            final Message message = (Message)v.getTag();
            boolean isFromMe = message.isFromMe(mAccType);
            String msgType = message.getMessageType();
            Intent intent = null;
            switch (message.getServiceRequestType()) {
            case SETTLE_APPROVAL:
            case EXPENSE_APPROVAL:
            case OVERTIME_APPROVAL:
                showApprovalView(message);
                return;
            default:
                break;
            }
            // Text and emoticon taps leave intent null, so nothing is started.
            if ("text".equals(msgType) || "emoticon".equals(msgType)) {
                //no action
            } else if ("image".equals(msgType)) {
                // Images open PhotoActivity only from the balloon or image area. Other view ids
                // fall through with intent still null.
                switch (v.getId()) {
                case R.id.rlForBackgroundFromMe:
                case R.id.rlForBackgroundToMe:
                case R.id.rlImageFromMe:
                case R.id.rlImageToMe:
                    //show photo
                    intent = new Intent(mParent, PhotoActivity.class);
                    intent.putExtra(EXTRA_MESSAGE, message);
                    break;
                }
            } else if ("video".equals(msgType)) {
                switch (v.getId()) {
                case R.id.ivForLocationOrVoiceFromMe:
                case R.id.ivForLocationOrVoiceToMe:
                case R.id.rlForBackgroundFromMe:
                case R.id.rlForBackgroundToMe:
                    //play video
                    intent = new Intent(mParent, VideoActivity.class);
                    // The flag is true for a received message. The sender id and resolved name are
                    // also passed so the player can show who sent it.
                    intent.putExtra("videoFromUser", !isFromMe);
                    intent.putExtra("idOfUser", message.getFromUserId());
                    intent.putExtra("nameOfUser", getUserName(message.getFromUserId(), message.getFromUserName()));
                    intent.putExtra(EXTRA_MESSAGE, message);
                    break;
                }
            } else if ("voice".equals(msgType)) {
                switch (v.getId()) {
                case R.id.ivForLocationOrVoiceFromMe:
                case R.id.ivForLocationOrVoiceToMe:
                case R.id.rlForBackgroundFromMe:
                case R.id.rlForBackgroundToMe:
                    //play voice
                    intent = new Intent(mParent, VoiceActivity.class);
                    intent.putExtra("voiceFromUser", !isFromMe);
                    intent.putExtra("idOfUser", message.getFromUserId());
                    intent.putExtra("nameOfUser", getUserName(message.getFromUserId(), message.getFromUserName()));
                    intent.putExtra(EXTRA_MESSAGE, message);
                    break;
                }
            } else if ("location".equals(msgType)) {
                switch (v.getId()) {
                case R.id.ivForLocationOrVoiceFromMe:
                case R.id.ivForLocationOrVoiceToMe:
                case R.id.rlForBackgroundFromMe:
                case R.id.rlForBackgroundToMe:
                    //show location
                    intent = new Intent(mParent, LocationActivity.class);
                    intent.putExtra("location", LocationActivity.LocationType.FIXED);
                    intent.putExtra(EXTRA_CLOUDSERVICE_REQTYPE, message.getServiceRequestType());
                    // Coordinates are stored on the Message as strings and parsed here.
                    // Double.parseDouble throws on null or non-numeric text, so location messages
                    // are expected to carry both values.
                    intent.putExtra("latitude", Double.parseDouble(message.getLatitude()));
                    intent.putExtra("longitude", Double.parseDouble(message.getLongitude()));
                    intent.putExtra("idOfUser", message.getFromUserId());
                    intent.putExtra("nameOfUser", getUserName(message.getFromUserId(), message.getFromUserName()));
                    break;
                }
            } else if ("pdf".equals(msgType)) {
                // PDFs respond only to the type icon, not the balloon. The display mode is passed
                // as the enum's ordinal int.
                switch (v.getId()) {
                case R.id.ivForLocationOrVoiceFromMe:
                case R.id.ivForLocationOrVoiceToMe:
                    //show pdf
                    intent = new Intent(mParent, PDFViewerActivity.class);
                    intent.setType("application/pdf");
                    intent.putExtra("dispMode", PDFViewerActivity.DispMode.SEND_FAX.ordinal());
                    intent.putExtra(EXTRA_MESSAGE, message);
                    break;
                }
            } else if ("excel".equals(msgType)
                    || "word".equals(msgType)
                    || "ppt".equals(msgType)
                    || "txt".equals(msgType)) {
                // Office and text attachments also respond only to the type icon. They are
                // downloaded first and then handed to an external app.
                switch (v.getId()) {
                case R.id.ivForLocationOrVoiceFromMe:
                case R.id.ivForLocationOrVoiceToMe:
                    //show for others
                    showAttachedFileAsync(message);
                    break;
                }
            }
            // All viewer intents share request code 8.
            if (intent != null) {
                mParent.startActivityForResult(intent, 8);
            }
        }
        // Maps the message type to a file extension, file id, type name resource and MIME type.
        // Any type other than excel, word or ppt falls to the text branch, and the caller invokes
        // this only for excel, word, ppt and txt.
        private void showAttachedFileAsync(final Message message) {
            final String fileName;
            final String fileId;
            final String contentType;
            final int typeNameId;
            String msgType = message.getMessageType();
            String ext;
            if ("excel".equals(msgType)) {
                ext = ".xls";
                fileId = message.getExcelFileId();
                typeNameId = R.string.msgtype_excel;
                contentType = "application/vnd.ms-excel";
            }
            else if ("word".equals(msgType)) {
                ext = ".doc";
                fileId = message.getWordFileId();
                typeNameId = R.string.msgtype_word;
                contentType = "application/msword";
            }
            else if ("ppt".equals(msgType)) {
                ext = ".ppt";
                fileId = message.getPptFileId();
                typeNameId = R.string.msgtype_ppt;
                contentType = "application/vnd.ms-powerpoint";
            }
            else {
                ext = ".txt";
                fileId = message.getTextFileId();
                typeNameId = R.string.msgtype_textfile;
                contentType = "text/plain";
            }
            // Without a file id, nothing happens and no toast is shown.
            if (TextUtils.isEmpty(fileId)) {
                return;
            }
            // A stored file name is used as given, which is why the background task checks where
            // it resolves to.
            if (!TextUtils.isEmpty(message.getFileName())) {
                fileName = message.getFileName();
            }
            else {
                // Fallback name built from the id's hash, for example hash 12345 for an excel file
                // gives "12345.xls". hashCode can be negative, which gives a name such as
                // "-12345.xls".
                fileName = String.valueOf(fileId.hashCode()) + ext;
            }
            DorleriaAsyncTask<File> asyncTask = new DorleriaAsyncTask<File>(
                    new Command<File>(){
                @Override
                public File execute() throws JSONException, IOException, DorleriaException {
                    File dir = DorleriaUtils.getDownloadDirectory(mAccType);
                    File file = new File(dir, fileName);
                    // A name that resolves outside the download directory throws here, and
                    // DorleriaAsyncTask reports that through onResultsFail as the
                    // failed-to-get-file toast.
                    if (!isInsideDirectory(dir, file)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    CouchDB.downloadFile(mAccType, fileId, file);
                    return file;
                }
            }, new ResultListener<File>() {
                @Override
                public void onResultsSucceded(File result) {
                    if (result == null) {
                        return;
                    }
                    // A FileProvider content URI plus FLAG_GRANT_READ_URI_PERMISSION let an
                    // external viewer read the downloaded file without direct file access.
                    Uri pdfUri = FileProvider.getUriForFile(DranoRelApp.getInstance(),
                            Utility.FILE_PROVIDER_AUTHORITY, result);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(pdfUri, contentType);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The handler is checked before startActivity. Without one, a toast names the
                    // file type through typeNameId.
                    if (DranoRelApp.existsIntentReceiver(intent)) {
                        mParent.startActivity(intent);
                    } else {
                        DranoRelApp.showCustomToast(
                                mParent.getString(R.string.msg_cannot_open_specific_file
                                        , mParent.getString(typeNameId)), Toast.LENGTH_LONG);
                    }
                }
                @Override
                public void onResultsFail() {
                    DranoRelApp.showCustomToast(R.string.errmsg_failed_to_get_file, Toast.LENGTH_LONG);
                }
            }, mParent, true);
            asyncTask.execute();
        }
    };
    /**
     * The avatar tag is normally the sender's user id String. setData replaces it with the Message
     * for cleaning and taxi rows, which selects the service-finished dialog branch below.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        private HookUpDialog mCloudRequestFinishedDialog = null;
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof String) {
                Group toGroup = DranoRelApp.getUsersManagement().getToGroup(mAccType);
                // Avatar taps do nothing while the current target group's category is "fax".
                if ((toGroup != null) && toGroup.getCategoryName().equals("fax")) {
                    return;
                }
                String selectedUserId = (String)v.getTag();
                Intent intent = null;
                // Tapping your own avatar opens MyProfileActivity. Any other user opens
                // UserProfileActivity with that user's id and chat type, and both use request code
                // 9.
                if (selectedUserId.equals(DranoRelApp.getUsersManagement().getLoginUser(mAccType).getId())) {
                    intent = new Intent(mParent, MyProfileActivity.class);
                } else {
                    intent = new Intent(mParent, UserProfileActivity.class);
                    intent.putExtra("to_user_id", selectedUserId);
                    intent.putExtra("chat_type_target", mIsUserChat);
                }
                mParent.startActivityForResult(intent, 9);
            } else if (v.getTag() instanceof Message) {
                showCloudRequestFinishedDialog((Message)v.getTag());
            }
        }
        private void showCloudRequestFinishedDialog(final Message message) {
            int msgId;
            // Only CLEANING and ALLOCATE_TAXI produce a dialog, each with its own prompt. Every
            // other request type returns here.
            if (message.getServiceRequestType() == CloudService.RequestType.CLEANING) {
                msgId = R.string.cloudsrv_msg_cleaning_done;
            }
            else if (message.getServiceRequestType() == CloudService.RequestType.ALLOCATE_TAXI) {
                msgId = R.string.cloudsrv_msg_allocate_taxi_done;
            }
            else {
                return;
            }
            // A new EditText is created for each dialog, so earlier input is never carried over.
            final EditText etInput = new EditText(mParent);
            etInput.setHint(R.string.cloudsrv_hint_message);

            etInput.setTextColor(ContextCompat.getColor(mParent, R.color.dark_gray_text));
            etInput.setHintTextColor(ContextCompat.getColor(mParent, R.color.light_gray_subtext));

            // A dialog still showing is canceled, so only one service-finished dialog is open at a
            // time.
            if (mCloudRequestFinishedDialog != null && mCloudRequestFinishedDialog.isShowing()) {
                mCloudRequestFinishedDialog.cancel();
            }
            mCloudRequestFinishedDialog = new HookUpDialog(mParent);
            mCloudRequestFinishedDialog.setOptionalView(etInput);
            mCloudRequestFinishedDialog.setOnButtonClickListener(1001, mParent.getString(R.string.cmd_send), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCloudRequestFinishedDialog.dismiss();
                    // The text is read when Send is clicked and may be empty; it is passed on
                    // unchanged.
                    String text = etInput.getText().toString();
                    finishCloudRequestAsync(message, text);
                }
            });
            mCloudRequestFinishedDialog.show(mParent.getString(msgId));
        }
        // Success means the result is a Message, which is reported as sent. Any other result
        // object is logged and reported as a failure, and in that case, like on task failure, the
        // original message is passed to the listener.
        private void finishCloudRequestAsync(final Message message, final String text) {
            CouchDB.finishServiceRequestAsync(mAccType,
                    DranoRelApp.getUsersManagement().getToGroup(mAccType),
                    message, text,
                    new ResultListener<Object>() {
                @Override
                public void onResultsSucceded(Object result) {
                    if (result instanceof Message) {
                        if (mListener != null) {
                            mListener.onChatMessageSent(true, (Message)result);
                        }
                    } else {
                        Log.e(TAG, "finishServiceRequest error: " + result);
                        if (mListener != null) {
                            mListener.onChatMessageSent(false, message);
                        }
                    }
                }
                @Override
                public void onResultsFail() {
                    Log.e(TAG, "finishServiceRequest failed.");
                    if (mListener != null) {
                        mListener.onChatMessageSent(false, message);
                    }
                }
            }, mParent, true);
        }
    };
    private View.OnClickListener replyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The reply button's tag is set to the Message in setData, and the reply button exists
            // only in the received-message half.
            Message selMsg = (Message)v.getTag();
            // Tapping the already selected message asks the listener to close the reply view, but
            // mSelectedReplyMsg stays set until clearReplyMsg is called.
            if (selMsg.equals(mSelectedReplyMsg)) {
                if (mListener != null) {
                    mListener.closeReplylView();
                }
            } else {
                mSelectedReplyMsg = selMsg;
                if (mListener != null) {
                    mListener.onReplyMsgSelected(selMsg);
                }
                // The redraw lets setBaloonBgColor give the newly selected balloon the selected
                // tint and drop it from the previous one.
                notifyDataSetChanged();
            }
        }
    };
    /**
     * Both selections are compared with Message.equals in setBaloonBgColor. They are cleared only
     * through clearApprovalMsg and clearReplyMsg.
     */
    private Message mSelectedApprovalMsg = null;
    private Message mSelectedReplyMsg = null;
    /**
     * The context must be an Activity; implementing WallActivityListener is optional. Sender info
     * is shown by default until setParams says otherwise.
     */
    public WallMessagesAdapter(Context context, List<Message> messages){
        super(context, LAYOUT_RES_ID, messages);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mParent = (Activity) context;
        mMessages = messages;
        if (context instanceof WallActivityListener) {
            mListener = (WallActivityListener)context;
        }
        mShowSenderInfo = true;
    }

    /**
     * Only stores the values. Rows already on screen keep their old state until getView runs for
     * them again.
     */
    public void setParams(int accType, boolean isUserChat, boolean showSenderInfo) {
        mAccType = accType;
        mIsUserChat = isUserChat;
        mShowSenderInfo = showSenderInfo;
    }

    /**
     * Uses the view-holder pattern. A row inflated once keeps its ViewHolder in its tag and is
     * reused for other positions, so the showMessage methods must reset every view they touch.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            convertView = inflater.inflate(LAYOUT_RES_ID, parent, false);
            holder = new ViewHolder(convertView, wallClickListener, messageClickListener, menuClickListener, avatarClickListener, draftIconClickListener);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }
        // The position indexes mMessages directly; the Message decides which half of the row is
        // used.
        Message msg = mMessages.get(position);
        if (msg.isFromMe(mAccType)) {
            holder.showMessageFromMe(msg);
        } else {
            holder.showMessageToMe(msg);
        }
        return convertView;
    }
    /**
     * Holds the two halves of one row plus the read marker and draft icon, and wires the listeners
     * once when the row is inflated.
     */
    private class ViewHolder {
        private MessageArea areaFromMe;
        private MessageArea areaToMe;
        private View tvIsRead;
        private View ivDraftIcon;
        public ViewHolder(View view, OnClickListener wallClickListener, OnClickListener messageClickListener,
                OnClickListener menuClickListener, OnClickListener avatarClickListener, OnClickListener draftIconClickListener) {
            // The from-me half passes 0 for the reply button and sender name ids, which are
            // expected to match no view. MessageArea null-checks mBtnReply and tvSenderName for
            // this reason.
            areaFromMe = new MessageArea(
                    view,
                    R.id.rlFromMeLayout,
                    R.id.rlFromMeTopLayout,
                    R.id.ivMenuFromMe,
                    0,
                    0, //no sender name
                    R.id.messagePostedTimeFromMe,
                    R.id.rlForBackgroundFromMe,
                    R.id.messageTextFromMe,
                    R.id.rlImageFromMe,
                    R.id.ivMessagePhotoFromMe,
                    R.id.pbLoadingForImageFromMe,
                    R.id.ivForLocationOrVoiceFromMe,
                    R.id.flAvatarMeView,
                    R.id.btnAvatarMe,
                    R.id.pbLoadingAvatarMe,
                    R.id.rlReplyFromMe,
                    R.id.tvReplyNameFromMe,
                    R.id.tvReplyPostedTimeFromMe,
                    R.id.tvReplyMessageBodyFromMe);
            // The balloon drawable also chooses the default tint in setBaloonBgResId.
            areaFromMe.setBaloonBgResId(R.drawable.wall_msg_me);

            areaToMe = new MessageArea(
                    view,
                    R.id.rlToMeLayout,
                    R.id.rlToMeTopLayout,
                    R.id.ivMenuToMe,
                    R.id.btnReply,
                    R.id.tvNameToMe,
                    R.id.messagePostedTimeToMe,
                    R.id.rlForBackgroundToMe,
                    R.id.messageTextToMe,
                    R.id.rlImageToMe,
                    R.id.ivMessagePhotoToMe,
                    R.id.pbLoadingForImageToMe,
                    R.id.ivForLocationOrVoiceToMe,
                    R.id.rlAvatarToMe,
                    R.id.btnAvatarToMe,
                    R.id.pbLoadingAvatarToMe,
                    R.id.rlReplyToMe,
                    R.id.tvReplyNameToMe,
                    R.id.tvReplyPostedTimeToMe,
                    R.id.tvReplyMessageBodyToMe);
            areaToMe.setBaloonBgResId(R.drawable.wall_msg_you);

            tvIsRead = view.findViewById(R.id.isRead);
            ivDraftIcon = view.findViewById(R.id.ivDraftIcon);

            // Row taps go to wallClickListener. Child views with their own listeners handle their
            // own taps.
            view.setOnClickListener(wallClickListener);
            ivDraftIcon.setOnClickListener(draftIconClickListener);

            // The from-me half gets no reply listener, so replies can be picked only on received
            // messages.
            areaFromMe.setListeners(messageClickListener, menuClickListener, avatarClickListener, null);
            areaToMe.setListeners(messageClickListener, menuClickListener, avatarClickListener, replyClickListener);
        }

        public void showMessageFromMe(Message msg) {
            // The other half is hidden first. setVisible(false) also clears that half's image
            // bitmap.
            areaToMe.setVisible(false);
            areaFromMe.setVisible(true);

            String msgType = msg.getMessageType();
            boolean menuIconVisible = true;
            // Image and emoticon rows never show the menu icon. Other sent messages hide it when
            // the body is empty, unless the type is text: a sent voice message with an empty body
            // has no icon, while a sent text message with an empty body keeps it.
            if ("image".equals(msgType) || "emoticon".equals(msgType)) {
                menuIconVisible = false;
            } else if (TextUtils.isEmpty(msg.getBody()) && !"text".equals(msgType)) {
                menuIconVisible = false;
            }

            areaFromMe.setMenuIconVisible(menuIconVisible);

            areaFromMe.setData(msg);
            // The read marker appears only in one-to-one user chats, for posted messages the other
            // side has read. It is explicitly hidden for drafts and group chats because the row
            // may be recycled.
            if (!msg.isDraft() && mIsUserChat) {
                if (msg.isRead()) {
                    tvIsRead.setVisibility(View.VISIBLE);
                } else {
                    tvIsRead.setVisibility(View.GONE);
                }
            } else {
                tvIsRead.setVisibility(View.GONE);
            }

            // The draft icon carries the Message as its tag so draftIconClickListener can open the
            // draft menu.
            if (msg.isDraft()) {
                ivDraftIcon.setTag(msg);
                ivDraftIcon.setVisibility(View.VISIBLE);
            } else {
                ivDraftIcon.setVisibility(View.GONE);
            }

            // Sent messages never show the sender's name or avatar.
            areaFromMe.setSenderInfo(null);
            areaFromMe.setReplyMessageAsync(msg);
        }
        public void showMessageToMe(Message msg) {
            areaToMe.setVisible(true);
            areaFromMe.setVisible(false);

            String msgType = msg.getMessageType();
            boolean menuIconVisible = true;
            if ("image".equals(msgType) || "emoticon".equals(msgType)) {
                menuIconVisible = false;
            } else if (TextUtils.isEmpty(msg.getBody())) {
                menuIconVisible = false;
            }

            areaToMe.setMenuIconVisible(menuIconVisible);
            // The reply button is considered only in group chats. It is then hidden when easy mode
            // and the PBX link are both on, or when the target group is read-only.
            boolean replyIconVisible = !mIsUserChat;
            if (replyIconVisible) {
                ChatPreferences chatPrefs = DranoRelApp.getChatPreferences();
                if (chatPrefs.isEasyMode(mAccType) && chatPrefs.isLinkedWithPBX(mAccType)) {
                    replyIconVisible = false;
                }
                Group toGroup = DranoRelApp.getUsersManagement().getToGroup(mAccType);
                if (toGroup != null && toGroup.isReadOnly()) {
                    replyIconVisible = false;
                }
            }
            areaToMe.setReplyIconVisible(replyIconVisible);

            areaToMe.setData(msg);
            // The sender name and avatar depend on the showSenderInfo flag given to setParams.
            if (mShowSenderInfo) {
                areaToMe.setSenderInfo(msg);
            } else {
                areaToMe.setSenderInfo(null);
            }
            areaToMe.setReplyMessageAsync(msg);
        }
    }
    /**
     * Binds one half of a row. mMessage records the Message currently bound, so async callbacks
     * can tell whether the row has since been rebound to another message.
     */
    private class MessageArea {
        /**
         * ARGB tints applied to the balloon drawable: the first marks a finished service request,
         * the second a selected reply or approval message.
         */
        private final int COLOR_BALOON_DISABLED = 0xFF9C9C9C;
        private final int COLOR_BALOON_SELECTED = 0xFFFFFF00;
        private View rootView;
        private View topField;
        private View ivMenuIcon;
        private View mBtnReply;
        private TextView tvSenderName;
        private TextView tvPostedTime;
        private View baloonField;
        private TextView tvMessageBody;
        private View imageField;
        private ImageView ivImage;
        private ProgressBar pbLoadingImage;
        private ImageView ivMessageTypeIcon;
        private View avaterField;
        private ImageView ivAvatar;
        private ProgressBar pbLoadingAvatar;
        private View replyField;
        private TextView tvReplyName;
        private TextView tvReplyPostedTime;
        private TextView tvReplyMessageBody;
        private int mBaloonBgResId;
        /**
         * Default balloon tint, derived from the background resource in setBaloonBgResId.
         */
        private int mBaloonBgColor;
        private Message mMessage = null;
        /**
         * Every view is looked up once. Ids that match nothing leave the field null, which only
         * the reply button and sender name handle.
         */
        public MessageArea(View parentView, int rootId, int topFieldId, int menuIconId, int replyBtnId, int senderNameId, int postedTimeId,
                int baloonFieldId, int msgBodyId, int imageFieldId, int imageId, int loadingId, int msgTypeId,
                int avaterFieldId, int avaterId, int loadingAvaterId, int replyFieldId, int replyNameId, int replyPostedTimeId,
                int replyMsgBodyId) {
            rootView = parentView.findViewById(rootId);
            topField = parentView.findViewById(topFieldId);
            ivMenuIcon = parentView.findViewById(menuIconId);
            mBtnReply = parentView.findViewById(replyBtnId);
            tvSenderName = (TextView)parentView.findViewById(senderNameId);
            tvPostedTime = (TextView)parentView.findViewById(postedTimeId);
            baloonField = parentView.findViewById(baloonFieldId);
            tvMessageBody = (TextView)parentView.findViewById(msgBodyId);
            imageField = parentView.findViewById(imageFieldId);
            ivImage = (ImageView)parentView.findViewById(imageId);
            pbLoadingImage = (ProgressBar)parentView.findViewById(loadingId);
            ivMessageTypeIcon = (ImageView)parentView.findViewById(msgTypeId);
            avaterField = parentView.findViewById(avaterFieldId);
            ivAvatar = (ImageView)parentView.findViewById(avaterId);
            pbLoadingAvatar = (ProgressBar)parentView.findViewById(loadingAvaterId);
            replyField = parentView.findViewById(replyFieldId);
            tvReplyName = (TextView)parentView.findViewById(replyNameId);
            tvReplyPostedTime = (TextView)parentView.findViewById(replyPostedTimeId);
            tvReplyMessageBody = (TextView)parentView.findViewById(replyMsgBodyId);

            tvMessageBody.setTypeface(DranoRelApp.getTfMyriadPro());
            tvPostedTime.setTypeface(DranoRelApp.getTfMyriadPro());
        }
        /**
         * The default tint follows the resource: wall_msg_you gets opaque white (0xFFFFFFFF), and
         * any other resource gets 0xFF90EE90.
         */
        public void setBaloonBgResId(int resId) {
            mBaloonBgResId = resId;
            mBaloonBgColor = resId == R.drawable.wall_msg_you ? 0xFFFFFFFF : 0xFF90EE90;
        }
        /**
         * replyClickListener may be null for the from-me half; the reply button itself may also be
         * null, hence the check.
         */
        public void setListeners(OnClickListener messageClickListener, OnClickListener menuClickListener, OnClickListener avatarClickListener, OnClickListener replyClickListener) {
            baloonField.setOnClickListener(messageClickListener);
            ivMessageTypeIcon.setOnClickListener(messageClickListener);
            imageField.setOnClickListener(messageClickListener);
            topField.setOnClickListener(menuClickListener);
            ivAvatar.setOnClickListener(avatarClickListener);
            if (mBtnReply != null) {
                mBtnReply.setOnClickListener(replyClickListener);
            }
        }
        /**
         * Hiding also drops the image bitmap so the hidden half does not keep showing or holding
         * an old picture.
         */
        public void setVisible(boolean visible) {
            if (visible) {
                rootView.setVisibility(View.VISIBLE);
            } else {
                rootView.setVisibility(View.GONE);
                ivImage.setImageBitmap(null);
            }
        }
        /**
         * Passing null hides the name, avatar and avatar spinner. Otherwise, the name is resolved
         * through the cache and the small avatar variant is loaded, with user_stub as the
         * placeholder.
         */
        public void setSenderInfo(Message msg) {
            if (msg == null) {
                if (tvSenderName != null) {
                    tvSenderName.setVisibility(View.GONE);
                }
                ivAvatar.setVisibility(View.GONE);
                pbLoadingAvatar.setVisibility(View.GONE);
            } else {
                if (tvSenderName != null) {
                    String senderName = getUserName(msg.getFromUserId(), msg.getFromUserName());
                    tvSenderName.setText(senderName);
                }
                LayoutHelper.scaleWidthAndHeightRelativeLayout(DranoRelApp.getInstance(), 5, ivAvatar);
                DorleriaUtils.displayImage(mAccType, msg.getUserAvatarFileId(), ivAvatar, pbLoadingAvatar, "_small", R.drawable.user_stub, false);
            }
        }
        public void setMenuIconVisible(boolean visible) {
            if(visible) {
                ivMenuIcon.setVisibility(View.VISIBLE);
            } else {
                ivMenuIcon.setVisibility(View.GONE);
            }
        }
        public void setReplyIconVisible(boolean visible) {
            if (mBtnReply != null) {
                mBtnReply.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        /**
         * Resets state left over from a recycled row, then stores the Message in each clickable
         * view's tag for the listeners. The avatar normally gets the sender's id, replaced by the
         * Message for cleaning and taxi rows.
         */
        public void setData(final Message msg) {
            mMessage = msg;
            rootView.setClickable(true);
            ivImage.setImageBitmap(null);
            ivMessageTypeIcon.setVisibility(View.GONE);
            imageField.setVisibility(View.GONE);
            baloonField.setTag(msg);
            ivAvatar.setTag(msg.getFromUserId());
            imageField.setTag(msg);
            ivMessageTypeIcon.setTag(msg);
            topField.setTag(msg);
            if (mBtnReply != null) {
                mBtnReply.setTag(msg);
            }
            // The posted-time line and body text are set before the type switch, so every branch
            // that reaches the end shows them.
            tvPostedTime.setText(getPostedTime(msg));
            String body = createBodyString(msg);
            if (!TextUtils.isEmpty(body)) {
                tvMessageBody.setText(body);
                tvMessageBody.setVisibility(View.VISIBLE);
            } else {
                tvMessageBody.setVisibility(View.GONE);
            }

            // Cleaning and taxi rows show a fixed service name and icon instead of the sender's
            // avatar. Approval rows show only the body text.
            switch (msg.getServiceRequestType()) {
            case CLEANING:
            case ALLOCATE_TAXI:
                ivAvatar.setTag(msg);
                pbLoadingAvatar.setVisibility(View.GONE);
                // Both service types set the same sender name resource; only the avatar icon
                // differs.
                if (msg.getServiceRequestType() == CloudService.RequestType.CLEANING) {
                    if (tvSenderName != null) {
                        tvSenderName.setText(R.string.cloudsrv_admin_name_hotel);
                    }
                    ivAvatar.setImageResource(R.drawable.icon_service_cleaning);
                } else {
                    if (tvSenderName != null) {
                        tvSenderName.setText(R.string.cloudsrv_admin_name_hotel);
                    }
                    ivAvatar.setImageResource(R.drawable.icon_service_allocate);
                }
                break;
            case SETTLE_APPROVAL:
                break;
            case EXPENSE_APPROVAL:
                break;
            case OVERTIME_APPROVAL:
                break;
            default:
                String msgType = msg.getMessageType();
                // A null type, like an unknown type at the final else, returns before
                // setBaloonBgColor and setMsgBodyLinks run.
                if (msgType == null) {
                    return;
                }
                else if ("text".equals(msgType)
                        || "video".equals(msgType)
                        || "voice".equals(msgType)
                        || "location".equals(msgType)) {
                    //only the body text set above is shown
                }
                else if ("emoticon".equals(msgType)) {
                    ivMenuIcon.setVisibility(View.GONE);
                    imageField.setVisibility(View.VISIBLE);
                    // The cached local emoticon bitmap is used only when its id matches the last
                    // path segment of the message's image URL. For example, a URL ending in "/abc"
                    // with emoticon id "abc" uses the local bitmap; otherwise the image is loaded
                    // from the URL.
                    Emoticon emoticon = getEmoticon(msg.getBody());
                    boolean showOriginal = true;
                    if (emoticon == null || emoticon.getBitmap() == null) {
                        showOriginal = false;
                    } else {
                        String imageUrl = msg.getEmoticonImageUrl();
                        if (imageUrl == null || !imageUrl.endsWith("/" + emoticon.getId())) {
                            showOriginal = false;
                        }
                    }
                    if (showOriginal) {
                        ivImage.setImageBitmap(emoticon.getBitmap());
                    } else {
                        DorleriaUtils.displayImage(mAccType, msg.getEmoticonImageUrl(), ivImage, pbLoadingImage,
                            "_small", R.drawable.image_stub, true, false);
                    }
                }
                else if ("image".equals(msgType)) {
                    // Image rows make the root not clickable; setData sets it clickable again at
                    // the start of every bind.
                    rootView.setClickable(false);
                    ivMenuIcon.setVisibility(View.GONE);
                    imageField.setVisibility(View.VISIBLE);
                    // A draft image is read from its local path and decoded at full size on the
                    // calling thread. A missing file is logged and leaves the image empty, and
                    // decodeStream returns null for data it cannot decode.
                    if (msg.isDraft()) {
                        InputStream input = null;
                        try {
                            input = new FileInputStream(msg.getImageFileId());
                            Bitmap bmp = BitmapFactory.decodeStream(input);
                            ivImage.setImageBitmap(bmp);
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "Failed to open file: " + Log.getStackTraceString(e));
                        } finally {
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException e) { }
                            }
                        }
                    } else {
                        // Posted images load the small variant by file id, with image_stub as the
                        // placeholder.
                        DorleriaUtils.displayImage(mAccType, msg.getImageFileId(), ivImage, pbLoadingImage,
                            "_small", R.drawable.image_stub, false);
                    }
                }
                else if ("pdf".equals(msgType)
                        || "ppt".equals(msgType)
                        || "txt".equals(msgType)
                        || "word".equals(msgType)
                        || "excel".equals(msgType)) {
                    ivMessageTypeIcon.setVisibility(View.VISIBLE);
                    // -1 marks that no icon matched, and the guard then leaves the previous icon
                    // resource in place.
                    int resId = -1;
                    if ("pdf".equals(msgType))
                        resId = R.drawable.pdf_more_icon;
                    else if ("ppt".equals(msgType))
                        resId = R.drawable.ppt_icon;
                    else if ("txt".equals(msgType))
                        resId = R.drawable.text_icon;
                    else if ("word".equals(msgType))
                        resId = R.drawable.word_icon;
                    else if ("excel".equals(msgType))
                        resId = R.drawable.excel_icon;
                    if(resId > 0) {
                        ivMessageTypeIcon.setImageResource(resId);
                    }
                }
                else {
                    return;
                }
                break;
            }
            // The tint and link spans are applied last, after the body text has been set above.
            setBaloonBgColor(msg);
            setMsgBodyLinks(tvMessageBody);
        }

        /**
         * Picks the tint in priority order: a selected reply or approval message gets the selected
         * tint; otherwise a finished service or approval request gets the disabled tint; otherwise
         * an emoticon gets a fully transparent tint; everything else keeps the default.
         */
        private void setBaloonBgColor(final Message msg) {
            int colorId = mBaloonBgColor;
            if (msg.equals(mSelectedReplyMsg)
                    || msg.equals(mSelectedApprovalMsg)) {
                colorId = COLOR_BALOON_SELECTED;
            } else {
                switch (msg.getServiceRequestType()) {
                case CLEANING:
                case ALLOCATE_TAXI:
                case SETTLE_APPROVAL:
                case EXPENSE_APPROVAL:
                case OVERTIME_APPROVAL:
                    if (msg.isFinishedFlgOn()) {
                        colorId = COLOR_BALOON_DISABLED;
                    }
                    break;
                default:
                    String msgType = msg.getMessageType();
                    // msgType is not null here, because for default-type messages setData returns
                    // on a null type before calling this method.
                    switch (msgType) {
                    case "emoticon":
                        colorId = 0x00000000;
                        break;
                    }
                    break;
                }
            }
            // The resource comes from setBaloonBgResId, so both halves share this path with their
            // own balloon shapes.
            Drawable bgDrawable = getTintDrawable(mBaloonBgResId, colorId);
            baloonField.setBackground(bgDrawable);
        }

        private Drawable getTintDrawable(int drawableId, int tintColorId) {
            // mutate gives this view its own drawable state, so the tint does not spread to other
            // rows that load the same resource.
            Drawable drawable = ResourcesCompat.getDrawable(getContext().getResources(), drawableId, null).mutate();
            drawable.setTint(tintColorId);
            return drawable;
        }

        /**
         * Phone numbers are linked with the app's own scheme prefix, except when
         * PackageUtils.isMelriNorApp is true. Web URLs are linked in every case.
         */
        private void setMsgBodyLinks(TextView tvBody) {
            Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
                @Override
                public String transformUrl(final Matcher match, final String url) {
                    // The link target is the normalized number, with formatting characters
                    // removed; for example "03-1234-5678" becomes "0312345678" after the scheme
                    // prefix.
                    return PhoneNumberUtils.normalizeNumber(url);
                }
            };
            if (!PackageUtils.isMelriNorApp()) {
                Linkify.addLinks(tvBody, Patterns.PHONE, "dranorel://", null, transformFilter);
            }
            Linkify.addLinks(tvBody, Patterns.WEB_URL, null);
        }

        /**
         * The reply area is hidden first so a recycled row never shows a stale preview. A reply
         * already attached to the Message is shown at once; otherwise it is fetched asynchronously
         * by reply id.
         */
        private void setReplyMessageAsync(final Message msg) {
            replyField.setVisibility(View.GONE);
            if (msg.getReplyMsg() != null) {
                setReplyMessage(msg.getReplyMsg());
            } else {
                DataUtils.getCachedMessageAsync(mAccType, msg.getReplyId(),
                                                DranoRelApp.getUsersManagement().getToGroup(mAccType),
                                                new ResultListener<Message>() {
                    @Override
                    public void onResultsSucceded(Message result) {
                        if (result == null) { return; }
                        // The result is applied only if this area is still bound to the same
                        // message id, since the row may have been recycled while the fetch ran.
                        // The fetched reply is then stored on the Message so later binds skip the
                        // fetch.
                        if (msg.getId().equals(mMessage.getId())) {
                            msg.setReplyMsg(result);
                            setReplyMessage(result);
                        }
                    }
                    @Override
                    public void onResultsFail() { }
                }, DranoRelApp.getInstance(), false);
            }
        }
        private void setReplyMessage(Message replyMsg) {
            ChatPreferences chatPrefs = DranoRelApp.getChatPreferences();
            // Replies written by a cloud admin user show no name line.
            if (chatPrefs.isCloudAdminUser(replyMsg.getFromUserId())) {
                tvReplyName.setVisibility(View.GONE);
            } else {
                tvReplyName.setText(replyMsg.getFromUserName());
                tvReplyName.setVisibility(View.VISIBLE);
            }
            String time = getPostedTime(replyMsg);
            tvReplyPostedTime.setText(time);
            // The reply body uses the same text rules as the main balloon; a null result clears
            // the text.
            String msgBody = createBodyString(replyMsg);
            tvReplyMessageBody.setText(msgBody);
            replyField.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the shown text for media and file types. Video, voice and location get an icon, a
     * type label and, if present, a newline and the body; for example voice with body "hi" gives
     * the voice icon, the voice label, a newline, then "hi". File types show their body, or a
     * formatted string with the user name and type label when the body is empty. Other types
     * return an empty string.
     */
    private String createBodyString(final String messageType, final String messageBody, final String userName) {
        if (messageType == null) return null;
        Context ctx = DranoRelApp.getInstance();
        StringBuilder bodyBuilder = new StringBuilder();
        switch (messageType) {
        case "video":
            bodyBuilder.append(ICON_VIDEO);
            bodyBuilder.append(ctx.getString(R.string.msgtype_video));
            if (!TextUtils.isEmpty(messageBody)) {
                bodyBuilder.append("\n").append(messageBody);
            }
            break;
        case "voice":
            bodyBuilder.append(ICON_VOICE);
            bodyBuilder.append(ctx.getString(R.string.msgtype_voice));
            if (!TextUtils.isEmpty(messageBody)) {
                bodyBuilder.append("\n").append(messageBody);
            }
            break;
        case "excel":
            if (TextUtils.isEmpty(messageBody)) {
                bodyBuilder.append(ctx.getString(R.string.postmsg_file
                        , userName, ctx.getString(R.string.msgtype_excel)));
            } else {
                bodyBuilder.append(messageBody);
            }
            break;
        case "word":
            if (TextUtils.isEmpty(messageBody)) {
                bodyBuilder.append(ctx.getString(R.string.postmsg_file
                        , userName, ctx.getString(R.string.msgtype_word)));
            } else {
                bodyBuilder.append(messageBody);
            }
            break;
        case "ppt":
            if (TextUtils.isEmpty(messageBody)) {
                bodyBuilder.append(ctx.getString(R.string.postmsg_file
                        , userName, ctx.getString(R.string.msgtype_ppt)));
            } else {
                bodyBuilder.append(messageBody);
            }
            break;
        case "pdf":
            if (TextUtils.isEmpty(messageBody)) {
                bodyBuilder.append(ctx.getString(R.string.postmsg_file
                        , userName, ctx.getString(R.string.msgtype_pdf)));
            } else {
                bodyBuilder.append(messageBody);
            }
            break;
        case "txt":
            if (TextUtils.isEmpty(messageBody)) {
                bodyBuilder.append(ctx.getString(R.string.postmsg_file
                        , userName, ctx.getString(R.string.msgtype_textfile)));
            } else {
                bodyBuilder.append(messageBody);
            }
            break;
        case "location":
            bodyBuilder.append(ICON_LOCATION);
            bodyBuilder.append(ctx.getString(R.string.LOCATION));
            if (!TextUtils.isEmpty(messageBody)) {
                bodyBuilder.append("\n").append(messageBody);
            }
            break;
        }
        return bodyBuilder.toString();
    }
    /**
     * The default case handles ordinary messages: text returns the raw body, listed media and file
     * types go through the builder, and anything else returns null, which hides the body. Taxi
     * requests are shown like a location, and approval types use the approval body. The user name
     * is resolved first, which also fills the name cache.
     */
    private String createBodyString(final Message msg) {
        String userName = getUserName(msg.getFromUserId(), msg.getFromUserName());
        switch (msg.getServiceRequestType()) {
        default:
            String messageType = msg.getMessageType();
            if (messageType == null) {
                return null;
            }
            switch (messageType) {
            case "text":
                return msg.getBody();
            case "pdf":
            case "ppt":
            case "txt":
            case "word":
            case "excel":
            case "video":
            case "voice":
            case "location":
                return createBodyString(messageType, msg.getBody(), userName);
            default:
                return null;
            }
        case CLEANING:
            return msg.getBody();
        case ALLOCATE_TAXI:
            return createBodyString("location", msg.getBody(), userName);
        case SETTLE_APPROVAL:
        case EXPENSE_APPROVAL:
        case OVERTIME_APPROVAL:
            return msg.getApprovalBody();
        }
    }

    private String getPostedTime(Message msg) {
        // Drafts use the modified time, so an edited draft shows its last edit. The stored value
        // is in seconds and is scaled to milliseconds; for example 90 becomes 90000.
        final long createTime = (msg.isDraft() ? msg.getModified() : msg.getCreated())
                * DateUtils.SECOND_IN_MILLIS;
        long timePassed = DorleriaUtils.getCurrentDateTime() - createTime; //milliseconds
        long dd = timePassed / DateUtils.DAY_IN_MILLIS;
        long hh = timePassed / DateUtils.HOUR_IN_MILLIS;
        long mm = timePassed / DateUtils.MINUTE_IN_MILLIS;
        // Sent and received messages use different format strings; both take the resolved user
        // name and the formatted time.
        int postedTimeFormat = msg.isFromMe(mAccType)
                ? R.string.posted_one_or_more_days_ago_from_me
                : R.string.posted_one_or_more_days_ago;
        // The Calendar first reads the current year, then is moved to the message time. Messages
        // from the current year use the shorter format, others the format that includes the year.
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(DorleriaUtils.getCurrentDateTime());
        int currentYearValue = c.get(Calendar.YEAR);
        c.setTimeInMillis(createTime);
        int resId = currentYearValue == c.get(Calendar.YEAR)
                ? R.string.posted_time_format
                : R.string.posted_time_format_ymd;
        Context ctx = DranoRelApp.getInstance();
        String postedTimeStr = DateFormat.format(ctx.getString(resId), createTime).toString();
        return ctx.getString(postedTimeFormat,
                getUserName(msg.getFromUserId(), msg.getFromUserName()), postedTimeStr);
    }

    /**
     * Finished approval requests cannot be selected. Otherwise, the selection is stored, reported
     * to the listener and redrawn so the balloon gets the selected tint.
     */
    private void showApprovalView(Message message) {
        if (message.isFinishedFlgOn()) {
            return;
        }
        mSelectedApprovalMsg = message;
        if (mListener != null) {
            mListener.onApprovalMsgSelected(message);
        }
        notifyDataSetChanged();
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison. The
     * separator added to the prefix stops a sibling such as "/data/dl2" from matching "/data/dl",
     * and the length check rejects the directory itself. For example, the name "../x.txt" in
     * "/data/dl" resolves to "/data/x.txt", which does not start with "/data/dl/", so the result
     * is false.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix) && filePath.length() > prefix.length();
    }

    /**
     * Clears the approval highlight and redraws the rows.
     */
    public void clearApprovalMsg() {
        mSelectedApprovalMsg = null;
        notifyDataSetChanged();
    }
    /**
     * Clears the reply highlight and redraws the rows; replyClickListener does not clear it on its
     * own.
     */
    public void clearReplyMsg() {
        mSelectedReplyMsg = null;
        notifyDataSetChanged();
    }

    /**
     * An empty identifier returns null. Found emoticons are cached by identifier, but a null
     * lookup is not stored, so an unknown identifier is looked up in the database again on every
     * bind.
     */
    public Emoticon getEmoticon(String identifier) {
        Emoticon emoticon = null;
        if (!TextUtils.isEmpty(identifier)) {
            emoticon = mEmoticonMap.get(identifier);
            if (emoticon == null) {
                emoticon = DorleriaDBUtils.getEmoticonByIdentifier(mAccType, identifier);
                if (emoticon != null) {
                    mEmoticonMap.put(identifier, emoticon);
                }
            }
        }
        return emoticon;
    }
    /**
     * Both caches live as long as the adapter and are keyed only by identifier or user id, not by
     * account type.
     */
    private final Map<String, Emoticon> mEmoticonMap = new HashMap<String, Emoticon>();
    private Map<String, String> userNameMap = new HashMap<>();
    /**
     * Resolution order: the stored user's name, then defaultName, then the no-name string. The
     * first result per id is cached, so later name changes or a different defaultName are not
     * seen. HashMap also accepts a null userId as a key.
     */
    private String getUserName(String userId, String defaultName) {
        if (!userNameMap.containsKey(userId)) {
            User user = DorleriaDBUtils.getUser(mAccType, userId);
            String userName = defaultName;
            if (user != null) {
                userName = user.getName();
            }
            if (TextUtils.isEmpty(userName)) {
                userName = mParent.getString(R.string.user_noname);
            }
            userNameMap.put(userId, userName);
        }
        return userNameMap.get(userId);
    }
}
