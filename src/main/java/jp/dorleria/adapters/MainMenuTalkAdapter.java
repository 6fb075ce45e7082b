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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.dorleria.MainMenuActivity;
import jp.dorleria.WallActivity;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.localdb.TalkHistory;
import jp.dorleria.popupmenu.UserCellMenu;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;

/**
 * Each row wraps a TalkHistory. The user or group it points at is read from the local database by
 * target id on every bind and click, never cached in the row.
 */
public class MainMenuTalkAdapter extends ArrayAdapter<Object> implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private Context context;
	private LayoutInflater inflater;
	private String TAG = "MainMenuTalkAdapter";
	private final List<Object> mItems;
	private int mAccType;

	public void setAccountType(int accountType) {
		mAccType = accountType;
	}

	private static int resourceId = R.layout.main_talkmenu_item;

	public MainMenuTalkAdapter(Context context, List<Object> activitiesInfo) {
		super(context, resourceId, activitiesInfo);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = activitiesInfo;
	}

	private static class ViewHolder {
		private View rlImageView;
		private ImageView ivAvatar;
		private ProgressBar pbLoadingAvatar;
		private TextView tvName;
		private TextView tvTime;
		private TextView tvNewMessageCount;
		private TextView tvAbout;
		private View llInfo;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		if (convertView == null) {
			view = inflater.inflate(resourceId, parent, false);

			holder = new ViewHolder();
			holder.rlImageView = (View) view.findViewById(R.id.rlImageView);
			holder.ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
			holder.pbLoadingAvatar = (ProgressBar) view.findViewById(R.id.pbLoadingAvatar);
			holder.tvName = (TextView) view.findViewById(R.id.tvName);
			holder.tvTime = (TextView) view.findViewById(R.id.tvTime);
			holder.llInfo = (View) view.findViewById(R.id.llInfo);
			holder.tvNewMessageCount = (TextView) view.findViewById(R.id.tvNewMessageCount);
			holder.tvAbout = (TextView) view.findViewById(R.id.tvAbout);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		Object item = mItems.get(position);

		if (item instanceof ListContent) {
			view.setBackgroundResource(R.drawable.selector_list_item);

			setViewContants(holder, view, (ListContent) item, position);
		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
		Object item = mItems.get(position);
		clickListContent(item, position);
	}

	private void clickListContent(Object item, int position) {
		if (item instanceof ListContent) {
			ListContent listItem = (ListContent) item;

			// null check for mTalkHistory
			if (!(listItem.mTalkHistory instanceof TalkHistory))
				return;
			TalkHistory talkHistory = (TalkHistory) listItem.mTalkHistory;

			Intent intent = null;
			int requestCode = 0;
			switch (listItem.mContentType) {
			case CONTACT:
			case ADMINISTRATOR:
				User user = DorleriaDBUtils.getUser(mAccType, talkHistory.getTargetId());
				if (user != null) {
					DranoRelApp.getUsersManagement().setToUser(mAccType, user);
					DranoRelApp.getUsersManagement().setToGroup(mAccType, null);
					intent = new Intent(context, WallActivity.class);
					intent.putExtra("to_user_id", talkHistory.getTargetId());
					requestCode = 5;
				}
				break;
			
			case INFO_GROUP:
			case SUBSCRIBED_GROUP:
				Group group = DorleriaDBUtils.getGroupById(mAccType, talkHistory.getTargetId());
				// Groups flagged deleted are treated like missing ones: no wall opens and the row
				// shows no name or avatar.
				if (group != null && !group.isDeleted()) {
					if (context instanceof Activity) {
						DorleriaUtils.openGroupWall((Activity) context, mAccType, group);
					}
					// openGroupWall starts the screen itself; intent stays null, so the start call
					// below does nothing for groups.
					requestCode = 4;
				}
				break;

			case ACQUAINTANCE:
				// Acquaintances open a dialog instead of an activity, so the method returns before
				// the start call.
				acquaintanceDialog(listItem);
				return;
			}

			if (intent != null && context instanceof Activity) {
				((Activity) context).startActivityForResult(intent, requestCode);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = mItems.get(position);
		if (item instanceof ListContent) {
			ListContent listItem = (ListContent) item;

			// null check for mTalkHistory
			if (!(listItem.mTalkHistory instanceof TalkHistory))
				return false;
			TalkHistory talkHistory = (TalkHistory) listItem.mTalkHistory;

			// A handled type always consumes the long press, even when the database lookup finds
			// nothing.
			switch (listItem.mContentType) {
			case CONTACT:
				User user = DorleriaDBUtils.getUser(mAccType, talkHistory.getTargetId());
				if (user != null) {
					new UserCellMenu(mAccType, context, UserCellMenu.UserType.TALK, view, user, null,
							talkHistory.getCreated()).show();
				}
				return true;
			case SUBSCRIBED_GROUP:
				Group group = DorleriaDBUtils.getGroupById(mAccType, talkHistory.getTargetId());
				if (group != null && !group.isDeleted()) {
					new UserCellMenu(mAccType, context, UserCellMenu.UserType.TALK, view, null, group,
							talkHistory.getCreated()).show();
				}
				return true;
			case ACQUAINTANCE:
				acquaintanceDialog(listItem);
				return true;
			}
		}

		return false;
	}

	/**
	 * Only rows wrapping a TalkHistory are filled; others are left with whatever the recycled view
	 * showed.
	 */
	private void setViewContants(ViewHolder holder, View view, ListContent listItem, int position) {
		if (!(listItem.mTalkHistory instanceof TalkHistory))
			return;

		TalkHistory talkHistory = (TalkHistory) listItem.mTalkHistory;

		if (talkHistory != null) {
			String userName = "";
			String photoId = "";
			int newMsgCount = 0;
			boolean messageIsEnable = false;

			switch (listItem.mContentType) {
			case ACQUAINTANCE:
			case ADMINISTRATOR:
			case CONTACT:
				User user = DorleriaDBUtils.getUser(mAccType, talkHistory.getTargetId());
				if (user != null) {
					photoId = user.getAvatarThumbFileId();
					userName = user.getName();
				}

				newMsgCount = talkHistory.getUnreadCnt();
				// True only for ACQUAINTANCE, and a true value hides the last message further
				// down.
				messageIsEnable = listItem.mContentType.equals(MainMenuAdapter.ContentType.ACQUAINTANCE);
				break;

			case INFO_GROUP:
			case SUBSCRIBED_GROUP:
				Group group = DorleriaDBUtils.getGroupById(mAccType, talkHistory.getTargetId());

				if (group != null && !group.isDeleted()) {
					photoId = group.getAvatarThumbFileId();
					userName = group.getName();
					// Requires both a logged-in user and a group owner id, since both are
					// dereferenced without a null check.
					boolean isMyGroup = group.getUserId().equals(
							DranoRelApp.getUsersManagement().getLoginUser(mAccType).getId());
					messageIsEnable = !TextUtils.isEmpty(group.getPassword()) && !isMyGroup;
				}

				newMsgCount = talkHistory.getUnreadCnt();

				break;

			default:
				break;
			}

			// The unread badge replaces the time only while online; offline, or with no unread
			// messages, the time is shown.
			if (newMsgCount > 0 && NetworkMonitor.hasNetworkConnection()) {
				holder.tvNewMessageCount.setVisibility(View.VISIBLE);
				holder.tvTime.setVisibility(View.GONE);
				holder.tvNewMessageCount.setText(String.valueOf(newMsgCount));
			} else {
				holder.tvNewMessageCount.setVisibility(View.GONE);
				holder.tvTime.setVisibility(View.VISIBLE);
			}

			// All row types, groups included, fall back to the user placeholder image.
			DorleriaUtils.displayImage(mAccType, photoId, holder.ivAvatar, holder.pbLoadingAvatar, "_small",
					R.drawable.user_stub, false);

			holder.ivAvatar.setTag(listItem);

			holder.tvName.setText(TextUtils.isEmpty(userName) ? context.getString(R.string.user_noname) : userName);

			// last message is hidden for acquaintances and for password-protected groups of other users
			String description = messageIsEnable ? null : talkHistory.getLastMessage();
			holder.tvAbout.setVisibility(View.VISIBLE);
			holder.tvAbout.setText(description);

			// Reset on every bind because only the past-year format shrinks the text to 10 and
			// recycled views keep that size.
			holder.tvTime.setTextSize(12);
			Calendar curDate = Calendar.getInstance();
			curDate.setTimeInMillis(DorleriaUtils.getCurrentDateTime());
			Calendar creDate = Calendar.getInstance();
			creDate.setTimeInMillis(talkHistory.getCreated() * 1000);
			// if current year differ from creation year
			SimpleDateFormat formatter;
			if (curDate.get(Calendar.YEAR) == creDate.get(Calendar.YEAR))
				if (curDate.get(Calendar.DAY_OF_YEAR) == creDate.get(Calendar.DAY_OF_YEAR)) {
					formatter = new SimpleDateFormat("kk:mm");
				} else
					formatter = new SimpleDateFormat("MM/dd");
			else {
				formatter = new SimpleDateFormat("yyyy/MM/dd");
				holder.tvTime.setTextSize(10);
			}

			String timeStr = formatter.format(new Date(talkHistory.getCreated() * 1000));
			holder.tvTime.setText(timeStr);
		}
	}

	public static class ListContent {
		private MainMenuAdapter.ContentType mContentType;
		private Object mTalkHistory;

		public Object getTalkHistory() {
			return mTalkHistory;
		}

		public ListContent(Object talkHistory, MainMenuAdapter.ContentType type) {
			mContentType = type;
			mTalkHistory = talkHistory;
		}
	}

	/**
	 * Only a MainMenuActivity host can show the dialog; with any other context, or an unknown
	 * user, nothing happens.
	 */
	private void acquaintanceDialog(ListContent listItem) {
		if (context instanceof MainMenuActivity && listItem != null && listItem.mTalkHistory instanceof TalkHistory) {
			TalkHistory talkHistory = (TalkHistory) listItem.mTalkHistory;
			User user = DorleriaDBUtils.getUser(mAccType, talkHistory.getTargetId());

			if (user != null) {
				((MainMenuActivity) context).createAcquaintanceDialog(user, context);
			}
		}
	}
}
