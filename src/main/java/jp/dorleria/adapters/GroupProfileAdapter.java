/*
 * Backs a list that mixes String section headers with UserInGroup member rows, drawing headers as
 * plain coloured title rows and members with avatar, name and about text. Rows are recycled
 * through a ViewHolder stored as the view tag. A long press on a member row opens a UserCellMenu
 * popup whose kind is chosen by showDeleteBtn and by the login user's contacts. Group, owner and
 * login user all come from the context, which must be a GroupProfileActivity for any menu to
 * appear, and from the account type set through setAccountType.
 */
package jp.dorleria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import jp.dorleria.GroupProfileActivity;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.Notification;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.popupmenu.UserCellMenu;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class GroupProfileAdapter extends ArrayAdapter<Object> implements AdapterView.OnItemLongClickListener {

	public enum GroupType {
		SUBSCRIBED,
		INVITED
	}
	
	private String TAG = GroupProfileAdapter.class.getSimpleName();
	
	/**
	 * Each entry is either a String header or a UserInGroup; other types are left unbound in
	 * getView and ignored on long press.
	 */
	private final List<Object> mItems;
	private final List<Notification> mUserNotifications;
	
	private LayoutInflater inflater;
	private static int resourceId = R.layout.user_item;
	private Context context;
	
	/**
	 * Stays 0 until setAccountType is called, and is used for image loading and for looking up the
	 * login user.
	 */
	private int mAccType;
	
	public static class UserInGroup {
		
		private User mUser;

		// subscribed or invited
		private GroupType mGroupType;
		
		public UserInGroup(User user, GroupType groupType) {
			this.mUser = user;
			this.mGroupType = groupType;
		}
	}
	
	public GroupProfileAdapter(Context context, List<Object> objects, List<Notification> notifications) {
		
		super(context, resourceId, objects);

		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = objects;
		this.mUserNotifications = notifications;
	}
	
	public void setAccountType(int accType) {
		this.mAccType = accType;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final ViewHolder viewHolder;
		if (rowView == null) {
			// Newly inflated rows start with the loading spinner shown and the indicator area
			// hidden; recycled rows keep both as they were.
			rowView = inflater.inflate(resourceId, null);
			viewHolder = new ViewHolder();
			
			viewHolder.rlImageView = (RelativeLayout) 	rowView.findViewById(R.id.rlImage);
			viewHolder.ivUserImage = (ImageView) 		rowView.findViewById(R.id.ivUserImage);
			viewHolder.tvName = (TextView) 				rowView.findViewById(R.id.tvUser);
			viewHolder.tvAbout = (TextView) 			rowView.findViewById(R.id.tvAbout);
			viewHolder.pbLoading = (ProgressBar) 		rowView.findViewById(R.id.pbLoadingForImage);
			viewHolder.pbLoading.setVisibility(View.VISIBLE);
			
			
			// Hide user indicators in this adapter
			View llIndicators = rowView.findViewById(R.id.llUserIndicators);
			llIndicators.setVisibility(View.GONE);
			
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		
        // Set data to view
        Object object = mItems.get(position);
        
        // Both branches set the visibility of the image and about views, because a recycled view
        // may last have been a header row with them hidden, or a member row with them shown.
        if (object instanceof UserInGroup) {

        	// Get user data
        	User user = ((UserInGroup) object).mUser;
        	
    		// Set background
    		rowView.setBackgroundResource(R.drawable.selector_list_item);
    		
    		// Show image and about views
    		viewHolder.rlImageView	.setVisibility(View.VISIBLE);
    		viewHolder.tvAbout	.setVisibility(View.VISIBLE);
    		
    		DorleriaUtils.displayImage	(mAccType, user.getAvatarThumbFileId(), 	viewHolder.ivUserImage,  viewHolder.pbLoading, "_small", R.drawable.user_stub, false);
            viewHolder.tvName 			.setText(user.getName());
            viewHolder.tvAbout			.setText(user.getAbout());
        	
        } else if (object instanceof String) {
        	
        	rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.bg_category_title));
        	
        	// Hide unnecessary views
        	viewHolder.rlImageView	.setVisibility(View.GONE);
        	viewHolder.tvAbout		.setVisibility(View.GONE);
        	
        	viewHolder.tvName 		.setText((String) object);
        }
        
		return rowView;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, final int position, long id) {
		
		User user = null;
		// Returning true consumes the long press; it is true only when a popup was shown.
		boolean selectableListView = false;

		Object object = mItems.get(position);
		
		if (object instanceof UserInGroup) {
			
			UserInGroup userInGroup = (UserInGroup) object;
        	user = userInGroup.mUser;
        	
        	Group group = null;
        	if (context instanceof GroupProfileActivity) {
		    	group = ((GroupProfileActivity) context).getGroup();
        	}
        	
        	// Without a group from the activity, no menu is shown for any row.
        	if (null != group) {
        		if (showDeleteBtn(userInGroup)) {
        			
		    		// Show user cell menu for the selected user
		    		UserCellMenu.UserType userType = userInGroup.mGroupType == GroupType.INVITED ?
		    				UserCellMenu.UserType.INVITED_USER :
		    				
		    				UserCellMenu.UserType.SUBSCRIBED_USER;
		    		
		    		final UserCellMenu popup = new UserCellMenu(mAccType, context, userType, view, user, group);
		    		popup.show();
	        	
        			selectableListView = true;
        			
        		} else {
        			
        			// Get user object logged in
        			User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
        			// No contact offer for the login user's own row, nor for users already in the
        			// login user's contacts.
        			if (!loginUser.getId().equals(user.getId())) {

        				if (!loginUser.getContactIds().contains(user.getId())) {
		        			// Offer adding the selected user to contacts
		        			UserCellMenu.UserType userType = UserCellMenu.UserType.ADD_CONTACT;
		        			final UserCellMenu popup = new UserCellMenu(mAccType, context, userType, view, user, group);
		        			popup.show();
		        			selectableListView = true;
		        			
        				}
        			}
        		}
        	}
        	
		}
		
		return selectableListView;
	}
	
	/**
	 * Checks run in order, for example: the owner's row gives false, the login user's own row
	 * gives false, any other row gives true when the login user owns the group, and otherwise only
	 * an invited row whose inviter is the login user gives true.
	 */
	private boolean showDeleteBtn(UserInGroup userInGroup) {
		
		User user = userInGroup.mUser;

		User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);

		// Returns false when the context is not a GroupProfileActivity or it has no owner, so the
		// delete menu needs a known owner.
		User groupOwner = null; {
			
			if (context instanceof GroupProfileActivity) {
				GroupProfileActivity activity = (GroupProfileActivity) context;
				
				groupOwner = activity.getGroupOwner();
				
			}
			
			if (null == groupOwner) {
				return false;
			}
		}
		

		if (user.getId().equals(groupOwner.getId())) {
			// Do not show if user is group owner
			return false;
		}

		if (user.getId().equals(loginUser.getId())) {
			// Do not show if user is login user
			return false;
		}
		
		if (groupOwner.getId().equals(loginUser.getId())) {
			// Show for login user, if is group owner
			return true;
		}

		// Subscribed rows reach here only when the login user is not the owner, so they give
		// false.
		if (userInGroup.mGroupType == GroupType.INVITED) {

			Group group = null;
			if (context instanceof GroupProfileActivity) {
				GroupProfileActivity activity = (GroupProfileActivity) context;
				group = activity.getGroup();
			}

			if (null != group) {
				String inviterId = group.getInviterId(user.getId());
				if (loginUser.getId().equals(inviterId)) {
					return true;
				}
					
			}
		}
		
		return false;
	}
	
    private static class ViewHolder {
    	
    	public RelativeLayout rlImageView;
    	
    	public ImageView ivUserImage;
    	public TextView tvName, tvAbout;
    	public ProgressBar pbLoading;
    }
}
