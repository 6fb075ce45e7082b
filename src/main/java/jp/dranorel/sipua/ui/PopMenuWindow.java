/*
 * Shows a menu resource as a drop-down list in a popup window anchored to a view. The constructor
 * inflates the menu into a throwaway PopupMenu's Menu and keeps every item in mData, while
 * mShownData is the adapter's list, rebuilt from the visible items of mData on each show. The
 * setMenu* methods change the MenuItem objects in mData, so their effect appears on the next show,
 * and show calls onPrepareMenu first so a listener can apply such changes. A tap dismisses the
 * window and reports the item id only when the item is enabled.
 */
package jp.dranorel.sipua.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.sipua.R;

public class PopMenuWindow extends PopupWindow {
	private ListView mListView;
	private MenuAdapter mAdapter;
	private PopMenuListener mListener;
	private View mAnchor;
	private final List<MenuItem> mData, mShownData;
	/**
	 * Width in dp used when the constructor gets a width of 0 or less, chosen once at class load
	 * from GlobalParam.useLandscapeScreen().
	 */
	protected static final int DEFAULT_WIDTH = GlobalParam.useLandscapeScreen() ? 500 : 200;
	/**
	 * Title colours for enabled and disabled items, read once from the application's resources
	 * when the class is loaded.
	 */
	private final static int FGCOLOR_NORMAL, FGCOLOR_DISABLED;

	static {
		Resources res = DranoRelApp.getInstance().getResources();
		FGCOLOR_NORMAL = res.getColor(R.color.popmenu_fgcolor);
		FGCOLOR_DISABLED = res.getColor(R.color.popmenu_fgcolor_disabled);
	}

	public PopMenuWindow(Activity activity, int resMenuId, View anchor, int width) {
		super(activity);
		mAnchor = anchor;

		mData = new ArrayList<MenuItem>();

		// A resMenuId of 0 or less leaves the menu empty.
		if (resMenuId > 0) {
			// util to load menu
			PopupMenu tmp = new PopupMenu(activity, null);
			Menu menu = tmp.getMenu();
			MenuInflater inflater = activity.getMenuInflater();

			// load menu
			inflater.inflate(resMenuId, menu);

			// save it
			for (int i=0; i<menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				mData.add(item);
			}
		}
		
		// Starts as a copy of all items; show replaces it with only the visible ones.
		mShownData = new ArrayList<MenuItem>(mData);

		// ui
		init(activity, width);
	}

	private void init(Context context, int width) {
		// apply the popup menu theme to the list
		ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupWindowMenu);

		// create your list view here
		mListView = new ListView(ctw);
		// The adapter is given mShownData itself, so clearing and refilling that list in show,
		// followed by notifyDataSetChanged, updates the list view.
		mAdapter = new MenuAdapter(context, R.layout.cell_menulist, mShownData);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mListView.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
		));

		// set listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The window is dismissed before the callback, and also when no listener is set or
				// the item is disabled.
				dismiss();
				if (mListener == null) return;

				// invoke listener
				MenuItem item = (MenuItem) parent.getItemAtPosition(position);
				if (item.isEnabled()) mListener.onMenuClicked(item.getItemId());
			}
		});

		// set own property
		int w = width<=0 ? DEFAULT_WIDTH : width;
		// The width is given in dp and converted to pixels (the portrait default is 200 dp), while
		// the height wraps the list.
		int dw = DranoRelApp.dp2px(w);
		setWidth(dw);
		setWindowLayoutMode(dw, ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Outside touches together with focus let the window close on a tap outside it and receive
		// key events.
		setOutsideTouchable(true);
		setFocusable(true);

		// THIS IS IMPORTANT !!
		// if don't set this, the pop window can NOT disappear when clicking out of it.
		Resources res = DranoRelApp.getInstance().getResources();
		setBackgroundDrawable(new ColorDrawable(
			res.getColor(android.R.color.transparent)
		));

		// set view
		setContentView(mListView);
		
		// to response KEYCODE_MENU event
		getContentView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only a non-repeated MENU key release closes the window; the key-down returns
				// false and is left unhandled.
				if (keyCode==KeyEvent.KEYCODE_MENU && event.getRepeatCount()==0) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						dismiss();
						return true;
					}
				}
				
				return false;
			}
		});
	}

	/**
	 * Lets the listener adjust items, refreshes the visible list, then toggles, so a call while
	 * the window is showing dismisses it instead of showing it again.
	 */
	public void show() {
		if (mListener != null) mListener.onPrepareMenu();
		
		// make it up to date
		mShownData.clear();
		for (MenuItem item : mData) {
			if (item.isVisible()) mShownData.add(item);
		}
		mAdapter.notifyDataSetChanged();

		if (isShowing()) dismiss();
		else showAsDropDown(mAnchor);
	}

	public void setMenuListener(PopMenuListener callback) {
		mListener = callback;
	}

	/**
	 * Changes only the first item with this id; the change shows on the next show.
	 */
	public void setMenuVisible(int id, boolean visible) {
		for (MenuItem item : mData) {
			if (id == item.getItemId()) {
				item.setVisible(visible);
				break;
			}
		}
	}

	public void setMenuEnabled(int id, boolean enabled) {
		for (MenuItem item : mData) {
			if (id == item.getItemId()) {
				item.setEnabled(enabled);
				break;
			}
		}
	}

	/**
	 * Unlike the visibility and enabled setters, this renames every item with the id, not just the
	 * first.
	 */
	public void setMenuTitle(int id, String title) {
		for (MenuItem item : mData) {
			if (id == item.getItemId()) {
				item.setTitle(title);
			}
		}
	}

	private class MenuAdapter extends ArrayAdapter<MenuItem> {
		private LayoutInflater inflater;
		private int layoutResourceId;

		public MenuAdapter(Context context, int layout, List<MenuItem> objects) {
			super(context, layout, objects);
			inflater = LayoutInflater.from(context);
			layoutResourceId = layout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses the recycled row and its ViewHolder when one is passed in, so tvTitle is
			// looked up once per inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(layoutResourceId, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			MenuItem data = getItem(position);
			holder.setData(data);
			return convertView;
		}

		private class ViewHolder {
			private View root;
			private TextView mTvTitle;

			public ViewHolder(View view) {
				root = view;
				mTvTitle = (TextView) view.findViewById(R.id.tvTitle);
			}

			/**
			 * Disabled items stay in the list but are drawn in the disabled colour, and the item
			 * click listener drops taps on them.
			 */
			public void setData(MenuItem data) {
				mTvTitle.setText(data.getTitle());
				if (data.isEnabled()) mTvTitle.setTextColor(FGCOLOR_NORMAL);
				else mTvTitle.setTextColor(FGCOLOR_DISABLED);
			}
		}
	}

	/**
	 * onPrepareMenu is called at the start of every show, and onMenuClicked with the MenuItem id
	 * after a tap on an enabled item.
	 */
	public interface PopMenuListener {
		public void onMenuClicked(int id);
		public void onPrepareMenu();
	}
}
