/*
 * Shows the call-history entries for one tab as a list and acts on taps and long-press menu
 * choices. The constructor inflates the layout, binds an adapter to shownList, registers the
 * listeners, and then calls showLogList. showLogList fills shownList with the input entries that
 * match the tab's call types and, when enabled, the extension-number setting. It also switches
 * between the list and an empty message. A long press opens a CallHistoryCellMenu that is given
 * this view as its listener, and onSelect carries out the chosen item through the parent fragment.
 */
package jp.alrinor.callhistory;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import jp.dorleria.popupmenu.ActionItem;
import jp.dorleria.popupmenu.QuickAction;
import jp.alrinor.Utility;
import jp.alrinor.contacts.ContactEditActivity;
import jp.alrinor.contacts.ContactInfoFragment;
import jp.alrinor.data.HistoryData;
import jp.alrinor.sharedcontacts.SharedContactInfoFragment;
import jp.alrinor.ui.AlertWithCheckboxDialogFragment;
import jp.alrinor.worker.ContactPhotoLoader;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;

public class CallHistoryList extends FrameLayout
	implements QuickAction.OnMenuSelectListener {

    /**
     * Tab indices stored in tabType and passed to HistoryData.CallType.getCallTypesOnTab, which
     * returns the call-type values listed on that tab; the adapter also reads TAB_IDX_ALL for its
     * duration rule.
     */
    public static final int TAB_IDX_INCOMING = 0;	// 着信
    public static final int TAB_IDX_OUTGOING = 1;	// 発信
    public static final int TAB_IDX_ABSENCE  = 2;	// 不在着信
    public static final int TAB_IDX_ALL      = 3;	// 全て

	private ListView listView;
	private TextView emptyMsg;
	private Context mContext;
	private CallHistoryAdapter adapter;
	private int tabType;
   
	/**
	 * Filtered backing list shared by the adapter and both click listeners, so list positions
	 * index straight into it; it is final because the adapter keeps this same instance for its
	 * whole life.
	 */
	private final List<HistoryData> shownList = new ArrayList<HistoryData>();
	private Fragment parent;

	/**
	 * The fragment must be attached, because getActivity supplies the context for both the view
	 * and the inflater.
	 */
	public CallHistoryList(final Fragment activity, int _tabType, ArrayList<HistoryData> _data) {
		super(activity.getActivity());

		parent = activity;
		mContext = activity.getActivity();
		
		// create views
		View root = LayoutInflater.from(mContext).inflate(R.layout.fragment_callhistory_list, this, true);

		listView = (ListView) root.findViewById(R.id.callHistory);
		emptyMsg = (TextView) root.findViewById(R.id.emptyMsg);

		adapter = new CallHistoryAdapter(mContext,
				R.layout.callhistory_cell, shownList);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	HistoryData historyData = shownList.get(position);
        		// Numbers that Utility.isPhoneNumber rejects are ignored, so tapping such a row
        		// does nothing.
        		if(Utility.isPhoneNumber(historyData.phoneNum)) {
        			Utility.showCallDialog(activity, historyData.phoneNum, historyData.phoneTypeLabel);
        		}
            }
		});
		
		// In the BRARIRO_LITE package no long-click listener is set, so a long press has no
		// effect.
		if(!PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO_LITE)) { // Liteでは無効
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	            public boolean onItemLongClick(AdapterView<?> parent, final View view,
	                    int position, long id) {
	            	
	            	final HistoryData historyData = shownList.get(position);
	            	// The context is cast to FragmentActivity, so the host activity must be one;
	            	// passing this as the listener routes menu selections to onSelect.
	            	CallHistoryCellMenu historyCellMenu = new CallHistoryCellMenu((FragmentActivity)mContext, view, historyData, CallHistoryList.this);
	            	historyCellMenu.show();
	
	            	// Returning true consumes the long press, so the short-click handler is not
	            	// also fired for it.
	            	return true;
	            }
			});
		}

		// tabType must be set before showLogList runs, because the filter reads it to choose the
		// call types.
		this.tabType = _tabType;
		showLogList(_data);
	}
	
	/**
	 * Rebuilds shownList from scratch and keeps the input order. For example, on the outgoing tab
	 * an incoming entry is skipped. With the extension-only setting on, an outgoing entry whose
	 * number fails isLogWithExtnum is also skipped.
	 */
	private void showLogList(final List<HistoryData> histories) {
		shownList.clear();

	    // The setting is read once for each rebuild, so a change takes effect only on the next
	    // call.
	    boolean isIncludeOnlyNumber = MotSettings.TelHistory.isShowLogWithExtnumOnly();
		// Data selection
	    List<Integer> callTypes = HistoryData.CallType.getCallTypesOnTab(tabType);
		for (HistoryData value : histories) {
			if (callTypes.contains(value.callType.getValue())) {
			    if (!isIncludeOnlyNumber || MotSettings.TelHistory.isLogWithExtnum(value.getPhoneNum())) {
			        shownList.add(value);
			    }
			}
		}
		// The list was changed in place, so the adapter must be notified before the ListView lays
		// out again.
		adapter.notifyDataSetChanged();
        // With no matching entries, the list is hidden with GONE and the empty message takes its
        // place.
        if(shownList.size() > 0) {
            emptyMsg.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyMsg.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
	}

	public int getListCount() {
		return shownList.size();
	}

	/**
	 * Refreshes the view with new data; the tab filter stays the one given at construction.
	 */
	public void showHistoryList(final List<HistoryData> histories) {
		showLogList(histories);
	}
	
	
	/**
	 * items is the same list instance as shownList, so the adapter always renders the current
	 * filtered contents without being handed a copy.
	 */
	private static class CallHistoryAdapter extends ArrayAdapter<HistoryData> {
		/** row view resource id */
		private int resourceId;
		/** list items (list cache) */
		private List<HistoryData> items;
		private LayoutInflater inflater;

		public CallHistoryAdapter(Context context, int _resourceId, List<HistoryData> _items) {
			super(context, _resourceId, _items);
			
			resourceId = _resourceId;
			items = _items;
			inflater = (LayoutInflater) context.getSystemService(
					 Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
            if (null == convertView) {
                // A new row builds its ViewHolder once and stores it as the view tag; recycled
                // rows reuse that holder and skip the findViewById calls.
                convertView = inflater.inflate(resourceId, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A position outside the list or a null entry leaves the row's views untouched.
            if (position >= 0 && position < items.size()) {
                final HistoryData item = items.get(position);
                if (item != null) {
                	holder.setData(item);
                }
            }
            return convertView;
        }
		
		private static class ViewHolder {
			ImageView photo;
			ImageView ipCallIcon;
			ImageView typeIcon;
			TextView displayName;
			TextView phoneNum;
			TextView arrivalName;
			TextView answererName;
			TextView duration;
			TextView date;

			public ViewHolder(View root) {
	            photo = (ImageView) root.findViewById(R.id.photo);
	            ipCallIcon = (ImageView) root.findViewById(R.id.ipCallIcon);
	            typeIcon = (ImageView) root.findViewById(R.id.typeIcon);
				displayName = (TextView) root.findViewById(R.id.displayName);
				phoneNum = (TextView) root.findViewById(R.id.phoneNum);
				arrivalName = (TextView) root.findViewById(R.id.arrivalName);
				answererName = (TextView) root.findViewById(R.id.answererName);
				duration = (TextView) root.findViewById(R.id.duration);
				date = (TextView) root.findViewById(R.id.date);
			}

			public void setData(HistoryData historyData) {
				ipCallIcon.setVisibility(historyData.getIpIconVisibility());
				typeIcon.setImageResource(historyData.typeIconId);
                // The photo is set through the shared ContactPhotoLoader using the entry's photo
                // id and thumbnail URI.
                ContactPhotoLoader.getInstance()
                        .displayPhoto(historyData.getPhotoId(), historyData.getThumbnailUri(), photo, null, 0);
                
	            displayName.setText(historyData.dispName);
	            phoneNum.setText(historyData.getPhoneNumInfo());
	            // Both labels are built from format strings, so the row still shows the prefix
	            // text here; the visibility rules below hide it when the value is empty.
	            arrivalName.setText(DranoRelApp.getInstance().getString(R.string.call_arrival, historyData.arrivalDisplay));
	            answererName.setText(DranoRelApp.getInstance().getString(R.string.history_call_answerer, historyData.answererDisplay));
	            duration.setText(historyData.duration);
	            date.setText(historyData.startTime);
	            
	            displayName.setTextColor(historyData.fgColor);
	            duration.setTextColor(historyData.fgColor);
	            date.setTextColor(historyData.fgColor);

				// Because && binds tighter than ||, the number is hidden either when the display
				// name is non-null and equals the raw number (name "0312345678", number
				// "0312345678" gives GONE) or when the number info is empty.
				int phoneNumVisible = (historyData.dispName != null && historyData.dispName.equals(historyData.phoneNum) || TextUtils.isEmpty(historyData.getPhoneNumInfo())) ? View.GONE : View.VISIBLE;
				phoneNum.setVisibility(phoneNumVisible);

				int arrivalNameVisible = TextUtils.isEmpty(historyData.arrivalDisplay) ? View.GONE : View.VISIBLE;
				arrivalName.setVisibility(arrivalNameVisible);

				int answererNameVisible = TextUtils.isEmpty(historyData.answererDisplay) ? View.GONE : View.VISIBLE;
				answererName.setVisibility(answererNameVisible);

				// The duration becomes INVISIBLE, keeping its space in the row, when the entry's
				// call type is among the values returned for TAB_IDX_ALL; otherwise it is shown.
				int durationVisible = HistoryData.CallType.getCallTypesOnTab(TAB_IDX_ALL).contains(historyData.callType.getValue()) ? View.INVISIBLE : View.VISIBLE; 
				duration.setVisibility(durationVisible);
			}
		}
	}

	@Override
	public void onSelect(QuickAction source, ActionItem item) {
		// Only menus of type CallHistoryCellMenu are handled; the item id is turned back into a
		// MenuID with fromOrdinal.
		if(source instanceof CallHistoryCellMenu) {
			final CallHistoryCellMenu historyCellMenu = (CallHistoryCellMenu)source;
			final HistoryData historyData = historyCellMenu.getHistoryData();
			CallHistoryCellMenu.MenuID menuID = CallHistoryCellMenu.MenuID.fromOrdinal(item.getId());

			switch (menuID) {
				case CALL:
					Utility.showCallDialog(parent, historyData.phoneNum, historyData.phoneTypeLabel);
					break;
					
				case SMS:
					// Utility.showSMSDialog takes a list, so the single number is wrapped in a
					// one-element list.
					ArrayList<String> phoneNumList = new ArrayList<String>(1);
					phoneNumList.add(historyData.phoneNum);
					Utility.showSMSDialog(parent, phoneNumList);
					break;

				case MAIL:
					Utility.showEmailDialog(parent, historyCellMenu.getEmailList());
					break;

				case CLIPBOARD:
					// An empty or null number copies nothing and shows no toast.
					if (!TextUtils.isEmpty(historyData.phoneNum)) {
						ClipboardManager cm = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText(historyData.phoneNum);
						Toast.makeText(mContext, R.string.msg_copy_to_clipboard_done, Toast.LENGTH_LONG).show();
					}
					break;

				case CONTACT:
					// The contact id is read as a String for a cloud contact and as a Long for a
					// device contact, so the casts depend on which branch is taken.
					if(historyCellMenu.hasContact()) {	// cloudのContactか端末のContactかをチェックする
						if(historyCellMenu.isCloudContact()) {
							SharedContactInfoFragment details = new SharedContactInfoFragment();
		                    details.setTargetFragment(parent, 0);
		                    
							Bundle args = new Bundle();
							args.putString("contact_id", (String)historyCellMenu.getContactId());
							args.putString("bizcard_id", historyCellMenu.getBizcardId());
                            
							Utility.showFragmentToTop(parent.getActivity(), details, args);
						} else if(PermissionUtils.isGranted(Manifest.permission.READ_CONTACTS)) {
							ContactInfoFragment details = new ContactInfoFragment();
		                    details.setTargetFragment(parent, 0);
							Bundle args = new Bundle();
                            Uri contactUri = ContactsContract.Contacts.getLookupUri((Long)historyCellMenu.getContactId(), historyCellMenu.getLookupKey());
							args.putString("uri", contactUri.toString());
                            
							Utility.showFragmentToTop(parent.getActivity(), details, args);
						} else {
							// 連絡帳の読み込み権限を要求
							parent.requestPermissions(PermissionUtils.getContactRequiredPermissions(), 0);
							// When permission is missing, only the request is made with code 0,
							// and no details screen is opened in this call.
							break;
						}
					} else {
						// With no matching contact, an insert-or-edit intent is sent with the
						// number prefilled; it goes to ContactEditActivity unless the setting
						// chooses another app.
						Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

						intent.putExtra(ContactsContract.Intents.Insert.PHONE, historyData.phoneNum);
						if(!MotSettings.Contact.useOtherAppForEditContact()) {
				            // 自端末のアプリを利用して作成
				            intent.setClass(DranoRelApp.getInstance(), ContactEditActivity.class);
				        }
						parent.startActivity(intent);
					}
					break;

				case DELETE:
					// This branch only shows a confirmation dialog; the entry is passed serialized
					// under "data" and parent is set as the target fragment, and the checkbox text
					// offers removal of entries with the same number.
					final AlertWithCheckboxDialogFragment.Builder builder = new AlertWithCheckboxDialogFragment.Builder();
					Bundle args = new Bundle();			// 削除対象のLog情報
					args.putSerializable("data", historyData);
					builder.setTargetFragment(parent, 0);
					builder.setTitle(R.string.popmenu_delete);
					builder.setMessage(R.string.history_msg_deletelog);
					builder.setCheckboxMessage(DranoRelApp.getInstance().getString(R.string.history_msg_deletelog_same_number));
					builder.setPositiveText(R.string.cmd_delete);
					builder.setNegativeText(R.string.cmd_cancel);
					builder.setParams(args);

					final AlertWithCheckboxDialogFragment confirm = (AlertWithCheckboxDialogFragment) builder.create();
					// The dialog is shown through parent.getFragmentManager under the tag
					// "deleteLog".
					confirm.show(parent.getFragmentManager(), "deleteLog");
					break;

				default:
					break;
			}
		}
	}
}
