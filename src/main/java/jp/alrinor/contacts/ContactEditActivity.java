/*
 * Edits an existing contact or builds a new one in the Android contacts provider, with one form
 * section per data kind. onCreate wires the views, then checkIntent picks a path by intent action:
 * an edit URI runs the data loader into showInfo(Cursor), while an insert runs the account loader
 * and goes either straight to showInfo(AccountData, ...) or through an account dialog posted by
 * the handler. accountList, groupIdList and rawContactIdList are parallel lists kept in step by
 * addAccountList, so index i in each one describes the same account. Saving runs checkInputs,
 * which turns the whole form into one batch of provider operations, then saveData, which applies
 * that batch and refreshes related data.
 */
package jp.alrinor.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.dorleria.CameraCropActivity;
import jp.alrinor.MotTaskLoader;
import jp.alrinor.PhoneUtils;
import jp.alrinor.Utility;
import jp.alrinor.data.AccountData;
import jp.alrinor.data.ContactData;
import jp.alrinor.data.ContactData.LabeledText;
import jp.alrinor.data.ContactData.Type;
import jp.alrinor.data.GroupData;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.ui.AlertDialogFragment;
import jp.alrinor.worker.ContactPhotoLoader;
import jp.dranorel.FileUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.preference.ContactSettings;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;

/**
 * Acts as its own click listener, text watcher, loader callback and dialog-fragment callback. One
 * instance therefore receives every button press, field edit, background load result and dialog
 * choice, and tells them apart by view identity, loader id or dialog tag.
 */
