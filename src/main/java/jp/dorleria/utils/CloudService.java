/*
 * Sorts chat messages into request kinds and strips four fixed system accounts from user lists.
 * The four staff codes share the "008" plus ten digits shape that ChatPreferences.getStaffCode
 * builds. getRequestType runs five predicates in a fixed order; each needs actType 1 and a
 * non-null message and compares the sender with ids held in the shared ChatPreferences from
 * DranoRelApp, so it returns NONE until those ids are set.
 */
package jp.dorleria.utils;

import android.text.TextUtils;

import java.util.List;

import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.couchdb.model.User;
import jp.dranorel.DranoRelApp;

public class CloudService {
    public enum RequestType {
        NONE,
        CLEANING,
        ALLOCATE_TAXI,
        SETTLE_APPROVAL,
        EXPENSE_APPROVAL,
        OVERTIME_APPROVAL,
    };

    public static final String CLOUD_ADMIN_STAFFID = "0080000000000";
    public static final String APPLY_SETTLE_APPROVAL_STAFFID = "0081000000000";
    public static final String APPLY_EXPENSE_APPROVAL_STAFFID = "0082000000000";
    public static final String APPLY_OVERTIME_APPROVAL_STAFFID = "0083000000000";

    /**
     * Removes in place each user whose staff code equals one of the four constants; null users and
     * users with an empty code stay. The list must support remove, so a fixed-size list from
     * Arrays.asList would throw UnsupportedOperationException.
     */
    public static void removeAdminUsers(List<User> userList) {
        String [] sysUsers = {
                CLOUD_ADMIN_STAFFID,
                APPLY_SETTLE_APPROVAL_STAFFID,
                APPLY_EXPENSE_APPROVAL_STAFFID,
                APPLY_OVERTIME_APPROVAL_STAFFID
        };

        for (int i = 0; i < userList.size();i ++) {
            User user = userList.get(i);
            String staffCode = null;
            if (user != null) {
                staffCode = user.getStaffCode();
            }
            if (!TextUtils.isEmpty(staffCode)) {
                for (String sysUser: sysUsers) {
                    if (staffCode.equals(sysUser)) {
                        userList.remove(i);
                        // re-check the element that shifted into this index
                        i--;
                        break;
                    }
                }
            }
        }
    }

    public static CloudService.RequestType getRequestType(int actType, Group group, Message message) {
        // First match wins, so a message that meets several tests gets the earliest kind in this
        // chain.
        if (isCleaningRequestMessage(actType, group, message)) {
            return CloudService.RequestType.CLEANING;
        } else if (isAllocateTaxiRequestMessage(actType, group, message)) {
            return CloudService.RequestType.ALLOCATE_TAXI;
        } else if (isApplyForSettleApprovalMessage(actType, group, message)) {
            return CloudService.RequestType.SETTLE_APPROVAL;
        } else if (isApplyForExpenseApprovalMessage(actType, group, message)) {
            return CloudService.RequestType.EXPENSE_APPROVAL;
        } else if (isApplyForOvertimeApprovalMessage(actType, group, message)) {
            return CloudService.RequestType.OVERTIME_APPROVAL;
        }  else {
            return CloudService.RequestType.NONE;
        }
    }

    private static boolean isCleaningRequestMessage(int actType, Group group, Message message) {
        // Needs a group that is not deleted, has category "hotel", and a sender equal to the cloud
        // admin id; a "text" message counts as cleaning, while the next check takes the same
        // conditions with "location" messages.
        if (actType==1 && message != null && group != null && !group.isDeleted() && "hotel".equals(group.getCategoryName())
                &&DranoRelApp.getChatPreferences().isCloudAdminUser(message.getFromUserId())
                && "text".equals(message.getMessageType())) {
            return true;
        }
        return false;
    }

    private static boolean isAllocateTaxiRequestMessage(int actType, Group group, Message message) {
        if (actType==1 && message != null && group != null && !group.isDeleted() && "hotel".equals(group.getCategoryName())
                &&DranoRelApp.getChatPreferences().isCloudAdminUser(message.getFromUserId())
                && "location".equals(message.getMessageType())) {
            return true;
        }
        return false;
    }

    private static boolean isApplyForSettleApprovalMessage(int actType, Group group, Message message) {
        // The approval checks look only at actType, message and sender, so they match in any
        // group, including a null one.
        if (actType==1 && message != null && DranoRelApp.getChatPreferences().isApplySettleApprovalUser(message.getFromUserId())) {
            return true;
        }
        return false;
    }

    private static boolean isApplyForExpenseApprovalMessage(int actType, Group group, Message message) {
        if (actType==1 && message != null && DranoRelApp.getChatPreferences().isApplyExpenseApprovalUser(message.getFromUserId())) {
            return true;
        }
        return false;
    }

    private static boolean isApplyForOvertimeApprovalMessage(int actType, Group group, Message message) {
        if (actType==1 && message != null && DranoRelApp.getChatPreferences().isApplyOvertimeApprovalUser(message.getFromUserId())) {
            return true;
        }
        return false;
    }
}
