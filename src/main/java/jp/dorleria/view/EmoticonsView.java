/*
 * Shows an emoticon picker: a horizontally scrolling row of radio buttons, one per emoticon group,
 * above a grid of the selected group's emoticons. setAccountType must be called first; it creates
 * the grid adapter over the shared shownDataList, reads the groups from the local database and
 * builds the buttons. Each button's checked and unchecked icons are fetched and scaled on a
 * five-thread pool, then applied on the main thread. The selected group's emoticons load through a
 * DorleriaAsyncTask that tries an in-memory map, then the local database, then CouchDB. Tapping a
 * button reloads the grid; tapping an emoticon passes it to the hosting WallActivityListener.
 */
package jp.dorleria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.dorleria.WallActivityListener;
import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.ConnectionHandler;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Emoticon;
import jp.dorleria.couchdb.model.EmoticonGroup;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 絵文字 View
 */
public class EmoticonsView extends RelativeLayout {

	private static final String TAG = "EmoticonsView";
	/**
	 * Message code handled by mHandle; open() sends it so the group row scrolls after the view
	 * becomes visible.
	 */
	private static final int MSG_SCROLL_GROUP_VIEW = 0;
	private Context mContext;
	/**
	 * Null when the hosting Context does not implement WallActivityListener; emoticon taps are
	 * then ignored.
	 */
	private WallActivityListener mListener;
	private HorizontalScrollView mSvGroupScrollView;
	private RadioGroup mRgEmoticonGroup;
	private GridView mGvEmoticonList;
	private EmoticonAdapter mAdapter;
	private int mAccType;
	/**
	 * Index into mGroups and into the buttons of mRgEmoticonGroup, which are added in the same
	 * order; restored from MotSettings and updated on each group tap.
	 */
	private int mSelectedGroupIdx = 0;
	private List<EmoticonGroup> mGroups;
	/**
	 * Shared by reference with mAdapter, so it is cleared and refilled in place rather than
	 * replaced; the adapter sees the new contents after notifyDataSetChanged.
	 */
	private final List<Emoticon> shownDataList = new ArrayList<Emoticon>();

	private static int LAYOUT_RES_ID = R.layout.emoticon_item;
	
