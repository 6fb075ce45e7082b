/*
 * Edits an existing group or creates a new one. onCreate fills the form from the current group
 * that the users-management object holds for mAccType; when there is none, it hides the owner row.
 * Save copies the form into a Group, checks the name and description, stores it as the current
 * group, and runs SaveGroup through DorleriaAsyncTask, which reports to SaveGroupFinish. The
 * password is held only as an MD5 hex string in mGroupPassword, set through setNewPassword. A
 * picked image arrives in onActivityResult as a file path, and SaveGroup uploads it before writing
 * the group.
 */
package jp.dorleria;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.GroupCategory;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.dialog.HookUpDialog;
import jp.dorleria.dialog.HookUpPasswordDialog;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.FileUtils;
import jp.dranorel.HashEncodeUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.TitleHeaderView;

import org.json.JSONException;

public class GroupEditActivity extends DorleriaActivity {

	/**
	 * Request codes that onActivityResult tells apart; the gallery and camera codes are handled by
	 * the same branch.
	 */
	private static final int		REQUEST_GET_GALLERY_IMG	 	= 1;
	private static final int		REQUEST_GET_PHOTO			= 2;
	private static final int		REQUEST_SELECT_OWNER		= 3;
    /**
     * Fixed mask text shown in the password field whenever a hash is held, so the hash itself
     * never appears in the field.
     */
    private static final String 	DUMMY_PASSWORD				= "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
    
	private Spinner				mSpLanguage;
	
	private EditText			mEtGroupName;
	private EditText			mEtGroupPassword;
	private EditText			mEtGroupDescription;

	private TitleHeaderView		mTitleHeader;
	
	private ImageView			mIvGroupImage;
	
	private Button				mBtnSave;
	private Button				mBtnDelete;
	
	private HookUpPasswordDialog mPasswordDialog;

	private TextView			mTvOwner;
	
	/**
	 * Null means a new group is being created; otherwise Save edits this same object in place.
	 */
	private Group				mGroup						= null;
	/**
	 * Cropped image picked in this session. Null means the avatar is left as it is; Remove photo
	 * resets it to null.
	 */
	private String				mNewImageFilePath			= null;
	
	private Dialog				mGetImageDialog;
	private String				mGroupAvatarThumbId;
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private final int			GET_IMAGE_DIALOG			= 8;
	
