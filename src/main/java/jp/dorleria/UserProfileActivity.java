/*
 * Shows another user's profile and lets the logged-in user add or remove that user as a contact,
 * or open a talk with them. The profile first appears from the local database copy and is then
 * refreshed from the server. showUser runs again on each update to fill the views and set the
 * contact button's label. toggleContact picks the add or the remove request from the login user's
 * current contacts. On success it stores the returned login user and sets RESULT_OK so the caller
 * can reload. The talk button is hidden when the extra chat_type_target is true.
 */
package jp.dorleria;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * Another user's profile (extra to_user_id). The user can be added to or removed from the
 * contacts; the talk opens from here unless the profile was opened from that talk
 * (chat_type_target true). A changed contact list is reported with RESULT_OK.
 */
public class UserProfileActivity extends DorleriaActivity {

    private String mUserId;
    private boolean mFromUserChat;
    /**
     * The profile being shown. It is null until the local lookup or the server reply supplies one,
     * and the talk and contact actions do nothing while it is null.
     */
    private User mUser;

    private TitleHeaderView mTitleHeader;
    private ImageView mIvAvatar;
    private ProgressBar mPbLoading;
    private TextView mTvName;
    private TextView mTvAbout;
    private TextView mTvTelNum;
    private Button mBtnContact;
    private Button mBtnTalk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // Stays canceled unless a contact change succeeds.
        setResult(RESULT_CANCELED);

        mUserId = getIntent().getStringExtra("to_user_id");
        mFromUserChat = getIntent().getBooleanExtra("chat_type_target", false);

        mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
        mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mIvAvatar = (ImageView) findViewById(R.id.ivProfileImage);
        mPbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        mTvName = (TextView) findViewById(R.id.tvUserName);
        mTvAbout = (TextView) findViewById(R.id.tvUserAbout);
        mTvTelNum = (TextView) findViewById(R.id.tvUserTelNum);

        mBtnContact = (Button) findViewById(R.id.btnContact);
        mBtnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleContact();
            }
        });
        mBtnTalk = (Button) findViewById(R.id.btnTalk);
        mBtnTalk.setVisibility(mFromUserChat ? View.GONE : View.VISIBLE);
        mBtnTalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser == null) {
                    return;
                }
                // Sets this user as the talk target and clears any group target before
                // WallActivity opens.
                DranoRelApp.getUsersManagement().setToUser(mAccType, mUser);
                DranoRelApp.getUsersManagement().setToGroup(mAccType, null);
                Intent intent = new Intent(UserProfileActivity.this, WallActivity.class);
                intent.putExtra("to_user_id", mUser.getId());
                startActivity(intent);
                // Finishing means Back from the talk skips this profile.
                finish();
            }
        });

        // Uses the local copy first so the screen fills at once; it may be null for a user not
        // stored locally.
        mUser = DorleriaDBUtils.getUser(mAccType, mUserId);
        showUser();
        // The final flag is true only when nothing was found locally. The reply replaces mUser
        // only when it is non-null, and a failure leaves the local view as it is.
        CouchDB.findUserByIdAsync(mAccType, mUserId, new ResultListener<User>() {
            @Override
            public void onResultsSucceded(User result) {
                if (result != null) {
                    mUser = result;
                    showUser();
                }
            }

            @Override
            public void onResultsFail() {
            }
        }, this, mUser == null);
    }

    private void showUser() {
        // Both the local lookup and the refresh may leave mUser null; the views then stay empty.
        if (mUser == null) {
            return;
        }
        mTitleHeader.setTitle(mUser.getName());
        mTvName.setText(mUser.getName());
        mTvAbout.setText(mUser.getAbout());
        mTvTelNum.setText(mUser.getTelNum());
        DorleriaUtils.displayImage(mAccType, mUser.getAvatarFileId(), mIvAvatar, mPbLoading, "_large",
                R.drawable.user_stub_large, false);
        // The label follows the login user held by getUsersManagement. toggleContact replaces that
        // user after each change, so the showUser call that follows flips the label.
        User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
        boolean isContact = loginUser != null && loginUser.hasUserInContacts(mUser);
        mBtnContact.setText(isContact ? R.string.remove_contact : R.string.add_contact);
    }

    private void toggleContact() {
        User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
        // Without a login user or a loaded profile, there is nothing to toggle.
        if (loginUser == null || mUser == null) {
            return;
        }
        ResultListener<User> listener = new ResultListener<User>() {
            @Override
            public void onResultsSucceded(User result) {
                if (result != null) {
                    // The reply is the updated login user, whose contact list reflects the change;
                    // storing it lets showUser pick the new label.
                    DranoRelApp.getUsersManagement().setLoginUser(mAccType, result);
                    setResult(RESULT_OK);
                    showUser();
                } else {
                    DranoRelApp.showCustomToast(R.string.failed_to_connect, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onResultsFail() {
                DranoRelApp.showCustomToast(R.string.failed_to_connect, Toast.LENGTH_LONG);
            }
        };
        // Chooses remove or add from the contact state at the time of the click.
        if (loginUser.hasUserInContacts(mUser)) {
            CouchDB.removeUserContactAsync(mAccType, mUser.getId(), listener, this, true);
        } else {
            CouchDB.addUserContactAsync(mAccType, mUser.getId(), listener, this, true);
        }
    }
}
