/*
 * Shows and edits the signed-in user's profile for the current account type (mAccType) and saves
 * changes to the server. onCreate builds the views and fills them from the locally cached login
 * user. Each network reconnect calls loadUserDataAsync, which fetches the server copy until one
 * arrives, caches it and refills the screen. A picture chosen through the bottom dialog and
 * CameraCropActivity waits in mNewAvatarFilePath until Save, where UpdateUser uploads it and then
 * updates the user record. The activity result stays RESULT_CANCELED unless a save succeeds, which
 * sets RESULT_OK and finishes.
 */
package jp.dorleria;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;

import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.dialog.HookUpDialog;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.localdb.DorleriaIntentService;
import jp.dorleria.utils.ChatPreferences;
import jp.dorleria.utils.DorleriaUtils;
import jp.dorleria.view.ResizeDetectLayout;
import jp.dranorel.FileUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.TitleHeaderView;

import org.json.JSONException;

public class MyProfileActivity extends DorleriaActivity {

    /**
     * Id handed to showDialog. Activity's managed-dialog mechanism calls onCreateDialog for it
     * only the first time, then reuses the same Dialog.
     */
    private final static int DIALOG_GET_IMAGE = 1001;

    /**
     * Request codes for CameraCropActivity. onActivityResult treats both alike, reading the image
     * path from the "filePath" extra.
     */
    private static final int REQUEST_GET_GALLERY_IMG = 1;
    private static final int REQUEST_GET_PHOTO = 2;

    private TitleHeaderView mTitleHeader;
    private ImageView mIvProfileImage;
    private ProgressBar mPbLoading;
    private TextView mTvTelnum;
    private EditText mEtUserName;
    private EditText mEtAbout;
    private Spinner mSpLanguage;
    private Button mBtnSave;
    private ToggleButton mSearchableBtn;
    private TableLayout mCloudAccountInfo;
    /**
     * Mirrors the toggle state. It is set from the user in setCommonContent and by the toggle
     * listener, and is written to the user only inside UpdateUser.
     */
    private boolean isSearchable = false;

    private ResizeDetectLayout mRdBody;
    /**
     * Path of a picked and cropped image not yet uploaded. Null means keep the current avatar. It
     * is set by onActivityResult and cleared by the remove button and after a successful upload.
     */
    private String mNewAvatarFilePath;
    private Dialog mGetImageDialog;

