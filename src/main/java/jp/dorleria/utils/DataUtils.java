/*
 * Looks up groups, users, contacts and messages in the local database first and, on a miss, asks
 * CouchDB and then reads the local database again. The async variants wrap the same lookups in a
 * DorleriaAsyncTask that hands the result to a ResultListener, optionally showing progress. The
 * value returned comes from the local store after the fetch, so a remote result that is not stored
 * locally leads to null.
 */
package jp.dorleria.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dranorel.LogUtils;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class DataUtils {

    /**
     * Runs getCachedGroupById in a DorleriaAsyncTask; the result goes to the listener.
     */
    public static void getCachedGroupByIdAsync(final int accType, final String groupId,
            final ResultListener<Group> listener, final Context context,
            final boolean showProgress) {
    	// Parameters are final so the anonymous Command can capture them; calling execute on the
    	// task starts the work.
    	new DorleriaAsyncTask<Group>(new Command<Group>() {

            @Override
            public Group execute() throws JSONException, IOException, DorleriaException {
            	
                return getCachedGroupById(accType, groupId);
            }
            
        }, listener, context, showProgress).execute();    	
    }

    public static Group getCachedGroupById(int accType, String groupId)
            throws ClientProtocolException, JSONException, IOException, DorleriaException {
        // An empty or null id returns null without touching either store.
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        Group group = DorleriaDBUtils.getGroupById(accType, groupId);
        if (group == null) {
            // Only the second local read supplies the result, which is null if this call stored
            // nothing locally; exceptions from this call reach the caller.
            CouchDB.findGroupById(accType, groupId);
            group = DorleriaDBUtils.getGroupById(accType, groupId);
        }

        return group;
    }
    
    public static void getCachedUserByIdAsync(final int accType, final String userId,
            final ResultListener<User> listener, final Context context,
            final boolean showProgress) {
    	new DorleriaAsyncTask<User>(new Command<User>() {

            @Override
            public User execute() throws JSONException, IOException, DorleriaException {
            	
                return getCachedUserById(accType, userId);
            }
            
        }, listener, context, showProgress).execute();    	
    }

    public static User getCachedUserById(int accType, String userId)
            throws ClientProtocolException, JSONException, IOException, DorleriaException {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        User user = DorleriaDBUtils.getUser(accType, userId, true);
        if (user == null) {
            // Unlike the group lookup, any failure here is logged and swallowed, so the method
            // falls back to the local read and may return null.
            try {
                CouchDB.findUserById(accType, userId);
            } catch (Exception e) {
                LogUtils.put("CHAT", "CouchDB.findUserById(" + userId + ") failed: " + e);
            }
            user = DorleriaDBUtils.getUser(accType, userId, true);
        }
        return user;             
    }
    
    public static List<User> getCachedUserContacts(int accType, User loginUser) 
            throws JSONException, IOException, DorleriaException {
        List<User> contactList = DorleriaDBUtils.getUserContacts(accType, loginUser);
        // Only a null list triggers the fetch; an empty list is returned as it is.
        if (contactList == null) {
            CouchDB.findUserContacts(accType, loginUser);
            contactList = DorleriaDBUtils.getUserContacts(accType, loginUser);   
        }
        return contactList;
    }
    
    public static void getCachedMessageAsync(final int accType, final String msgId,
            final Group group, final ResultListener<Message> listener, final Context context,
            final boolean showProgress) {
    	new DorleriaAsyncTask<Message>(new Command<Message>() {

            @Override
            public Message execute() throws JSONException, IOException, DorleriaException {
            	
                return getCachedMessage(accType, msgId, group);
            }
            
        }, listener, context, showProgress).execute();
    }

    private static Message getCachedMessage(int accType, String msgId, Group group)
            throws ClientProtocolException, IOException, JSONException, DorleriaException {
        if (TextUtils.isEmpty(msgId)) {
            return null;
        }
        Message message = DorleriaDBUtils.getMessage(accType, msgId, group);
        if (message == null) {
            // The fetched message is saved and read back with the group, so the returned object is
            // the locally stored form rather than the one from CouchDB.
            message = CouchDB.findMessageById(accType, msgId);
            DorleriaDBUtils.saveMessage(accType, message);
            message = DorleriaDBUtils.getMessage(accType, msgId, group);            
        }
        return message;
    }    
}
