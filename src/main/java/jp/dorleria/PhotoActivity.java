/*
 * Shows one message's image in a zoomable view and lets the user save it. The message comes from
 * the "message" extra: for a draft, getImageFileId is opened as a local file path and decoded
 * here; other images are loaded through DorleriaUtils.displayImage with the "_large" suffix.
 * Saving always uses the bitmap currently in the view. With MotSettings.USE_SAF the user picks a
 * destination through ACTION_CREATE_DOCUMENT, and onActivityResult writes the bitmap to a temp
 * file and copies it to the chosen location. Otherwise the code checks write permission, writes
 * the file to the download directory and runs the media scanner.
 */
package jp.dorleria;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.dorleria.couchdb.model.Message;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.utils.DorleriaUtils;
import jp.dorleria.view.ZoomImageView;
import jp.dranorel.FileUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * 画像表示画面
 */
public class PhotoActivity extends DorleriaActivity {
	private static final String TAG = "PhotoActivity";

	// 写真保存ボタン押下時の権限確認リクエスト用
	private static final int REQUEST_WRITE_PERMISSION = 1;

	/**
	 * 保存先ファイル取得。（取得後に写真の保存処理を継続させるリクエスト）
	 */
	private static final int REQUEST_GET_FILE_FOR_SAVE = 11;

	private ZoomImageView mIvPhotoImage;
	private Button mBtnSave;
	private ProgressBar mPbLoading;
	/**
	 * Null when the intent has no "message" extra; the save button is then hidden.
	 */
	private Message mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		Intent intent = getIntent();
		mMessage = (Message) intent.getSerializableExtra("message");
		initialization();
		onClickListeners();
		// Canceled by default, with the launching intent attached as the result data.
		setResult(Activity.RESULT_CANCELED, getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// A new intent resets the image to the stub and reloads mMessage from it.
		mIvPhotoImage.setImageResource(R.drawable.user_stub);
		mMessage = (Message) intent.getSerializableExtra("message");
		// Looks up the views again and reloads the image; the save listener stays on the button
		// and reads mMessage at click time, so it uses the new message.
		initialization();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		DorleriaUtils.hideKeyboard(this);
	}

	private void initialization() {
		TitleHeaderView header = (TitleHeaderView) findViewById(R.id.header);
		header.setLeftMenuClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mIvPhotoImage = (ZoomImageView) findViewById(R.id.ivPhotoImage);
		mBtnSave = (Button) findViewById(R.id.btnSave);
		mPbLoading = (ProgressBar) findViewById(R.id.pbLoadingForImage);
		if (mMessage != null) {
			boolean showSave = true;
			if (mMessage.isDraft()) {
				InputStream is = null;
				try {
					is = new FileInputStream(mMessage.getImageFileId());
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					mIvPhotoImage.setImageBitmap(bitmap);
					// A file that opens but does not decode gives a null bitmap, which hides the
					// save button.
					showSave = bitmap != null;
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Failed to open file", e);
					mIvPhotoImage.setImageResource(R.drawable.image_stub);
					showSave = false;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							// ignored
						}
					}
				}
			} else {
				// For non-drafts the save button stays visible whatever the load outcome; a click
				// before a bitmap is in the view returns early.
				DorleriaUtils.displayImage(mAccType, mMessage.getImageFileId(), mIvPhotoImage, mPbLoading, "_large", R.drawable.image_stub, false);
			}
			mBtnSave.setVisibility(showSave ? View.VISIBLE : View.GONE);
		} else {
			mBtnSave.setVisibility(View.GONE);
		}
	}

	private void onClickListeners() {
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SAF利用時以外はストレージへの書き込み権限を確認する
				if (MotSettings.USE_SAF || checkPermissions(
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						R.string.permission_rationale_storage_save_file,
						REQUEST_WRITE_PERMISSION)) {
					if (mMessage != null) {
						String msg = null;
						Bitmap bitmap = mIvPhotoImage.getImageBitmap();
						// Nothing is shown when no image is loaded yet.
						if (bitmap == null) {
							return;
						}
						if (MotSettings.USE_SAF) {
							// ファイル保存先の選択ダイアログを表示
							File dstFile = FileUtils.getTmpFile(FileUtils.getInnerCacheDir(), "jpg");
							Intent intent = new Intent();
							// ACTION_CREATE_DOCUMENTを利用してOSのFileActivityを起動し
							// ユーザにファイルの保存先を選択させる。
							intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							// 画像のタイプを設定する
							intent.setType("image/*");
							intent.putExtra(Intent.EXTRA_TITLE, dstFile.getName());
							startActivityForResult(intent, REQUEST_GET_FILE_FOR_SAVE);
							// Saving continues in onActivityResult under
							// REQUEST_GET_FILE_FOR_SAVE.
							return;
						} else {
							File dstFile = FileUtils.getTmpFile(
									FileUtils.getExternalDownloadDir("MotCha"),
									"jpg");
							// 画像ファイルを保存し、ギャラリーアプリからも見えるようメディアスキャナを実行
							if (DorleriaUtils.saveBitmapToFile(bitmap, dstFile)) {
								MediaScannerConnection.scanFile(PhotoActivity.this,
										new String[]{dstFile.getPath()}, new String[]{"image/jpeg"},
										null);
								// The success message includes the saved path; a failed write
								// shows the failure message instead.
								String dstPath = dstFile.getPath();
								msg = getString(R.string.msg_success_to_save_image, dstPath);
							} else {
								msg = getString(R.string.msg_failed_to_save_image);
							}
						}
						if (!TextUtils.isEmpty(msg)) {
							DranoRelApp.showCustomToast(msg, Toast.LENGTH_LONG);
						}
					}
				}
			}
		});
	}

	public void setMessageFromAsync(Message message) {
		// Replaces only the message; the shown image and the save button's visibility are not
		// refreshed.
		mMessage = message;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the zoom view's resources when the screen is destroyed.
		mIvPhotoImage.release();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A canceled picker shows no message at all.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_GET_FILE_FOR_SAVE) {
				String msg = null;
				if (data != null && data.getData() != null) {
					// Starts as the failure text and is replaced only when the copy returns a
					// non-empty path.
					msg = getString(R.string.msg_failed_to_save_image);
					Bitmap bitmap = mIvPhotoImage.getImageBitmap();
					if (bitmap != null) {
						// The bitmap goes to an external-cache temp file first, is then copied to
						// the chosen location, and the temp file is deleted whatever the outcome.
						File tmpFile = FileUtils.getTmpFile(FileUtils.getExternalCacheDir(), "jpg");
						if (DorleriaUtils.saveBitmapToFile(bitmap, tmpFile)) {
							String saveFilePath = null;
							saveFilePath = FileUtils.copyFileToExternalStorage(tmpFile, data.getData());
							msg = TextUtils.isEmpty(saveFilePath) ? msg : getString(R.string.msg_success_to_save_image, saveFilePath);
						}
						if (null != tmpFile && tmpFile.exists()) {
							tmpFile.delete();
						}
					}
				} else {
					// An OK result without a destination location gets its own create-file failure
					// message.
					msg = getString(R.string.export_msg_failed_to_create_file);
				}
				if (!TextUtils.isEmpty(msg)) {
					DranoRelApp.showCustomToast(msg, Toast.LENGTH_LONG);
				}
			}

		}
	}
}