	public EmoticonsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		if (context instanceof WallActivityListener) {
			mListener = (WallActivityListener)context;
		}
		// Attaching with true makes the inflated layout children of this view, so the findViewById
		// calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.emoticon_view, this, true);
		mSvGroupScrollView = (HorizontalScrollView) findViewById(R.id.svGroup);
		mRgEmoticonGroup   = (RadioGroup) findViewById(R.id.rgGroupIndex);
		mGvEmoticonList    = (GridView) findViewById(R.id.gvEmoticonList);
	}

	public void setAccountType(int accType) {
		mAccType = accType;
		mAdapter = new EmoticonAdapter(mAccType, mContext, shownDataList);
		mGvEmoticonList.setAdapter(mAdapter);
		// Groups come only from the local database here; a null or empty result leaves the row and
		// grid empty.
		List<EmoticonGroup> groups = DorleriaDBUtils.getEmoticonGroups(mAccType);
		setEmoticons(groups);
	}

	private void setEmoticons(List<EmoticonGroup> groups) {
		mGroups = groups;
		mSelectedGroupIdx = MotSettings.MotCha.getLastEmoticonGroupIdx();
		// A stored index outside the current list falls back to 0, e.g. 5 when only 3 groups
		// exist.
		if (groups != null && (mSelectedGroupIdx < 0 || mSelectedGroupIdx >= groups.size())) {
			mSelectedGroupIdx = 0;
		}
		if (groups == null || groups.size() <= 0) return;
		for (int i = 0; i < groups.size(); i++) {
			RadioButton btn = new RadioButton(mContext);
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
					DranoRelApp.dp2px(70), LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			// The tag is the group's position, read back by groupClickListener to pick the group
			// and store the index.
			btn.setTag(i);
			btn.setOnClickListener(groupClickListener);
			mRgEmoticonGroup.addView(btn, params);
		}
		// Icons are queued before the grid load; both run in the background, so neither waits for
		// the other.
		loadEmoticonGroups();
		loadGroupEmoticons(groups.get(mSelectedGroupIdx));
	}

	private void loadEmoticonGroups() {
		// onDetachedFromWindow shuts the pool down, and submit on a shut-down pool is rejected, so
		// a view set up again gets a fresh pool.
		if (mExecutorService.isShutdown()) {
			mExecutorService = Executors.newFixedThreadPool(5);
		}
		// Child i of the radio group is the button made for group i; only the selected group's
		// task is told to check its button.
		for (int i = 0; i < mGroups.size(); i++) {
			boolean isActive = i == mSelectedGroupIdx;
			mExecutorService.submit(new LoadGroupIcon(mAccType,
					(RadioButton) mRgEmoticonGroup.getChildAt(i),
					mGroups.get(i), isActive));
		}
	}

	private void loadGroupEmoticons(EmoticonGroup group) {
		// Jumps the grid back to its first row before the new group's items arrive.
		mGvEmoticonList.setSelection(0);
		// LoadEmoticons supplies the list and LoadEmoticonsFinish receives either the result or
		// the failure.
		new DorleriaAsyncTask<List<Emoticon>>(new LoadEmoticons(group),
				new LoadEmoticonsFinish(), mContext, false, false).execute();
	}

	private void showGroupEmoticonList(List<Emoticon> emoticons) {
		shownDataList.clear();
		shownDataList.addAll(emoticons);
		mAdapter.notifyDataSetChanged();
	}

	private class LoadEmoticons implements Command<List<Emoticon>> {
		private EmoticonGroup mGroup;

		public LoadEmoticons(EmoticonGroup group) {
			mGroup = group;
		}

		@Override
		public List<Emoticon> execute() throws JSONException, IOException {
			// A cache hit skips both the database and the network; a cached list is never empty
			// because only non-empty results are stored below.
			List<Emoticon> emoticons = mEmoticonMap.get(mGroup);

			if (emoticons == null || emoticons.isEmpty()) {
				emoticons = DorleriaDBUtils.getGroupEmoticons(mAccType, mGroup);

				// ローカルDBに存在しない場合はCouchDBから取得を試みる
				if ((emoticons == null || emoticons.isEmpty())
						&& NetworkMonitor.hasNetworkConnection()) {
					try {
						emoticons = CouchDB.getGroupEmoticons(mAccType, mGroup);
						// 絵文字「あそう」のみ「みくも」カテゴリの絵文字も読み込む
						if ("asou".equals(mGroup.getIdentifier())) {
							List<Emoticon> mikumoEmos = CouchDB.getGroupEmoticons(
									mAccType, "mikumo");
							if (mikumoEmos != null) {
								// The primary fetch may return null, so a new list is made to hold
								// the extra group's emoticons.
								if (emoticons == null) emoticons = new ArrayList<Emoticon>();
								emoticons.addAll(mikumoEmos);
							}
						}
					} catch (DorleriaException e) {
						e.printStackTrace();
						// The error is passed on so that onResultsFail reports it.
						throw new IOException(e.getMessage());
					}
				}

				// Null or empty results are not cached, so the next selection of this group tries
				// the database and network again.
				if (emoticons != null && !emoticons.isEmpty()) {
					mEmoticonMap.put(mGroup, emoticons);
				}
			}

			return emoticons;
		}
	}

	private class LoadEmoticonsFinish implements ResultListener<List<Emoticon>> {

		@Override
		public void onResultsSucceded(List<Emoticon> emoticons) {
			// A null or empty result leaves the grid as it was, so the previous group's emoticons
			// stay visible.
			if (emoticons != null && !emoticons.isEmpty()) {
				showGroupEmoticonList(emoticons);
			}
		}

		@Override
		public void onResultsFail() {
			Log.e(TAG, "LoadEmoticons failed.");
			shownDataList.clear();
			mAdapter.notifyDataSetChanged();
			DranoRelApp.showCustomToast("Failed to get Emoticons", Toast.LENGTH_LONG);
		}
	}

	/**
	 * Runs on a pool thread, not the UI thread; it builds the button's two-state icon and touches
	 * the button only through the main-looper post at the end.
	 */
	private static class LoadGroupIcon implements Runnable {
		private final int mAccType;
		private RadioButton mBtn;
		private EmoticonGroup mGroup;
		private boolean mIsActive;

		public LoadGroupIcon(int accType, RadioButton btn, EmoticonGroup group, boolean isActive) {
			mAccType = accType;
			mBtn = btn;
			mGroup = group;
			mIsActive = isActive;
		}

		@Override
		public void run() {
			Context context = DranoRelApp.getInstance();
			// true gives the image for the checked state, false below the unchecked one; each
			// falls back from the stored bitmap to a download, then to image_stub, so a bitmap
			// exists before scaling.
			Bitmap bitmap = mGroup.getBitmap(true);
			// 画像が取得されていない場合はデフォルトの画像を設定する
			if (bitmap == null) {
				bitmap = getBitmap(mGroup.getImageUrl(true));
				if (bitmap == null) {
					bitmap = ((BitmapDrawable) context.getResources().getDrawable(
							R.drawable.image_stub)).getBitmap();
				}
			}
			float density = context.getResources().getDisplayMetrics().density;
			int actWidthDp = 70;
			int actWidth = bitmap.getWidth();
			int actHeight = bitmap.getHeight();
			float actWidthPx = actWidthDp * density;
			// One factor for both axes keeps the aspect ratio while making the image 70 dp wide;
			// e.g. at density 2.0 a 100x80 image scales by 140/100 = 1.4 to 140x112 pixels.
			float actScaleW = actWidthPx / actWidth;
			// バイトマップのサイズ変更
			Matrix matrix = new Matrix();
			matrix.postScale(actScaleW, actScaleW);
			// 新しいバイトマップ作成
			Bitmap actResizedBitmap = Bitmap.createBitmap(
					bitmap, 0, 0, actWidth, actHeight, matrix, true);

			bitmap = mGroup.getBitmap(false);
			// 画像が取得されていない場合はデフォルトの画像を設定する
			if (bitmap == null) {
				bitmap = getBitmap(mGroup.getImageUrl(false));
				if (bitmap == null) {
					bitmap = ((BitmapDrawable) context.getResources().getDrawable(
							R.drawable.image_stub)).getBitmap();
				}
			}
			int nonActWidthDp = 70;
			int nonActWidth = bitmap.getWidth();
			int nonactHeight = bitmap.getHeight();
			float nonActWidthPx = nonActWidthDp * density;
			float nonActScaleW = nonActWidthPx / nonActWidth;
			// バイトマップのサイズ変更
			matrix = new Matrix();
			matrix.postScale(nonActScaleW, nonActScaleW);
			// 新しいバイトマップ作成
			Bitmap nonActResizedBitmap = Bitmap.createBitmap(
					bitmap, 0, 0, nonActWidth, nonactHeight, matrix, true);

			BitmapDrawable actDrawable = new BitmapDrawable(context.getResources(),
					actResizedBitmap);
			BitmapDrawable nonActDrawable = new BitmapDrawable(context.getResources(),
					nonActResizedBitmap);
			final StateListDrawable drawable = new StateListDrawable();
			// The negative attribute matches whenever the state is absent, so the unchecked image
			// covers every other state; the checked entry comes first because the first matching
			// entry wins.
			drawable.addState(new int[]{android.R.attr.state_checked}, actDrawable);
			drawable.addState(new int[]{-android.R.attr.state_checked}, nonActDrawable);
			// Views may only be changed on the main thread, so the finished drawable is posted
			// there.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mBtn.setButtonDrawable(drawable);
					mBtn.setWidth(70);
					// Only the selected group's button ends up checked; every other button is set
					// unchecked.
					mBtn.setChecked(mIsActive);
				}
			});
		}

		private Bitmap getBitmap(String url) {
			// Returns null for an empty URL, for no network, or for any failure while fetching or
			// decoding, and the caller then falls back to image_stub.
			if(TextUtils.isEmpty(url)) return null;
			Bitmap bitmap = null;
			InputStream is = null;
			if (NetworkMonitor.hasNetworkConnection()) {
				try {
					is = ConnectionHandler.httpGetRequest(mAccType, url);
					// decodeStream returns null when the data cannot be decoded as an image, which
					// the caller treats like a failed download.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (DorleriaException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
			return bitmap;
		}
	}

	/**
	 * Grid adapter over shownDataList that reuses recycled item views through ViewHolder.
	 */
	private class EmoticonAdapter extends ArrayAdapter<Emoticon> {

		private LayoutInflater inflater;
		private final List<Emoticon> mItems;
		private int mAccType;
		private Context context;

		public EmoticonAdapter(int accType, Context context, List<Emoticon> items) {
			super(context, LAYOUT_RES_ID, items);
			mAccType = accType;
			this.context = context;
			this.inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItems = items;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;

			// A null view means there is no recycled row, so one is inflated and its child views
			// are looked up once and kept in its tag.
			if (view == null) {
				view = inflater.inflate(LAYOUT_RES_ID, parent, false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView)view.findViewById(R.id.ivIcon);
				holder.pbLoading = (ProgressBar)view.findViewById(R.id.pbLoading);
				holder.ivIcon.setOnClickListener(emoticonClickListener);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			Emoticon emoticon = mItems.get(position);
			// The emoticon is stored on the image view so emoticonClickListener can tell which
			// item was tapped, even after the row is recycled for another position.
			holder.ivIcon.setTag(emoticon);
			Bitmap bitmap = emoticon.getBitmap();
			if (bitmap != null) {
				holder.ivIcon.setImageBitmap(bitmap);
				holder.pbLoading.setVisibility(View.GONE);
			} else {
				// Clearing first keeps a recycled row from showing its previous emoticon while the
				// new image loads.
				holder.ivIcon.setImageBitmap(null);
				DorleriaUtils.displayImage(mAccType, emoticon.getImageUrl(), holder.ivIcon,
						holder.pbLoading, "_small", R.drawable.image_stub, true, false);
			}

			return view;
		}

		private class ViewHolder {
			private ImageView ivIcon;
			private ProgressBar pbLoading;
		}
	}

	/**
	 * Five worker threads fetch group icons; loadEmoticonGroups replaces the pool once
	 * onDetachedFromWindow has shut it down.
	 */
	private ExecutorService mExecutorService = Executors.newFixedThreadPool(5);
	/**
	 * Keyed by EmoticonGroup, so lookups depend on that class's equals and hashCode; entries are
	 * added by LoadEmoticons and never removed.
	 */
	private final Map<EmoticonGroup, List<Emoticon>> mEmoticonMap =
			new HashMap<EmoticonGroup, List<Emoticon>>();

	/**
	 * アクティブとなっている絵文字につられ、Handler で遅延を掛けrgEmoticonGroup をスクロールさせる.
	 */
	private Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SCROLL_GROUP_VIEW:
					scrollGroupView();
					break;
			}
		}
	};

	/**
	 * アクティブとなってる絵文字につられ、rgEmoticonGroup をスクロールする.
	 * 常に当アクティブとなってる絵文字が左側にあるようにする.
	 */
	public void scrollGroupView() {
		// Guards against open() running before the buttons exist, when the index would name no
		// child.
		if (mSelectedGroupIdx < mRgEmoticonGroup.getChildCount()) {
			// 選択されている絵文字のアイテムを取得し位置の数値
			int left = mRgEmoticonGroup.getChildAt(mSelectedGroupIdx).getLeft();
			int scrollY = mSvGroupScrollView.getScrollY();
			// Only the horizontal offset changes; the current vertical scroll is kept.
			mSvGroupScrollView.scrollTo(left, scrollY);
		}
	}

	private OnClickListener groupClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int idx = (Integer) v.getTag();
			mSelectedGroupIdx = idx;
			// Storing the index lets setEmoticons reopen this group the next time the view is set
			// up.
			MotSettings.MotCha.setLastEmoticonGroupIdx(idx);
			EmoticonGroup group = mGroups.get(idx);
			loadGroupEmoticons(group);
		}
	};

	private OnClickListener emoticonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Emoticon emoticon = (Emoticon) v.getTag();
			// Ignored when the host is not a WallActivityListener or the view carries no emoticon
			// tag.
			if (emoticon != null && mListener != null) {
				mListener.onEmoticonSelected(emoticon);
			}
		}
	};

	public boolean isOpened() {
		if (getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	public void open() {
		setVisibility(View.VISIBLE);
		// Sent through the handler rather than called directly, so scrollGroupView runs from the
		// message queue after this call returns.
		mHandle.sendEmptyMessage(MSG_SCROLL_GROUP_VIEW);
	}

	public void close() {
		setVisibility(View.GONE);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the pool from accepting new icon tasks, while tasks already submitted still run.
		mExecutorService.shutdown();
	}

	public void clear() {
		// Requires setAccountType to have run, since mGroups and mAdapter are set there;
		// setAccountType must run again to refill the row and grid.
		mGroups.clear();
		mRgEmoticonGroup.removeAllViews();
		shownDataList.clear();
		mAdapter.notifyDataSetChanged();
	}
}
