/*
 * Renders a mixed list in which String entries are category headers and ListContent entries wrap a
 * User or Group tagged with a ContentType. getView reuses recycled rows through a ViewHolder kept
 * in the row's tag, then fills the avatar, name and description for each content type. The same
 * adapter is the click and long-click listener. A click stores the chosen user or group in
 * UsersManagement for the current account type, then starts an activity for result when the
 * context is an Activity. mAccType stays 0 until setAccountType is called, and it selects the
 * account for image loading, login-user lookups and UsersManagement calls.
 */
package jp.dorleria.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import jp.dorleria.GroupEditActivity;
import jp.dorleria.GroupProfileActivity;
import jp.dorleria.MyProfileActivity;
import jp.dorleria.UsersSelectToContactActivity;
import jp.dorleria.WallActivity;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.Notification;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.management.UsersManagement;
import jp.dorleria.popupmenu.UserCellMenu;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class MainMenuAdapter extends ArrayAdapter<Object> implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private Context context;
	private LayoutInflater inflater;
	private String TAG = "MainMenuAdapter";
	/**
	 * The same list handed to ArrayAdapter, so reading it by position here matches the rows the
	 * superclass counts.
	 */
	private final List<Object> mItems;
	private final List<Notification> mUserNotifications;
	private final List<Notification> mGroupNotifications;
	private int mAccType;
	/**
	 * When true, header rows keep their add button hidden; it is read only when a header row is
	 * bound.
	 */
	private Boolean isEasyMode;
	
	/**
	 * Result of checkAddBtn; it decides whether a header shows the add button and what clicking
	 * that header opens.
	 */
	private enum AddBtnType {NONE, MYCONTACT, GROUP};
	/**
	 * Chooses how a ListContent row is drawn and what a click opens; PROFILE, CONTACT and
	 * ADMINISTRATOR expect a User, while the group types expect a Group.
	 */
	public enum ContentType {PROFILE, SUBSCRIBED_GROUP, INVITED_GROUP, CONTACT, ACQUAINTANCE, INFO_GROUP, ADMINISTRATOR};
	
	public void setAccountType(int accountType){
		mAccType = accountType;
	}
	
	private static int resourceId = R.layout.main_menu_item;
	
	public MainMenuAdapter(Context context, List<Object> activitiesInfo, List<Notification> userNotifications, List<Notification> groupNotifications) {
		super(context, resourceId, activitiesInfo);
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = activitiesInfo;
		mUserNotifications = userNotifications;
		mGroupNotifications = groupNotifications;
		isEasyMode = false;
	}
	
	/**
	 * Caches the child views looked up once per inflated row, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		private View rlImageView;
		private ImageView ivAvatar;
		private ProgressBar pbLoadingAvatar;
		private TextView tvName;
		private TextView tvAdd;
		private TextView tvNewMessageCount;
		private TextView tvAbout;
		private View llInfo;
		private ImageView ivInvitedGroup;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		// A null convertView means no recycled row is available, so a new one is inflated without
		// attaching it; the list attaches it itself.
		if(convertView == null) {
			view = inflater.inflate(resourceId, parent, false);

			holder = new ViewHolder();
			holder.rlImageView = (View) view.findViewById(R.id.rlImageView);
			holder.ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
			holder.pbLoadingAvatar = (ProgressBar) view.findViewById(R.id.pbLoadingAvatar);
			holder.tvName = (TextView) view.findViewById(R.id.tvName);
			holder.tvAdd = (TextView) view.findViewById(R.id.tvAdd);
			holder.tvAdd.setVisibility(View.GONE);
			holder.llInfo = (View) view.findViewById(R.id.llInfo);
			holder.tvNewMessageCount = (TextView) view.findViewById(R.id.tvNewMessageCount);
			holder.ivInvitedGroup = (ImageView) view.findViewById(R.id.ivInvitedGroup);
			holder.tvAbout = (TextView) view.findViewById(R.id.tvAbout);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		Object item = mItems.get(position);
		
		// Reset on every bind because a recycled row may still show the add button or invited icon
		// from a header or invited group drawn earlier.
		holder.tvAdd.setVisibility(View.GONE);
		holder.ivInvitedGroup.setVisibility(View.GONE);
		
		if(item instanceof ListContent) {
			view.setBackgroundResource(R.drawable.selector_list_item);

			holder.rlImageView.setVisibility(View.VISIBLE);
			holder.llInfo.setVisibility(View.VISIBLE);
			holder.tvNewMessageCount.setVisibility(View.GONE);
			holder.tvAbout.setVisibility(View.VISIBLE);

			ListContent listItem = (ListContent)item;
			
			switch (listItem.mContentType) {
			case PROFILE:
			case CONTACT:
			case ADMINISTRATOR: {
				// The cast relies on the content-type rule: these three types must wrap a User.
				User user = (User) listItem.mObject;
				if (user != null) {
					String photoId = user.getAvatarThumbFileId();
					DorleriaUtils.displayImage(mAccType, photoId, holder.ivAvatar, holder.pbLoadingAvatar, "_small",
							R.drawable.user_stub, false);

					holder.ivAvatar.setTag(listItem);

					// For PROFILE the current login user's name wins over the wrapped user's, and
					// the wrapped name is used if no login user exists; an empty result shows the
					// user_noname string.
					User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
					String userName = loginUser != null && listItem.mContentType == ContentType.PROFILE ? loginUser
							.getName() : user.getName();
					holder.tvName.setText(TextUtils.isEmpty(userName) ? context.getString(R.string.user_noname)
							: userName);
					
					String description = user.getAbout();
					if (!TextUtils.isEmpty(description)) {
						holder.tvAbout.setVisibility(View.VISIBLE);
						holder.tvAbout.setText(user.getAbout());
					} else {
						holder.tvAbout.setVisibility(View.GONE);
					}
					
					if (listItem.mContentType == ContentType.PROFILE)
						holder.tvNewMessageCount.setVisibility(View.GONE);

				}

				break;
			}

			case INVITED_GROUP:
			case SUBSCRIBED_GROUP:
			case INFO_GROUP: {
				Group group = (Group) listItem.mObject;

				if (group != null) {
					String photoId = group.getAvatarThumbFileId();
					DorleriaUtils.displayImage(mAccType, photoId, holder.ivAvatar, holder.pbLoadingAvatar, "_small",
							R.drawable.group_stub, false);

					holder.ivAvatar.setTag(listItem);

					holder.tvName.setText(group.getName());
					String description = group.getDescription();
					if (!TextUtils.isEmpty(description)) {
						holder.tvAbout.setVisibility(View.VISIBLE);
						holder.tvAbout.setText(description);
					} else {
						holder.tvAbout.setVisibility(View.GONE);
					}
					
					// Only invited groups show the invited marker; subscribed and info groups keep
					// it hidden from the reset above.
					if (listItem.mContentType == ContentType.INVITED_GROUP) {
						holder.ivInvitedGroup.setVisibility(View.VISIBLE);
						holder.tvNewMessageCount.setVisibility(View.GONE);
					}
				}

				break;
			}

			default:
				break;
			}
		} else if (item instanceof String) {
			// Header rows hide the avatar and info areas and show only the title text.
			view.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_category_title));
			holder.rlImageView.setVisibility(View.GONE);
			holder.llInfo.setVisibility(View.GONE);
			holder.tvNewMessageCount.setVisibility(View.GONE);
			holder.tvName.setText((String)item);
			if (checkAddBtn(item) != AddBtnType.NONE) {
				if (!isEasyMode)
					holder.tvAdd.setVisibility(View.VISIBLE);
			}
		}
		
		return view;
	}
	
	/**
	 * Compares only the text before the first "(" in the header with the same prefix of the
	 * MY_CONTACTS and SUBSCRIBED_AND_INVITED_GROUPS strings, so a trailing count does not matter.
	 * For example, "Contacts (3)" and a resource "Contacts (5)" both cut to "Contacts " and give
	 * MYCONTACT. A header with no "(" or one starting with "(" gives NONE. Both resource strings
	 * must contain "(", or the substring call throws.
	 */
	private AddBtnType checkAddBtn(Object item){
		String itemStr = item.toString();
		String myContacts;
		String myGroups;
		if(itemStr.indexOf("(") > 0){
			itemStr = itemStr.substring(0,itemStr.indexOf("("));
			myContacts = context.getString(R.string.MY_CONTACTS);
			myGroups = context.getString(R.string.SUBSCRIBED_AND_INVITED_GROUPS);
			myContacts = myContacts.substring(0,myContacts.indexOf("("));
			myGroups = myGroups.substring(0,myGroups.indexOf("("));
			if( myContacts.equals(itemStr)){
				return AddBtnType.MYCONTACT;
			}else if(myGroups.equals(itemStr)){
				return AddBtnType.GROUP;	
			}
		}
		return AddBtnType.NONE;
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
		Object item = mItems.get(position);
		clickListContent(item);
		clickAddContent(item);
	}
	
	/**
	 * Request code 1 opens contact selection and 2 opens group editing. Both branches read the
	 * login user's id, so a login user must exist for the account type when a matching header is
	 * clicked.
	 */
	private void clickAddContent(Object item){
		Intent intent = null;
		int requestCode = 0;
		UsersManagement usersManagement = DranoRelApp.getUsersManagement();
		User loginUser = usersManagement.getLoginUser(mAccType);
		if(checkAddBtn(item) == AddBtnType.MYCONTACT){
			intent = new Intent(context,UsersSelectToContactActivity.class);
			intent.putExtra("user_id",loginUser.getId());
			requestCode = 1;
		}else if(checkAddBtn(item) == AddBtnType.GROUP) {
			// Clears both shared targets and passes null ids, so the edit screen starts with no
			// preselected user or group.
			usersManagement.setToGroup(mAccType, null);
			usersManagement.setToUser(mAccType, null);
			intent = new Intent(context,GroupEditActivity.class);
			intent.putExtra("user_id",loginUser.getId());
			intent.putExtra("to_user_id", (String) null);
			intent.putExtra("to_group_id", (String) null);
			requestCode = 2;
		}
		
		if (intent != null && context instanceof Activity) {
			((Activity)context).startActivityForResult(intent, requestCode);
		}
	}
	
	/**
	 * Request codes: 3 for own profile, 5 for a contact's wall, 4 for a group profile. An
	 * INFO_GROUP opens through DorleriaUtils.openGroupWall and leaves intent null, so nothing more
	 * is started below.
	 */
	private void clickListContent(Object item){
		if(item instanceof ListContent) {
			ListContent listItem = (ListContent)item;

			User user = null;
			Group group = null;

			if(listItem.mObject instanceof User) {
				user = (User)listItem.mObject;
			}

			if(listItem.mObject instanceof Group) {
				group = (Group)listItem.mObject;
			}

			Intent intent = null;
			int requestCode = 0;
			switch (listItem.mContentType) {
			case PROFILE:
				intent = new Intent(context, MyProfileActivity.class);
				requestCode = 3;
				break;

			case CONTACT:
			case ADMINISTRATOR:
				if (user != null) {
					// Sets the target user and clears the target group, so the shared state names
					// exactly one target before the wall opens.
					DranoRelApp.getUsersManagement().setToUser(mAccType, user);
					DranoRelApp.getUsersManagement().setToGroup(mAccType, null);
					intent = new Intent(context, WallActivity.class);
					intent.putExtra("to_user_id", user.getId());
					requestCode = 5;
				}
				break;
			case INVITED_GROUP:
			case SUBSCRIBED_GROUP:
				if (group != null) {
					// The group case mirrors the contact case: target user cleared, target group
					// set.
					DranoRelApp.getUsersManagement().setToUser(mAccType, null);
					DranoRelApp.getUsersManagement().setToGroup(mAccType, group);
					intent = new Intent(context, GroupProfileActivity.class);
					intent.putExtra("to_group_id", group.getId());
					requestCode = 4;
				}
				break;
			case INFO_GROUP:
				if (group != null && context instanceof Activity) {
					DorleriaUtils.openGroupWall((Activity) context, mAccType, group);
					requestCode = 4;
				}
				break;
			}

			if (intent != null && context instanceof Activity) {
				((Activity)context).startActivityForResult(intent, requestCode);
			}
		}
	}
	

	/**
	 * Only CONTACT rows consume the long press, and a menu appears only when the row holds a user.
	 * All other rows return false, leaving the event unconsumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = mItems.get(position);
		if (item instanceof ListContent) {
			ListContent listItem = (ListContent) item;
			
			switch (listItem.mContentType) {
			case CONTACT:
				User user = (User) listItem.mObject;
				if (user != null) {
					new UserCellMenu(mAccType, context, UserCellMenu.UserType.CONTACT, view, user).show();
				}
				return true;
			
			case INFO_GROUP:
				Group group = (Group) listItem.mObject;
				return false;
				
			}
		}
		
		return false;
	}
	
	/**
	 * Pairs a wrapped User or Group with its ContentType. The outer class reads the private fields
	 * directly, which a nested class allows.
	 */
	public static class ListContent {
		private ContentType mContentType;
		private Object mObject;

		public ListContent(Object object, ContentType type) {
			mContentType = type;
			mObject = object;
		}
	}
	
	/**
	 * Takes effect the next time header rows are bound in getView.
	 */
	public void setEasyMode(Boolean mode){
		isEasyMode = mode;
	}
}