    /**
     * Turns true only when the server returns a non-null user. A null or failed fetch leaves it
     * false, so the next reconnect fetches again.
     */
    private boolean isServerDataLoaded = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_motcha_myprofile);
        // Must come before showLoginUserData, which writes into the view fields assigned here.
        initialization();
        showLoginUserData();
        // Default result. Only UpdateUserFinish replaces it with RESULT_OK after a successful
        // save, so the caller sees a cancel in every other case.
        setResult(RESULT_CANCELED);
    }

    private void initialization() {
        mRdBody = (ResizeDetectLayout) findViewById(R.id.rdMain);

        mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
        // Routes through onBackPressed, so the first-sign-in block on back also applies to the
        // header's left menu.
        mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mIvProfileImage = (ImageView) findViewById(R.id.ivProfileImage);
        mPbLoading = (ProgressBar) findViewById(R.id.pbLoadingForImage);
        mCloudAccountInfo = (TableLayout) findViewById(R.id.tlOptionalAccountInfo);

        mIvProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_GET_IMAGE);
            }
        });

        mEtUserName = (EditText) findViewById(R.id.etUserName);
        mEtUserName.setTypeface(DranoRelApp.getTfMyriadPro());

        mEtAbout = (EditText) findViewById(R.id.etUserAbout);
        mEtAbout.setTypeface(DranoRelApp.getTfMyriadPro());

        mTvTelnum = (TextView) findViewById(R.id.tvUserTelnum);
        mTvTelnum.setTypeface(DranoRelApp.getTfMyriadPro());

        mSpLanguage = (Spinner) findViewById(R.id.spLanguage);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.language_names,
                                                                             R.layout.spinner_bgwhite);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpLanguage.setAdapter(adapter);

        mSearchableBtn = (ToggleButton) findViewById(R.id.spSearchable);
        // Only updates the field. Nothing is sent until Save runs UpdateUser.
        mSearchableBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSearchable = isChecked;
            }
        });

        mBtnSave = (Button) findViewById(R.id.btnSave);
        mBtnSave.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mEtUserName.getText().toString();
                DorleriaUtils.hideKeyboard(MyProfileActivity.this);

                // checkName returns an error message for an invalid name and null when it is
                // acceptable. On error a toast is shown and no update is started.
                String errMsg = DorleriaUtils.checkName(getApplicationContext(), name, getString(R.string.username));
                if (errMsg != null) {
                    DranoRelApp.showCustomToast(errMsg, Toast.LENGTH_SHORT);
                    return;
                }
                updateUserAsync();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent and resets the picture to the large stub.
        setIntent(intent);
        mIvProfileImage.setImageResource(R.drawable.user_stub_large);
    }

    /**
     * Fills the screen from the cached login user and does nothing when none is cached. It runs at
     * creation, after a server load and after a failed save.
     */
    private void showLoginUserData() {
        User user = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
        if (user == null) {
            return;
        }

        boolean isShowCloudInfo = false;
        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        setCommonContent(user);
        // Account type 1 gets the cloud fields. Other types get the PBX fields only when linked.
        // Otherwise the optional account table is hidden.
        if(mAccType == 1){
            setCloudUserContent(user);
            isShowCloudInfo = true;
        }else{
            if(prefs.isLinkedWithPBX(mAccType)) {
                setPbxUserContent(user);
                isShowCloudInfo = true;
            }
        }
        mCloudAccountInfo.setVisibility(isShowCloudInfo ? View.VISIBLE : View.GONE);

    }

    private void setCommonContent(User user){
        if (user == null) {
            finish();
        }

        // Loads the avatar in its "_large" variant, showing the large stub when there is no image.
        DorleriaUtils.displayImage(mAccType, user.getAvatarFileId(), mIvProfileImage, mPbLoading, "_large",
                                  R.drawable.user_stub_large, false);
        String telnum = "";
        // The number is added to the title only for account type 0 with a non-empty number; for
        // example, "123" becomes "(123)".
        if (mAccType == 0 && !TextUtils.isEmpty(user.getTelNum())) {
            telnum = "(" + user.getTelNum() + ")";
        }
        mTitleHeader.setTitle(getString(R.string.profile, telnum));

        String username = user.getName();
        // The length limit is the larger of 12 and the current name length. A 5-character name
        // gets 12, and a 20-character name gets 20. The filter is set before setText so the
        // existing name is not cut by it.
        InputFilter[] titleFilter = {
            new InputFilter.LengthFilter(username != null && username.length() > 12 ?
                                         username.length() : 12),
        };

        mEtUserName.setFilters(titleFilter);
        mEtUserName.setText(user.getName());

        mEtAbout.setText(user.getAbout());
        mTvTelnum.setText(user.getTelNum());

        // the searchable switch is shown only for unlinked PBX accounts
        boolean isHasSearchableSettingInterface = true;
        // Resulting values: type 0 unlinked uses the user's stored flag; type 0 linked and type 1
        // force true with the row hidden. Any other type hides the row and keeps the field's
        // previous value.
        if (mAccType == 0) {
            if (!DranoRelApp.getChatPreferences().isLinkedWithPBX(mAccType)) {
                isSearchable = user.isSearchPhoneNum();
            } else {
                isHasSearchableSettingInterface = false;
                isSearchable = true;
            }
        } else {
            isHasSearchableSettingInterface = false;
            if (mAccType == 1) {
                isSearchable = true;
            }
        }

        View llSearchable = findViewById(R.id.llSearchable);
        // The toggle is synced only when the row exists in the inflated layout.
        if (llSearchable != null) {
            llSearchable.setVisibility(isHasSearchableSettingInterface ? View.VISIBLE : View.GONE);
            mSearchableBtn.setChecked(isSearchable);
        }

        String language = user.getLanguage();
        if (TextUtils.isEmpty(language)) {
            language = DorleriaUtils.getDefaultLanguage();
        }

        // Finds the user's language code in language_values. An unknown code falls back to
        // position 0. Spinner positions follow language_names, so both arrays must keep the same
        // order, as UpdateUser relies on too.
        String[] languages = getResources().getStringArray(R.array.language_values);
        int idx = 0;
        for ( ; idx < languages.length; ++idx) {
            if (languages[idx].equals(language)) {
                break;
            }
        }
        if (idx >= languages.length) {
            idx = 0;
        }
        mSpLanguage.setSelection(idx);
    }

    /**
     * Relabels the three shared optional-account rows with PBX titles and fills them from stored
     * preferences rather than from the user.
     */
    private void setPbxUserContent(User user){
        ((TextView) findViewById(R.id.tvOptionalAccountCodeTitle)).setText(R.string.settings_pbx_mainNumber);
        ((TextView) findViewById(R.id.tvOptionalAccountIdTitle)).setText(R.string.settings_pbx_extensionNumber);
        ((TextView) findViewById(R.id.tvOptionalAccountPasswordTitle)).setText(R.string.settings_pbx_passNo);

        ChatPreferences prefs = DranoRelApp.getChatPreferences();

        TextView code_cell = (TextView) findViewById(R.id.tvOptionalAccountCode);
        TextView id_cell = (TextView) findViewById(R.id.tvOptionalAccountId);
        TextView pwd_cell = (TextView) findViewById(R.id.tvOptionalAccountPassword);
        code_cell.setText(prefs.getMainNumber());
        id_cell.setText(prefs.getExtensionNumber());
        pwd_cell.setText(prefs.getPassNo());

    }

    /**
     * Hides tlUserNameRow and relabels the three shared rows with cloud titles and preference
     * values. It then fills the tlCloudInfo table from the user's cloud fields. onResume controls
     * that table's visibility.
     */
    private void setCloudUserContent(User user){
        ((TableRow) findViewById(R.id.tlUserNameRow)).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.tvOptionalAccountCodeTitle)).setText(R.string.settings_miveRoCustomerCode);
        ((TextView)findViewById(R.id.tvOptionalAccountIdTitle)).setText(R.string.settings_miveRoUserId);
        ((TextView)findViewById(R.id.tvOptionalAccountPasswordTitle)).setText(R.string.settings_miveRoUserPassword);

        ChatPreferences prefs = DranoRelApp.getChatPreferences();

        TextView code_cell = (TextView) findViewById(R.id.tvOptionalAccountCode);
        TextView id_cell = (TextView) findViewById(R.id.tvOptionalAccountId);
        TextView pwd_cell = (TextView) findViewById(R.id.tvOptionalAccountPassword);
        code_cell.setText(prefs.getCustomerCode());
        id_cell.setText(prefs.getCloudAccountId());
        pwd_cell.setText(prefs.getCloudPass());


        TableLayout tlCloudInfo = (TableLayout) findViewById(R.id.tlCloudInfo);
        TextView name_cell = (TextView) tlCloudInfo.findViewById(R.id.tvUserName);
        TextView sub_name_cell = (TextView) tlCloudInfo.findViewById(R.id.tvSubName);
        TextView email_cell = (TextView) tlCloudInfo.findViewById(R.id.tvUserEmail);
        TextView branch_cell = (TextView) tlCloudInfo.findViewById(R.id.tvUserBranch);
        TextView post_cell = (TextView) tlCloudInfo.findViewById(R.id.tvUserPost);
        TextView group_cell = (TextView) tlCloudInfo.findViewById(R.id.tvUserGroup);
        TextView kbn_cell = (TextView) tlCloudInfo.findViewById(R.id.tvUserDevision);
        TextView no_cell = (TextView) tlCloudInfo.findViewById(R.id.tvUserExtension);
        TextView tel_cell = (TextView) tlCloudInfo.findViewById(R.id.tvUserTelephone);
        TextView phone_cell = (TextView) tlCloudInfo.findViewById(R.id.tvUserMobilephone);
        TextView mark_cell = (TextView) tlCloudInfo.findViewById(R.id.tvUserRemark);

        name_cell.setText(user.getName());
        sub_name_cell.setText(user.getNameKana());
        email_cell.setText(user.getEmail());
        branch_cell.setText(user.getCloudBranchName());
        post_cell.setText(user.getCloudDepartmentName());
        group_cell.setText(user.getCloudGroupName());
        kbn_cell.setText(user.getCloudKbn());
        no_cell.setText(user.getCloudExtensionNum());
        tel_cell.setText(user.getCloudTelno());
        phone_cell.setText(user.getCloudMobileTelno());
        mark_cell.setText(user.getRemarks());

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Caps the body's maximum height at its height each time window focus changes.
        mRdBody.setMaxHeight(mRdBody.getHeight());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cloud table is shown only for account type 1. Save is INVISIBLE, which keeps its
        // layout space, while there is no connection; the network callbacks below switch it later.
        findViewById(R.id.tlCloudInfo).setVisibility((mAccType == 1) ? View.VISIBLE : View.GONE);
        mBtnSave.setVisibility(NetworkMonitor.hasNetworkConnection()? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // While the first-sign-in flag is set for this account type, back does nothing. The
        // activity then closes through the finish() that follows a successful save.
        if(!DranoRelApp.getChatPreferences().isFirstSignIn(mAccType)){
            super.onBackPressed();
        }
    }

    private void loadUserDataAsync() {
        if (!isServerDataLoaded) {
            User user = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
            // Uses the cached user's id, falling back to the id stored in preferences when no user
            // is cached.
            String id = (user != null) ? user.getId() : DranoRelApp.getChatPreferences().getUserId(mAccType);
            CouchDB.findUserByIdAsync(mAccType, id, new LoadUserDataListener(), this, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts only OK results from the two picker requests. A non-empty path is decoded and
        // shown as a preview. The upload waits for Save.
        if (resultCode == RESULT_OK && (requestCode == REQUEST_GET_GALLERY_IMG || requestCode == REQUEST_GET_PHOTO)) {
            mNewAvatarFilePath = data.getStringExtra("filePath");

            if (!TextUtils.isEmpty(mNewAvatarFilePath)) {
                Bitmap bmp = BitmapFactory.decodeFile(mNewAvatarFilePath);
                mIvProfileImage.setImageBitmap(bmp);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_GET_IMAGE:
            // Transparent dialog pinned to the bottom. The window attributes are copied before
            // widening, so only width (full) and height (wrap) change.
            mGetImageDialog = new Dialog(this, R.style.TransparentDialogTheme);
            mGetImageDialog.getWindow().setGravity(Gravity.BOTTOM);
            mGetImageDialog.setContentView(R.layout.dialog_get_image);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = mGetImageDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

            Button btn = (Button) mGetImageDialog.findViewById(R.id.btnGallery);
            btn.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyProfileActivity.this, CameraCropActivity.class);
                    intent.putExtra("type", "gallery");

                    // The dialog closes right after launching. The chosen image arrives later in
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_GET_GALLERY_IMG);
                    mGetImageDialog.dismiss();
                }
            });

            btn = (Button) mGetImageDialog.findViewById(R.id.btnCamera);
            btn.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyProfileActivity.this, CameraCropActivity.class);
                    intent.putExtra("type", "camera");

                    startActivityForResult(intent, REQUEST_GET_PHOTO);
                    mGetImageDialog.dismiss();
                }
            });

            btn = (Button) mGetImageDialog.findViewById(R.id.btnRemovePhoto);
            btn.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drops any pending image and blanks both avatar ids on the cached user. The
                    // server only sees this when Save sends the user. A null id makes displayImage
                    // show the stub.
                    mNewAvatarFilePath = null;
                    User user = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
                    user.setAvatarFileId("");
                    user.setAvatarThumbFileId("");
                    DorleriaUtils.displayImage(mAccType, null, mIvProfileImage, mPbLoading, "_large",
                                              R.drawable.user_stub_large, false);
                    mGetImageDialog.dismiss();
                }
            });

            return mGetImageDialog;
        }
        return null;
    }

    private void updateUserAsync() {
        // Pairs the UpdateUser command with UpdateUserFinish, which receives its Boolean result or
        // a failure.
        new DorleriaAsyncTask<>(new UpdateUser(), new UpdateUserFinish(), this, true).execute();
    }

    @Override
    public void onNetworkDisconnected() {
        super.onNetworkDisconnected();
        mBtnSave.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onNetworkConnected() {
        super.onNetworkConnected();
        mBtnSave.setVisibility(View.VISIBLE);
        // Reconnecting is this class's only trigger for the server fetch. After the first success
        // the isServerDataLoaded check makes it a no-op.
        loadUserDataAsync();
    }

    private class UpdateUserFinish implements ResultListener<Boolean> {

        @Override
        public void onResultsSucceded(Boolean result) {
            // A false result leaves the screen open with the result still cancelled.
            if (result) {
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onResultsFail() {
            // Refills the views from the cached login user.
            showLoginUserData();
        }
    }

    private class UpdateUser implements Command<Boolean> {

        @Override
        public Boolean execute() throws JSONException, IOException, DorleriaException {
            String name = mEtUserName.getText().toString();
            String about = mEtAbout.getText().toString();
            String[] languages = getResources().getStringArray(R.array.language_values);
            // The selected spinner position indexes language_values, so it depends on both arrays
            // sharing one order.
            String language = languages[mSpLanguage.getSelectedItemPosition()];

            User userInfo = DranoRelApp.getUsersManagement().getLoginUser(mAccType);

            if (mNewAvatarFilePath != null) {
                // One temp file serves both sizes. The 640x640 image is written and uploaded, then
                // overwritten by the 120x120 thumbnail and uploaded. The ids are set on the user
                // only after both uploads return. An exception leaves execute after finally
                // deletes the temp file.
                String tmpFilePath = FileUtils.getTmpFile(FileUtils.getExternalCacheDir(), "jpg").getAbsolutePath();
                try {
                    Bitmap bmp = BitmapFactory.decodeFile(mNewAvatarFilePath);

                    DorleriaUtils.saveBitmapToFile(DorleriaUtils.scaleBitmap(bmp, 640, 640), tmpFilePath);
                    String fileId = CouchDB.uploadFile(mAccType, tmpFilePath);

                    DorleriaUtils.saveBitmapToFile(DorleriaUtils.scaleBitmap(bmp, 120, 120), tmpFilePath);
                    String fileThumbId = CouchDB.uploadFile(mAccType, tmpFilePath);

                    userInfo.setAvatarFileId(fileId);
                    userInfo.setAvatarThumbFileId(fileThumbId);
                } finally {
                    new File(tmpFilePath).delete();
                }

                // The temp file is removed in every case. The picked source file is removed and
                // the pending path cleared, so a second save reuses the uploaded ids.
                new File(mNewAvatarFilePath).delete();
                mNewAvatarFilePath = null;
            }

            // Compared before setLanguage overwrites it, so this checks the new choice against the
            // previously stored language.
            boolean isModifyLanguage = !language.equals(userInfo.getLanguage());

            userInfo.setName(name);
            userInfo.setAbout(about);
            userInfo.setLanguage(language);
            userInfo.setSearchPhoneNum(isSearchable);
            // Every save also marks the user online.
            userInfo.setOnlineStatus("online");

            boolean res = CouchDB.updateUser(mAccType, userInfo);
            // Only after a successful update with a changed language are the local emoticon tables
            // cleared and a fresh fetch requested for this account type.
            if (res && isModifyLanguage) {
                DorleriaDBUtils.clearTbl("Emoticons", mAccType);
                DorleriaDBUtils.clearTbl("EmoticonGroups", mAccType);
                DorleriaIntentService.sendGetEmoticonAndGroupCategoryIntent(mAccType, true);
            }
            return res;
        }

    }

    private class LoadUserDataListener implements ResultListener<User> {

        @Override
        public void onResultsSucceded(User userServer) {
            // A null server user leaves the cache and the flag untouched, but the screen is still
            // refilled from the cache.
            if (userServer != null) {
                DranoRelApp.getUsersManagement().setLoginUser(mAccType, userServer);
                isServerDataLoaded = true;
            }

            showLoginUserData();

            // On first sign-in a notice is shown and the header's left menu is hidden. Otherwise
            // the menu is shown.
            if (DranoRelApp.getChatPreferences().isFirstSignIn(mAccType)) {
                new HookUpDialog(MyProfileActivity.this).showOnlyOK(
                    getString(R.string.msg_first_signin_in_myprofile));
                mTitleHeader.setLeftMenuVisibility(View.GONE);
            } else {
                mTitleHeader.setLeftMenuVisibility(View.VISIBLE);
            }

        }

        /**
         * Nothing happens here. isServerDataLoaded stays false, so the next onNetworkConnected
         * fetches again.
         */
        @Override
        public void onResultsFail() {
        }

    }
}
