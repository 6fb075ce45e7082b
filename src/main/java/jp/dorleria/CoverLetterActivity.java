/*
 * Shows the fax cover letters stored in the local database as a spinner and a thumbnail grid, lets
 * the user pick one to hand back to the caller, preview its image, or refresh the list from the
 * PBX. Both widgets share one list, so a position means the same entry in each, and the spinner's
 * selection drives the grid highlight. On each start, the optional cover letter in the intent is
 * taken as the preselection, the list is read through LoadCoverLetter, and LoadCoverLetterFinish
 * rebuilds it with a "none" entry first. The download button may register the SIP lines first,
 * then runs DownloadCoverLetterList, which saves the PBX list to the database and triggers a
 * reload.
 */
package jp.dorleria;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.dorleria.extendables.DorleriaFragmentActivity;
import jp.dorleria.localdb.FaxCoverLetter;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.alrinor.Utility;
import jp.alrinor.sharedcontacts.PbxUtility;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.RegisterAgent;
import jp.dranorel.sipua.RegisterAgentAdapter;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.ui.Receiver;

import org.json.JSONException;
import org.dratevan.sip.address.NameAddress;

/**
 * 表紙一覧を表示するActivity
 */
public class CoverLetterActivity extends DorleriaFragmentActivity 
implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener{
	
	private static final String TAG = "CoverLetterActivity";
	
	/** 選択された表紙を戻り値として返す */
	public static final String EXTRA_COVERLETTER = "coverLetter";
	