public class ContactEditActivity extends BaseFragmentActivity
	implements View.OnClickListener, TextWatcher, LoaderManager.LoaderCallbacks<Object>, AlertDialogFragment.Callbacks{
    private static final String DEBUG_TAG = "CONTACT";
    
	private static final String ARG_ERR_TYPE = "errType";
	private static final String ARG_ERR_ITEM_TYPE = "errItem";
	private static final String ARG_ERR_ITEM_INDEX = "errItemIndex";
	
	/**
	 * Bundle keys shared by checkInputs, saveData, the loaders and dialog params. ARG_LIST holds
	 * the operation list, the candidate accounts, the group ids or the photo choices, depending on
	 * the caller. ARG_RESULT and ARG_MESSAGE carry the outcome of checking or saving. ARG_INDEX
	 * carries an account position.
	 */
	private static final String ARG_LIST = "list";
	private static final String ARG_RESULT = "result";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_INDEX = "index";
	
	/**
	 * Fragment tags that onDialogClicked and onDialogCancelled branch on, so each dialog must be
	 * shown under its matching tag or its clicks go unhandled.
	 */
	private static final String DIALOG_NO_ACCOUNT = "noAccount";
	private static final String DIALOG_SELECT_ACCOUNT = "selectAccount";
	private static final String DIALOG_SELECT_INSERT_OR_EDIT = "selectInsertEdit";
	private static final String DIALOG_SELECT_GROUP = "selectGroup";
	private static final String DIALOG_SELECT_PHOTO = "selectPhoto";
	
	/**
	 * Passed as arg1 of MSG_SHOW_DIALOG_FRAGMENT, and the handler maps each one to the tag above.
	 */
	private static final int DIALOG_TYPE_NO_ACCOUNT = 0;
	private static final int DIALOG_TYPE_SELECT_ACCOUNT = 1;
	private static final int DIALOG_TYPE_SELECT_INSERT_OR_EDIT = 2;
	private static final int DIALOG_TYPE_SELECT_GROUP = 3;
	private static final int DIALOG_TYPE_SELECT_PHOTO = 4;
	
    /**
     * Request codes that onActivityResult branches on. Gallery and camera share one branch because
     * both return a file path in the same extra.
     */
    private static final int REQUEST_CODE_GET_IMG_IN_GALLERY = 0;
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_SELECT_RINGTONE = 4;
    private static final int REQUEST_CODE_SELECT_CONTACT = 5;
    
	/**
	 * Loader ids. onLoadFinished switches on them and then destroys the finished loader by the
	 * same id.
	 */
	private static final int LOADER_ID_GET_ACCOUNTS = 0;
	private static final int LOADER_ID_LOADDATA = 1;
	private static final int LOADER_ID_SAVEDATA = 2;
	private static final int LOADER_ID_SHOW_GROUPLIST = 3;
	
	private static final int MSG_SHOW_DIALOG_FRAGMENT = 0;

    /**
     * Shares the value 1 with REQUEST_CODE_TAKE_PHOTO without a clash, because permission results
     * arrive in onRequestPermissionsResult and not in onActivityResult.
     */
    private static final int REQUEST_CONTACT_PERMISSIONS = 1;
	
	//同じラベル名の値が複数存在する可能性があるが、位置は変わらないので枝番を渡す
	private static final List<HashMap<String, Object>> PHONE_TYPE_NAME = new ArrayList<HashMap<String, Object>>();
	private static final List<HashMap<String, Object>> EMAIL_TYPE_NAME = new ArrayList<HashMap<String, Object>>();
	private static final List<HashMap<String, Object>> POSTAL_TYPE_NAME = new ArrayList<HashMap<String, Object>>();
	private static final List<HashMap<String, Object>> WEBSITE_TYPE_NAME = new ArrayList<HashMap<String, Object>>();
	private static final List<HashMap<String, Object>> ORGANIZATION_TYPE_NAME = new ArrayList<HashMap<String, Object>>();
	private static final List<HashMap<String, Object>> NICKNAME_TYPE_NAME = new ArrayList<HashMap<String, Object>>();
	private static final List<HashMap<String, Object>> EVENT_TYPE_NAME = new ArrayList<HashMap<String, Object>>();
	private static final List<HashMap<String, Object>> IM_TYPE_NAME = new ArrayList<HashMap<String, Object>>();
	private static final List<HashMap<String, Object>> IM_PROTOCOL_TYPE_NAME = new ArrayList<HashMap<String, Object>>();
	private static final List<HashMap<String, Object>> RELATION_TYPE_NAME = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Stub image shown whenever photoData is null. It is decoded again on each initViews.
	 */
	private static Bitmap PHOTO_DEFAULT;
	
	/**
	 * Choices in the photo dialog. showSelectImageDialog stores them in display order so that a
	 * clicked position maps back to one of these.
	 */
	private enum SelectPhoto {
		CAMERA,
		GALLERY,
		CLEAR;
		
		/**
		 * Linear search over the constants. An ordinal with no match throws instead of returning
		 * null.
		 */
		public static SelectPhoto fromOrdinal(int ordinal) throws ArrayIndexOutOfBoundsException{
			for(SelectPhoto t : SelectPhoto.class.getEnumConstants()){
				if(ordinal == t.ordinal()){
					return t;
				}
			}
			throw new ArrayIndexOutOfBoundsException();
		}
	};
	
	/**
	 * Validation failures reported by checkInputs. EMPTY_LABEL is the only one.
	 */
	private enum Error{
		EMPTY_LABEL;
		
		public static Error fromOrdinal(int ordinal) throws ArrayIndexOutOfBoundsException{
			for(Error t : Error.class.getEnumConstants())
				if(ordinal == t.ordinal())
					return t;
			throw new ArrayIndexOutOfBoundsException();
		}
	};
	
	/**
	 * Stays 0 until loadContactInfo resolves an existing contact. checkInputs and saveData test
	 * contactId > 0 to tell an edit from an insert.
	 */
	private long contactId;
	/**
	 * Paired with contactId to build the contact lookup URI for deleting, returning and refreshing
	 * the contact.
	 */
	private String lookupKey;
	
    /**
     * Parallel to groupIdList and rawContactIdList: index i in all three describes the same
     * account. addAccountList is the only method that adds to them, so they stay the same length.
     */
    private ArrayList<AccountData> accountList;
    /**
     * Group id to group data for showable groups only. It is filled by the account and data
     * loaders in the background and read whenever group names are rendered.
     */
    private HashMap<Long, GroupData> groupNames;
    private ArrayList<HashSet<Long>> groupIdList;
    private ArrayList<HashSet<Long>> rawContactIdList;
    
	private ImageView photoView;
	/**
	 * Bytes of the current photo. null means no photo, and then checkInputs emits a delete of the
	 * contact's photo rows.
	 */
	private byte[] photoData;
	private ToggleButton favorite;
	
	/**
	 * Index 0 holds the family name, 1 the middle name and 2 the given name. phoneticView uses the
	 * same order, matching the StructuredName columns written in checkInputs.
	 */
	private EditText dispNameView[];
	private EditText phoneticView[];
	private EditText prefixView;
	private EditText suffixView;
	private ToggleButton showNamesBtn;
	
	/**
	 * initViews tags each list with its Type and tags each add button with its list, so onClick
	 * can build the right row from the pressed button alone.
	 */
	private LinearLayout phoneList;
	private LinearLayout emailList;
	private LinearLayout postalList;
	private LinearLayout websiteList;
	private LinearLayout organizationList;
	private LinearLayout nicknameList;
	private LinearLayout eventList;
	private LinearLayout imList;
	private LinearLayout relationList;
	private LinearLayout groupList;
	private TextView ringtoneValue;
	private EditText noteView;
	
	private ImageView addPhoneBtn;
	private ImageView addEmailBtn;
	private ImageView addPostalBtn;
	private ImageView addWebsiteBtn;
	private ImageView addOrganizationBtn;
	private ImageView addNicknameBtn;
	private ImageView addEventBtn;
	private ImageView addImBtn;
	private ImageView addRelationBtn;
	private ImageView selectRingtoneBtn;
	
	private Button saveBtn;
	private Button cancelBtn;
    
	/**
	 * Set true by the photo, favorite, spinner, date, group and ringtone handlers.
	 * showInfo(Cursor) resets it after filling the form.
	 */
	private boolean isChanged = false;
	/**
	 * Current ringtone choice. null or the system default ringtone URI displays as default, and
	 * the silent tone URI displays as silent. checkInputs saves it as the CUSTOM_RINGTONE string.
	 */
	private Uri ringtone;
	private Uri mImageUri;
	private Uri mCroppedPhotoUri;
	
	/**
	 * Set only in showInfo(AccountData, ...) when the account type is com.google. It makes new
	 * nickname rows skip the custom-label prompt on their first selection.
	 */
	private boolean hasGoogleAccount = false;
    
	/**
	 * Shows a dialog fragment from a posted message. Dialogs built in onLoadFinished are therefore
	 * shown on a later pass of the main looper. arg1 chooses the tag that onDialogClicked will
	 * see, and an arg1 outside the five known types leaves the tag null.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			AlertDialogFragment.Builder builder;
			String tag = null;
			switch(msg.what){
			case MSG_SHOW_DIALOG_FRAGMENT:
				// Any payload other than a builder is ignored.
				if(!(msg.obj instanceof AlertDialogFragment.Builder)){
					break;
				}
				builder = (AlertDialogFragment.Builder)msg.obj;
				switch(msg.arg1){
				case DIALOG_TYPE_NO_ACCOUNT:
					tag = DIALOG_NO_ACCOUNT;
					break;
				case DIALOG_TYPE_SELECT_ACCOUNT:
					tag = DIALOG_SELECT_ACCOUNT;
					break;
				case DIALOG_TYPE_SELECT_GROUP:
					tag = DIALOG_SELECT_GROUP;
					break;
				case DIALOG_TYPE_SELECT_INSERT_OR_EDIT:
					tag = DIALOG_SELECT_INSERT_OR_EDIT;
					break;
				case DIALOG_TYPE_SELECT_PHOTO:
					tag = DIALOG_SELECT_PHOTO;
					break;
				}
				builder.create().show(getSupportFragmentManager(), tag);
				break;
			}
		}
	};

	/**
	 * Replaces the stored intent so that later getIntent calls, such as the groupId and
	 * insert-extra lookups, see the new one. Then it reruns the action dispatch. When
	 * checkPermissions reports false, the dispatch waits until onRequestPermissionsResult receives
	 * this request code.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        if (!checkPermissions(PermissionUtils.getContactRequiredPermissions(),
                              R.string.permission_rationale_contacts,
                              REQUEST_CONTACT_PERMISSIONS)) {
            return;
        }
        checkIntent(intent);	
	}

    /**
     * Fields and views are set up before the permission check. A later checkIntent from
     * onRequestPermissionsResult needs them and would otherwise find null lists and views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        groupNames = new HashMap<Long, GroupData>();
		accountList = new ArrayList<AccountData>();
		groupIdList = new ArrayList<HashSet<Long>>();
		rawContactIdList = new ArrayList<HashSet<Long>>();
		
		// Three slots each, for the family, middle and given name fields.
		dispNameView = new EditText[3];
		phoneticView = new EditText[3];	
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	setContentView(R.layout.activity_contacteditor);
    	
    	initViews();

        if (!checkPermissions(PermissionUtils.getContactRequiredPermissions(),
                R.string.permission_rationale_contacts,
                REQUEST_CONTACT_PERMISSIONS)) {
            return;
        }

        checkIntent(getIntent());
    }

    /**
     * Looks up every view, styles the section boxes, fills the static label lists on first use and
     * registers the listeners. It ends by setting RESULT_CANCELED, so a caller sees a cancel
     * result unless that result is replaced later.
     */
    private void initViews() {
    	// The styled attributes are read below by numeric index. The array stays open through the
    	// section loop and is recycled after it.
    	TypedArray a = this.obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);
    	
    	PHOTO_DEFAULT = BitmapFactory.decodeResource(this.getResources(), R.drawable.user_stub);
    	
        RoundRectSelectorDrawable d;

        // 写真選択ボタンの作成
    	photoView = (ImageView)findViewById(R.id.photo);
    	// The gradient colors come from two themed attributes, with 0 as the fallback when an
    	// attribute is unset.
    	d = new RoundRectSelectorDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
    			a.getColor(194, 0), 
    			a.getColor(195, 0), 
    			5.0F);
    	DranoRelApp.setViewBackground(photoView, d);
    	
    	// The photo is not clickable when PhoneUtils.canSetPhoto is false. Even when it is
    	// clickable, the dialog opens only if a storage directory path exists, presumably because
    	// the camera and gallery results come back as files.
    	if (PhoneUtils.canSetPhoto()) {
    		photoView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (FileUtils.getStorageDirPath() != null) {
    					showSelectImageDialog();
    				}
    			}
    		});
    	}
    	
    	favorite = (ToggleButton)findViewById(R.id.favoriteIcon);
    	// Toggling favorite only marks a change. The STARRED value is read from the button at save
    	// time.
    	favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isChanged = true;
			}
    	});

    	dispNameView[0] = (EditText)findViewById(R.id.familyName);
    	dispNameView[1] = (EditText)findViewById(R.id.middleName);
    	dispNameView[2] = (EditText)findViewById(R.id.givenName);
    	phoneticView[0] = (EditText)findViewById(R.id.pFamilyName);
    	phoneticView[1] = (EditText)findViewById(R.id.pMiddleName);
    	phoneticView[2] = (EditText)findViewById(R.id.pGivenName);
        prefixView = (EditText)findViewById(R.id.prefixName);    	
        suffixView = (EditText)findViewById(R.id.suffixName);
        
        showNamesBtn = (ToggleButton)findViewById(R.id.showNamesBtn);
        // The toggle shows or hides the middle name, phonetic middle name, prefix and suffix
        // fields together. Hidden fields are still saved with whatever text they hold.
        showNamesBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				int visibility = isChecked ? View.VISIBLE : View.GONE;
				dispNameView[1].setVisibility(visibility);
				phoneticView[1].setVisibility(visibility);
				prefixView.setVisibility(visibility);
				suffixView.setVisibility(visibility);
			}
        });
        
        View view;
        
        // Every section layout repeats the same child ids for title, list and add button. Lookups
        // therefore go through the section view, not the activity, to reach the right copy.
        view = findViewById(R.id.phoneView);	

        ((TextView)(view.findViewById(com.amalgam.R.id.title))).setText(R.string.contactedit_title_phone);
    	phoneList = (LinearLayout)view.findViewById(R.id.list);
    	phoneList.setTag(Type.PHONE);
    	addPhoneBtn = (ImageView)view.findViewById(R.id.addButton);
    	addPhoneBtn.setTag(phoneList);
		
		view = findViewById(R.id.emailView);
        ((TextView)(view.findViewById(com.amalgam.R.id.title))).setText(R.string.contactedit_title_email);
        emailList = (LinearLayout)view.findViewById(R.id.list);
        emailList.setTag(Type.EMAIL);
    	addEmailBtn = (ImageView)view.findViewById(R.id.addButton);
    	addEmailBtn.setTag(emailList);
        
		view = findViewById(R.id.postalView);
        ((TextView)(view.findViewById(com.amalgam.R.id.title))).setText(R.string.contactedit_title_postal);
        postalList = (LinearLayout)view.findViewById(R.id.list);
        postalList.setTag(Type.POSTAL);
    	addPostalBtn = (ImageView)view.findViewById(R.id.addButton);
    	addPostalBtn.setTag(postalList);
        
		view = findViewById(R.id.websiteView);
		((TextView)(view.findViewById(com.amalgam.R.id.title))).setText(R.string.contactedit_title_website);
        websiteList = (LinearLayout)view.findViewById(R.id.list);
        websiteList.setTag(Type.WEBSITE);
    	addWebsiteBtn = (ImageView)view.findViewById(R.id.addButton);
    	addWebsiteBtn.setTag(websiteList);
        
		view = findViewById(R.id.organizationView);
        ((TextView)(view.findViewById(com.amalgam.R.id.title))).setText(R.string.contactedit_title_organization);
        organizationList = (LinearLayout)view.findViewById(R.id.list);
        organizationList.setTag(Type.ORGANIZATION);
    	addOrganizationBtn = (ImageView)view.findViewById(R.id.addButton);
    	addOrganizationBtn.setTag(organizationList);
        
    	view = findViewById(R.id.nicknameView);
        ((TextView)(view.findViewById(com.amalgam.R.id.title))).setText(R.string.contactedit_title_nickname);
    	nicknameList = (LinearLayout)view.findViewById(R.id.list);
    	nicknameList.setTag(Type.NICKNAME);
    	addNicknameBtn = (ImageView)view.findViewById(R.id.addButton);
    	addNicknameBtn.setTag(nicknameList);
        
		view = findViewById(R.id.eventView);
        ((TextView)(view.findViewById(com.amalgam.R.id.title))).setText(R.string.contactedit_title_event);
        eventList = (LinearLayout)view.findViewById(R.id.list);
        eventList.setTag(Type.EVENT);        
    	addEventBtn = (ImageView)view.findViewById(R.id.addButton);
    	addEventBtn.setTag(eventList);
		// The event section is built but hidden, and showInfo(Cursor) never adds event rows to it.
		view.setVisibility(View.GONE);

		view = findViewById(R.id.relationView);
        ((TextView)(view.findViewById(com.amalgam.R.id.title))).setText(R.string.contactedit_title_relation);
        relationList = (LinearLayout)view.findViewById(R.id.list);
        relationList.setTag(Type.RELATION);        
    	addRelationBtn = (ImageView)view.findViewById(R.id.addButton);
    	addRelationBtn.setTag(relationList);
		view.setVisibility(View.GONE);

        view = findViewById(R.id.imView);
        ((TextView)(view.findViewById(com.amalgam.R.id.title))).setText(R.string.contactedit_title_im);
        imList = (LinearLayout)view.findViewById(R.id.list);
        imList.setTag(Type.IM);
    	addImBtn = (ImageView)view.findViewById(R.id.addButton);
    	addImBtn.setTag(imList);
		
		view = findViewById(R.id.groupView);
        ((TextView)(view.findViewById(com.amalgam.R.id.title))).setText(R.string.contactedit_title_group);
    	// Groups are not added through an add button. Instead, setGroupList creates one tappable
    	// row per account.
    	view.findViewById(R.id.addButton).setVisibility(View.GONE);
    	groupList = (LinearLayout)view.findViewById(R.id.list);

		view = findViewById(R.id.ringtoneView);
        ((TextView)(view.findViewById(com.amalgam.R.id.title))).setText(R.string.contactedit_title_ringtone);
        selectRingtoneBtn = (ImageView)view.findViewById(R.id.button);
        selectRingtoneBtn.setBackgroundResource(R.drawable.ic_menu_set_as_ringtone);
        selectRingtoneBtn.setOnClickListener(this);
    	ringtoneValue = (TextView)view.findViewById(R.id.value);
		
    	noteView = (EditText)findViewById(R.id.note);
    	saveBtn = (Button)findViewById(R.id.saveButton);
    	cancelBtn = (Button)findViewById(R.id.cancelButton);
    	
    	// Gives each section box its own rounded background and padding. The colors come from one
    	// themed attribute.
    	int[] IDs = {R.id.phoneView,
				     R.id.emailView,
				     R.id.postalView,
				     R.id.websiteView,
				     R.id.organizationView,
				     R.id.eventView,
				     R.id.imView,
				     R.id.groupView,
				     R.id.ringtoneView,
				     R.id.nicknameView,
				     R.id.noteView,
				     R.id.relationView
    	};
    	
    	for(int ID : IDs){
    		// A new drawable is made for each box, so no two views share one drawable instance.
    		d = new RoundRectSelectorDrawable(a.getColor(175, 0), 5.0F);
        	DranoRelApp.setViewBackground(findViewById(ID), d);
        	findViewById(ID).setPadding(10, 10, 10, 10);    		
    	}
    	
    	a.recycle();

    	// The static lists are filled only while empty. Every later instance reuses the labels
    	// read by the first instance in this process.
    	if(PHONE_TYPE_NAME.size() == 0){
	    	int i = 0;
	    	HashMap<String, Object> map;
	    	
	    	// "type" is the label's position in the list, and that position is the value later
	    	// saved as the data TYPE. Position 0 is the custom-label entry that createChild and
	    	// checkInputs treat specially. For example, the third phone label gets type 2.
	    	for(String value : ContactData.getTypeLabelList(this, Type.PHONE)){
	    		map = new HashMap<String, Object>();
	    		map.put("type", i);
	    		map.put("value", value);
	    		PHONE_TYPE_NAME.add(map);
	    		i++;
	    	}
	    	i = 0;
	    	for(String value : ContactData.getTypeLabelList(this, Type.EMAIL)){
	    		map = new HashMap<String, Object>();
	    		map.put("type", i);
	    		map.put("value", value);
	    		EMAIL_TYPE_NAME.add(map);
	    		i++;
	    	}
	    	i = 0;
	    	for(String value : ContactData.getTypeLabelList(this, Type.POSTAL)){
	    		map = new HashMap<String, Object>();
	    		map.put("type", i);
	    		map.put("value", value);
	    		POSTAL_TYPE_NAME.add(map);
	    		i++;
	    	}
	    	i = 0;
	    	for(String value : ContactData.getTypeLabelList(this, Type.WEBSITE)){
	    		map = new HashMap<String, Object>();
	    		map.put("type", i);
	    		map.put("value", value);
	    		WEBSITE_TYPE_NAME.add(map);
	    		i++;
	    	}
	    	i = 0;
	    	for(String value : ContactData.getTypeLabelList(this, Type.ORGANIZATION)){
	    		map = new HashMap<String, Object>();
	    		map.put("type", i);
	    		map.put("value", value);
	    		ORGANIZATION_TYPE_NAME.add(map);
	    		i++;
	    	}
	    	i = 0;
	    	for(String value : ContactData.getTypeLabelList(this, Type.EVENT)){
	    		map = new HashMap<String, Object>();
	    		map.put("type", i);
	    		map.put("value", value);
	    		EVENT_TYPE_NAME.add(map);
	    		i++;
	    	}
	    	i = 0;
	    	for(String value : ContactData.getTypeLabelList(this, Type.RELATION)){
	    		map = new HashMap<String, Object>();
	    		map.put("type", i);
	    		map.put("value", value);
	    		RELATION_TYPE_NAME.add(map);
	    		i++;
	    	}
	    	i = 0;
	    	for(String value : ContactData.getTypeLabelList(this, Type.NICKNAME)){
	    		map = new HashMap<String, Object>();
	    		map.put("type", i);
	    		map.put("value", value);
	    		NICKNAME_TYPE_NAME.add(map);
	    		i++;
	    	}
	    	i = 0;
	    	for(String value : ContactData.getTypeLabelList(this, Type.IM)){
	    		map = new HashMap<String, Object>();
	    		map.put("type", i);
	    		map.put("value", value);
	    		IM_TYPE_NAME.add(map);
	    		i++;
	    	}
	    	i = 0;
	    	// Spinner position p maps to protocol p - 1. createChild adds one when it selects a
	    	// stored protocol, and checkInputs subtracts one when it saves.
	    	for(String value : ContactData.getTypeLabelList(this, Type.IM_PROTOCOL)){
	    		map = new HashMap<String, Object>();
	    		// protocol types start at -1 (custom)
	    		map.put("type", i - 1);
	    		map.put("value", value);
	    		IM_PROTOCOL_TYPE_NAME.add(map);
	    		i++;
	    	}
    	}
    	
    	addPhoneBtn.setOnClickListener(this);
    	addEmailBtn.setOnClickListener(this);
    	addPostalBtn.setOnClickListener(this);
    	addWebsiteBtn.setOnClickListener(this);
    	addOrganizationBtn.setOnClickListener(this);
    	addNicknameBtn.setOnClickListener(this);
    	addEventBtn.setOnClickListener(this);
    	addImBtn.setOnClickListener(this);
    	addRelationBtn.setOnClickListener(this);
    	saveBtn.setOnClickListener(this);
    	cancelBtn.setOnClickListener(this);

    	// The name and note fields report to this activity's text watcher.
    	for(int i = 0; i < 3; i++){
    		dispNameView[i].addTextChangedListener(this);
    		phoneticView[i].addTextChangedListener(this);
    	}
    	prefixView.addTextChangedListener(this);
    	suffixView.addTextChangedListener(this);
    	noteView.addTextChangedListener(this);
    	
    	setResult(Activity.RESULT_CANCELED);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    /**
     * An empty action counts as insert. INSERT_OR_EDIT asks the user first, EDIT loads the contact
     * in the data URI, and any other action starts the account loader with the intent extras as
     * its bundle.
     */
    private void checkIntent(Intent intent){
    	String action = intent.getAction();
    	if(TextUtils.isEmpty(action))
    		action = Intent.ACTION_INSERT;

    	if(Intent.ACTION_INSERT_OR_EDIT.equals(action)){
    		new AlertDialogFragment.Builder()
    		    .setTitle(R.string.dialog_title_insert_or_edit)
    		    .setItems(R.array.dialog_item_action_select)
    		    .create()
    		    .show(getSupportFragmentManager(), DIALOG_SELECT_INSERT_OR_EDIT);
    	} else if(Intent.ACTION_EDIT.equals(action)){
    		// A null data URI leaves the form empty, because loadContactInfo ignores it.
    		loadContactInfo(intent.getData());
    	} else {
    		Bundle bundle = intent.getExtras();
   			getSupportLoaderManager().initLoader(LOADER_ID_GET_ACCOUNTS, bundle, this);
    	}
    }

    /**
     * If PermissionUtils reports that any requested permission was not granted, the editor closes.
     * Otherwise the dispatch skipped in onCreate or onNewIntent runs now.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
        case REQUEST_CONTACT_PERMISSIONS:
            if (!PermissionUtils.isAllGranted(permissions)) {
                finish();
                return;
            }
            checkIntent(getIntent());
            break;
        }
    }

    @Override
    public void onDestroy(){
    	// Destroying the activity destroys all four loaders.
    	getSupportLoaderManager().destroyLoader(LOADER_ID_GET_ACCOUNTS);
    	getSupportLoaderManager().destroyLoader(LOADER_ID_LOADDATA);
    	getSupportLoaderManager().destroyLoader(LOADER_ID_SAVEDATA);
    	getSupportLoaderManager().destroyLoader(LOADER_ID_SHOW_GROUPLIST);
    	super.onDestroy();
    	groupNames.clear();
    }
    
    /**
     * Resolves the contact URI to its _ID and LOOKUP_KEY, then starts the data loader, whose query
     * reads contactId. Without READ_CONTACTS, or with a null URI, nothing happens.
     */
    private void loadContactInfo(Uri contactUri) {
        if (!PermissionUtils.isGranted(Manifest.permission.READ_CONTACTS)) {
            return;
        }
    	if(contactUri != null){
    		Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
    		// An empty result means the contact is gone. A toast is shown and the editor closes
    		// instead of showing an empty form.
    		if(cursor == null || !cursor.moveToFirst()){
    			if(cursor != null){
    				cursor.close();
    			}
    			Toast.makeText(this, R.string.msg_no_contact, Toast.LENGTH_LONG).show();
    			finish();
    			return;
    		}
    		contactId = cursor.getLong(cursor.getColumnIndexOrThrow(Contacts._ID));
    		lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.LOOKUP_KEY));
    		// restartLoader is used instead of initLoader, so a second contact pick replaces any
    		// earlier load.
    		getSupportLoaderManager().restartLoader(LOADER_ID_LOADDATA, null, this);
    		cursor.close();
    	}
    }
    
    /**
     * Returns the index of the stored account whose type and name both equal the given one (two
     * nulls count as equal). If there is none, it appends the account with an empty group set and
     * an empty raw-contact set and returns the new index. Example: with [A, B] stored, adding B
     * returns 1, and adding C returns 2 and grows all three lists to size 3.
     */
    private int addAccountList(AccountData accountData){
    	int ptn = 0;
		for(AccountData account : accountList){
			if(((account.getType() == null && accountData.getType() == null) || (account.getType() != null && account.getType().equals(accountData.getType()))) && 
					((account.getName() == null && accountData.getName() == null) || (account.getName() != null && account.getName().equals(accountData.getName())))){
				return ptn;
			}
			ptn++;
		}
		accountList.add(accountData);
		groupIdList.add(new HashSet<Long>());
		rawContactIdList.add(new HashSet<Long>());
		return ptn;
    }
     
    private void addRawContactId(int ptn, long rawContactId){
    	rawContactIdList.get(ptn).add(rawContactId);
    }
    
    private void addGroupId(int ptn, long groupId){
    	groupIdList.get(ptn).add(groupId);
    }
    
    /**
     * Prepares the form for a new contact in one account. It resets the parallel lists so that the
     * account sits at index 0, records a preset group, renders the group row, sets favorite and
     * the default ringtone, and finally adds any phone or email passed in the intent.
     */
    private void showInfo(AccountData account, long groupId, boolean isFavorite){
    	
    	accountList.clear();
    	groupIdList.clear();
    	rawContactIdList.clear();
    	
    	addAccountList(account);
    	if ("com.google".equals(account.getType())) {
    		hasGoogleAccount = true;
    	}
		
		// -2 is the value used when the intent has no groupId and -3 marks a favorite; neither
		// they nor -1 are stored as a group id. Index 0 exists because addAccountList has just
		// added the only account.
		if(groupId != -1L && groupId != -2L && groupId != -3L){
			groupIdList.get(0).add(groupId);
		}
		
		// This must follow the groupIdList update so that the preset group's name appears on the
		// row.
		setGroupList();
		favorite.setChecked(isFavorite);
		setRingtone(PhoneUtils.getDefaultRingtone());
		addExtraData(getIntent());
    }
    
    /**
     * Fills the form from Data rows sorted by MIMETYPE then DATA1, or from raw contact rows when
     * the contact has no data. Each row registers its account and raw contact id. ids deduplicates
     * values within the current mime type and is cleared whenever the mime type changes, which
     * depends on the rows of each kind arriving together.
     */
    private void showInfo(Cursor c){
		StringBuilder value; 
		View view;
		LinearLayout list;
		Set<String> ids = new HashSet<String>();
        LabeledText labeledValue;
        String dispName;
        String phonetic;
        String note;
        String mimeType;
        String tmpMimeType = null;
        Type type;

    	accountList.clear();
    	groupIdList.clear();
    	rawContactIdList.clear();
        
    	// An empty cursor leaves every field blank but still resets isChanged at the end.
    	if(c.moveToFirst()){
    		dispName = c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
    		// Used only as a fallback name when no StructuredName row is present.
    		phonetic = c.getString(c.getColumnIndexOrThrow(Contacts.SORT_KEY_PRIMARY));
    		
    		favorite.setChecked((c.getInt(c.getColumnIndexOrThrow(Contacts.STARRED)) == 1));
    		   		
            // getColumnIndex returns -1 for a missing column. In that case the ringtone falls back
            // to the default instead of throwing.
            int idx = c.getColumnIndex(Contacts.CUSTOM_RINGTONE);
            String uri = null;
            if (idx >= 0) {
                uri = c.getString(idx);
            }
    		if (!TextUtils.isEmpty(uri)) {
    		    this.ringtone = Uri.parse(uri);
    		} else {
                this.ringtone = PhoneUtils.getDefaultRingtone();
    		}

    		boolean hasStructuredName = false;
    		
    		note = "";
    		do{
    			// Rows without a MIMETYPE column are skipped. In a do-while, continue still
    			// evaluates moveToNext, so the loop advances.
    			idx = c.getColumnIndex(Data.MIMETYPE);
    			if(idx >= 0){
    				mimeType = c.getString(idx);
    			} else {
    				continue;
    			}
    			// Each data row is credited to its raw contact's account. A contact joined from
    			// several accounts therefore yields several entries in the parallel lists.
    			String accountType = c.getString(c.getColumnIndexOrThrow(RawContacts.ACCOUNT_TYPE));
    			String accountName = c.getString(c.getColumnIndexOrThrow(RawContacts.ACCOUNT_NAME));
    			
    			int ptn = addAccountList(new AccountData(this, accountType, accountName));
    			long rawContactId = c.getLong(c.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID));
    			addRawContactId(ptn, rawContactId);
    			
    			// A change of mime type resets the duplicate filter. The same number under the
    			// phone and fax kinds of another mime type would each be kept.
    			if(!mimeType.equals(tmpMimeType)){
    				ids.clear();
    				if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
    					hasStructuredName = true;
    				}
    				tmpMimeType = mimeType;
    			}
    			
    			// PHOTO
    			if(Photo.CONTENT_ITEM_TYPE.equals(mimeType)){
    				// 重複回避
    				if(ids.size() <= 0){
    					ids.add("photo");
    					setPhoto(ContactData.getPhotoData(this, c));
    				}
    			// NAME
    			} else if(StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)){
    				// 重複回避
    				if(ids.size() <= 0){
    					ids.add("structuredName");
    					ContactData.StructuredName structuredName = new ContactData.StructuredName(c);
    					String[] names = structuredName.getNames();
    					// Math.min bounds both loops, so an array shorter or longer than the three
    					// views neither overflows nor leaves a stale index.
    					for(int i = 0, len = Math.min(names.length, dispNameView.length); i < len; i++){
    						dispNameView[i].setText(names[i]);
    					}
    					String[] phonetics = structuredName.getPhonetics();
    					for(int i = 0, len = Math.min(phonetics.length, phoneticView.length); i < len; i++){
    						phoneticView[i].setText(phonetics[i]);
    					}
    					prefixView.setText(structuredName.getPrefix());
    					suffixView.setText(structuredName.getSuffix());
    				}
    			// GROUP
    			} else if(GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)){
    				// The membership is filed under this row's account index, so group rows later
    				// render per account.
    				addGroupId(ptn, c.getLong(c.getColumnIndexOrThrow(GroupMembership.GROUP_ROW_ID)));
    			// NOTE
    			} else if(CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)){
    				String text = c.getString(c.getColumnIndexOrThrow(CommonDataKinds.Note.NOTE));
    				// Notes from several rows are joined with newlines, skipping empty and
    				// repeated text. The joined text fills the single note field after the loop.
    				if(!TextUtils.isEmpty(text) && !ids.contains(text)){
    					ids.add(text);
    					if(!TextUtils.isEmpty(note)){
    						note += "\n";
    					}
    					note += text;
    				}
    			// POSTAL
    			} else if(StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)){
    				list = postalList;
    				type = Type.POSTAL;
    				ContactData.StructuredPostal structuredPostal = new ContactData.StructuredPostal(c);
    		        // Only a non-empty formatted address creates a row, and the address is also
    		        // the duplicate key. Individual parts are filled only where they are non-null.
    		        String value2 = structuredPostal.getAddress();
    		        if(!TextUtils.isEmpty(value2) && !ids.contains(value2)){
    		 			ids.add(value2);
    					view = createChild(type, structuredPostal);
    					if(structuredPostal.getPostcode() != null){
    						((EditText)view.findViewById(R.id.postcode)).setText(structuredPostal.getPostcode());
    					}
    					if(structuredPostal.getCountry() != null){
    						((EditText)view.findViewById(R.id.country)).setText(structuredPostal.getCountry());
    					}
    					if(structuredPostal.getRegion() != null){
    						((EditText)view.findViewById(R.id.region)).setText(structuredPostal.getRegion());
    					}
    					if(structuredPostal.getCity() != null){
    						((EditText)view.findViewById(R.id.city)).setText(structuredPostal.getCity());
    					}
    					if(structuredPostal.getStreet() != null){
    						((EditText)view.findViewById(R.id.street)).setText(structuredPostal.getStreet());
    					}
    					if(structuredPostal.getNeighborhood() != null){
    						((EditText)view.findViewById(R.id.neighborhood)).setText(structuredPostal.getNeighborhood());
    					}
    					if(structuredPostal.getPostbox() != null){
    						((EditText)view.findViewById(R.id.postbox)).setText(structuredPostal.getPostbox());
    					}
    					list.addView(view);
    		        }
    			// ORGANIZATION
    			} else if(Organization.CONTENT_ITEM_TYPE.equals(mimeType)){
    				list = organizationList;
    				type = Type.ORGANIZATION;
    				ContactData.Organization organization = new ContactData.Organization(c);
    		        // The duplicate key is every non-null part concatenated without separators. So
    		        // company "AB" with no title and company "A" with title "B" produce the same
    		        // key, and only the first is shown.
    		        value = new StringBuilder();
    				view = createChild(type, organization);
    				if(organization.getCompany() != null){
    			        value.append(organization.getCompany());
    					((EditText)view.findViewById(R.id.company)).setText(organization.getCompany());
    				}
    				if(organization.getPhoneticName() != null){
    			        value.append(organization.getPhoneticName());
    					((EditText)view.findViewById(R.id.phoneticName)).setText(organization.getPhoneticName());
    				}
    				if(organization.getDepartment() != null){
    			        value.append(organization.getDepartment());
    					((EditText)view.findViewById(R.id.department)).setText(organization.getDepartment());
    				}
    				if(organization.getTitle() != null){
    			        value.append(organization.getTitle());
    					((EditText)view.findViewById(com.amalgam.R.id.title)).setText(organization.getTitle());
    				}
    				if(organization.getLocation() != null){
    			        value.append(organization.getLocation());
    					((EditText)view.findViewById(R.id.location)).setText(organization.getLocation());
    				}
    				if(organization.getJobDescription() != null){
    			        value.append(organization.getJobDescription());
    					((EditText)view.findViewById(R.id.jobDescription)).setText(organization.getJobDescription());
    				}
    		        // The row view was built before this check and is dropped if it is not added.
    		        if(value.length() > 0 && !ids.contains(value.toString())){
    		 			ids.add(value.toString());
    					list.addView(view);
    		        }
    			} else {
    				// IM
    				if(Im.CONTENT_ITEM_TYPE.equals(mimeType)){
    					list = imList;
    					type = Type.IM;
    					ContactData.Im im = new ContactData.Im(c);
    			        // IM rows are deduplicated by account text, and rows with an empty account
    			        // are skipped.
    			        String account = im.getAccount();
    					// 重複回避
    					if(!TextUtils.isEmpty(account) && !ids.contains(account)){
    						ids.add(account);
    						view = createChild(type, im);
    						((EditText)view.findViewById(R.id.value)).setText(account);
    						// The protocol label is filled only for the custom protocol. Other
    						// protocols take their name from the spinner.
    						if(im.getProtocol() == Im.PROTOCOL_CUSTOM){
    							((EditText)view.findViewById(R.id.labelP)).setText(im.getProtocolLabel());
    						}
    						list.addView(view);
    					}
    				// PHONE
    				} else if(Phone.CONTENT_ITEM_TYPE.equals(mimeType)){
    					list = phoneList;
    					type = Type.PHONE;
    					// Phone, email, website and nickname rows use the same rule: a non-empty
    					// value creates a row unless the same text already appeared within this
    					// kind.
    					labeledValue = new ContactData.Phone(c);
    					// 重複回避
    			        value = new StringBuilder();
    			        value.append(labeledValue.getValue());
    					if(!TextUtils.isEmpty(labeledValue.getValue()) && !ids.contains(value.toString())){
    						ids.add(value.toString());
    						view = createChild(type, labeledValue);
    						((EditText)view.findViewById(R.id.value)).setText(labeledValue.getValue());
    						list.addView(view);
    					}
    				// EMAIL
    				} else if(Email.CONTENT_ITEM_TYPE.equals(mimeType)){
    					list = emailList;
    					type = Type.EMAIL;
    					labeledValue = new ContactData.Email(c);
    					// 重複回避
    			        value = new StringBuilder();
    			        value.append(labeledValue.getValue());
    					if(!TextUtils.isEmpty(labeledValue.getValue()) && !ids.contains(value.toString())){
    						ids.add(value.toString());
    						view = createChild(type, labeledValue);
    						((EditText)view.findViewById(R.id.value)).setText(labeledValue.getValue());
    						list.addView(view);
    					}
    				// WEBSITE
    				} else if(Website.CONTENT_ITEM_TYPE.equals(mimeType)){
    					list = websiteList;
    					type = Type.WEBSITE;
    					labeledValue = new ContactData.Website(c);
    					// 重複回避
    			        value = new StringBuilder();
    			        value.append(labeledValue.getValue());
    					if(!TextUtils.isEmpty(labeledValue.getValue()) && !ids.contains(value.toString())){
    						ids.add(value.toString());
    						view = createChild(type, labeledValue);
    						((EditText)view.findViewById(R.id.value)).setText(labeledValue.getValue());
    						list.addView(view);
    					}
    				// NICKNAME
    				} else if(Nickname.CONTENT_ITEM_TYPE.equals(mimeType)){
    					list = nicknameList;
    					type = Type.NICKNAME;
    					labeledValue = new ContactData.Nickname(c);
    					// 重複回避
    			        value = new StringBuilder();
    			        value.append(labeledValue.getValue());
    					if(!TextUtils.isEmpty(labeledValue.getValue()) && !ids.contains(value.toString())){
    						ids.add(value.toString());
    						view = createChild(type, labeledValue);
    						((EditText)view.findViewById(R.id.value)).setText(labeledValue.getValue());
    						list.addView(view);
    					}
    				}
    			}
    		} while(c.moveToNext());
    		// Without a StructuredName row, the contact's display name and sort key are placed in
    		// the family and phonetic family fields, so saving writes them back as a structured
    		// name.
    		if(!hasStructuredName){
    			dispNameView[0].setText(dispName);
    			phoneticView[0].setText(phonetic);
    		}
    		// Phone and email extras from the intent are added after the stored rows.
    		addExtraData(getIntent());
    		setGroupList();
    		setRingtone(ringtone);
    		noteView.setText(note);
    	}
    	// Reset last because setPhoto, setGroupList and setRingtone above all set the flag while
    	// filling the form.
    	isChanged = false;
	}

    /**
     * Adds one phone row and one email row from the standard insert extras when they are
     * non-empty. Each row uses spinner position 1 rather than the custom entry at position 0.
     */
    private void addExtraData(Intent intent)
    {
        // Add Phone
        String value = intent.getStringExtra(ContactsContract.Intents.Insert.PHONE);
        if (!TextUtils.isEmpty(value)) {
            View view = createChild(Type.PHONE);
			((Spinner)view.findViewById(R.id.type)).setSelection(1);
			((EditText)view.findViewById(R.id.value)).setText(value);
			phoneList.addView(view);
        }
        
        // Add Email
        value = intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL);
        if (!TextUtils.isEmpty(value)) {
            View view = createChild(Type.EMAIL);
			((Spinner)view.findViewById(R.id.type)).setSelection(1);
			((EditText)view.findViewById(R.id.value)).setText(value);
			emailList.addView(view);
        }
    }
   
    /**
     * Builds an empty row; with a null labeledText the type spinner starts at position 1.
     */
    private View createChild(Type type){
    	return createChild(type, null);
    }

    /**
     * Builds one editable row for a data kind. Phone, email, website, nickname and relation use
     * the generic layout from createLabeledText, and postal, organization, IM and event have their
     * own layouts. Each row's tag is its position in its list at creation time, and every row gets
     * a type spinner and a delete button. Any other kind returns null.
     */
    private View createChild(final Type type, LabeledText labeledText){
    	View view;
    	
    	int resid;
    	
    	LayoutInflater inflater = LayoutInflater.from(this);
    	
    	switch(type){
    	case PHONE:
    		resid = R.string.contactedit_title_phone;
    		view = createLabeledText(PHONE_TYPE_NAME, R.string.contactedit_title_phone, Integer.valueOf(phoneList.getChildCount()), InputType.TYPE_CLASS_PHONE);
    		break;
    	case EMAIL:
    		resid = R.string.contactedit_title_email;
    		view = createLabeledText(EMAIL_TYPE_NAME, R.string.contactedit_title_email, Integer.valueOf(emailList.getChildCount()), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
    		break;
    	case WEBSITE:
    		resid = R.string.contactedit_title_website;
    		view = createLabeledText(WEBSITE_TYPE_NAME, R.string.contactedit_title_website, Integer.valueOf(websiteList.getChildCount()), InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
    		break;
    	case NICKNAME:
    		resid = R.string.contactedit_title_nickname;
    		view = createLabeledText(NICKNAME_TYPE_NAME, R.string.contactedit_title_nickname, Integer.valueOf(nicknameList.getChildCount()));
    		break;
    	case RELATION:
    		resid = R.string.contactedit_title_relation;
    		// Relation rows always get tag 0. The other kinds use their list's current child
    		// count.
    		view = createLabeledText(RELATION_TYPE_NAME, R.string.contactedit_title_relation, Integer.valueOf(0));
    		break;
     	case POSTAL:
     		resid = R.string.contactedit_title_postal;
     		view = inflater.inflate(R.layout.contacteditor_postal_cell, null);
     		// The tag records where the row would sit if appended now. It is not updated when
     		// earlier rows are deleted.
     		view.setTag(Integer.valueOf(postalList.getChildCount()));
     		SimpleAdapter sAdapter = new SimpleAdapter(getApplicationContext(), POSTAL_TYPE_NAME,
        			R.layout.contact_datatype_spinner, new String[] { "value" },
    				new int[] { android.R.id.text1 });
    		sAdapter.setDropDownViewResource(R.layout.spinner_dropdown_bgdark);
    		((Spinner)view.findViewById(R.id.type)).setAdapter(sAdapter);
    		((EditText)view.findViewById(R.id.postcode)).setInputType(InputType.TYPE_CLASS_NUMBER);
			((EditText)view.findViewById(R.id.label)).addTextChangedListener(this);
    		((EditText)view.findViewById(R.id.postcode)).addTextChangedListener(this);
    		((EditText)view.findViewById(R.id.region)).addTextChangedListener(this);
    		((EditText)view.findViewById(R.id.city)).addTextChangedListener(this);
    		((EditText)view.findViewById(R.id.street)).addTextChangedListener(this);
    		((EditText)view.findViewById(R.id.neighborhood)).addTextChangedListener(this);
    		((EditText)view.findViewById(R.id.postbox)).addTextChangedListener(this);
    		((EditText)view.findViewById(R.id.country)).addTextChangedListener(this);
     		break;
     	case ORGANIZATION:
     		resid = R.string.contactedit_title_organization;
     		view = inflater.inflate(R.layout.contacteditor_organization_cell, null);
     		view.setTag(Integer.valueOf(organizationList.getChildCount()));
     		sAdapter = new SimpleAdapter(getApplicationContext(), ORGANIZATION_TYPE_NAME,
        			R.layout.contact_datatype_spinner, new String[] { "value" },
    				new int[] { android.R.id.text1 });
    		sAdapter.setDropDownViewResource(R.layout.spinner_dropdown_bgdark);
    		((Spinner)view.findViewById(R.id.type)).setAdapter(sAdapter);
			((EditText)view.findViewById(R.id.label)).addTextChangedListener(this);
    		((EditText)view.findViewById(R.id.company)).addTextChangedListener(this);
    		((EditText)view.findViewById(R.id.phoneticName)).addTextChangedListener(this);
    		((EditText)view.findViewById(R.id.department)).addTextChangedListener(this);
    		((EditText)view.findViewById(com.amalgam.R.id.title)).addTextChangedListener(this);
    		((EditText)view.findViewById(R.id.location)).addTextChangedListener(this);
    		((EditText)view.findViewById(R.id.jobDescription)).addTextChangedListener(this);
     		break;
     	case IM:
     		resid = R.string.contactedit_title_im;
     		view = inflater.inflate(R.layout.contacteditor_im_cell, null);
     		view.setTag(Integer.valueOf(imList.getChildCount()));
     		sAdapter = new SimpleAdapter(getApplicationContext(), IM_TYPE_NAME,
        			R.layout.contact_datatype_spinner, new String[] { "value" },
    				new int[] { android.R.id.text1 });
    		sAdapter.setDropDownViewResource(R.layout.spinner_dropdown_bgdark);
    		((Spinner)view.findViewById(R.id.type)).setAdapter(sAdapter);
     		sAdapter = new SimpleAdapter(getApplicationContext(), IM_PROTOCOL_TYPE_NAME,
        			R.layout.contact_datatype_spinner, new String[] { "value" },
    				new int[] { android.R.id.text1 });
    		sAdapter.setDropDownViewResource(R.layout.spinner_dropdown_bgdark);
    		final Spinner sp_typeP = (Spinner)view.findViewById(R.id.typeP);
    		sp_typeP.setAdapter(sAdapter);
    		final EditText labelP = ((EditText)view.findViewById(R.id.labelP));
    		// Position 0 is the custom protocol. If no protocol label exists yet, a dialog asks
    		// for one and shows labelP when the user confirms. Any other protocol clears and hides
    		// labelP. isLoaded skips marking a change on the first callback, which comes from the
    		// initial selection.
    		sp_typeP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    			private boolean isLoaded = false;
				@Override
				public void onItemSelected(AdapterView<?> parent,
						View view, int position, long id) {
		    		if(position == 0){
		    			final Editable value = labelP.getText();
		    			if(TextUtils.isEmpty(value)){
		    		        // Cancelling this dialog leaves the spinner on custom with an empty
		    		        // label. checkInputs then reports EMPTY_LABEL if the row has a value.
		    		        final EditText customNameText = new EditText(ContactEditActivity.this);
			                customNameText.setText(value);
		    				(new AlertDialog.Builder(ContactEditActivity.this)
			                .setTitle(getString(R.string.dialog_title_set_custom_name, getString(R.string.contactedit_title_im_protocol)))
			                .setView(customNameText)
			                .setPositiveButton(R.string.cmd_set, new DialogInterface.OnClickListener() {
			                        @Override
									public void onClick(DialogInterface dialog, int which) {
			                        	labelP.setText(customNameText.getText().toString());
			                        	labelP.setVisibility(View.VISIBLE);
			                        }
			                })
			                .setNegativeButton(R.string.cmd_cancel, null))
			                .show();
		    			}
		    		} else {
		    			labelP.setText("");
		    			labelP.setVisibility(View.GONE);
		    		}
		    		if(isLoaded){
		    			isChanged = true;
		    		}
					isLoaded = true;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
    			
    		});
    		((EditText)view.findViewById(R.id.label)).addTextChangedListener(this);
			labelP.addTextChangedListener(this);
    		((EditText)view.findViewById(R.id.value)).addTextChangedListener(this);
    		if(labeledText != null){
    			ContactData.Im im = (ContactData.Im)labeledText;
    			// the protocol spinner starts at -1 (custom)
    			sp_typeP.setSelection(im.getProtocol() + 1);
    			((EditText)view.findViewById(R.id.label)).setText(im.getProtocolLabel());
    		} else {
    			// A new IM row starts at position 1, which is protocol value 0 after the shift by
    			// one.
    			sp_typeP.setSelection(1);
    		}
    		break;
    	case EVENT:
     		resid = R.string.contactedit_title_event;
     		view = inflater.inflate(R.layout.contacteditor_event_cell, null);
     		view.setTag(Integer.valueOf(eventList.getChildCount()));
     		sAdapter = new SimpleAdapter(getApplicationContext(), EVENT_TYPE_NAME,
        			R.layout.contact_datatype_spinner, new String[] { "value" },
    				new int[] { android.R.id.text1 });
    		sAdapter.setDropDownViewResource(R.layout.spinner_dropdown_bgdark);
    		((Spinner)view.findViewById(R.id.type)).setAdapter(sAdapter);
    		// The date button's own text is parsed as year-month-day. A month of 7 in the text
    		// becomes index 6 for the zero-based picker, and onDateSet adds one back and pads to
    		// two digits.
    		final Button date = (Button)view.findViewById(R.id.date);
    		date.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				String text = date.getText().toString();
    				Pattern p = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
    				Matcher m = p.matcher(text);
    				int year;
    				int month;
    				int day;
    				if(m.matches()){
    					year = Integer.valueOf(m.group(1));
    					month = Integer.valueOf(m.group(2)) - 1;
    					day = Integer.valueOf(m.group(3));
    				} else {
    					// Text that does not match the pattern, such as an empty button, opens the
    					// picker at today's date.
    					Calendar calendar = Calendar.getInstance();	
    					year = calendar.get(Calendar.YEAR);
    					month = calendar.get(Calendar.MONTH);
    					day = calendar.get(Calendar.DATE);
    				}
    				DatePickerDialog dialog = new DatePickerDialog(ContactEditActivity.this,  new DatePickerDialog.OnDateSetListener(){
						@Override
						public void onDateSet(DatePicker view,
								int year, int monthOfYear, int dayOfMonth) {
							date.setText(String.format("%04d-%02d-%02d",
									year, monthOfYear + 1, dayOfMonth));
							isChanged = true;
						}
    				}, year, month, day );
    				dialog.show();
    			}
    		});
    		((EditText)view.findViewById(R.id.label)).addTextChangedListener(this);
     		break;
     	default:
     		return null;
    	}
		// Copied into final locals so the listener below can reach the row and the title for its
		// dialog.
		final View child = view;
		final int titleResId = resid;
		final Spinner sp_type = (Spinner)view.findViewById(R.id.type);
		// Works like the protocol listener, but for the type spinner. Position 0 with an empty
		// label asks for a custom label, and cancelling moves the spinner back to position 1. Any
		// other position clears and hides the label.
		sp_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			final EditText label = ((EditText)child.findViewById(R.id.label));
			boolean isLoaded = false;
	
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(position == 0){
					final Editable value = label.getText();
					if(TextUtils.isEmpty(value)){
						// For a Google account, a nickname row whose first callback lands on
						// position 0 moves to position 1 silently instead of opening the dialog.
						if(type == Type.NICKNAME && hasGoogleAccount && !isLoaded) {
							sp_type.setSelection(1);
						}
						else {
		    		        final EditText customNameText = new EditText(ContactEditActivity.this);
			                customNameText.setText(value);
		    				(new AlertDialog.Builder(ContactEditActivity.this)
			                .setTitle(getString(R.string.dialog_title_set_custom_name, getString(titleResId)))
			                .setView(customNameText)
			                .setPositiveButton(R.string.cmd_set, new DialogInterface.OnClickListener() {
			                        @Override
									public void onClick(DialogInterface dialog, int which) {
			                        	label.setText(customNameText.getText().toString());
			                        	label.setVisibility(View.VISIBLE);
			                        }
			                })
			                .setNegativeButton(R.string.cmd_cancel, new DialogInterface.OnClickListener() {
			                        @Override
									public void onClick(DialogInterface dialog, int which) {
			                        	sp_type.setSelection(1);
			                        }
			                }))
			                .show();
						}
					}
				} else {
					label.setText("");
	    			label.setVisibility(View.GONE);
				}
				if(isLoaded){
					isChanged = true;
				}
				isLoaded = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		((ImageView)view.findViewById(R.id.delButton)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The button's parent is taken as the row and the row's parent as the section's
				// LinearLayout. Removing the row only changes the screen; checkInputs rebuilds the
				// data from whatever rows remain.
				ViewParent parent = view.getParent();
				ViewParent p = parent.getParent();
				((LinearLayout)p).removeView((View)parent);
			}
		});
		if(labeledText != null){
			String label = labeledText.getLabel();
			// The stored type is used directly as the spinner position. This relies on each label
			// list being ordered by type value, as initViews builds it.
			sp_type.setSelection(labeledText.getType());
			((EditText)view.findViewById(R.id.label)).setText(label);
		} else {
			sp_type.setSelection(1) ;
		}
    	return view;
    }
   
    /**
     * Uses plain text input.
     */
    private View createLabeledText(List<HashMap<String, Object>> typeList, int value, Object tag){
    	return createLabeledText(typeList, value, tag, InputType.TYPE_CLASS_TEXT);
    }
    
    /**
     * Inflates the generic labeled-text row. The value resource becomes the value field's hint,
     * and tag becomes the row's tag.
     */
    private View createLabeledText(List<HashMap<String, Object>> typeList, int value, Object tag, int inputType){
    	View view = LayoutInflater.from(this).inflate(R.layout.contact_labeled_text, null);
    	view.setTag(tag);
    	SimpleAdapter sAdapter = new SimpleAdapter(getApplicationContext(), typeList,
    			R.layout.contact_datatype_spinner, new String[] { "value" },
				new int[] { android.R.id.text1 });
		sAdapter.setDropDownViewResource(R.layout.spinner_dropdown_bgdark);
		Spinner sp_type = (Spinner)view.findViewById(R.id.type);
		sp_type.setAdapter(sAdapter);
		EditText valueTextView = (EditText)view.findViewById(R.id.value);
		valueTextView.setHint(value);
		valueTextView.setInputType(inputType);
		((EditText)view.findViewById(R.id.label)).addTextChangedListener(this);
		valueTextView.addTextChangedListener(this);
    	return view;
    }
    
    /**
     * Lists gallery and camera only when PhoneUtils allows them, and always lists delete. listId
     * travels as the dialog params so that onDialogClicked can map the clicked position to the
     * same choice. Example: with no camera, the list is [GALLERY, CLEAR] and position 1 clears the
     * photo.
     */
    private void showSelectImageDialog(){
    	ArrayList<String> items = new ArrayList<String>();
    	final ArrayList<SelectPhoto> listId = new ArrayList<SelectPhoto>();
    	
    	if(PhoneUtils.canGetImgFromGallary()){
    		items.add(getString(R.string.dialog_item_selectimg_in_gallary));
    		listId.add(SelectPhoto.GALLERY);
    	}
    	if(PhoneUtils.canGetImgFromCamera()){
    		items.add(getString(R.string.dialog_item_selectimg_take_photo));
    		listId.add(SelectPhoto.CAMERA);
    	}
		items.add(getString(R.string.dialog_item_selectimg_delete));
		listId.add(SelectPhoto.CLEAR);
		Bundle bundle = new Bundle();
		bundle.putSerializable(ARG_LIST, listId);
		new AlertDialogFragment.Builder()
		    .setTitle(getString(R.string.dialog_title_select_image))
		    .setItems(items.toArray(new String[]{}))
		    .setParams(bundle)
		    .create()
		    .show(getSupportFragmentManager(), DIALOG_SELECT_PHOTO);
    }
    
    /**
     * Any result other than OK returns early. A cancelled contact pick also closes the editor,
     * because no contact was chosen to edit.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        if(Activity.RESULT_OK != resultCode){
    		if(REQUEST_CODE_SELECT_CONTACT == requestCode){
    			finish();
    		}
    		return;
    	}
        
        Uri ringtone = null;
    	switch(requestCode){
    	case REQUEST_CODE_GET_IMG_IN_GALLERY:
    	case REQUEST_CODE_TAKE_PHOTO:
    		// CameraCropActivity returns a file path in the filePath extra. A missing path or a
    		// path that is not a regular file is ignored.
    		if (data != null && data.getExtras() != null) {
    			String fileName = data.getExtras().getString("filePath");

                if (TextUtils.isEmpty(fileName)) {
                    return;
                }
                File file = new File(fileName);
                if (!file.isFile()) {
                    return;
                }

                Bitmap bitmap = null;
                FileInputStream in = null;
       			try{
       				TypedArray a = obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);

       				// Target width and height come from themed dimensions, defaulting to 100. The
       				// file is opened twice: once to compute the sample size, then again to decode
       				// at that size.
       				float w = a.getDimension(197, 100);
       				float h = a.getDimension(196, 100);
       				a.recycle();
       				in = new FileInputStream(file);
           			int sampleSize = Utility.getImageSampleSize(in, w, h);
           			in.close();
           			in = null;
           			
           			BitmapFactory.Options opt = new BitmapFactory.Options();
           			opt.inSampleSize = sampleSize;
           			opt.inJustDecodeBounds = false;
           			in = new FileInputStream(file);
           			bitmap = BitmapFactory.decodeStream(in, null, opt);
           			in.close();
           			in = null;
       			} catch(Exception e){
       				LogUtils.put(DEBUG_TAG, "ContactEdit (req="+requestCode+") error: "+e);
       			} finally {
       				if(in != null){
       					try {
       						in.close();
       					} catch (IOException e) {}
       				}
       			}
       			if (bitmap != null) {
       				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
       				// Re-encoded as JPEG at quality 100, so photoData holds compressed bytes ready
       				// for the provider's photo column.
       				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
       				setPhoto(baos.toByteArray());
       			}
       		}else{
       			Toast.makeText(this, R.string.msg_failed_to_get_img, Toast.LENGTH_LONG).show();
       		}
    		break;
    	case REQUEST_CODE_SELECT_RINGTONE:
    		// A null or scheme-less pick means silent. The system default URI is replaced by
    		// PhoneUtils' default ringtone, and any other URI is kept.
    		Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri == null || uri.getScheme() == null) {
                ringtone = Utility.getSilentTone(this);
            } else if (uri.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))) {
                ringtone = PhoneUtils.getDefaultRingtone();
            } else {
                ringtone = uri;
            }
            setRingtone(ringtone);
    		break;
    	case REQUEST_CODE_SELECT_CONTACT:
    		// A picked contact is loaded into this same editor, which turns the insert-or-edit
    		// flow into an edit.
    		if(data.getData() != null){
    			loadContactInfo(data.getData());
    		}
    		break;
    	}
    }
    
    /*
     * 写真のセット
     */
    private void setPhoto(byte[] data){
    	// A null value resets the view to the stub image and makes the next save delete the photo
    	// rows. Non-null bytes are decoded at full size with default options.
    	photoData = data;
    	if(data != null){
    		BitmapFactory.Options options = new BitmapFactory.Options() ;
    		Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length, options);
    		photoView.setImageBitmap(img);
    	} else {
    		photoView.setImageBitmap(PHOTO_DEFAULT);
    	}
    	isChanged = true;
    }
    
    /**
     * Appends one row per account to groupList, showing the account's icon and name. Accounts that
     * have a type open the group loader for their index when tapped. The value line lists known
     * group names in ascending id order, or the ungrouped text when there are none.
     */
    private void setGroupList(){
    	View view;
    	TextView valueView;
    	AccountData account;
    	int groupIconId;
    	Button groupName;
    	
    	for(int i = 0; i < accountList.size(); i++){
    		view = LayoutInflater.from(this).inflate(R.layout.contacteditor_group_cell, null);
    		account = accountList.get(i);
        	groupIconId = AccountData.getAccountIcon(account.getType());
			groupName = (Button)view.findViewById(com.amalgam.R.id.title);
			groupName.setText(account.getDisplayName());
			groupName.setCompoundDrawablesWithIntrinsicBounds(groupIconId,  0,  0,  0);
			groupName.setCompoundDrawablePadding(5);
			// The tag is the account index, which the click handler sends to the group loader as
			// "index", the same string as ARG_INDEX.
			groupName.setTag(Integer.valueOf(i));
			if(account.getType() != null){
				groupName.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						int index = (Integer)v.getTag();
						Bundle bundle = new Bundle();
						bundle.putInt("index", index);
						getSupportLoaderManager().restartLoader(LOADER_ID_SHOW_GROUPLIST, bundle, ContactEditActivity.this);
					}
				});
			}
			groupList.addView(view);
	        // Row i is looked up as child i, which matches account i only while groupList started
	        // empty.
	        valueView = (TextView)groupList.getChildAt(i).findViewById(R.id.value);
    		StringBuilder value = new StringBuilder();
    		Set<Long> ids = groupIdList.get(i);
    		if(ids != null){
    			// Copying into a TreeSet sorts the ids, so {7, 3} renders as the name of 3 then
    			// the name of 7. Ids missing from groupNames, such as hidden groups, are skipped.
    			Object[] array = new TreeSet<Long>(ids).toArray();
    			long[] gids = new long[array.length];
    			for(int j = 0, len = gids.length; j < len; j++){
    				gids[j] = (Long)array[j];
    			}
    			for(long gid : gids){
        			if(groupNames.containsKey(gid)){
        				if(value.length() > 0){
        					value.append(",");
        				}
        				value.append(groupNames.get(gid).getName());
        			}
    			}
    		}
    		valueView.setText(value.length() > 0 ? value.toString() : getString(R.string.group_name_ungrouped));
    		isChanged = true;
    	}
    }

    /**
     * Rewrites one account row's value text after the group dialog's OK, using the same sorting
     * and skipping rule as setGroupList.
     */
    private void setGroupValue(int index){
        TextView valueView = (TextView)groupList.getChildAt(index).findViewById(R.id.value); 
        StringBuilder value = new StringBuilder();
        Set<Long> ids = groupIdList.get(index);
        if(ids != null){
            Set<Long> t = new TreeSet<Long>(ids);
            for(long gid : t){
                if(groupNames.containsKey(gid)){
                    if(value.length() > 0){
                        value.append(",");
                    }
                    value.append(groupNames.get(gid).getName());
                }
            }
        }
        valueView.setText(value.length() > 0 ? value.toString() : getString(R.string.group_name_ungrouped));
        isChanged = true;
    }
    
    private void setRingtone(Uri ringtone) {
        String value = null;
        this.ringtone = ringtone;
        // A null ringtone or the system default URI shows the default label, and the silent tone
        // shows the silent label.
        if (ringtone == null || ringtone.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))) {
            value = getString(R.string.contactinfo_ringtone_default);
        } else if (Utility.getSilentTone(this).equals(ringtone)) {
            value = getString(R.string.contactinfo_ringtone_silent);
        } else {
            // A URI that RingtoneManager cannot resolve also shows the default label.
            Ringtone ring = RingtoneManager.getRingtone(this, ringtone);
            value = (ring != null) ? ring.getTitle(this)
                                   : getString(R.string.contactinfo_ringtone_default);
        }

        ringtoneValue.setText(value);
        isChanged = true;
    }
    
    /**
     * Applies the operation list from checkInputs as one batch. For an edit it then writes STARRED
     * on the contact. For an insert it derives the new contact's lookup URI from result 0, the raw
     * contact insert that checkInputs always places first. On success the bundle is returned as it
     * came, carrying the done message. Any exception replaces the result and message with failure
     * text, and without WRITE_CONTACTS the method returns null.
     */
    @SuppressWarnings("unchecked") 
    private Bundle saveData(Bundle bundle){
        if (!PermissionUtils.isGranted(Manifest.permission.WRITE_CONTACTS)) {
            return null;
        }
    	Bundle extras = null;
    	try{
    		ArrayList<ContentProviderOperation> list = (ArrayList<ContentProviderOperation>)bundle.getSerializable(ARG_LIST);
    		ContentProviderResult[] c = getContentResolver().applyBatch(ContactsContract.AUTHORITY, list);
    		
    		// For an insert, STARRED was already set on the raw contact inside the batch. Only an
    		// edit needs this separate update.
    		if(contactId > 0){
    			String[] selectionArgs = { String.valueOf(contactId) };
	    		ContentValues values = new ContentValues();
	    		values.put(Contacts.STARRED, favorite.isChecked() ? 1 : 0);
	    		getContentResolver().update(Contacts.CONTENT_URI, values, Contacts._ID + "=?", selectionArgs);
    		}
    		
			Uri returnUri = null;
			// An edit returns the known lookup URI and also passes the lookup key as an extra.
			if(contactId <= 0){
				returnUri = RawContacts.getContactLookupUri(getContentResolver(), c[0].uri);
			} else {
				returnUri = Contacts.getLookupUri(contactId, lookupKey);
				extras = new Bundle();
				extras.putString("lookupKey", lookupKey);
			}
			// 友達リストデータの作成、更新
			MotDBUtils.updateContact(this, returnUri, extras);
			
			// After an edit, the contact's current photo id is read and passed to
			// ContactPhotoLoader.deletePhoto, so the next photo lookup does not reuse the entry
			// held under that id.
			if (contactId > 0) {
			    Cursor cursor = getContentResolver().query(returnUri, null, null, null, null);
			    if (cursor != null) {
        			if (cursor.moveToFirst()) {
        			    long photoId = cursor.getLong(cursor.getColumnIndexOrThrow(Contacts.PHOTO_ID));
        			    ContactPhotoLoader.getInstance().deletePhoto(photoId);
        			}
        			cursor.close();
			    }
			}
    	} catch(Exception e){
    		e.printStackTrace();
    		// The failure message names the action, either modify or add, depending on whether a
    		// contact id was known.
    		int resid = contactId > 0 ? R.string.cmd_modify : R.string.cmd_add;
    		String message = getString(R.string.msg_failed_to_operate_contact, getString(resid));
    		bundle.putBoolean(ARG_RESULT, false);
    		bundle.putString(ARG_MESSAGE, message);
    	}
    	
    	return bundle;
    }
    
    /**
     * Turns the whole form into an ordered list of ContentProviderOperation. It only queries the
     * provider, to check whether rows exist. mode is 1 when the first non-empty raw-contact set
     * holds a positive id, 0 when there is none, and -1 for a negative id. In mode 1 data rows
     * target known raw contact ids; otherwise every data insert back-references the raw contact
     * inserted at index 0. The scan stops at the first custom-type row with an empty label.
     */
    private Bundle checkInputs(){
    	LinearLayout list;
    	int type;
    	Spinner sp_type;
    	EditText editText = null;
    	EditText labelView;
    	String label;
    	String value;
    	String message = getString(R.string.msg_register_done);
    	Error err = null;
    	Bundle bundle = new Bundle();
    	
    	/* 作業用 */
    	ArrayList<ContentProviderOperation> list1 = new ArrayList<ContentProviderOperation>();
    	// list1 is empty here, so this is 0. Index 0 of list1 is always the contact update or raw
    	// contact insert added below, and back-references point to it.
    	int rawContactControlNum = list1.size();
    	ContentProviderOperation.Builder builder;
    	
    	long rawContactId = 0l;
    	// Takes any id from the first non-empty set. For a new contact every set is empty and the
    	// id stays 0.
    	for(Set<Long> tmp : rawContactIdList){
    		if(tmp.size() > 0){
    			rawContactId = tmp.iterator().next();
    			break;
    		}
    	}
    	
    	// Example: a loaded contact with raw contact 42 gives mode 1, and a new contact with no
    	// raw contacts gives mode 0.
    	int mode = rawContactId < 0 ? -1 : rawContactId == 0 ? 0 : 1;

    	// RawContact登録
    	
    	if(mode > 0){
    		builder = ContentProviderOperation.newUpdate(Contacts.CONTENT_URI)
			    .withSelection(Contacts._ID + "=?", new String[] { String.valueOf(contactId) });
    	} else {
    		// A new contact needs an account, and the first entry of accountList owns the new raw
    		// contact.
    		if (accountList.isEmpty()) {
    			bundle.putBoolean(ARG_RESULT, false);
        		bundle.putString(ARG_MESSAGE, getString(R.string.msg_invalid_account_settings));
        		return bundle;
    		} else {
        		AccountData account = accountList.get(0);
        		builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
    	            .withValue(RawContacts.ACCOUNT_TYPE, account.getType())
    	            .withValue(RawContacts.ACCOUNT_NAME, account.getName())
    	            .withValue(ContactsContract.RawContacts.STARRED, favorite.isChecked() ? 1 : 0);
    		}
    	}
		// Both branches share this step, so the ringtone is written in the same operation as the
		// contact update or raw contact insert.
		list1.add(builder.withValue(Contacts.CUSTOM_RINGTONE,
    	                            this.ringtone != null ? this.ringtone.toString() : null)
                         .build());
        
		// ContactId指定の新規登録の場合は作成済みのContactを削除
		if(mode <= 0 && contactId > 0){
			Uri uri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
			builder = ContentProviderOperation.newDelete(uri);
			list1.add(builder.build());
		}
    	
    	// selectionArgs[0] is the contact id for every delete and existence query below. Slot 1 is
    	// overwritten with each kind's mime type before use. When contactId is 0, these selections
    	// match no rows.
    	String[] selectionArgs = { String.valueOf(contactId), "" };

    	// NAME登録
    	selectionArgs[1] = StructuredName.CONTENT_ITEM_TYPE;
    	
    	if(mode > 0){
    		// update the existing row if there is one, otherwise insert
    		Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs, null);
    		if(cursor != null && cursor.getCount() > 0){
    			builder = ContentProviderOperation.newUpdate(Data.CONTENT_URI)
    	            .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs);
    		} else {
    			// The insert uses the chosen raw contact id directly, because that raw contact
    			// already exists.
    			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
    	            .withValue(Data.RAW_CONTACT_ID, rawContactId)
    	            .withValue(Data.MIMETYPE, selectionArgs[1]);
    		}
    		if(cursor != null){
    			cursor.close();
    		}
    	} else {
    		// The RAW_CONTACT_ID value comes from the result of operation 0, the raw contact
    		// inserted earlier in the same batch.
    		builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
		        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactControlNum)
		        .withValue(Data.MIMETYPE, selectionArgs[1]);
    	}
    	// Every name part is written even when empty, so clearing a field in the form clears the
    	// stored value.
    	list1.add(builder.withValue(StructuredName.FAMILY_NAME, dispNameView[0].getText().toString())
		        .withValue(StructuredName.MIDDLE_NAME, dispNameView[1].getText().toString())
		        .withValue(StructuredName.GIVEN_NAME, dispNameView[2].getText().toString())
		        .withValue(StructuredName.PHONETIC_FAMILY_NAME, phoneticView[0].getText().toString())
		        .withValue(StructuredName.PHONETIC_MIDDLE_NAME, phoneticView[1].getText().toString())
		        .withValue(StructuredName.PHONETIC_GIVEN_NAME, phoneticView[2].getText().toString())
		        .withValue(StructuredName.PREFIX, prefixView.getText().toString())
		        .withValue(StructuredName.SUFFIX, suffixView.getText().toString())
		        .build());
    	    	
    	// PHOTO登録
    	selectionArgs[1] = Photo.CONTENT_ITEM_TYPE;
    	
    	// With no photo, every photo row of the contact is deleted instead of written.
    	if(photoData == null){
    		builder = ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs);
        	list1.add(builder.build());
    	} else {
    		if(mode > 0){
        		Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs, null);
        		if(cursor != null && cursor.getCount() > 0){
	    			builder = ContentProviderOperation.newUpdate(Data.CONTENT_URI)
	    	            .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs);
        		} else {
	    			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
		    	            .withValue(Data.RAW_CONTACT_ID, rawContactId)
				        	.withValue(Data.MIMETYPE, selectionArgs[1]);
        		}
        		if(cursor != null){
        			cursor.close();
        		}
	    	} else {
	    		builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
			        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactControlNum)
			        .withValue(Data.MIMETYPE, selectionArgs[1]);
	    	}
        	list1.add(builder.withValue(Photo.PHOTO, photoData).build());
    	}
    	
    	// メモ登録
    	selectionArgs[1] = CommonDataKinds.Note.CONTENT_ITEM_TYPE;
    	
    	// An empty note deletes the note rows; otherwise one row is updated or inserted, following
    	// the same pattern as the name.
    	if(TextUtils.isEmpty(noteView.getText().toString())){
    		builder = ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs);
    	 	list1.add(builder.build());
    	} else {
    		if(mode > 0){
        		Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs, null);
        		if(cursor != null && cursor.getCount() > 0){
	    			builder = ContentProviderOperation.newUpdate(Data.CONTENT_URI)
	    	            .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs);
        		} else {
	    			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
	    	            .withValue(Data.RAW_CONTACT_ID, rawContactId)
				        .withValue(Data.MIMETYPE, selectionArgs[1]);
        		}
        		if(cursor != null){
        			cursor.close();
        		}
	    	} else {
	    		builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
	    	        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactControlNum)
	    	        .withValue(Data.MIMETYPE, selectionArgs[1]);
	    	}
	    	list1.add(builder.withValue(CommonDataKinds.Note.NOTE, noteView.getText().toString()).build());
    	}
    	
    	// Group登録
    	selectionArgs[1] = GroupMembership.CONTENT_ITEM_TYPE;
    	
		// Group memberships are rewritten from scratch: all of them are deleted for the contact,
		// then one row is inserted per pair of raw contact and group under the same account index.
		// Example: account 0 with raw contacts {10, 11} and groups {3} yields two inserts.
		builder = ContentProviderOperation.newDelete(Data.CONTENT_URI)
		    .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs);
		list1.add(builder.build());

		HashSet<Long> ids;
		for(int i = 0; i < groupIdList.size(); i++){
    		ids = groupIdList.get(i);
    		if(ids.size() > 0){
    			Set<Long> rawContactIds = rawContactIdList.get(i);
    			if(rawContactIds.size() > 0){
    				for(long j : rawContactIds){
    					for(long id: ids){
			 				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
			 			        .withValue(Data.MIMETYPE, selectionArgs[1])
			 			        .withValue(GroupMembership.GROUP_ROW_ID, id)
			 			        .withValue(Data.RAW_CONTACT_ID, j);
			 				list1.add(builder.build());
			 			}
    				}
    			} else {
		 			for(long id: ids){
		 				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
					        .withValue(Data.MIMETYPE, selectionArgs[1])
					        .withValue(GroupMembership.GROUP_ROW_ID, id)
					        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactControlNum);
		 				list1.add(builder.build());
		 			}
    			}
    		}
		}
		
    	// 電話登録
		selectionArgs[1] = Phone.CONTENT_ITEM_TYPE;
    	
		list = phoneList;
    	// Every later kind follows the same delete-then-insert pattern. Rows with an empty value
    	// are skipped, and a non-empty value with type 0 and no label stops the scan and records
    	// the label field for focusing.
    	builder = ContentProviderOperation.newDelete(Data.CONTENT_URI)
		    .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs);
		list1.add(builder.build());
		for(int i = 0; i < list.getChildCount(); i++){
			View child = list.getChildAt(i);
			sp_type = (Spinner)child.findViewById(R.id.type);
			type = sp_type.getSelectedItemPosition();
			labelView = ((EditText)child.findViewById(R.id.label));
			label = labelView.getText().toString();
			value = ((EditText)child.findViewById(R.id.value)).getText().toString();
			if(!TextUtils.isEmpty(value)){
				if(type == 0 && TextUtils.isEmpty(label)){
					err = Error.EMPTY_LABEL;
					editText = labelView;
					break;
				}
				
				LabeledText labeledValue = new ContactData.Phone(type, label, value);
				// In mode 1, each number is inserted once for every raw contact of every account.
				// A contact joined from two raw contacts therefore gets the number in both.
				if(mode > 0){
    				for(Set<Long> rawContactIds : rawContactIdList){
    					for(long rawContactId2 : rawContactIds){
			 				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
			 			        .withValue(Data.MIMETYPE, selectionArgs[1])
			        	        .withValue(Phone.TYPE, labeledValue.getType())
			        	        .withValue(Phone.LABEL, labeledValue.getLabel())
			        	        .withValue(Phone.NUMBER, labeledValue.getValue())
			 			        .withValue(Data.RAW_CONTACT_ID, rawContactId2);
			        	    list1.add(builder.build());
    					}
    				}
    			} else {
					// For a new contact, one insert is attached to the raw contact created at
					// index 0.
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				        .withValue(Data.MIMETYPE, selectionArgs[1])
        	        	.withValue(Phone.TYPE, labeledValue.getType())
        	        	.withValue(Phone.LABEL, labeledValue.getLabel())
        	        	.withValue(Phone.NUMBER, labeledValue.getValue())
        	        	.withValueBackReference(Data.RAW_CONTACT_ID, rawContactControlNum);
    				list1.add(builder.build());
    			}
        	}
        }
        // EMAIL登録
        if(err == null){
            // Each later kind runs only if no earlier kind produced an error, so the first error
            // found decides the message and focus.
            selectionArgs[1] = Email.CONTENT_ITEM_TYPE;
        	
            list = emailList;
        	builder = ContentProviderOperation.newDelete(Data.CONTENT_URI)
			    .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs);
        	list1.add(builder.build());
        	for(int i = 0; i < list.getChildCount(); i++){
    			View child = list.getChildAt(i);
    			sp_type = (Spinner)child.findViewById(R.id.type);
    			type = sp_type.getSelectedItemPosition();
    			labelView = ((EditText)child.findViewById(R.id.label));
    			label = labelView.getText().toString();
    			value = ((EditText)child.findViewById(R.id.value)).getText().toString();
    			if(!TextUtils.isEmpty(value)){
    				if(type == 0 && TextUtils.isEmpty(label)){
    					err = Error.EMPTY_LABEL;
    					editText = labelView;
    					break;
    				}
    				
    				LabeledText labeledValue = new ContactData.Email(type, label, value);
    				if(mode > 0){
        				for(Set<Long> rawContactIds : rawContactIdList){
        					for(long rawContactId2 : rawContactIds){
    			 				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
    			 			        .withValue(Data.MIMETYPE, selectionArgs[1])
    			        	        .withValue(Email.TYPE, labeledValue.getType())
    			        	        .withValue(Email.LABEL, labeledValue.getLabel())
    			        	        .withValue(Email.DATA, labeledValue.getValue())
    			 			        .withValue(Data.RAW_CONTACT_ID, rawContactId2);
    			        	    list1.add(builder.build());
        					}
        				}
					} else {
						builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
        	    	        .withValue(Data.MIMETYPE, selectionArgs[1])
    	        	        .withValue(Email.TYPE, labeledValue.getType())
    	        	        .withValue(Email.LABEL, labeledValue.getLabel())
    	        	        .withValue(Email.DATA, labeledValue.getValue())
    	        	        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactControlNum);
        				list1.add(builder.build());
					}
            	}
            }
    	}

        // POSTAL登録
        if(err == null){
            selectionArgs[1] = StructuredPostal.CONTENT_ITEM_TYPE;
        	
            list = postalList;
        	builder = ContentProviderOperation.newDelete(Data.CONTENT_URI)
			    .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs);
        	list1.add(builder.build());
        	for(int i = 0; i < list.getChildCount(); i++){
    			View child = list.getChildAt(i);
    			sp_type = (Spinner)child.findViewById(R.id.type);
    			type = sp_type.getSelectedItemPosition();
    			labelView = ((EditText)child.findViewById(R.id.label));
    			label = labelView.getText().toString();
    			// Postal and organization rows have no single value field, so the label check
    			// applies to every row, including one left entirely blank.
    			if(type == 0 && TextUtils.isEmpty(label)){
    				err = Error.EMPTY_LABEL;
    				editText = labelView;
    				break;
    			}
    				
    			ContactData.StructuredPostal s = new ContactData.StructuredPostal(type, label, null);
    			
    			if(mode > 0){
    				for(Set<Long> rawContactIds : rawContactIdList){
    					for(long rawContactId2 : rawContactIds){
				 			ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				 			    .withValue(Data.MIMETYPE, selectionArgs[1])
				        	    .withValue(StructuredPostal.TYPE, s.getType())
				        	    .withValue(StructuredPostal.LABEL, s.getLabel())
				 			    .withValue(Data.RAW_CONTACT_ID, rawContactId2);
						
							// saveFlg keeps a row whose parts are all empty out of the batch. The
							// delete above has already removed the stored rows, so that entry
							// disappears.
							boolean saveFlg = false;
							
							value = ((EditText)child.findViewById(R.id.postcode)).getText().toString();
							if(!TextUtils.isEmpty(value)){
								saveFlg = true;
								b.withValue(StructuredPostal.POSTCODE, value);
							}
							value = ((EditText)child.findViewById(R.id.country)).getText().toString();
							if(!TextUtils.isEmpty(value)){
								saveFlg = true;
								b.withValue(StructuredPostal.COUNTRY, value);
							}
							value = ((EditText)child.findViewById(R.id.region)).getText().toString();
							if(!TextUtils.isEmpty(value)){
								saveFlg = true;
								b.withValue(StructuredPostal.REGION, value);
							}
							value = ((EditText)child.findViewById(R.id.city)).getText().toString();
							if(!TextUtils.isEmpty(value)){
								saveFlg = true;
								b.withValue(StructuredPostal.CITY, value);
							}
							value = ((EditText)child.findViewById(R.id.street)).getText().toString();
							if(!TextUtils.isEmpty(value)){
								saveFlg = true;
								b.withValue(StructuredPostal.STREET, value);
							}
							value = ((EditText)child.findViewById(R.id.neighborhood)).getText().toString();
							if(!TextUtils.isEmpty(value)){
								saveFlg = true;
								b.withValue(StructuredPostal.NEIGHBORHOOD, value);
							}
							value = ((EditText)child.findViewById(R.id.postbox)).getText().toString();
							if(!TextUtils.isEmpty(value)){
								saveFlg = true;
								b.withValue(StructuredPostal.POBOX, value);
							}
							if(saveFlg){
					        	list1.add(b.build());
		        	    	}
    					}
    				}
    			} else {
    				ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI)
    			        .withValue(Data.MIMETYPE, selectionArgs[1])
    	        	    .withValue(StructuredPostal.TYPE, s.getType())
    	        	    .withValue(StructuredPostal.LABEL, s.getLabel())
    			        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactControlNum);
	    			
        	    	boolean saveFlg = false;
        	    	
    	        	value = ((EditText)child.findViewById(R.id.postcode)).getText().toString();
    				if(!TextUtils.isEmpty(value)){
    					saveFlg = true;
    					b.withValue(StructuredPostal.POSTCODE, value);
    	        	}
    				value = ((EditText)child.findViewById(R.id.country)).getText().toString();
    				if(!TextUtils.isEmpty(value)){
    					saveFlg = true;
    					b.withValue(StructuredPostal.COUNTRY, value);
    	        	}
    				value = ((EditText)child.findViewById(R.id.region)).getText().toString();
    				if(!TextUtils.isEmpty(value)){
    					saveFlg = true;
    					b.withValue(StructuredPostal.REGION, value);
    	        	}
    				value = ((EditText)child.findViewById(R.id.city)).getText().toString();
    				if(!TextUtils.isEmpty(value)){
    					saveFlg = true;
    					b.withValue(StructuredPostal.CITY, value);
    	        	}
    				value = ((EditText)child.findViewById(R.id.street)).getText().toString();
    				if(!TextUtils.isEmpty(value)){
    					saveFlg = true;
    					b.withValue(StructuredPostal.STREET, value);
    	        	}
    				value = ((EditText)child.findViewById(R.id.neighborhood)).getText().toString();
    				if(!TextUtils.isEmpty(value)){
    					saveFlg = true;
    					b.withValue(StructuredPostal.NEIGHBORHOOD, value);
    	        	}
    				value = ((EditText)child.findViewById(R.id.postbox)).getText().toString();
    				if(!TextUtils.isEmpty(value)){
    					saveFlg = true;
    					b.withValue(StructuredPostal.POBOX, value);
    	        	}
    				if(saveFlg){
    	        		list1.add(b.build());
            	    }
    			}
            }
    	}
    	
    	// ORGANIZATION登録
        if(err == null){
            selectionArgs[1] = Organization.CONTENT_ITEM_TYPE;
        	
            list = organizationList;
        	builder = ContentProviderOperation.newDelete(Data.CONTENT_URI)
			    .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs);
        	list1.add(builder.build());
        	for(int i = 0; i < list.getChildCount(); i++){
    			View child = list.getChildAt(i);
    			sp_type = (Spinner)child.findViewById(R.id.type);
    			type = sp_type.getSelectedItemPosition();
    			labelView = ((EditText)child.findViewById(R.id.label));
    			label = labelView.getText().toString();
    			if(type == 0 && TextUtils.isEmpty(label)){
    				err = Error.EMPTY_LABEL;
    				editText = labelView;
    				break;
    			}
    				
    			ContactData.Organization s = new ContactData.Organization(type, label, null);
    			
    			if(mode > 0){
    				for(Set<Long> rawContactIds : rawContactIdList){
    					for(long rawContactId2 : rawContactIds){
				 			ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				 			    .withValue(Data.MIMETYPE, selectionArgs[1])
				        	    .withValue(Organization.TYPE, s.getType())
				        	    .withValue(Organization.LABEL, s.getLabel())
				 			    .withValue(Data.RAW_CONTACT_ID, rawContactId2);
						
							boolean saveFlg = false;
							
							value = ((EditText)child.findViewById(R.id.company)).getText().toString();
							if(!TextUtils.isEmpty(value)){
								saveFlg = true;
								b.withValue(Organization.COMPANY, value);
							}
							value = ((EditText)child.findViewById(R.id.phoneticName)).getText().toString();
							if(!TextUtils.isEmpty(value)){
								saveFlg = true;
								b.withValue(Organization.PHONETIC_NAME, value);
							}
							value = ((EditText)child.findViewById(R.id.department)).getText().toString();
							if(!TextUtils.isEmpty(value)){
								saveFlg = true;
								b.withValue(Organization.DEPARTMENT, value);
							}
							value = ((EditText)child.findViewById(com.amalgam.R.id.title)).getText().toString();
							if(!TextUtils.isEmpty(value)){
								saveFlg = true;
								b.withValue(Organization.TITLE, value);
							}
							value = ((EditText)child.findViewById(R.id.location)).getText().toString();
							if(!TextUtils.isEmpty(value)){
								saveFlg = true;
								b.withValue(Organization.OFFICE_LOCATION, value);
							}
							value = ((EditText)child.findViewById(R.id.jobDescription)).getText().toString();
							if(!TextUtils.isEmpty(value)){
								saveFlg = true;
								b.withValue(Organization.JOB_DESCRIPTION, value);
							}
							if(saveFlg){
					        	list1.add(b.build());
		        	    	}
    					}
    				}
    			} else {
    				ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI)
    			        .withValue(Data.MIMETYPE, selectionArgs[1])
    	        	    .withValue(Organization.TYPE, s.getType())
    	        	    .withValue(Organization.LABEL, s.getLabel())
    			        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactControlNum);
	    			
        	    	boolean saveFlg = false;
        	    	
    	        	value = ((EditText)child.findViewById(R.id.company)).getText().toString();
    				if(!TextUtils.isEmpty(value)){
    					saveFlg = true;
    					b.withValue(Organization.COMPANY, value);
    	        	}
    				value = ((EditText)child.findViewById(R.id.phoneticName)).getText().toString();
    				if(!TextUtils.isEmpty(value)){
    					saveFlg = true;
    					b.withValue(Organization.PHONETIC_NAME, value);
    	        	}
    				value = ((EditText)child.findViewById(R.id.department)).getText().toString();
    				if(!TextUtils.isEmpty(value)){
    					saveFlg = true;
    					b.withValue(Organization.DEPARTMENT, value);
    	        	}
    				value = ((EditText)child.findViewById(com.amalgam.R.id.title)).getText().toString();
    				if(!TextUtils.isEmpty(value)){
    					saveFlg = true;
    					b.withValue(Organization.TITLE, value);
    	        	}
    				value = ((EditText)child.findViewById(R.id.location)).getText().toString();
    				if(!TextUtils.isEmpty(value)){
    					saveFlg = true;
    					b.withValue(Organization.OFFICE_LOCATION, value);
    	        	}
    				value = ((EditText)child.findViewById(R.id.jobDescription)).getText().toString();
    				if(!TextUtils.isEmpty(value)){
    					saveFlg = true;
    					b.withValue(Organization.JOB_DESCRIPTION, value);
    	        	}
    				if(saveFlg){
    	        		list1.add(b.build());
            	    }
    			}
            }
    	}
    	
    	// WEBSITE登録
        if(err == null){
            selectionArgs[1] = Website.CONTENT_ITEM_TYPE;
        	
            list = websiteList;
        	builder = ContentProviderOperation.newDelete(Data.CONTENT_URI)
			    .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs);
        	list1.add(builder.build());
        	for(int i = 0; i < list.getChildCount(); i++){
    			View child = list.getChildAt(i);
    			sp_type = (Spinner)child.findViewById(R.id.type);
    			type = sp_type.getSelectedItemPosition();
    			labelView = ((EditText)child.findViewById(R.id.label));
    			label = labelView.getText().toString();
    			value = ((EditText)child.findViewById(R.id.value)).getText().toString();
    			if(!TextUtils.isEmpty(value)){
    				if(type == 0 && TextUtils.isEmpty(label)){
    					err = Error.EMPTY_LABEL;
    					editText = labelView;
    					break;
    				}
    				
    				LabeledText labeledValue = new ContactData.Website(type, label, value);
    				if(mode > 0){
        				for(Set<Long> rawContactIds : rawContactIdList){
        					for(long rawContactId2 : rawContactIds){
    			 				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
    			 			        .withValue(Data.MIMETYPE, selectionArgs[1])
    			        	        .withValue(Website.TYPE, labeledValue.getType())
    			        	        .withValue(Website.LABEL, labeledValue.getLabel())
    			        	        .withValue(Website.URL, labeledValue.getValue())
    			 			        .withValue(Data.RAW_CONTACT_ID, rawContactId2);
    			        	    list1.add(builder.build());
        					}
        				}
					} else {
						builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
        	    	        .withValue(Data.MIMETYPE, selectionArgs[1])
    	        	        .withValue(Website.TYPE, labeledValue.getType())
    	        	        .withValue(Website.LABEL, labeledValue.getLabel())
    	        	        .withValue(Website.URL, labeledValue.getValue())
    	        	        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactControlNum);
        				list1.add(builder.build());
					}
            	}
            }
    	}

    	// NICKNAME登録
        if(err == null){
            selectionArgs[1] = Nickname.CONTENT_ITEM_TYPE;
        	
            list = nicknameList;
        	builder = ContentProviderOperation.newDelete(Data.CONTENT_URI)
			    .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs);
        	list1.add(builder.build());
        	for(int i = 0; i < list.getChildCount(); i++){
    			View child = list.getChildAt(i);
    			sp_type = (Spinner)child.findViewById(R.id.type);
    			type = sp_type.getSelectedItemPosition();
    			labelView = ((EditText)child.findViewById(R.id.label));
    			label = labelView.getText().toString();
    			value = ((EditText)child.findViewById(R.id.value)).getText().toString();
    			if(!TextUtils.isEmpty(value)){
    				if(type == 0 && TextUtils.isEmpty(label)){
    					err = Error.EMPTY_LABEL;
    					editText = labelView;
    					break;
    				}
    				
    				LabeledText labeledValue = new ContactData.Nickname(type, label, value);
    				if(mode > 0){
        				for(Set<Long> rawContactIds : rawContactIdList){
        					for(long rawContactId2 : rawContactIds){
    			 				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
    			 			        .withValue(Data.MIMETYPE, selectionArgs[1])
    			        	        .withValue(Nickname.TYPE, labeledValue.getType())
    			        	        .withValue(Nickname.LABEL, labeledValue.getLabel())
    			        	        .withValue(Nickname.NAME, labeledValue.getValue())
    			 			        .withValue(Data.RAW_CONTACT_ID, rawContactId2);
        							list1.add(builder.build());
        					}
        				}
					} else {
						builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
        	    	        .withValue(Data.MIMETYPE, selectionArgs[1])
    	        	        .withValue(Nickname.TYPE, labeledValue.getType())
    	        	        .withValue(Nickname.LABEL, labeledValue.getLabel())
    	        	        .withValue(Nickname.NAME, labeledValue.getValue())
    	        	        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactControlNum);
        				list1.add(builder.build());
					}
            	}
            }
    	}
    	
    	// IM登録
        if(err == null){
            selectionArgs[1] = Im.CONTENT_ITEM_TYPE;
        	
            list = imList;
        	builder = ContentProviderOperation.newDelete(Data.CONTENT_URI)
			    .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", selectionArgs);
            list1.add(builder.build());
        	for(int i = 0; i < list.getChildCount(); i++){
    			View child = list.getChildAt(i);
    			sp_type = (Spinner)child.findViewById(R.id.type);
    			type = sp_type.getSelectedItemPosition();
    			labelView = ((EditText)child.findViewById(R.id.label));
    			label = labelView.getText().toString();
    			value = ((EditText)child.findViewById(R.id.value)).getText().toString();
    			// the protocol spinner starts at -1 (custom)
    			int pType = ((Spinner)child.findViewById(R.id.typeP)).getSelectedItemPosition() - 1;
    			String protocolLabel = ((EditText)child.findViewById(R.id.labelP)).getText().toString();
    			// A custom protocol needs its own label as well; when it is empty, the protocol
    			// label field becomes the focus target instead.
    			if(!TextUtils.isEmpty(value)){
    				if(type == 0 && TextUtils.isEmpty(label)){
    					err = Error.EMPTY_LABEL;
    					editText = labelView;
    					break;
    				} else if(pType == Im.PROTOCOL_CUSTOM && TextUtils.isEmpty(protocolLabel)){
    					// Reuses EMPTY_LABEL, so both IM cases show the same message.
    					err = Error.EMPTY_LABEL;
    					editText = (EditText)child.findViewById(R.id.labelP);
    					break;
    				}
   				
    				LabeledText labeledValue = new ContactData.Im(type, label, value);
    				if(mode > 0){
        				for(Set<Long> rawContactIds : rawContactIdList){
        					for(long rawContactId2 : rawContactIds){
    							builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				 			    	.withValue(Data.MIMETYPE, selectionArgs[1])
				 			    	.withValue(Im.TYPE, labeledValue.getType())
				 			    	.withValue(Im.LABEL, labeledValue.getLabel())
				 			    	.withValue(Im.DATA, labeledValue.getValue())
				 			    	.withValue(Im.PROTOCOL, Integer.valueOf(pType))
				 			    	.withValue(Im.CUSTOM_PROTOCOL, protocolLabel)
							        .withValue(Data.RAW_CONTACT_ID, rawContactId2);
				        	    list1.add(builder.build());
        					}
        				}
					} else {
						builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
			 			    .withValue(Data.MIMETYPE, selectionArgs[1])
			 			    .withValue(Im.TYPE, labeledValue.getType())
			 			    .withValue(Im.LABEL, labeledValue.getLabel())
			 			    .withValue(Im.DATA, labeledValue.getValue())
			 			    .withValue(Im.PROTOCOL, Integer.valueOf(pType))
			 			    .withValue(Im.CUSTOM_PROTOCOL, protocolLabel)
					        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactControlNum);
				    	list1.add(builder.build());
					}
    			}
    		}
        }
    	
    	// The error message replaces the default done text, and the offending label field gets
    	// focus so the user lands on it.
    	if(err != null){
    		switch(err){
    		case EMPTY_LABEL:
    			message = getString(R.string.msg_label_is_empty);
    			editText.requestFocus();	
    			break;
    		}
    	}
    	bundle.putBoolean(ARG_RESULT, err == null);
    	bundle.putString(ARG_MESSAGE, message);
    	// The list is returned even after an error, but onClick applies it only when ARG_RESULT is
    	// true.
    	bundle.putSerializable(ARG_LIST, list1);
    	
    	return bundle;
    }

	/**
	 * Dispatches by view: the ringtone button, cancel, save, or else an add button whose tag is
	 * the list to grow.
	 */
	@Override
	public void onClick(View v) {
		if(v.equals(selectRingtoneBtn)){
			// The picker is given the current choice. null becomes the default URI, and the silent
			// tone is passed as null, which is how the picker marks silence.
			Uri currentRingtone = this.ringtone;
			if (currentRingtone == null) {
				currentRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			} else if (currentRingtone.equals(Utility.getSilentTone(this))) {
				currentRingtone = null;
			}
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, PhoneUtils.enableSilentTone());
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);
			startActivityForResult(intent, REQUEST_CODE_SELECT_RINGTONE);
		} else if (v.equals(cancelBtn)){
			finish();
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} else if (v.equals(saveBtn)){
    		String message = null;
    		// Save is disabled while the check and save run synchronously on this thread. It is
    		// re-enabled only when validation fails; on success the editor finishes after the
    		// toast is queued.
    		saveBtn.setEnabled(false);
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    		Bundle bundle = checkInputs();
    		if(bundle.getBoolean(ARG_RESULT)){
   				message = saveData(bundle).getString(ARG_MESSAGE);
    			finish();
    		} else {
    			saveBtn.setEnabled(true);
    			message = bundle.getString(ARG_MESSAGE);
    		}
    		if(!TextUtils.isEmpty(message)){
    			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    		}
		} else {
			// The add button's tag is its section list, and the list's tag is the Type to build.
			// Focus moves to the new row's type spinner.
			LinearLayout list = (LinearLayout)v.getTag();
			View child = createChild((Type)list.getTag());
			list.addView(child);
			child.findViewById(R.id.type).requestFocus();
		}
	}

	/**
	 * Builds the loader for each id. Any other id, or a group index outside accountList, returns
	 * null.
	 */
	@Override
	public Loader<Object> onCreateLoader(int id, final Bundle bundle) {
		MotTaskLoader<Object> loader = null;
		
		switch(id){
		case LOADER_ID_GET_ACCOUNTS:
			loader = new MotTaskLoader<Object>(this){
				@Override
				public Object loadInBackground() {
			    	final long groupId = ContactEditActivity.this.getIntent().getLongExtra("groupId", -2L);

					AccountData account = null;
			    	groupNames.clear();
					// Reads every non-deleted group, sorted by account type, account name and id,
					// to rebuild groupNames for rendering.
					Cursor c = ContactEditActivity.this.getContentResolver().query(Groups.CONTENT_URI, null, Groups.DELETED + "!=1", null, Groups.ACCOUNT_TYPE + "," + Groups.ACCOUNT_NAME + "," + Groups._ID);
					if(c != null){
						if(c.moveToFirst()){
				           	do{
				           		String systemId = c.getString(c.getColumnIndex(Groups.SYSTEM_ID));
			            		long id = c.getLong(c.getColumnIndex(Groups._ID));
			            		String name = c.getString(c.getColumnIndex(Groups.TITLE));
			            		GroupData group = new GroupData(id, name, systemId);
			            		if(group.isShowable()){
			            			groupNames.put(id, group);
			            		}
				           		// When the intent's groupId names one of these groups, that
				           		// group's account becomes the only candidate, which skips the
				           		// account choice.
				           		if(groupId == id){
				           			account = new AccountData(ContactEditActivity.this, c.getString(c.getColumnIndexOrThrow(RawContacts.ACCOUNT_TYPE)), c.getString(c.getColumnIndexOrThrow(RawContacts.ACCOUNT_NAME)));
				           		}
				           	}while(c.moveToNext());
				        }
						c.close();
					}
					List<AccountData> accountList;
					if(account != null){
						accountList = new ArrayList<AccountData>();
						accountList.add(account);
					} else {
						// Otherwise the candidates are every account that Utility.loadAccounts
						// returns.
						accountList = Utility.loadAccounts(ContactEditActivity.this);
					}
					return accountList;
				}
			};
			break;
		case LOADER_ID_LOADDATA:
			loader = new MotTaskLoader<Object>(this){
		    	@Override
				public Object loadInBackground() {
			    	groupNames.clear();
					Cursor c = ContactEditActivity.this.getContentResolver().query(Groups.CONTENT_URI, null, Groups.DELETED + "!=1", null, Groups.ACCOUNT_TYPE + "," + Groups.ACCOUNT_NAME + "," + Groups._ID);
					if(c != null){
						if(c.moveToFirst()){
				           	do{
				           		String systemId = c.getString(c.getColumnIndex(Groups.SYSTEM_ID));
			            		long id = c.getLong(c.getColumnIndex(Groups._ID));
			            		String name = c.getString(c.getColumnIndex(Groups.TITLE));
			            		GroupData group = new GroupData(id, name, systemId);
			            		if(group.isShowable()){
			            			groupNames.put(id, group);
			            		}
				           	}while(c.moveToNext());
				        }
						c.close();
					}
					
					String[] selectionArgs = { String.valueOf(contactId) };
					// Data rows are sorted by MIMETYPE then DATA1. showInfo(Cursor) depends on
					// this order to deduplicate within each kind.
					return ContactEditActivity.this.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, Data.CONTACT_ID + "=?", selectionArgs, Data.MIMETYPE + "," + Data.DATA1);
				}
			};
			break;
		case LOADER_ID_SHOW_GROUPLIST:
			// The index comes from the tapped account row. Only that account's non-deleted groups
			// are queried.
			int index = bundle.getInt(ARG_INDEX);
			if(index >= 0 && index < accountList.size()){
				AccountData account = accountList.get(index);
				String[] selectionArgs = new String[]{account.getName(), account.getType()};
				loader = new ShowGroupListLoader(this, Groups.CONTENT_URI, null, Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=? AND " + Groups.DELETED + "!=1", selectionArgs, Groups.ACCOUNT_TYPE + "," + Groups.ACCOUNT_NAME + "," + Groups._ID, index);
			}
			break;
		}
		
		return loader;
	}

	/**
	 * Runs its query in the constructor, that is inside onCreateLoader, and just returns that
	 * cursor from loadInBackground. index records which account the groups belong to, so
	 * onLoadFinished updates the right group set.
	 */
	private static class ShowGroupListLoader extends MotTaskLoader<Object>{
		private Cursor cursor;
		private int index;
		
		public ShowGroupListLoader(Context context, Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder, int index){
			super(context);
			cursor = context.getContentResolver().query(uri, projection, where, whereArgs, sortOrder);
			this.index = index;
		}
		
		@Override
		public Object loadInBackground() {
			return cursor;
		}
		
		public int getIndex(){
			return index;
		}
	}
	
	/**
	 * Handles each loader's result and then destroys that loader, so a new request always builds a
	 * fresh loader.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		AlertDialogFragment.Builder builder;
		Message msg;
		switch(loader.getId()){
		case LOADER_ID_SAVEDATA:
			if(data instanceof Bundle){
				((Bundle)data).getString(ARG_MESSAGE);
			}
			break;
			
		case LOADER_ID_GET_ACCOUNTS:
			if(!(data instanceof List<?>)){
				break;
			}
			ArrayList<AccountData> candidate = (ArrayList<AccountData>)data;
			// No account at all leads to a dialog whose click opens the contact settings and
			// closes the editor.
			if(candidate.size() <= 0){
				builder = new AlertDialogFragment.Builder();
				builder
				    .setTitle(R.string.dialog_title_no_account)
				    .setMessage(R.string.msg_no_account)
				    .setPositiveText(R.string.cmd_ok);
				msg = handler.obtainMessage(MSG_SHOW_DIALOG_FRAGMENT, DIALOG_TYPE_NO_ACCOUNT, 0, builder);
				handler.sendMessage(msg);
			} else if(candidate.size() == 1){
		    	long groupId = getIntent().getLongExtra("groupId", -2L);
	            boolean isFavorite = false;
		    	if(groupId == -3L){
		    		isFavorite = true;
		    	}
				showInfo(candidate.get(0), groupId, isFavorite);
			} else {
				String[] items = new String[candidate.size()];
				int i = 0;
				for(AccountData account : candidate){
					items[i] = account.getDisplayName();
					i++;
				}
				Bundle bundle2 = new Bundle();
				bundle2.putSerializable(ARG_LIST, candidate);
				builder = new AlertDialogFragment.Builder();
				builder
				    .setTitle(R.string.dialog_title_select_account)
				    .setItems(items)
				    .setParams(bundle2);
				msg = handler.obtainMessage(MSG_SHOW_DIALOG_FRAGMENT, DIALOG_TYPE_SELECT_ACCOUNT, 0, builder);
				handler.sendMessage(msg);
			}
			break;
		case LOADER_ID_SHOW_GROUPLIST:
			if(data instanceof Cursor){
				Cursor c = (Cursor)data;
				// Each group's check state comes from the current set for that account, so
				// reopening the dialog shows the choices already made.
				int index = ((ShowGroupListLoader)loader).getIndex();

				Set<Long> selectedGroups = groupIdList.get(index);
				ArrayList<String> nameList = new ArrayList<String>();
				ArrayList<Boolean> checks = new ArrayList<Boolean>();
				ArrayList<Long> ids = new ArrayList<Long>();
			    if(c.moveToFirst()){
		    		do{
		    			String systemId = c.getString(c.getColumnIndex(Groups.SYSTEM_ID));
			    		long groupId = c.getLong(c.getColumnIndex(Groups._ID));
		        		String name = c.getString(c.getColumnIndex(Groups.TITLE));
		        		GroupData groupData = new GroupData(groupId, name, systemId);
		        		if(groupData.isShowable()){
		        			ids.add(groupId);
			        		nameList.add(name);
			        		checks.add(selectedGroups.contains(groupId));
			    		}
		    		} while(c.moveToNext());
		    	}
		    	c.close();
		    	builder = new AlertDialogFragment.Builder();
		    	// The ids list goes into params in the same order as the names, so a clicked
		    	// position maps back to its group id.
		    	if(ids.size() > 0){
		    		boolean[] checkList = new boolean[checks.size()];
		    		for(int i = 0; i < checkList.length; i++){
		    			checkList[i] = checks.get(i);
		    		}
		    		Bundle params = new Bundle();
		    		params.putInt(ARG_INDEX, index);
		    		params.putSerializable(ARG_LIST, ids);
			        builder
			            .setTitle(R.string.contactinfo_title_group)
			            .setMultiChoiceItems(nameList.toArray(new String[]{}), checkList)
			            .setPositiveText(R.string.cmd_ok)
			            .setParams(params);
		    	} else {
			        // An account with no showable group gets a message-only dialog with no params,
			        // which onDialogClicked ignores.
			        builder
			            .setMessage(R.string.msg_no_group)
			            .setPositiveText(R.string.cmd_ok);
		    	}
		    	msg = handler.obtainMessage(MSG_SHOW_DIALOG_FRAGMENT, DIALOG_TYPE_SELECT_GROUP, 0, builder);
		    	handler.sendMessage(msg);
			}
			break;
		case LOADER_ID_LOADDATA:
			if(data instanceof Cursor){
				Cursor c = (Cursor)data;
				// A contact with no data rows falls back to its raw contacts, so the form still
				// opens.
				if(c.getCount() == 0){
					c.close();
					getIntent().getExtras();
					String[] selectionArgs = new String[] { String.valueOf(contactId) };
					c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID + "=?", selectionArgs, null);
				}
				if(c != null){
					showInfo(c);
					c.close();
				}
			}
			break;
		}
		// A kept loader would deliver its result again when the editor starts again.
		getSupportLoaderManager().destroyLoader(loader.getId());
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}
	
	/**
	 * Handles each dialog by tag. button is either a DialogInterface button constant or the
	 * position of a clicked list item, and isChecked applies only to multi-choice items.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onDialogClicked(String tag, Bundle params, int button, boolean isChecked) {
		Intent intent;
		if(DIALOG_NO_ACCOUNT.equals(tag)){
			// The settings screen is opened on the contact settings fragment, and the editor
			// closes because it cannot continue without an account.
			Intent intent2 = DranoRelApp.getShowSettingsIntent();
			intent2.putExtra(":android:show_fragment", ContactSettings.class.getName());
			startActivity(intent2);
			finish();
		} else if(DIALOG_SELECT_INSERT_OR_EDIT.equals(tag)){
			// Position 0 restarts this editor with the same intent as a plain insert. Position 1
			// picks an existing contact, whose result comes back through
			// REQUEST_CODE_SELECT_CONTACT.
			intent = getIntent();
			intent.setClass(this, ContactEditActivity.class);
			switch(button){
			case 0:
				intent.setAction(Intent.ACTION_INSERT);
				startActivity(intent);
				finish();
				break;
			case 1:
				intent.setAction(Intent.ACTION_PICK);
		    	intent.setClass(this, ContactPickActivity.class);
		    	// The forward-result flag is cleared because startActivityForResult cannot be
		    	// combined with FLAG_ACTIVITY_FORWARD_RESULT.
		    	intent.setFlags(intent.getFlags() & (~Intent.FLAG_ACTIVITY_FORWARD_RESULT));
				startActivityForResult(intent, REQUEST_CODE_SELECT_CONTACT);
				break;
			}
		} else if(DIALOG_SELECT_ACCOUNT.equals(tag)){
			// The button constants are negative, so only item positions reach candidate.get.
			if ((button != DialogInterface.BUTTON_NEUTRAL) && 
				(button != DialogInterface.BUTTON_NEGATIVE) && 
				(button != DialogInterface.BUTTON_POSITIVE)) {
				List<AccountData> candidate = (List<AccountData>)params.getSerializable(ARG_LIST);
				
		    	long groupId = getIntent().getExtras() != null ? getIntent().getExtras().getLong("groupId", -2L) : -2L;
	            boolean isFavorite = false;
		    	if(groupId == -3L){
		    		isFavorite = true;
		    	}
	    		showInfo(candidate.get(button), groupId, isFavorite);
			}
		} else if(DIALOG_SELECT_GROUP.equals(tag)){
			if(params == null){
				return;
			}
			int index = params.getInt(ARG_INDEX);
			// Each item click adds or removes that group id in place, and the OK button only
			// refreshes the row text. Changes made before a cancel therefore stay in groupIdList.
			if(button != DialogInterface.BUTTON_POSITIVE){
	        	ArrayList<Long> candidate = (ArrayList<Long>)params.getSerializable(ARG_LIST);
	        	long groupId = candidate.get(button);
	        	Set<Long> ids = groupIdList.get(index);
	        	if(isChecked){
	        		ids.add(groupId);
	        	} else {
	        		ids.remove(groupId);
	        	}
			} else {
				setGroupValue(index);
			}
		} else if(DIALOG_SELECT_PHOTO.equals(tag)){
			List<SelectPhoto> candidate = (ArrayList<SelectPhoto>)params.getSerializable(ARG_LIST);
			// The clicked position maps to the choice list built by showSelectImageDialog. Gallery
			// and camera both go through CameraCropActivity, which is told which source to use
			// through the type extra.
			switch(candidate.get(button)){
			case GALLERY:
				intent = new Intent(this, CameraCropActivity.class);
				intent.putExtra("type", "gallery");
				startActivityForResult(intent, REQUEST_CODE_GET_IMG_IN_GALLERY);
				break;
			case CAMERA:
				intent = new Intent(this, CameraCropActivity.class);
				intent.putExtra("type", "camera");
				startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
				break;
			case CLEAR:
				setPhoto(null);
				break;
			}
		}
	}

	@Override
	public void onDialogCancelled(String tag, Bundle params) {
		// Cancelling the photo or group dialog only closes that dialog; cancelling any other
		// dialog closes the editor.
		if(DIALOG_SELECT_PHOTO.equals(tag) || DIALOG_SELECT_GROUP.equals(tag)){
			return;
		}
		finish();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