	private String				mGroupName =  "";
	/**
	 * MD5 hex of the group password, copied into the group unchanged on save; null or empty means
	 * no password.
	 */
	private String				mGroupPassword = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_edit);

		initialization();
		
		mGroup = DranoRelApp.getUsersManagement().getToGroup(mAccType);
		
		if (mGroup != null) {
			showGroup(mGroup);
		} else {
			View tr = findViewById(R.id.trGroupOwner);
			if (tr != null) {
				tr.setVisibility(View.GONE);
			}
		}
		
		// Back or the header's left menu therefore reports no change; only a successful save or
		// delete replaces this with RESULT_OK.
		setResult(RESULT_CANCELED);
	}
	
	private void initialization() {
		mPasswordDialog = 
			(new HookUpPasswordDialog(this, true));
				
		mTitleHeader = (TitleHeaderView)findViewById(R.id.header);
		
		mTitleHeader.setLeftMenuClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		mBtnSave = (Button) findViewById(R.id.btnSaveGroup);
		mBtnSave.setTypeface(DranoRelApp.getTfMyriadProBold());
		
		mBtnDelete = (Button)findViewById(R.id.btnDeleteGroup);
		mBtnDelete.setTypeface(DranoRelApp.getTfMyriadProBold());
		
		mEtGroupName = (EditText)findViewById(R.id.etGroupName);
		mEtGroupName.setTypeface(DranoRelApp.getTfMyriadPro());
		
		mEtGroupPassword = (EditText)findViewById(R.id.etGroupPassword);
		mEtGroupPassword.setTypeface(DranoRelApp.getTfMyriadPro());
		
		// Focus and touch both open the password dialog instead of letting the user type; the
		// touch listener returns true to consume the event.
		mEtGroupPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					boolean hasOldPassword = !TextUtils.isEmpty(mGroupPassword);
					mPasswordDialog.show(hasOldPassword);
					DorleriaUtils.hideKeyboard(GroupEditActivity.this);
				}
			}
		});

		mEtGroupPassword.setOnTouchListener(new OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			boolean hasOldPassword = !TextUtils.isEmpty(mGroupPassword);
    			mPasswordDialog.show(hasOldPassword);
    			DorleriaUtils.hideKeyboard(GroupEditActivity.this);
        		return true; 
        	} 
        }); 
		
		mEtGroupDescription = (EditText)findViewById(R.id.etGroupDescription);
		mEtGroupDescription.setTypeface(DranoRelApp.getTfMyriadPro());
		
		mSpLanguage = (Spinner)findViewById(R.id.spLanguage);
		// Positions in language_names must line up with language_values, because both Save and
		// showGroup map by index between the two arrays.
		ArrayAdapter<CharSequence> adapter = 
				ArrayAdapter.createFromResource(this, R.array.language_names, 
						R.layout.spinner_bgwhite);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpLanguage.setAdapter(adapter);
		
		mIvGroupImage = (ImageView)findViewById(R.id.ivGroupImage);
	
		mTvOwner = (TextView)findViewById(R.id.tvOwner);
		mTvOwner.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupEditActivity.this, OwnerSelectActivity.class);
				startActivityForResult(intent, REQUEST_SELECT_OWNER);
			}
		});

		mIvGroupImage.setOnClickListener(getImageClickListener());
		
		mBtnSave.setOnClickListener(mBtnClickListener);
		mBtnDelete.setOnClickListener(mBtnClickListener);
	}
	
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		
		// Only the image view is reset; mNewImageFilePath and mGroup keep their values, so a
		// pending image would still be uploaded on save.
		mIvGroupImage.setImageResource(R.drawable.group_stub_large);
	}

    /**
     * Stores the hash of the given password and shows either the mask text or an empty field,
     * depending on whether the hash is empty.
     */
    public void setNewPassword(String password) {
    	mGroupPassword = HashEncodeUtils.md5Hex(password);
    	
    	if (TextUtils.isEmpty(mGroupPassword)) {
    		mEtGroupPassword.setText(null);
    	} else {
    		mEtGroupPassword.setText(DUMMY_PASSWORD);
    	}
    	DorleriaUtils.hideKeyboard(GroupEditActivity.this);
    }
    
	private OnClickListener mBtnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// An existing group is changed in place before validation, so rejected edits still
			// remain on mGroup. A new group is owned by the logged-in user, and its subscriber
			// list starts with that user only.
			if (v.equals(mBtnSave)) {
				Group group;
				if (mGroup != null) {
					group = mGroup;
				} else {
					group = new Group();
					User user = 
						DranoRelApp.getUsersManagement().getLoginUser(mAccType);
	
					group.setUserId(user.getId());
					List<String> groupIds = new ArrayList<String>();
					groupIds.add(user.getId());
					group.setSubscribedUserIds(groupIds);
				}
				mGroupName = mEtGroupName.getText().toString();
				group.setName(mGroupName);
				group.setPassword(mGroupPassword);
				group.setDescription(mEtGroupDescription.getText().toString());
				
				// The selected spinner position indexes language_values, turning the shown name
				// into the stored value.
				String[] langs = getResources().getStringArray(R.array.language_values);
				String lang = langs[mSpLanguage.getSelectedItemPosition()];
				group.setLanguage(lang);
				
				// checkName returns null when the name is acceptable and an error message
				// otherwise. Only then is the description checked; for example, a one-letter
				// description "a" yields name_error with the minimum 2.
				String error = DorleriaUtils.checkName(GroupEditActivity.this, mGroupName, 
						getString(R.string.group_name));
				if (error == null) {
					String title = group.getDescription();
					if (title == null || title.length() < 2) {
						error = 
							getString(
									R.string.name_error, 
									getString(R.string.DESCRIPTION),
									2);
					}
				}
				if (error != null) {
					DranoRelApp.showCustomToast(error, Toast.LENGTH_SHORT);
					return;
				}
	
				saveGroupAsync(group);
			} else if (v.equals(mBtnDelete)) {
				final HookUpDialog dialog = new HookUpDialog(GroupEditActivity.this);
				dialog.setMessage(getString(R.string.delete_group_message));
				// The first listener confirms and starts the delete with the result sent to
				// DeleteGroupFinish; the second only closes the dialog.
				dialog.setOnButtonClickListener(1001, 
						new OnClickListener(){
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								CouchDB.deleteGroupAsync(
										mAccType,
										mGroup.getId(),
										new DeleteGroupFinish(),
										GroupEditActivity.this,
										true);
							}
						});
				dialog.setOnButtonClickListener(1002, 
						new OnClickListener(){
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

				dialog.show();
			}
		}
	};
	
	private OnClickListener getImageClickListener() {
		OnClickListener onClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(GET_IMAGE_DIALOG);
			}
		};
		return onClickListener;
	}

	/**
	 * Fills the form from a loaded group. A non-empty stored password is shown as the mask text,
	 * and mGroupPassword takes the stored hash so an unchanged password is saved back as is.
	 */
	private void showGroup(Group group) {
		mGroupPassword = group.getPassword();
		
		mTitleHeader.setTitle(group.getName());
		
		mEtGroupName.setText(group.getName());
		
		if (TextUtils.isEmpty(mGroupPassword))  {
			mEtGroupPassword.setText(null);
		} else {
			mEtGroupPassword.setText(DUMMY_PASSWORD);
		}
		
		mEtGroupDescription.setText(group.getDescription());
		
		User owner = DorleriaDBUtils.getUser(mAccType, mGroup.getUserId());
		if (owner != null) {
			mTvOwner.setText(owner.getName());
		}
		String lang = group.getLanguage();
		if (TextUtils.isEmpty(lang)) {
			lang = DorleriaUtils.getDefaultLanguage();
		}
		// Linear search for the group's language in language_values. If it is absent, the loop
		// ends with selectedLang equal to the array length, and the check below falls back to the
		// first entry.
		int selectedLang = 0;
		String[] defValue = getResources().getStringArray(R.array.language_values);
		for (; selectedLang < defValue.length; selectedLang++) {
			if (defValue[selectedLang].equals(lang)) {
				break;
			}
		}
		if (selectedLang >= defValue.length) {
			selectedLang = 0;
		}
		mSpLanguage.setSelection(selectedLang);
	
		DorleriaUtils.displayImage(mAccType, group.getAvatarFileId(), mIvGroupImage, 
				"_large", R.drawable.group_stub_large, false);
		// Delete is offered only for a group that already has a server id.
		if (!TextUtils.isEmpty(group.getId())) {
			mBtnDelete.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Whether the group is new is decided from its id before saving. The group becomes the current
	 * group before the task runs, so the shared copy reflects the edits even if the save fails.
	 */
	private void saveGroupAsync(Group group) {
		boolean newGroup = TextUtils.isEmpty(group.getId());
	
		DranoRelApp.getUsersManagement().setToGroup(mAccType, group);
		
		(new DorleriaAsyncTask<Group>(
				new SaveGroup(group), 
				new SaveGroupFinish(newGroup), 
				this,
				true)).execute();
	}

	/**
	 * Runs through the DorleriaAsyncTask in a fixed order: upload the pending image, resolve the
	 * "public" category, then create or update the group.
	 */
	private class SaveGroup implements Command<Group> {

		Group group ;
		
		public SaveGroup(Group group) {
			super();
			this.group = group;
		}

		@Override
		public Group execute() throws JSONException, IOException, DorleriaException {
			if (mNewImageFilePath != null) {

				// A single temporary file is reused: it holds the 640-pixel version for the first
				// upload and is then overwritten with the 120-pixel version for the thumbnail
				// upload.
				String tmpprof_path = 
					FileUtils.getTmpFile(FileUtils.getExternalCacheDir(), "jpg").getAbsolutePath();
				
				Bitmap bitmap = BitmapFactory.decodeFile(mNewImageFilePath);

				Bitmap prof_bitmap = DorleriaUtils.scaleBitmap(bitmap, 640, 640);
				DorleriaUtils.saveBitmapToFile(prof_bitmap, tmpprof_path);
				
				String imgFileId = CouchDB.uploadFile(mAccType, tmpprof_path);

				prof_bitmap = DorleriaUtils.scaleBitmap(bitmap, 120, 120);
				DorleriaUtils.saveBitmapToFile(prof_bitmap, tmpprof_path);
				
				String imgThumbFileId = CouchDB.uploadFile(mAccType, tmpprof_path);

				// Both new file ids replace the avatar ids on the group before it is written, and
				// both local files are then deleted.
				group.setAvatarFileId(imgFileId);
				group.setAvatarThumbFileId(imgThumbFileId);
				
				(new File(tmpprof_path)).delete();
				(new File(mNewImageFilePath)).delete();
			}
			
			// The category is looked up in the local database first and fetched from the server
			// only if missing there. If neither source has a "public" category, the group keeps
			// whatever category it already had.
			GroupCategory category = 
				DorleriaDBUtils.getGroupCategorybyName(
						mAccType, "public");
			if (category == null) {
				List<GroupCategory> categories = 
						CouchDB.getGroupCategories(mAccType);
				for (GroupCategory c: categories) {
					if (c.getTitle().equals("public")) {
						category = c;
						break;
					}
				}
			}
			if (category != null) {
				group.setCategoryId(category.getId());
				group.setCategoryName(category.getTitle());
			}

			// A null id creates the group and returns the server's copy. An update returns the
			// same object, or null when updateGroup reports false, and SaveGroupFinish treats null
			// as failure.
			if (group.getId() == null) {
				return CouchDB.createGroup(mAccType, group);
			} else {
				boolean result = CouchDB.updateGroup(mAccType, group);
				if(result)
				{
					return group;
				}
				else {
					return null ;
				}
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused, so these listeners are attached
        // only on the first showDialog call.
        switch(id) {
        case GET_IMAGE_DIALOG:
        	mGetImageDialog = new Dialog(
        			this, 
        			R.style.TransparentDialogTheme);
        	mGetImageDialog.getWindow().setGravity(Gravity.BOTTOM);
        	mGetImageDialog.setContentView(R.layout.dialog_get_image);
        	
        	// Copies the window's current attributes and widens them to full width, making a
        	// bottom-anchored sheet.
        	LayoutParams lp = new LayoutParams();
        	final Window window = mGetImageDialog.getWindow();
        	lp.copyFrom(window.getAttributes());
        	lp.width = LayoutParams.MATCH_PARENT;
        	lp.height = LayoutParams.WRAP_CONTENT;
        	window.setAttributes(lp);

        	Button btn = (Button)mGetImageDialog.findViewById(R.id.btnGallery);
        	btn.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
        	btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
		        	Intent intent = new Intent(
		        			GroupEditActivity.this, CameraCropActivity.class);
	        	    // CameraCropActivity receives the account type and the source type, "gallery"
	        	    // or "camera"; both return the cropped file under "filePath".
	        	    intent.putExtra("accType", mAccType);
		        	intent.putExtra("type", "gallery");
		        	startActivityForResult(intent, REQUEST_GET_GALLERY_IMG);
		        	mGetImageDialog.dismiss();
				}
			});
        	
        	btn = (Button)mGetImageDialog.findViewById(R.id.btnCamera);
        	btn.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
        	btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
		        	Intent intent = new Intent(
		        			GroupEditActivity.this, CameraCropActivity.class);
	        	    intent.putExtra("accType", mAccType);
		        	intent.putExtra("type", "camera");
		        	startActivityForResult(intent, REQUEST_GET_PHOTO);
		        	mGetImageDialog.dismiss();
				}
			});

        	
        	btn = (Button)mGetImageDialog.findViewById(R.id.btnRemovePhoto);
        	btn.setTypeface(DranoRelApp.getTfMyriadProBold(), Typeface.BOLD);
        	btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clears any pending image. An existing group gets empty avatar ids, which are
					// written on the next save; for a new group, only the pending path is cleared.
					mNewImageFilePath = null;
					
					if (mGroup != null) {
						mGroup.setAvatarFileId("");
						mGroup.setAvatarThumbFileId("");
					}
					
					
					DorleriaUtils.displayImage(
							mAccType,
							null, 
							mIvGroupImage, 
							"_large",
							R.drawable.group_stub_large, 
							false);
					mGetImageDialog.dismiss();
				}
			});
        	
        	return mGetImageDialog;
        	
        default:
            return null;
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results from the crop and owner screens leave every field unchanged.
		if (resultCode != RESULT_OK) return;
		
		switch (requestCode) {
		case REQUEST_GET_PHOTO:
		case REQUEST_GET_GALLERY_IMG:
			mNewImageFilePath = data.getStringExtra("filePath");
			// An empty path leaves the previous preview but clears mNewImageFilePath, so nothing
			// is uploaded.
			if (TextUtils.isEmpty(mNewImageFilePath)) return;
			Bitmap bitmap = BitmapFactory.decodeFile(mNewImageFilePath);
			mIvGroupImage.setImageBitmap(bitmap);
			
			break;
		case REQUEST_SELECT_OWNER:
			// A new owner is only set on mGroup and shown on screen; it reaches the server with
			// the next save.
			String ownerId = data.getStringExtra("ownerId");
			if (TextUtils.isEmpty(ownerId)) return;
			User owner = DorleriaDBUtils.getUser(mAccType, ownerId);
			if (owner != null) {
				mGroup.setUserId(owner.getId());
				mTvOwner.setText(owner.getName());
			}
			break;
		}
	}
	
	/**
	 * On a true result, it removes the group from the local database, clears the current group and
	 * closes with RESULT_OK. A false result or a failure leaves the screen open without a message.
	 */
	private class DeleteGroupFinish implements ResultListener<Boolean> {
		@Override
		public void onResultsSucceded(Boolean result) {
			if (result) {
				DranoRelApp.showCustomToast(
						R.string.group_deleted, 
						Toast.LENGTH_LONG);
				DorleriaDBUtils.deleteGroup(mAccType, mGroup.getId());
				DranoRelApp.getUsersManagement().setToGroup(mAccType, null);
				setResult(RESULT_OK);
				GroupEditActivity.this.finish();
			}
		}

		@Override
		public void onResultsFail() {
		}
	}

	/**
	 * createNewGroup, fixed when the save starts, chooses between the create and update messages.
	 */
	private class SaveGroupFinish implements ResultListener<Group> {

		private boolean createNewGroup;

		public SaveGroupFinish(boolean createNewGroup) {
			super();
			this.createNewGroup = createNewGroup;
		}

		@Override
		public void onResultsSucceded(Group result) {

			if (result != null) {
				
				DranoRelApp.showCustomToast(
						createNewGroup ? R.string.group_added : R.string.group_updated, 
						Toast.LENGTH_SHORT);
				
				// Adds the saved group to the logged-in user's subscribed groups when it is
				// missing, then saves the user locally before closing with RESULT_OK.
				User user = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
				List<String> groupIds = user.getSubscribedGroupIds();
				if (!groupIds.contains(result.getId())) {
					user.addToSubscribedGroup(result);
				}
				DorleriaDBUtils.saveUser(mAccType, user);
				
				setResult(RESULT_OK);
				finish();
			} else {
				
				DranoRelApp.showCustomToast(
						createNewGroup ? R.string.errmsg_failed_to_create_group
										
										: R.string.errmsg_failed_to_update_group,
						Toast.LENGTH_LONG);
			}
		}

		@Override
		public void onResultsFail() {
			
			DranoRelApp.showCustomToast(
					createNewGroup ? R.string.errmsg_failed_to_create_group
										
									: R.string.errmsg_failed_to_update_group,
					Toast.LENGTH_LONG);
		}
	}

}
