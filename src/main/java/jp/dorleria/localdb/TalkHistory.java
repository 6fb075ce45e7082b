/*
 * Builds one row of a conversation list: who the talk is with, its target type, a one-line preview
 * of the latest message, its time and the unread count. The first constructor stores values as
 * given. The second derives them from a Message, resolving the other party and the language
 * through the users and groups cached in DataUtils. formatMessage shows text directly and turns
 * other messages into a localised sentence, looking up a string resource whose name ends in the
 * language code and falling back to English.
 */
package jp.dorleria.localdb;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.utils.DataUtils;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class TalkHistory {
    private String mTargetId;
    /**
     * Stores the message's target type, such as "group", not its content type.
     */
    private String mMessageType;
    private String mLastMessage;
    private int mAccType;
    private long mCreatedTime;
    private int mUnreadCnt;

    public TalkHistory(int accType, String targetId, String mesType, String lastMes
            , long created, int unreadCnt) {
        mTargetId = targetId;
        mMessageType = mesType;
        mLastMessage = lastMes;
        mAccType = accType;
        mCreatedTime = created;
        mUnreadCnt = unreadCnt;
    }

    public TalkHistory(int accType, Message message, int unreadCnt, String groupLang)
            throws ClientProtocolException, JSONException, IOException, DorleriaException {
        mAccType = accType;
        mMessageType = message.getMessageTargetType();
        mCreatedTime = message.getCreated();
        mUnreadCnt = unreadCnt;

        // For group messages the target is the group; otherwise it is the other party, meaning the
        // recipient when the message is from this account and the sender when not. A failed
        // lookup, a missing user or a deleted user leaves mTargetId null.
        if ("group".equals(message.getMessageTargetType())) {
            mTargetId = message.getToGroupId();
        } else {
            User user = null;
            try {
                if (message.isFromMe(accType)) {
                    user = DataUtils.getCachedUserById(accType, message.getToUserId());
                } else {
                    user = DataUtils.getCachedUserById(accType, message.getFromUserId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (user != null && !user.isDeleted()) {
                mTargetId = user.getId();
            }
        }

        Group group = null;
        boolean faxMode = false;
        // Only a cached, non-deleted group overrides the groupLang argument, and a group in the
        // "fax" category also switches PDF previews to the fax wording.
        if ("group".equals(message.getMessageTargetType())) {
            group = DataUtils.getCachedGroupById(accType, message.getToGroupId());
            if (group != null && !group.isDeleted()) {
                groupLang = group.getLanguage();
                if ("fax".equals(group.getCategoryName())) {
                    faxMode = true;
                }
            }
        }

        if (TextUtils.isEmpty(groupLang)) {
            groupLang = DorleriaUtils.getDefaultLanguage();
        }
        // Hyphens become underscores to fit resource names: "en-US" gives "en_US" and the key
        // motcha_talkhistory_body_fromMe_en_US.
        groupLang = groupLang.replaceAll("\\-", "_");
        mLastMessage = formatMessage(message, groupLang, faxMode);
    }

    private String formatMessage(Message message, String lang, boolean faxMode) {
        // A null message or one with no type gives an empty string; text messages, and PDFs that
        // carry a body, show the body itself.
        if (message == null || TextUtils.isEmpty(message.getMessageType())) {
            return "";
        }
        String messageType = message.getMessageType();
        if ("text".equals(messageType)) {
            return message.getBody();
        } else if ("pdf".equals(messageType)
                && !TextUtils.isEmpty(message.getBody())) {
            return message.getBody();
        }
        boolean fromMe = message.isFromMe(mAccType);
        StringBuilder key = new StringBuilder();
        key.append("motcha_talkhistory_body_");
        if (fromMe) {
            key.append("fromMe_");
        } else {
            key.append("toMe_");
        }
        key.append(lang);
        Context context = DranoRelApp.getInstance();
        int resId = context.getResources().getIdentifier(key.toString()
                , "string", context.getPackageName());
        // getIdentifier returns 0 when no resource has that name, so an unsupported language falls
        // back to the English wording for the same direction.
        if (resId <= 0) {
            resId = fromMe ? R.string.motcha_talkhistory_body_fromMe_en
                    : R.string.motcha_talkhistory_body_toMe_en ;
        }
        // Types not listed below keep the unknown label.
        int format = R.string.unknown;
        switch (messageType) {
            case "emoticon": format = R.string.msgtype_emoticon; break;
            case "image": format = R.string.msgtype_image; break;
            case "video": format = R.string.msgtype_video; break;
            case "voice": format = R.string.msgtype_voice; break;
            case "pdf":
                format = faxMode ? R.string.msgtype_pdf_fax : R.string.msgtype_pdf;
                break;
            case "txt": format = R.string.msgtype_textfile; break;
            case "word": format = R.string.msgtype_word; break;
            case "excel": format = R.string.msgtype_excel; break;
            case "ppt": format = R.string.msgtype_ppt; break;
            case "location": format = R.string.msgtype_location; break;
        }
        String typeStr = context.getString(format);
        // The direction wording is a format string that takes the type label as its argument.
        return context.getString(resId, typeStr);
    }

    public String getTargetId() {
        return mTargetId;
    }

    public void setTargetId(String targetId) {
        this.mTargetId = targetId;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public void setMessageType(String messageType) {
        this.mMessageType = messageType;
    }

    public String getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.mLastMessage = lastMessage;
    }

    public int getAccType() {
        return mAccType;
    }

    public void setAccType(int accType) {
        mAccType = accType;
    }

    public Long getCreated() {
        return mCreatedTime;
    }

    public void setCreated(long created) {
        this.mCreatedTime = created;
    }

    public int getUnreadCnt() {
        return mUnreadCnt;
    }

    public void setUnreadCnt(int unreadCnt) {
        this.mUnreadCnt = unreadCnt;
    }
}
