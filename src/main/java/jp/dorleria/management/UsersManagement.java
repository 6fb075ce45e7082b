package jp.dorleria.management;

import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.User;

/**
 * Who is logged in, and which user or group the open chat is with, per account type
 * (0 = PBX/SMS user, 1 = cloud user).
 */
public class UsersManagement {

    private static final int ACCOUNT_TYPES = 2;

    private final User[] mLoginUsers = new User[ACCOUNT_TYPES];
    private final User[] mToUsers = new User[ACCOUNT_TYPES];
    private final Group[] mToGroups = new Group[ACCOUNT_TYPES];

    public User getLoginUser(int accType) {
        return mLoginUsers[accType];
    }

    public void setLoginUser(int accType, User user) {
        mLoginUsers[accType] = user;
    }

    public User getToUser(int accType) {
        return mToUsers[accType];
    }

    public void setToUser(int accType, User user) {
        mToUsers[accType] = user;
    }

    public Group getToGroup(int accType) {
        return mToGroups[accType];
    }

    public void setToGroup(int accType, Group group) {
        mToGroups[accType] = group;
    }
}
