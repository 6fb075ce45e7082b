package jp.dorleria;

import jp.dorleria.couchdb.model.Emoticon;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.view.WallMenuView;

/* WallActivity clients need to implement this interface to get information of events in WallActivity. */
public interface WallActivityListener {

    // Called when a Message is selected to send using reply-msg popup.
    void onReplyMsgSelected(Message selectedMsg);

    // Called when Message send btn is clicked in reply-msg popup, with Message to reply and reply msg text.
    void sendReplyMsg(String msgText, Message replyTo);

    // Called when a Message in WallListView is clicked
    boolean onMessageViewClicked();

    // Called when new message is sent.
    void onChatMessageSent(boolean isNewChat, Message newMsg);

    /**
     * Receives the WallMenuView.Menu entry that was chosen.
     */
    void onWallMenuSelected(WallMenuView.Menu selectedMenu);

    // Called when a Message needing approval is selected
    void onApprovalMsgSelected(Message approvalMsg);

    // Set approval, read action of this msg is done async
    void setApprovalActionDoneAsync(Message approvalMsg);

    // Call this to close approval popup
    void closeApprovalView();

    // Call this to close ReplyMsg popup
    void closeReplylView();

    /**
     * Receives the Emoticon the user picked.
     */
    void onEmoticonSelected(Emoticon emoticon);

    /**
     * Takes no arguments, so the listener must read the current drafts itself.
     */
    void onDraftMessagesChanged();
}
