/*
 * Loads contact photo bitmaps off the calling thread and shows them in ImageViews through one
 * shared instance. displayPhoto records which photo id each view last asked for, then either
 * serves the in-memory cache at once or submits a LoadPhotoWorker to a five-thread pool. The
 * worker reads the photo blob through the content resolver, decodes and caches it, and posts a
 * DispPhotoWorker back through the Handler. Both workers compare their id with the view's current
 * binding, so a view rebound to another contact meanwhile keeps its newer photo.
 */
package jp.alrinor.worker;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;

public class ContactPhotoLoader {

	/**
	 * Weak keys let views dropped elsewhere fall out of the map; the map is synchronized because
	 * pool threads read it while the caller writes it.
	 */
	private Map<ImageView, Long> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, Long>());
	private ExecutorService executorService;
	private Handler mHandler;
	private final MemoryCache memoryCache = new MemoryCache();

	/**
	 * Constructor
	 */
	private ContactPhotoLoader() {
		// A no-argument Handler binds to the looper of the constructing thread, so the posted
		// display work runs on whichever thread first calls getInstance.
		mHandler = new Handler();
		executorService = Executors.newFixedThreadPool(5);
	}

	private static ContactPhotoLoader instance = null;
	public static ContactPhotoLoader getInstance() {
		if (instance == null) instance = new ContactPhotoLoader();
		return instance;
	}

	/**
	 * メモリ内キャッシュをクリアする
	 */
	public void clearCache() {
		memoryCache.clear();
	}

	/**
	 * 指定写真IDの写真キャッシュを削除する
	 * @param photoId 対象となる写真ID
	 */
	public void deletePhoto(long photoId) {
		memoryCache.remove(photoId);
	}

	/**
	 * ロード待ち中のpending images map と、 image view を紐付ける
	 * @param photoId
	 * @param thumbUri
	 * @param imageView 画像を表示する ImageView
	 * @param stubId 画像が無いときに代わりに表示するリソースID
	 */
	public void displayPhoto(long photoId, String thumbUri, ImageView imageView, ProgressBar progressBar, int stubId) {

		// ロード待ち中のpending images map と、 image view を紐付ける
		imageViews.put(imageView, photoId);
		// Clears the old bitmap so a reused view does not show the previous contact's photo while
		// the new one loads.
		imageView.setImageBitmap(null);

		// A cached entry can still yield null; then the stub resource is shown, or nothing when
		// stubId is not positive.
		if (memoryCache.isCached(photoId)) {
			Bitmap bmap = memoryCache.get(photoId);
			if (bmap != null) {
				imageView.setImageBitmap(bmap);
			} else {
				if (stubId > 0)  imageView.setImageResource(stubId);
				else             imageView.setImageBitmap(null);
			}
			if (progressBar != null) progressBar.setVisibility(View.GONE);
		}
		else {
			// まだロードされてなければバックグラウンドで実行
			DataHolder holder = new DataHolder(photoId, thumbUri, imageView, progressBar, stubId);
			executorService.submit(new LoadPhotoWorker(holder));
		}
	}

	/**
	 * Reports reuse only when the view is bound to a different id; if the binding was removed by
	 * cancelDisplayPhotoFor, tagId is null and the result is false. Example: a view is bound to 5
	 * and then to 9, so the worker for 5 sees tag 9 and returns true.
	 */
	private boolean isImageViewReUsed(DataHolder pi) {
		boolean reUsed = false;
		Long tagId = imageViews.get(pi.mImageView);
		if (tagId != null) {
			if (pi.mPhotoId != tagId) reUsed = true;
		}
		return reUsed;
	}

	/**
	 * 写真の表示をキャンセルする
	 * @param imageView
	 */
	public void cancelDisplayPhotoFor(ImageView imageView) {
		// Removing the binding does not stop a submitted worker; isImageViewReUsed then returns
		// false for that view.
		if (imageViews.containsKey(imageView)) imageViews.remove(imageView);
	}

	/**
	 * 取得した写真をイメージビューに表示する処理のrunnable
	 */
	private class DispPhotoWorker implements Runnable {
		private Bitmap mBitmap;
		private DataHolder mData;
		public DispPhotoWorker(Bitmap bm, DataHolder data) {
			mBitmap = bm;
			mData   = data;
		}
		@Override
		public void run() {
			// The progress bar is hidden before the reuse check, so it disappears even when the
			// bitmap is discarded.
			if (mData.mPbLoading != null) mData.mPbLoading.setVisibility(View.GONE);
			if (isImageViewReUsed(mData)) return;
			if (mBitmap != null) {
				mData.mImageView.setImageBitmap(mBitmap);
			} else {
				if (mData.stubId > 0)  mData.mImageView.setImageResource(mData.stubId);
				else                   mData.mImageView.setImageBitmap(null);
			}
		}
	}

	/**
	 * イメージビューに設定する写真をロードする処理のrunnable
	 */
	private class LoadPhotoWorker implements Runnable {

		private DataHolder mData;
		public LoadPhotoWorker(DataHolder data) {
			mData = data;
		}

		@Override
		public void run() {
			// A non-positive id means the contact has no photo, so the stub is posted without a
			// query or a cache entry.
			if (mData.mPhotoId <= 0) {
				// 写真登録されていない連絡先は初めから代替画像を表示
				mHandler.post(new DispPhotoWorker(null, mData));
				return;
			}
			if (isImageViewReUsed(mData)) return;
			if (mData.mPbLoading != null) {
				// ローディング中ステータスにする
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mData.mPbLoading.setVisibility(View.VISIBLE);
					}
				});
			}

			// Bitmap を取得してキャッシュに保存する
			Bitmap mBitmap = getBitmap(mData);
			// The result is stored even when null.
			memoryCache.put(mData.mPhotoId, mBitmap);

			// 取得した写真をイメージビューに表示する
			DispPhotoWorker disp = new DispPhotoWorker(mBitmap, mData);
			mHandler.post(disp);
		}

		/**
		 * thumb_uri 又は photo_id のレコードから画像取得
		 * @param data 写真ロード用のデータ
		 * @return 写真取得ができない場合は null
		 */
		private Bitmap getBitmap(DataHolder data) {
			// Without READ_CONTACTS permission the method gives null, and the stub is shown.
			if (!PermissionUtils.isGranted(Manifest.permission.READ_CONTACTS)) return null;

			long   photo_id  = data.mPhotoId;
			String thumb_uri = data.mThumbUri;

			try {
				if (photo_id <= 0) return null;
				Context cn = DranoRelApp.getInstance();

				Cursor c = null;
				String[] proj = new String[] {
					Data.DATA15	// Photo BLOB
				};
				// thumb_uri が無い場合は photo_id をもとに取得
				if (TextUtils.isEmpty(thumb_uri)) {
					String select = Data._ID + "=?";
					String[] where  = new String[] { String.valueOf(photo_id) };
					c = cn.getContentResolver().query(Data.CONTENT_URI,
						proj, select, where, null
					);
				} else {
					if (!TextUtils.isEmpty(thumb_uri)) {
						c = cn.getContentResolver().query(
							Uri.parse(thumb_uri), proj, null, null, null
						);
					}
				}
				// 連絡先登録に存在する写真BLOBを取得する
				byte[] photo = null;
				if (c != null) {
					try {
						// Column 0 is the single projected column, DATA15, read from the first row
						// only.
						if (c.moveToFirst()) photo = c.getBlob(0);
					} finally {
						c.close();
					}
				}
				// 取得した写真データからBitmap生成して返す
				if (photo != null) {
					return BitmapFactory.decodeByteArray(photo, 0, photo.length);
				}
			} catch (Throwable t) {
				t.printStackTrace();
				// On OutOfMemoryError the whole cache is cleared to release its bitmaps; any other
				// failure just gives null.
				if (t instanceof OutOfMemoryError) memoryCache.clear();
			}
			return null;
		}
	}

	// ----------------------------------------------------------------

	/**
	 * 写真ロード用のデータ構造体
	 */
	private class DataHolder {
		private long mPhotoId;
		private String mThumbUri;
		private ImageView mImageView;
		private ProgressBar mPbLoading;
		private int stubId;

		public DataHolder(long photo_id, String thumb_uri, ImageView imageView, ProgressBar pbLoading, int stub_id) {
			mPhotoId = photo_id;
			mThumbUri = thumb_uri;
			mImageView = imageView;
			mPbLoading = pbLoading;
			stubId = stub_id;
		}
	}
}