	/**
	 * Backing list for both adapters; after a load, index 0 is always the placeholder "none" entry
	 * and database entries follow from index 1.
	 */
	private List<FaxCoverLetter> mCoverLetterList = new ArrayList<FaxCoverLetter>();
	private GridView mGvCoverLetterList;
	private Spinner mSpSelectCoverLetter;
	private Button mBtnSave;
	private Button mBtnCancel;
	private Button mBtnDownload;
	private ArrayAdapter<FaxCoverLetter> mSpinnerAdapter;
	private CoverLetterListAdapter mGridViewAdapter;
	/**
	 * Kept so a new preview can dismiss one still showing and the image's click handler can close
	 * it.
	 */
	private Dialog coverLetterImageDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.LightTheme);
		setContentView(R.layout.activity_coverletter);
		
		mSpSelectCoverLetter = (Spinner)findViewById(R.id.spSelectCoverLetter);
		mGvCoverLetterList = (GridView)findViewById(R.id.gvCoverLetterList);
		mBtnSave = (Button)findViewById(R.id.btnSave);
		mBtnCancel = (Button)findViewById(R.id.btnCancel);
		mBtnDownload = (Button)findViewById(R.id.btnDownload);
		
		// The spinner and grid adapters wrap the same list instance, so onItemClick can compare a
		// grid position directly with the spinner's selected position.
		mSpinnerAdapter = new ArrayAdapter<FaxCoverLetter>(this, android.R.layout.simple_spinner_item, mCoverLetterList);
		mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpSelectCoverLetter.setAdapter(mSpinnerAdapter);
		
		mGridViewAdapter = new CoverLetterListAdapter(this, mCoverLetterList);
		mGvCoverLetterList.setAdapter(mGridViewAdapter);
		
		mSpSelectCoverLetter.setOnItemSelectedListener(this);
		mGvCoverLetterList.setOnItemClickListener(this);
		mGvCoverLetterList.setOnItemLongClickListener(this);
		
		mBtnSave.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mBtnDownload.setOnClickListener(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent makes the next onStart read its preselected cover letter instead
		// of the one that first created the activity.
		setIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent i = getIntent();
		String selectedFileNo= null;
		// The extra is optional; when absent, selectedFileNo stays null, no entry matches, and the
		// placeholder at index 0 ends up selected.
		if (i.getSerializableExtra(EXTRA_COVERLETTER) != null) {
			FaxCoverLetter coverLetter = (FaxCoverLetter)i.getSerializableExtra(EXTRA_COVERLETTER);
			selectedFileNo = coverLetter.getFileNo();
		}
		loadCoverLetterListAsync(selectedFileNo);
	}
	
	/**
	 * DBから表紙リストを読み込む
	 */
	private void loadCoverLetterListAsync() {
		loadCoverLetterListAsync(null);
	}
	
	private void loadCoverLetterListAsync(String selectedFileNo) {
		// The preselected file number travels with the result listener because the selection can
		// only be applied after the list has been rebuilt.
		MotAsyncTask loader = new MotAsyncTask<>(new LoadCoverLetter(), new LoadCoverLetterFinish(selectedFileNo), this, true);
		loader.execute();
	}
	
	/**
	 * PBXから表紙情報をダウンロードする
	 */
	private void downloadCoverLetterListAsync() {
		final MotAsyncTask downloaTask = new MotAsyncTask<>(new DownloadCoverLetterList(), new DownloadCoverLetterListResult(), this, false);
		// The download starts at once only in this mode; otherwise the lines are registered first,
		// because DownloadCoverLetterList uses only a line whose registration succeeded.
		if (SipdroidEngine.isAcceptIncomingCall() && !MotSettings.Phone.usePushIncomingCall()) {
			downloaTask.execute();
		} else {
			final SipdroidEngine engine = Receiver.engine();
			
			// 登録ONの回線数をカウント
			int registerOnCnt = 0;
			for (int sipNum=1; sipNum<=4; sipNum++) {
				final UserAgent ua = engine.getUserAgent(sipNum);
				if (ua != null 
						&& ua.getUaProfile() != null
						&& ua.getUaProfile().register_on) {
					++registerOnCnt;
				}
			}
			// 登録する
			final int fRegisterOnCnt = registerOnCnt;
			// The first success starts the download, guarded by downloadStarted. Failures only
			// increment a counter: with three lines on and all three failing, the third failure
			// reaches fRegisterOnCnt and starts it anyway.
			engine.registerAsync(false, new RegisterAgentAdapter() {
				private int registeredCnt = 0;
				private boolean downloadStarted = false;
				@Override
				public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
					// Detaching from this agent stops later events on the same line from reaching
					// this listener.
					ra.removeListener(this);
					if (!downloadStarted) {
						downloadStarted = true;
						downloaTask.execute();
					}
				}
				@Override
				public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, int statusCode) {
					ra.removeListener(this);
					// 現時点では失敗しても続行する
					++registeredCnt;
					if (registeredCnt >= fRegisterOnCnt) {
						// すべての登録が完了したら処理を続行する
						downloaTask.execute();
					}
				}
			}, new ResultListener<Boolean>() {
				@Override
				public void onResultsFail(Exception e) {
					// 失敗しても続行
					downloaTask.execute();
				}
				@Override
				public void onResultsSucceded(Boolean result) { }
			});
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
		if (parent.equals(mSpSelectCoverLetter)) {
			// Scrolls the grid to the entry chosen in the spinner. The posted refresh repaints the
			// highlight, which getView reads from the spinner's selected item. The Thread is only
			// used as a Runnable and runs on this handler's thread without being started.
			mGvCoverLetterList.setSelection(position);
			new Handler().postDelayed(new Thread() {
				
				@Override
				public void run() {
					mGridViewAdapter.notifyDataSetChanged();
				}
			}, 0);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (parent.equals(mGvCoverLetterList)) {
			// A tap on an unselected tile only selects it, through the spinner and onItemSelected.
			// A tap on the already selected tile opens its preview, which the placeholder never
			// gets because its file path is empty.
			if (position == mSpSelectCoverLetter.getSelectedItemPosition()) {
				FaxCoverLetter coverLetter = mCoverLetterList.get(position);
				if (!TextUtils.isEmpty(coverLetter.getFilePath())) {
					showCoverLetterImage(coverLetter);
				}
			} else{
				mSpSelectCoverLetter.setSelection(position);
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.equals(mGvCoverLetterList)) {
			// A long press previews any tile regardless of the selection. Returning true consumes
			// the event for the grid.
			if (position >=0 && position < mCoverLetterList.size()) {
				FaxCoverLetter coverLetter = mCoverLetterList.get(position);
				if (!TextUtils.isEmpty(coverLetter.getFilePath())) {
					showCoverLetterImage(coverLetter);
				}
			}
			return true;
		}
		return false;
	}
	
	/** 
	 * 表紙画像ダイアログを表示
	 * @param coverLetter
	 */
	private void showCoverLetterImage(FaxCoverLetter coverLetter) {
		// Decodes at full resolution; a missing or unreadable file yields null and nothing is
		// shown.
		Bitmap image = getFileImage(coverLetter.getFilePath(), false);
		if (image == null) return;
		
		if (coverLetterImageDialog != null
				&& coverLetterImageDialog.isShowing()) {
			coverLetterImageDialog.dismiss();
		}
		
		coverLetterImageDialog = new Dialog(this);
		final ImageView iv = new ImageView(this);
		iv.setImageBitmap(image);
		iv.setBackgroundColor(Color.WHITE);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setAdjustViewBounds(true);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				coverLetterImageDialog.dismiss();
			}
		});
		// The title feature has to be requested before setContentView, which is why this call
		// comes first.
		coverLetterImageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		coverLetterImageDialog.setContentView(iv);
		// Sizing the window after setting content makes the dialog fill the screen, with
		// FIT_CENTER scaling the image inside it.
		coverLetterImageDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		coverLetterImageDialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mBtnSave)) {
			// Before the first load finishes the spinner is empty, getSelectedItem is null, and
			// the result is cancelled. Choosing the placeholder returns it as a normal RESULT_OK
			// entry.
			if (mSpSelectCoverLetter.getSelectedItem() instanceof FaxCoverLetter) {
				FaxCoverLetter coverLetter = (FaxCoverLetter)mSpSelectCoverLetter.getSelectedItem();
				Intent data = new Intent();
				data.putExtra(EXTRA_COVERLETTER, coverLetter);
				setResult(RESULT_OK, data);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		} else if (v.equals(mBtnCancel)) {
			setResult(RESULT_CANCELED);			
			finish();
		} else if (v.equals(mBtnDownload)) {
			downloadCoverLetterListAsync();
		}
	}
	
	/**
	 * Command run by MotAsyncTask that reads the stored cover letters from the local database.
	 */
	private class LoadCoverLetter implements Command<List<FaxCoverLetter>> {
		
		@Override
		public List<FaxCoverLetter> execute() throws JSONException, IOException {
			List<FaxCoverLetter> coverLetters = DorleriaDBUtils.getCoverLetters();
			return coverLetters;
		}
		
	}
	
	private class LoadCoverLetterFinish implements ResultListener<List<FaxCoverLetter>> {
		private String mSelectedNo;
		
		public LoadCoverLetterFinish (String selectedNo) {
			mSelectedNo = selectedNo;
		}
		
		/**
		 * Failures are ignored, so the list keeps whatever it held before.
		 */
		@Override
		public void onResultsFail(Exception e) {
		}
		
		@Override
		public void onResultsSucceded(List<FaxCoverLetter> results) {
			mCoverLetterList.clear();
			// Example: the database returns A (file no "5") and B (file no "7") with mSelectedNo
			// "7"; the list becomes [none, A, B] and selectedIdx is 2. With no match it stays 0,
			// and with duplicate numbers the last match wins.
			mCoverLetterList.add(new FaxCoverLetter("", getString(R.string.coverletter_none), ""));
			int selectedIdx = 0;
			if (results != null) {
				for (FaxCoverLetter coverLetter : results) {
					mCoverLetterList.add(coverLetter);
					if (coverLetter.getFileNo().equals(mSelectedNo)) {
						selectedIdx = mCoverLetterList.size() - 1;
					}
				}
			}
			// Both adapters are notified because they share the list. setSelection then fires
			// onItemSelected, which scrolls and re-highlights the grid.
			mSpinnerAdapter.notifyDataSetChanged();
			mGridViewAdapter.notifyDataSetChanged();
			mSpSelectCoverLetter.setSelection(selectedIdx);
		}
		
	}
	
	/**
	 * Grid adapter that renders each entry as a title, a thumbnail and a background marking the
	 * spinner's current selection.
	 */
	private class CoverLetterListAdapter extends ArrayAdapter<FaxCoverLetter> {
		private LayoutInflater inflater;
		private List<FaxCoverLetter> mFileList;
		static final private int resourceId = R.layout.coverletter_item;
		
		public CoverLetterListAdapter(Context context, List<FaxCoverLetter> objects) {
			super(context, R.layout.coverletter_item, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mFileList = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A view is inflated only when none is recycled; its child views are cached in the tag
			// so reused tiles skip findViewById.
			if (convertView == null) {
				// Inflate
				convertView = inflater.inflate(resourceId, parent, false);
				holder = new ViewHolder();
				holder.mTitle = (TextView)convertView.findViewById(R.id.tvTitle);
				holder.mImage = (ImageView)convertView.findViewById(R.id.ivIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			FaxCoverLetter coverLetter = mFileList.get(position);
			holder.mTitle.setText(coverLetter.getFileName());
			
			// The thumbnail is decoded from the file on every getView call; entries without a
			// readable image, like the placeholder, show the stub.
			Bitmap bmp = getFileImage(coverLetter.getFilePath(), true);
			if (bmp != null) {
				holder.mImage.setImageBitmap(bmp);
			} else {
				holder.mImage.setImageResource(R.drawable.image_stub);
			}
			
			// The background is cleared on unselected tiles because a recycled view may still
			// carry an earlier highlight.
			if (coverLetter.equals(mSpSelectCoverLetter.getSelectedItem())) {
				convertView.setBackgroundResource(R.drawable.rounded_rect_neutral_selector);
			} else {
				DranoRelApp.setViewBackground(convertView, null);
			}
			
			return convertView;
		}
		
		private class ViewHolder {
			private TextView mTitle;
			private ImageView mImage;
		}
	}
	
	/**
	 * 表紙画像ファイルを読み込む
	 * @param filePath
	 * @param forThumbnail サムネイル表示用か否か
	 * @return 読み込んだ画像。読み込めない場合はnull
	 */
	private Bitmap getFileImage(String filePath, boolean forThumbnail) {
		// A null or empty path returns null before any file is opened.
		if (TextUtils.isEmpty(filePath)) return null;

		InputStream is = null;
		Bitmap image = null;
		File f = new File(filePath);
		try {
			is = new FileInputStream(f);
			if (forThumbnail) {
				// The first pass reads the stream to work out a sample size for a 100dp box,
				// consuming it, so the file is reopened before the real decode. BitmapFactory then
				// decodes at roughly 1/inSampleSize of the width and height.
				float thumbnailSize = DranoRelApp.dp2px(100);
				int sampleSize = Utility.getImageSampleSize(is, thumbnailSize, thumbnailSize);
				is.close();
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				options.inJustDecodeBounds = false;
				is = new FileInputStream(f);
				image = BitmapFactory.decodeStream(is, null, options);
			} else {
				image = BitmapFactory.decodeStream(is);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes whichever stream is still open. Open and read errors are only printed,
			// leaving image null.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		
		return image;
	}
	
	/**
	 * Returns null on success, or a user-facing message when no PBX list is obtained. Errors are
	 * returned rather than thrown, so the listener can show that message.
	 */
	private class DownloadCoverLetterList implements Command<String> {
		
		@Override
		public String execute() throws JSONException, IOException {
			String coverLetterUrl = null;
			List<FaxCoverLetter> coverLetterList = null;
			
			boolean use2nd = MotSettings.Fax.isUse2ndPbx();
			
			try {
				SipdroidEngine engine = Receiver.engine();
				if(engine != null){
					String sipDomain = null;
					String httpProtocol = null;
					int httpPort = 0;
					// 一番若い回線から順にPBXを確認
					for (int sipNum=1; sipNum<=4; sipNum++) {
						if (engine.isRegisterSucceed(sipNum)
								&& (use2nd || sipNum <= 2)
								&& (!use2nd || sipNum >= 3)) {
							sipDomain = MotSettings.Phone.getServerAddr(sipNum);
							httpProtocol = MotSettings.Phone.getHttpProtocol(sipNum);
							httpPort = MotSettings.Phone.getHttpPort(sipNum);
							if (!TextUtils.isEmpty(sipDomain)) {
								break;
							}
						}
					}
					// Reaching here without a non-empty address means no qualifying line was
					// found.
					if (TextUtils.isEmpty(sipDomain)) {
						LogUtils.put("CHAT", "Can't get a registered PBX ");
						return getString(R.string.msg_failed_to_download_coverletters);
					}
					coverLetterList = PbxUtility.getCoverLetterList(httpProtocol, sipDomain, httpPort);
					// The URL is built only for the log message below; when the engine is null it
					// stays null, along with the list.
					coverLetterUrl = httpProtocol + "://" + sipDomain + ":" + httpPort;
				}
			} catch (Exception e) {
				LogUtils.put("CHAT", "failed to get coverletters: " + e);
				return getString(R.string.msg_failed_to_download_coverletters);
			}
			
			if (coverLetterList == null) {
				LogUtils.put("CHAT", "failed to get coverletters: (connection to [" + coverLetterUrl + "] stream is null).");
				return getString(R.string.msg_failed_to_download_coverletters);
			}
			
			// Only a non-null list is written to the database; the result listener then reloads
			// from it.
			DorleriaDBUtils.saveCoverLetters(coverLetterList);
			
			return null;
		}
	}
	
	private class DownloadCoverLetterListResult implements ResultListener<String> {

		@Override
		public void onResultsFail(Exception e) {
			// Any exception surfacing from the task gets the same generic failure toast.
			DranoRelApp.showCustomToast(R.string.msg_failed_to_download_coverletters, Toast.LENGTH_LONG);
		}
		

		@Override
		public void onResultsSucceded(String result) {
			// An empty result means success and reloads without a preselection, so the placeholder
			// becomes selected again; any other result is the error message from
			// DownloadCoverLetterList.
			if (TextUtils.isEmpty(result)) {
				loadCoverLetterListAsync();
			} else {
				DranoRelApp.showCustomToast(result, Toast.LENGTH_LONG);
			}
		}
	}

}
