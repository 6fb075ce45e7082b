/*
 * Shows a PDF with MuPDF and, in the fax modes, mails the shown file to the configured SMTP
 * account so it can be sent on as a fax. checkIntent picks the display mode and the source: a
 * message's cached or downloaded file, or an intent URI. openFileUri turns that source into a
 * local path in mFilePath, copying content URIs into a temp PDF first. openDocument, loadDocument
 * and loadPage queue Worker tasks: work() makes the mDoc calls on the worker thread and run() then
 * updates the views, so mDoc, pageCount and currentPage are shared by both sides. Sending goes
 * from the send button through checkGroupIdAsync, optionally showGroupSelectDialog, to
 * sendFaxAsync.
 */
package jp.dorleria;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Link;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Quad;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;
import com.artifex.mupdf.mini.PageView;
import com.artifex.mupdf.mini.Worker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Stack;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaAsyncTask;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.dialog.HookUpAlertDialog;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.lazy.FileCache;
import jp.dorleria.localdb.FaxCoverLetter;
import jp.dorleria.uitems.SlideAnimation;
import jp.dorleria.utils.DataUtils;
import jp.dorleria.utils.DorleriaUtils;
import jp.dorleria.view.FileListDialog;
import jp.dorleria.view.MyriadProTextView;
import jp.alrinor.Utility;
import jp.dranorel.FileUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.PopMenuWindow;
import jp.dranorel.sipua.ui.TitleHeaderView;

import org.json.JSONException;

public class PDFViewerActivity extends DorleriaActivity implements PageView.PDFViewerActionListener {
	private static final String TAG = "PDFViewerActivity";

	public static final String EXTRA_DISPMODE = "dispMode";
	/**
	 * Screen layouts chosen in onResume: plain viewer, a PDF received in a chat message, or a
	 * fax-send form.
	 */
	public enum DispMode {
		PDF_VIEWER, SHOW_PDFMSG, SEND_FAX;

		/**
		 * Falls back to the first constant for any out-of-range ordinal, e.g. 7 or -1 gives 0,
		 * which is PDF_VIEWER.
		 */
		public static DispMode fromOrdinal(int ordinal) {
			DispMode[] values = DispMode.values();
			if (ordinal < 0 || ordinal >= values.length) {
				ordinal = 0;
			}
			return values[ordinal];
		}
	}
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int REQUEST_PICK_FILE          = 1;
	private static final int REQUEST_SELECT_CONTACT     = 2;
	private static final int REQUEST_SELECT_COVERLETTER = 3;
	private static final int REQUEST_GET_FILE_FOR_SAVE  = 4;
	private static final int REQUEST_OPEN_PDF           = 5;

	/**
	 * Permission request codes passed to checkPermissions; they belong to a separate numbering
	 * from the activity request codes above, so equal values do not collide.
	 */
	private static final int REQUEST_CONTACT_PERMISSION = 1;
	private static final int REQUEST_WRITE_STORAGE_PERMISSION = 2;
	private static final int REQUEST_READ_STORAGE_PERMISSION = 3;

	private AlertDialog.Builder mAlertBuilder;

	private View mRlPdfView;
	private PageView mPvPdfViewer;
	private View mNavigationBar;
	private TextView mPageNumberView;
	private SeekBar mPageSlider;
	private TextView mTvCoverLetter;
	private View mBtnField;
	private View mBtnSelectContact;
	private View mBtnSend;
	private EditText mEtSendTo;
	private TitleHeaderView mTitleHeader;
	private View mSendToField;
	private View mBtnSave;
	private View mBtnShare;

	/**
	 * Cover letter returned by CoverLetterActivity; null means none, and its file number, when
	 * set, is appended to the fax subject.
	 */
	private FaxCoverLetter mFaxCoverLetter = null;

	private DispMode mDispMode;
	
	/**
	 * Whole content read from a content URI; openDocument uses it only when mFilePath is null.
	 */
	private byte[] mBuffer;
	/**
	 * Set when the activity was opened to view a file rather than a message. It hides the share
	 * button in onResume and lets onPageViewSizeChanged open the document once the view has a
	 * size.
	 */
	private boolean calledForOpenFile = false;

	private String mMimeType;
	private String mFileName;
	/**
	 * Local path of the shown file; it is the source for rendering, the fax attachment, saving and
	 * sharing.
	 */
	private String mFilePath;
	/**
	 * Group tag put into the fax subject, taken from a message's target group or picked in
	 * checkGroupIdAsync; when empty the sender's user id is used instead.
	 */
	private String mGroupId;

	private FileCache fileCache;

	/**
	 * Written and read inside worker tasks; null after a failed load.
	 */
	private Document mDoc;
	private int pageCount;
	private int currentPage;
	/**
	 * Zoom reported by the page view; it is reset to 1 whenever the view size changes.
	 */
	private float pageZoom;
	protected boolean isReflowable;
	/**
	 * True fits the whole page into the canvas, false fits only its width.
	 */
	private boolean fitPage = true;

	/**
	 * Reflow layout size in points (pixels scaled by 72 / displayDPI) and font size in points,
	 * used only for reflowable documents.
	 */
	private float layoutW, layoutH, layoutEm;
	private int canvasW, canvasH;
	private float displayDPI;
	/**
	 * True once opening has started; until then a tap on the empty area opens the file chooser.
	 */
	private boolean hasLoaded;
	/**
	 * Set by goBackward so the page view knows the move was backward; cleared after each page
	 * draw.
	 */
	private boolean wentBack;
	/**
	 * Pages left through gotoPage, popped by onBackPressed to return to them.
	 */
	private Stack<Integer> history;

	private FileListDialog fileListDialog = null;

	protected Worker worker;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the keyboard closed at start even though the fax-number field can take focus.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mDispMode = DispMode.PDF_VIEWER;

		fileCache = new FileCache();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen density used in onPageViewSizeChanged to turn view pixels into layout points.
		displayDPI = metrics.densityDpi;

		history = new Stack<Integer>();

		// The worker must be running before checkIntent below can queue document tasks.
		worker = new Worker(this);
		worker.start();


		setContentView(R.layout.activity_pdfviewer);
		mRlPdfView = findViewById(R.id.rlPDFView);
		mPvPdfViewer = (PageView) findViewById(R.id.pdfView);
		mPvPdfViewer.setActionListener(this);
		mNavigationBar = findViewById(R.id.navigationBar);
		mPageNumberView = (TextView) findViewById(R.id.pageNumber);
		mPageSlider = (SeekBar) findViewById(R.id.pageSlider);
		mTvCoverLetter = (TextView) findViewById(R.id.tvCoverLetter);
		mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
		mSendToField = findViewById(R.id.rlSendToField);
		mEtSendTo = (EditText) findViewById(R.id.etFaxSendTo);
		mBtnSelectContact = findViewById(R.id.btnSelectContact);
		mBtnSend = findViewById(R.id.btnSend);
		mBtnField = findViewById(R.id.llBtnField);
		mBtnSave = findViewById(R.id.btnSave);
		mBtnShare = findViewById(R.id.btnshare);
		mAlertBuilder = new AlertDialog.Builder(this);

		// Label reads the setup prefix followed by the "none" text until a cover letter is chosen.
		StringBuilder strCoverLetter = new StringBuilder()
			.append(getString(R.string.coverletter_setup))
			.append(getString(R.string.coverletter_none))
			;
		mTvCoverLetter.setText(strCoverLetter.toString());

		mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PDFViewerActivity.this.finish();
			}
		});

		mTitleHeader.createPopupMenu(this, R.menu.activity_pdfviewer, new PopMenuWindow.PopMenuListener() {
			@Override
			public void onPrepareMenu() {
			}

			@Override
			public void onMenuClicked(int popItemId) {
				if (popItemId == R.id.menu_select_file) {
					showPDFSelectDialog();
				}
			}
		});
		mRlPdfView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a document has loaded, taps on this area are ignored; the menu still
				// offers file selection.
				if (!hasLoaded) {
					showPDFSelectDialog();
				}
			}
		});
		mEtSendTo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME actions arrive with a null event, so only a hardware Enter key-down triggers
				// a send here.
				if (event == null) {
					return false;
				}
				// If triggered by an enter key, this is the event; otherwise, this is null.
				if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
					// Going through the button reuses its file and recipient checks.
					mBtnSend.performClick();
					return true;
				}
				return false;
			}
		});
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strSendTo = mEtSendTo.getText().toString();
				String errMsg = null;

				// Checks in order: a file must be loaded and still exist on disk, then the
				// recipient must be non-empty; only the first failing check's message is shown.
				if (TextUtils.isEmpty(mFilePath) || !(new File(mFilePath)).exists()) {
					errMsg = getString(R.string.msg_no_file_selected);
				} else if (TextUtils.isEmpty(strSendTo)) {
					errMsg = getString(R.string.value_is_empty, getString(R.string.faxSendTo));
				}

				if (TextUtils.isEmpty(errMsg)) {
					checkGroupIdAsync();
				} else {
					new HookUpAlertDialog(PDFViewerActivity.this).show(errMsg);
				}
			}
		});
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFile();
			}
		});
		mBtnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// show dlg for menu
				CharSequence[] items = { getString(R.string.share_sendfile), getString(R.string.share_openfile), };
				AlertDialog.Builder builder = (new AlertDialog.Builder(PDFViewerActivity.this))
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 sends the file to another app; the other item opens it in a
							// viewer.
							if (which == 0) {
								shareFile(Intent.ACTION_SEND);
							} else {
								shareFile(Intent.ACTION_VIEW);
							}
						}
					})
					;
				builder.setCancelable(true);
				builder.show();
			}
		});
		mBtnSelectContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectContact();
			}
		});
		mTvCoverLetter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), CoverLetterActivity.class);
				// Passes the current cover letter (possibly null) so the editor starts from it;
				// the result comes back under REQUEST_SELECT_COVERLETTER.
				intent.putExtra("coverLetter", mFaxCoverLetter);
				startActivityForResult(intent, REQUEST_SELECT_COVERLETTER);
			}
		});

		mPageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Reset to -1 at each touch and set only by a drag, and gotoPage rejects -1, so a tap
			// without moving doesn't change the page.
			public int newProgress = -1;

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					newProgress = progress;
					// Only the label follows the drag, shown 1-based; the page itself changes when
					// the touch ends.
					mPageNumberView.setText((progress + 1) + " / " + pageCount);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				newProgress = -1;
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				gotoPage(newProgress);
			}
		});

		checkIntent(getIntent());
	}

	private void checkIntent(Intent intent) {
		Uri uri = null;

		// Each load starts from page 0, not loaded, with an 8-point reflow font.
		layoutEm = 8;
		currentPage = 0;
		hasLoaded = false;

		if (intent == null) {
			return;
		}

		mMimeType = intent.getType();

		String action = intent.getAction();

		// An explicit mode extra overrides the PDF_VIEWER default set in onCreate.
		if (intent.hasExtra(EXTRA_DISPMODE)) {
			mDispMode = DispMode.fromOrdinal(intent.getIntExtra(EXTRA_DISPMODE, DispMode.PDF_VIEWER.ordinal()));
		}

		// A message extra always wins and forces SHOW_PDFMSG; the PDF is taken from the file cache
		// and downloaded into that cache location only when not already there.
		if (intent.hasExtra("message")) {
			mDispMode = DispMode.SHOW_PDFMSG;
			Message msg = (Message)intent.getSerializableExtra("message");
			String pdfFileId = msg.getPdfFileId();
			mGroupId = msg.getToGroupId();

			if (TextUtils.isEmpty(pdfFileId)) {
				// A message without a PDF file id has nothing to show, so the activity closes.
				finish();
				return;
			} else {
				File file = fileCache.getFile(mAccType, pdfFileId);
				if (file != null && file.isFile()) {
					openFile(file);
				} else {
					CouchDB.downloadFileAsync(mAccType, pdfFileId, file, new ResultListener<File>() {
						@Override
						public void onResultsSucceded(File file) {
							if (file != null && file.isFile()) {
								openFile(file);
							} else {
								DranoRelApp.showToast(R.string.errmsg_failed_to_get_file, Toast.LENGTH_LONG);
								// A download that ends without a regular file also closes the
								// activity after the toast.
								finish();
							}
						}
						@Override
						public void onResultsFail() {
							DranoRelApp.showToast(R.string.errmsg_failed_to_get_file, Toast.LENGTH_LONG);
							finish();
						}
					}, this, true);
				}
				return;
			}
		} else
		if (mDispMode == DispMode.PDF_VIEWER) {
			mGroupId = null;
			calledForOpenFile = true;

			uri = intent.getData();
			if (uri != null) {
				openFileUri(uri);
			}
		} else
		if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
			mGroupId = null;
			calledForOpenFile = true;

			DorleriaUtils.checkAuthAsync(mAccType, this, null, false);

			uri = intent.getData();
			if (uri != null) {
				openFileUri(uri);
			} else {
				mGroupId = null;
			}
		}
	}

	private void openFile(File file) {
		openFileUri(Uri.fromFile(file));
	}

	private void openFileUri(Uri uri) {
		if (uri == null) {
			return;
		}

		String scheme = uri.getScheme();
		// File URIs are used in place; nothing is copied.
		if ("file".equals(scheme)) {
			mFileName = uri.getLastPathSegment();
			mFilePath = uri.getPath();
		} else
		if ("content".equals(scheme)) {
			InputStream stream = null;
			mBuffer = null;
			mFileName = uri.toString();

			try {
				stream = getContentResolver().openInputStream(uri);
			} catch (Exception e) {
				LogUtils.put("CHAT", "openInputStream [" + uri + "] failed: " + e);
			}

			if (stream == null) {
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				if (cursor != null) {
					File file = null;
					String path = null;
					if (cursor.moveToFirst()) {
						int dataIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
						if (dataIdx >= 0) {
							path = cursor.getString(dataIdx);
						}
						int fileNameIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
						if (fileNameIdx >= 0) {
							mFileName = cursor.getString(fileNameIdx);
						}
					}
					cursor.close();

					if (path != null) {
						file = new File(path);
						try {
							stream = new FileInputStream(file);
						} catch (Exception e) {
							LogUtils.put("CHAT", "getFile from path [" + path + "] failed: " + e);
						}
					}
				}
			}

			if (stream != null) {
				ByteArrayOutputStream bs = null;
				try {
					bs = new ByteArrayOutputStream();
					// Copies in 16 KB chunks until read returns -1.
					byte[] buf = new byte[16384];
					int n;
					while ((n = stream.read(buf)) != -1) {
						bs.write(buf, 0, n);
					}
					bs.flush();
					mBuffer = bs.toByteArray();
				} catch (Exception e) {
					LogUtils.put("CHAT", "openFileUri(" + uri + ") failed: " + e);
				} finally {
					if (stream != null) try { stream.close(); } catch (Exception x) {}
					if (bs != null) try { bs.close(); } catch (Exception x) {}
					stream = null;
					bs = null;
				}
			}
			// The bytes are written to a temp PDF so that rendering, fax, save and share can all
			// work from a file path. An empty or unreadable source clears the name and path and
			// shows a toast.
			if (mBuffer != null && mBuffer.length > 0) {
				File file = getTempPdfFile();
				if (file != null) {
					FileOutputStream fstream0 = null;
					boolean written = false;
					try {
						fstream0 = new FileOutputStream(file);
						fstream0.write(mBuffer);
						written = true;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fstream0 != null) {
							try { fstream0.close(); } catch (IOException e) {}
							fstream0 = null;
						}
					}
					if (written) {
						mFilePath = file.getPath();
					} else {
						mFileName = null;
						mFilePath = null;
						DranoRelApp.showCustomToast(R.string.msg_cannnot_open_file, Toast.LENGTH_SHORT);
					}
				}
			} else {
				mFileName = null;
				mFilePath = null;
				DranoRelApp.showCustomToast(R.string.msg_cannnot_open_file, Toast.LENGTH_SHORT);
			}
		}
		// Any non-empty path, from either branch or left over, starts opening the document.
		if (!TextUtils.isEmpty(mFilePath)) {
			hasLoaded = true;
			openDocument();
		}
	}


	private File getTempPdfFile() {
		File file = FileUtils.getTmpFile(FileUtils.getExternalCacheDir(), "pdf");
		return file;
	}

	protected void openDocument() {
		// A path is preferred over the buffer when both are set.
		if (mFilePath == null && mBuffer == null)
			return;

		worker.add(new Worker.Task() {
			boolean needsPassword;

			public void work() {
				if (mFilePath != null) {
					mDoc = Document.openDocument(mFilePath);
				} else {
					mDoc = Document.openDocument(mBuffer, mMimeType);
				}
				needsPassword = mDoc.needsPassword();
			}

			// Runs after work(): it shows the view, then either asks for a password or loads
			// pages.
			public void run() {
				mPvPdfViewer.setVisibility(View.VISIBLE);
				if (needsPassword)
					askPassword();
				else
					loadDocument();
			}
		});
	}

	private void askPassword() {
		askPassword(-1);
	}

	/**
	 * A positive resource id adds a red retry message above the field; -1 shows the plain prompt.
	 */
	private void askPassword(int retryMessageResId) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 0, 10, 0);

		if (retryMessageResId > 0) {
			TextView msgView = new MyriadProTextView(this);
			msgView.setText(retryMessageResId);
			msgView.setTextColor(ContextCompat.getColor(this, R.color.color_red));
			msgView.setTextSize(16);
			layout.addView(msgView);
		}

		final EditText passwordView = new EditText(this);
		passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordView.requestFocus();

		layout.addView(passwordView);

		// The shared builder is refilled on every call, so each retry replaces the previous view
		// and buttons. Cancel, back or an outside tap closes the activity, because a locked
		// document cannot be shown.
		mAlertBuilder
				.setTitle(R.string.enter_password)
				.setView(layout)
				.setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						checkPassword(passwordView.getText().toString());
					}
				})
				.setNegativeButton(R.string.cmd_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.create()
				.show();
	}

	/**
	 * Authentication runs on the worker. A wrong password reopens the prompt with an error, so the
	 * prompt repeats until the password is right or the user cancels.
	 */
	private void checkPassword(final String password) {
		worker.add(new Worker.Task() {
			boolean passwordOkay;

			public void work() {
				Log.i(TAG, "checkPassword()....");
				passwordOkay = mDoc.authenticatePassword(password);
			}

			public void run() {
				if (passwordOkay)
					loadDocument();
				else
					askPassword(R.string.wrong_password);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// SMTP settings are read on every resume, so settings changed elsewhere take effect on
		// return.
		final String smtpServer = MotSettings.Fax.getSmtpServer();
		final String smtpUserId = MotSettings.Fax.getSmtpUserId();
		final String smtpPasswd = MotSettings.Fax.getSmtpPasswd();

		switch (mDispMode) {
		case SHOW_PDFMSG:
			mTitleHeader.setRightMenuVisibility(View.GONE);
			mTitleHeader.setVisibility(View.VISIBLE);
			mBtnSave.setVisibility(View.VISIBLE);
			mTvCoverLetter.setVisibility(View.VISIBLE);

			// Without a complete SMTP setup, a message PDF is shown in plain viewer mode; the
			// repeated call then runs the PDF_VIEWER branch, which does not recurse.
			if (TextUtils.isEmpty(smtpServer) || TextUtils.isEmpty(smtpUserId) || TextUtils.isEmpty(smtpPasswd)) {
				mDispMode = DispMode.PDF_VIEWER;
				onResume(); // call again
				return;
			}

			break;

		case SEND_FAX:
			mTitleHeader.setRightMenuVisibility(View.VISIBLE);
			mTitleHeader.setVisibility(View.VISIBLE);
			mBtnSave.setVisibility(View.GONE);
			mTvCoverLetter.setVisibility(View.VISIBLE);
			mPvPdfViewer.setVisibility(mFilePath == null? View.GONE: View.VISIBLE);

			int errMsgId = -1;
			String errMsg = null;

			User loginUser = DranoRelApp.getUsersManagement().getLoginUser(mAccType);
			// The first two failures keep the fax form but disable sending with a dialog. The
			// third group of conditions (function off for this account type, no logged-in user,
			// incomplete SMTP setup) drops to plain viewer mode instead.
			if (!NetworkMonitor.hasNetworkConnection()) {
				errMsgId = R.string.no_internet_connection;

			} else if (!PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT) && !PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT)) {
				TypedArray typeArr = obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);
				String appName = typeArr.getString(126);
				typeArr.recycle();

				errMsg = getString(R.string.msg_dorleria_is_off, appName);

			} else if (mAccType == 0 && !PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT) ||
					   mAccType == 1 && !PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT) ||
				loginUser == null || TextUtils.isEmpty(loginUser.getId()) ||
				TextUtils.isEmpty(smtpServer) || TextUtils.isEmpty(smtpUserId) || TextUtils.isEmpty(smtpPasswd)) {
				mDispMode = DispMode.PDF_VIEWER;
				onResume(); // call again
				return;
			}

			// errMsgId stays -1 unless the network check failed, so only that case takes its text
			// from here.
			if (errMsgId > 0) {
				errMsg = getString(errMsgId);
			}

			if (!TextUtils.isEmpty(errMsg)) {
				new HookUpAlertDialog(this).show(errMsg);

				// Disable send button
				mEtSendTo.setEnabled(false);
				mBtnSend.setEnabled(false);
			} else {
				mEtSendTo.setEnabled(true);
				mBtnSend.setEnabled(true);
			}

			break;

		case PDF_VIEWER:
			mTitleHeader.setVisibility(View.GONE);
			mTvCoverLetter.setVisibility(View.GONE);

			TypedArray typeArr = obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);
			setTitle(typeArr.getString(2));
			typeArr.recycle();

			// For these package types the header stays visible without its right menu, and the
			// send field and buttons are hidden.
			if (PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO) ||
				PackageUtils.isPackageType(PackageUtils.PackageType.OEM_FAVHOTEL))
			{
				mTitleHeader.setVisibility(View.VISIBLE);
				mTitleHeader.setRightMenuIcon(0);
				mSendToField.setVisibility(View.GONE);
				if (mBtnField != null) mBtnField.setVisibility(View.GONE);
			}

			break;

		default:
			break;
		}

		// Applied after the mode switch, so a file opened from an intent never shows the share
		// button whatever the mode.
		if (calledForOpenFile) {
			mBtnShare.setVisibility(View.GONE);
		}
	}


	@Override
	protected void onDestroy() {
		worker.stop();
		// The document is released through the worker queue, the same path every other mDoc call
		// takes.
		worker.add(new Worker.Task() {
			public void work() {
				if (mDoc != null) {
					mDoc.destroy();
					mDoc = null;
				}
			}

			public void run() {
			}
		});
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first walks page history, returning without pushing again; only an empty history
		// leaves the activity.
		if (history.empty()) {
			super.onBackPressed();
		} else {
			int prev = history.pop();
			currentPage = prev;
			loadPage();
		}
	}

	private void loadDocument() {
		worker.add(new Worker.Task() {
			public void work() {
				try {
					Log.i(TAG, "loadDocument()...");
					// A document title in the metadata replaces the file name.
					String docTitle = mDoc.getMetaData("info:Title");
					if (docTitle != null) {
						mFileName = docTitle;
					}
					isReflowable = mDoc.isReflowable();
					if (isReflowable) {
						Log.i(TAG, "layout document(reflow)");
						// Reflowable documents are laid out to the view size in points before
						// counting pages.
						mDoc.layout(layoutW, layoutH, layoutEm);
					}
					pageCount = mDoc.countPages();
				} catch (Throwable x) {
					// On any failure the state is reset to one page at index 0 before the error is
					// rethrown.
					mDoc = null;
					pageCount = 1;
					currentPage = 0;
					throw x;
				}
			}

			public void run() {
				// Clamps a page left from an earlier document, e.g. currentPage 5 with 3 pages
				// becomes 0.
				if (currentPage < 0 || currentPage >= pageCount)
					currentPage = 0;
				loadPage();
				loadOutline();
			}
		});
	}

	protected void relayoutDocument() {
		worker.add(new Worker.Task() {
			public void work() {
				try {
					// The bookmark keeps the reading position across reflow: the page is marked
					// before layout and found again afterwards, since the page count may change.
					long mark = mDoc.makeBookmark(currentPage);
					Log.i(TAG, "relayoutDocument().. ");
					mDoc.layout(layoutW, layoutH, layoutEm);
					pageCount = mDoc.countPages();
					currentPage = mDoc.findBookmark(mark);
				} catch (Throwable x) {
					pageCount = 1;
					currentPage = 0;
					throw x;
				}
			}

			public void run() {
				loadPage();
				loadOutline();
			}
		});
	}

	private void loadOutline() {
		// Enabling the share button is the only step taken once a document has loaded.
		mBtnShare.setEnabled(true);
	}

	protected void loadPage() {
		// Page and zoom are captured when the task is queued, so it draws the values current at
		// request time even if the fields change before it runs.
		final int pageNumber = currentPage;
		final float zoom = pageZoom;
		worker.add(new Worker.Task() {
			public Bitmap bitmap;
			public Link[] links;
			public Quad[] hits;

			public void work() {
				try {
					Log.i(TAG, "load page " + pageNumber + " zoom=" + zoom);
					Page page = mDoc.loadPage(pageNumber);
					Matrix ctm;

					if (fitPage) {
						ctm = AndroidDrawDevice.fitPage(page, canvasW, canvasH);
					} else {
						ctm = AndroidDrawDevice.fitPageWidth(page, canvasW);
					}

					// Link bounds are mapped with the fit matrix before zoom is applied; the zoom
					// is handed to the page view separately in setBitmap.
					links = page.getLinks();
					if (links != null) {
						for (Link link : links)
							link.bounds.transform(ctm);
					}

					// Zoom scales the fit matrix, e.g. a fit width of 1080 px at zoom 2 renders
					// 2160 px wide.
					if (zoom != 1.0f) {
						ctm.scale(zoom);
					}

					bitmap = AndroidDrawDevice.drawPage(page, ctm);
				} catch (Throwable x) {
					Log.e(TAG, "loadPage() failed: " + x.getMessage());
				}
			}

			public void run() {

				if (mPvPdfViewer != null) {
					if (bitmap != null) {
						// hits is never assigned in this task, so null is passed.
						mPvPdfViewer.setBitmap(bitmap, zoom, wentBack, links, hits);
					} else {
						mPvPdfViewer.setError();
					}
				}

				if (mPageNumberView != null) {
					mPageNumberView.setText((currentPage + 1) + " / " + pageCount);
				}

				if (mPageSlider != null) {
					// The slider is zero-based, e.g. 10 pages give a range of 0 to 9.
					mPageSlider.setMax(pageCount - 1);
					mPageSlider.setProgress(pageNumber);
				}

				wentBack = false;
			}
		});
	}

	/**
	 * Called by the page view with its pixel size; the size is converted to points, e.g. 1080 px
	 * at 480 dpi gives 162 points.
	 */
	public void onPageViewSizeChanged(int w, int h) {
		pageZoom = 1.0f;
		canvasW = w;
		canvasH = h;
		layoutW = w * 72 / displayDPI;
		layoutH = h * 72 / displayDPI;
		// The first size report opens a document that checkIntent prepared but could not lay out
		// yet. Later reports reflow reflowable documents or simply redraw the current page.
		if (!hasLoaded) {
			if (calledForOpenFile && (mFilePath != null || mBuffer != null)) {
				hasLoaded = true;
				openDocument();
			}
		} else {
			if (isReflowable)
				relayoutDocument();
			else
				loadPage();
		}
	}

	/**
	 * Redraws only when the zoom actually changes.
	 */
	public void onPageViewZoomChanged(float zoom) {
		if (zoom != pageZoom) {
			pageZoom = zoom;
			loadPage();
		}
	}

	public void toggleUI() {
		if (mNavigationBar.getVisibility() == View.VISIBLE)
			hideNavigationBar();
		else
			showNavigationBar();
	}

	public void goBackward() {
		if (currentPage > 0) {
			wentBack = true;
			currentPage--;
			loadPage();
		}
	}

	public void goForward() {
		if (currentPage < pageCount-1) {
			currentPage++;
			loadPage();
		}
	}

	/**
	 * Out-of-range pages are ignored, including the -1 the slider sends after a tap without a
	 * drag; the old page is pushed only on a real change.
	 */
	public void gotoPage(int newPage) {
		if (newPage < 0 || newPage >= pageCount)
			return;

		if (newPage != currentPage) {
			history.push(currentPage);
			currentPage = newPage;
			loadPage();
		}
	}

	public void gotoURI(String uri) {
		Intent gotoUriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// The flag drops the opened app's activities when the task is reset from the launcher.
		gotoUriIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			startActivity(gotoUriIntent);
		} catch (Throwable x) {
			Log.e(TAG, "gotoURI() failed[" + uri + "]: " + x.getMessage());
			// Any failure to start, such as no app for the URI, is reported with the exception
			// text.
			DranoRelApp.showToast(x.getMessage(), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Slides the page bar in from the bottom over 200 ms; hideNavigationBar slides it out the same
	 * way.
	 */
	private void showNavigationBar() {
		DranoRelApp.startSlideAnimation(SlideAnimation.Direction.FROM_BOTTOM, mNavigationBar, 200);
	}
	private void hideNavigationBar() {
		DranoRelApp.startSlideAnimation(SlideAnimation.Direction.OUT_BOTTOM, mNavigationBar, 200);
	}
	protected void resetSearch() {
	}

	protected void hideSearch() {

	}

	protected void showSearch() {
	}

	protected void runSearch(int startPage, int direction, String text) {
	}

	protected void search(int direction) {
	}

	protected void showKeyboard() {
	}

	protected void hideKeyboard() {
	}

	private void showPDFSelectDialog() {
		// With SAF the system picker is used and its result arrives under REQUEST_OPEN_PDF.
		// Otherwise storage permission is checked and an in-app list of .pdf files is shown.
		if (MotSettings.USE_SAF) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/pdf");
			startActivityForResult(intent, REQUEST_OPEN_PDF);
		} else {
			if (checkPermissions(PermissionUtils.getStorageRequiredPermissions(), R.string.permission_rationale_storage_get_pdf_files, REQUEST_READ_STORAGE_PERMISSION)) {
				String strPath = null;
				if (fileListDialog == null) {
					String[] exts = {
							".pdf",
					};

					fileListDialog = new FileListDialog(this);
					fileListDialog.setFileExtensions(exts);

					// The start folder is the current file's folder, computed only when the dialog
					// is created; otherwise the download folder is used.
					if (!TextUtils.isEmpty(mFilePath)) {
						int idx = mFilePath.lastIndexOf(File.separatorChar);
						if (idx >= 0) {
							strPath = mFilePath.substring(0, idx);
						}
					}

					fileListDialog.setOnFileListDialogListener(new FileListDialog.OnFileListDialogListener() {
						@Override
						public void onClickFileList(File f) {
							if (f != null && f.isFile()) {
								openFile(f);
							}
						}

						@Override
						public void onDismiss() {
							// Clearing the reference on dismiss makes the next call build a fresh
							// dialog.
							fileListDialog = null;
						}
					});
				}
				File currentDir = (!TextUtils.isEmpty(strPath)) ? new File(strPath) : FileUtils.getExternalDownloadDir("");
				fileListDialog.show(currentDir);
			}
		}
	}

	/**
	 * Finds the group tag for the fax subject on a background task: a known mGroupId is checked in
	 * the group cache, else the user's subscribed groups of category "fax" are collected, skipping
	 * deleted ones.
	 */
	private void checkGroupIdAsync() {
		/* Check group */
		DorleriaAsyncTask<List<Group>> task = new DorleriaAsyncTask<>(new Command<List<Group>>() {

			@Override
			public List<Group> execute() throws JSONException, IOException, DorleriaException {
				List<Group> groups = new ArrayList<Group>();
				if (!TextUtils.isEmpty(mGroupId)) {
					Group g = DataUtils.getCachedGroupById(mAccType, mGroupId);
					if (g != null && !g.isDeleted()) {
						groups.add(g);
					}
				} else {
					/* Collect the subscribed fax groups to choose from */
					User user = CouchDB.findUserById(mAccType, DranoRelApp.getChatPreferences().getUserId(mAccType));
					if (user != null) {
						List<Group> multiGroups = CouchDB.findUserSubscribedGroups(mAccType, user);
						for (Group g : multiGroups) {
							if ("fax".equals(g.getCategoryName()) && !g.isDeleted()) {
								groups.add(g);
							}
						}
					}
				}
				return groups;
			}

		}, new ResultListener<List<Group>>() {

			@Override
			public void onResultsSucceded(List<Group> groups) {
				// No group sends without changing mGroupId, one group is used directly, and
				// several open a chooser. A failed lookup still sends.
				if (groups == null || groups.size() <= 0) {
					sendFaxAsync();
				} else if (groups.size() == 1) {
					Group g = groups.get(0);
					mGroupId = g.getId();
					sendFaxAsync();
				} else {
					showGroupSelectDialog(groups);
				}
			}

			@Override
			public void onResultsFail() {
				sendFaxAsync();
			}
		}, this, /*cancelable*/true, /*shouldHandleAuthException*/false);

		task.execute();
	}

	/**
	 * Lists candidate groups. Picking one sets mGroupId and sends; Cancel closes the whole
	 * activity.
	 */
	private void showGroupSelectDialog(final List<Group> groups) {
		final ListView view = new ListView(this);
		view.setAdapter(new GroupSelectAdapter(this, mAccType, groups));

		final AlertDialog mDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.select_fax_group)
			.setView(view)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
				if (position >= 0 && position < groups.size()) {
					Group g = groups.get(position);
					mGroupId = g.getId();
					sendFaxAsync();
					mDialog.dismiss();
				}
			}
		});

		mDialog.show();
	}

	/**
	 * Builds a mail to the SMTP account itself: the subject carries the fax number, then "
	 * G:<groupId>" or " U:<userId>", then the cover letter's file number if any, and the PDF is
	 * attached. Success closes the activity.
	 */
	private void sendFaxAsync() {
		DorleriaAsyncTask<Boolean> task = new DorleriaAsyncTask<Boolean>(new Command<Boolean>() {

			@Override
			public Boolean execute() throws JSONException, IOException, DorleriaException {
				Properties props = new Properties();
				props.setProperty("mail.smtp.host", MotSettings.Fax.getSmtpServer());
				props.setProperty("mail.smtp.port", String.valueOf(MotSettings.Fax.getSmtpPort()));
				props.setProperty("mail.smtp.from", MotSettings.Fax.getSmtpUserId());
				props.setProperty("mail.smtp.auth", "true");
				// Authenticated SMTP with STARTTLS, on the host and port from the fax settings.
				props.setProperty("mail.smtp.starttls.enable", "true");

				/* Create the mail session from these properties */
				Session session = Session.getInstance(props);
				Transport transport = null;
				MimeMessage msg = new MimeMessage(session);
				try {
					String smtpUserId = MotSettings.Fax.getSmtpUserId();
					String smtpPasswd = MotSettings.Fax.getSmtpPasswd();
					String toFax= mEtSendTo.getText().toString();
					String fromUserId = DranoRelApp.getUsersManagement().getLoginUser(mAccType).getId();

					StringBuilder subject = new StringBuilder(toFax);
					if (!TextUtils.isEmpty(mGroupId)) {
						subject.append(" G:").append(mGroupId);
					} else {
						subject.append(" U:").append(fromUserId);
					}
					if (mFaxCoverLetter != null && !TextUtils.isEmpty(mFaxCoverLetter.getFileNo())) {
						subject.append(" ").append(mFaxCoverLetter.getFileNo());
					}

					/* Set message contents */
					Multipart multipart = new MimeMultipart();

					BodyPart textPart = new MimeBodyPart();
					StringBuilder content = new StringBuilder()
						.append("Send MOT/FAX: ").append(toFax)
						.append("\nFrom: ").append(DranoRelApp.getUsersManagement().getLoginUser(mAccType).getName());
					textPart.setText(content.toString());
					multipart.addBodyPart(textPart);

					/* Attach the specified files */
					FileDataSource source = new FileDataSource(mFilePath);

					BodyPart messageBodyPart = new MimeBodyPart();
					messageBodyPart.setDataHandler(new DataHandler(source));
					// The attachment name is a millisecond timestamp, e.g. 20240101093015123.pdf,
					// not the original file name.
					messageBodyPart.setFileName((new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault())).format(new Date()) + ".pdf");
					multipart.addBodyPart(messageBodyPart);

					/* Put parts in message */
					msg.addHeader("X-Mailer", "MOT/FAX ver " + DranoRelApp.getVersionNumber());
					msg.setFrom(new InternetAddress(smtpUserId));
					// Sender and recipient are both the SMTP user; the fax number travels only in
					// the subject and body.
					msg.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(smtpUserId));
					msg.setSubject(subject.toString());
					msg.setContent(multipart);

					transport = session.getTransport("smtp");
					transport.connect(smtpUserId, smtpPasswd);
					transport.sendMessage(msg, msg.getAllRecipients());
					// The transport is closed again in finally, which also covers a failed connect
					// or send.
					transport.close();
				} catch (MessagingException e) {
					LogUtils.put("CHAT", "sendFaxAsync() error: " + e);
					e.printStackTrace();
					// Only mail errors become false here; the result callback shows a failure
					// toast and keeps the activity open.
					return false;
				} finally {
					try{
						if (transport != null) {
							transport.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return true;
			}

		}, new ResultListener<Boolean>() {

			@Override
			public void onResultsSucceded(Boolean isSuccess) {
				if (isSuccess) {
					DranoRelApp.showToast(R.string.msg_send_fax_success, Toast.LENGTH_LONG);
					finish();
				} else {
					DranoRelApp.showToast(R.string.msg_send_fax_failed, Toast.LENGTH_LONG);
				}

				// Unless the activity was opened from a message, the tag is cleared so the next
				// send looks up groups again.
				if (!getIntent().hasExtra("message")) {
					mGroupId = null;
				}
			}

			@Override
			public void onResultsFail() {
				DranoRelApp.showCustomToast(R.string.msg_send_fax_failed, Toast.LENGTH_LONG);
			}
		}, this, /*cancelable*/true);
		task.execute();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored for every request.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_OPEN_PDF:
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						openFileUri(uri);
					}
				}
				break;

			case REQUEST_PICK_FILE:
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						// A picked file is only logged.
						Log.d(TAG, "PICK_FILE: " + uri);
					}
				}
				break;

			case REQUEST_SELECT_CONTACT:
				if (data != null) {
					ContentResolver cr = getContentResolver();
					Cursor cursor = cr.query(data.getData(), null, null, null, null);
					long contactId = -1;
					String name = null;

					if (cursor != null) {
						if (cursor.moveToFirst()) {
							int nameIdx = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
							name = cursor.getString(nameIdx);
							int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
							contactId = cursor.getLong(idIdx);
						}
						cursor.close();
					}

					// Only a positive contact id leads on to choosing one of its numbers.
					if (contactId > 0)
						showPhoneSelectDialog(name, contactId);
				}
				break;

			case REQUEST_SELECT_COVERLETTER:
				if (data != null) {
					FaxCoverLetter coverLetter = (FaxCoverLetter) data.getSerializableExtra("coverLetter");
					mFaxCoverLetter = coverLetter;

					// A null result clears the letter and the label goes back to "none".
					String fileName = (coverLetter != null) ? coverLetter.getFileName() :
						getString(R.string.coverletter_none);

					StringBuilder strCoverLetter = new StringBuilder()
						.append(getString(R.string.coverletter_setup))
						.append(fileName)
						;
					mTvCoverLetter.setText(strCoverLetter.toString());
				}
				break;

			case REQUEST_GET_FILE_FOR_SAVE:
				String toastMsg = null;
				// The failure text is the default, replaced only when the copy to the chosen
				// document returns a path. A missing file or target gives the create-file failure
				// instead.
				if (!TextUtils.isEmpty(mFilePath) && data != null && data.getData() != null) {
					toastMsg = getString(R.string.msg_failed_to_save_file);
					String path = FileUtils.copyFileToExternalStorage(new File(mFilePath), data.getData());
					if (!TextUtils.isEmpty(path)) {
						toastMsg = getString(R.string.msg_success_to_save_file, path);
					}
				} else {
					toastMsg = getString(R.string.export_msg_failed_to_create_file);
				}

				if (!TextUtils.isEmpty(toastMsg)) {
					DranoRelApp.showCustomToast(toastMsg, Toast.LENGTH_LONG);
				}
				break;
			}
		}
	}

	/**
	 * The contact picker opens only when checkPermissions reports the contacts permission as
	 * available.
	 */
	private void selectContact() {
		if (checkPermissions(PermissionUtils.getContactRequiredPermissions(),
					 			R.string.permission_rationale_contacts,
							 	REQUEST_CONTACT_PERMISSION)) {
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(contactPickerIntent, REQUEST_SELECT_CONTACT);
		}
	}

	private void showPhoneSelectDialog(final String baseName, long contactId) {
		final List<String> numbers = new ArrayList<String>();

		// Phone rows of one contact, sorted by phone type and then number.
		String sort = ContactsContract.Data.DATA2 + "," + ContactsContract.Data.DATA1;
		//selection
		String selection = ContactsContract.Data.CONTACT_ID + "=? AND "
			+ ContactsContract.Data.MIMETYPE + "=?";
		// selectionArgs
		String[] arrayPara = {
				String.valueOf(contactId), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
		};
		/* Query for phone */
		ContentResolver cr = getContentResolver();
		Uri phonesURI = ContactsContract.Data.CONTENT_URI;
		Cursor cursor = cr.query(phonesURI, null, selection, arrayPara, sort);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				/* data:phone */
				int numIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA1);
				int typeIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA2);
				int labelIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA3);


				String phone = cursor.getString(numIdx);
				int type = cursor.getInt(typeIdx);
				String label = cursor.getString(labelIdx);
				CharSequence typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, label);

				/* cut character except number */
				phone = phone.replaceAll("[^\\d\\+\\*#]", "");
				if (!TextUtils.isEmpty(phone)) {
					// Entries read "number(label)". The click handler cuts at the last '(' to get
					// back the bare number, since the cleaned number itself holds no '('.
					numbers.add(phone + "(" + typeLabel + ")");
				}
			}
			cursor.close();
		}

		if (numbers.size() > 0) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which >= 0 && which < numbers.size()) {
						String number = numbers.get(which);
						int bracketIdx = number.lastIndexOf('(');
						if (bracketIdx > 0) {
							number = number.substring(0, bracketIdx);
						}
						mEtSendTo.setText(number);
					}
				}
			};

			AlertDialog selectPhoneDlg = (new AlertDialog.Builder(this))
				.setTitle(baseName)
				.setItems(numbers.toArray(new CharSequence[numbers.size()]), listener)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancel, or a contact without numbers, reopens the contact picker so
						// another contact can be chosen.
						selectContact();
					}
				})
				.create();

			selectPhoneDlg.show();
		} else {
			DranoRelApp.showCustomToast(R.string.msg_contact_has_no_phonenum, Toast.LENGTH_LONG);
			selectContact();
		}
	}

	private void saveFile() {
		boolean canStartActivity = true;
		// Without SAF, write permission is required first; with SAF the system save dialog needs
		// none.
		if (!MotSettings.USE_SAF) {
			canStartActivity = checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												R.string.permission_rationale_storage_save_file,
												REQUEST_WRITE_STORAGE_PERMISSION);
		}

		if (canStartActivity) {
			String strToast = null;
			if (!TextUtils.isEmpty(mFilePath)) {
				if (MotSettings.USE_SAF) {
					// The temp file is created only to supply a suggested name; the copy happens
					// in onActivityResult under REQUEST_GET_FILE_FOR_SAVE.
					File file = FileUtils.getTmpFile(FileUtils.getInnerCacheDir(), "pdf");
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("application/pdf");
					intent.putExtra(Intent.EXTRA_TITLE, file.getName());
					startActivityForResult(intent, REQUEST_GET_FILE_FOR_SAVE);
				} else {
					strToast = getString(R.string.msg_failed_to_save_file);
					// Copies into the public download folder; success is reported only if the copy
					// is a non-empty file.
					File file = FileUtils.getTmpFile(FileUtils.getExternalDownloadDir("MotCha"), "pdf");

					try {
						FileUtils.copyFile(new File(mFilePath), file);
						if (file.isFile() && file.length() > 0) {
							strToast = getString(R.string.msg_success_to_save_file, file.getPath());
						}
					} catch (Exception e) {
						Log.e(TAG, "saveFile() err: " + e);
					}
				}
			} else {
				// With no loaded file there is only a log entry and no toast.
				Log.e(TAG, "saveFile(): can't save filepath=" + mFilePath);
			}

			if (!TextUtils.isEmpty(strToast)) {
				DranoRelApp.showCustomToast(strToast, Toast.LENGTH_LONG);
			}
		}
	}

	private void shareFile(String action) {
		String filePath;
		// A path containing ".pdf" is shared as is; any other path is first copied to a temp PDF
		// so the receiving app sees a PDF file. A failed copy leaves an empty path.
		if (TextUtils.isEmpty(mFilePath) || mFilePath.contains(".pdf")) {
			filePath = mFilePath;
		}
		else {
			File copyTarget = getTempPdfFile();
			if (copyTarget == null) {
				filePath = "";
			} else {
				try {
					FileUtils.copyFile(new File(mFilePath), copyTarget);
					if (copyTarget.isFile() && copyTarget.length() > 0) {
						filePath = copyTarget.getPath();
					} else {
						filePath = "";
					}
				} catch (Exception e) {
					Log.e(TAG, "failed to shareFile(): " + e);
					filePath = "";
				}
			}
		}

		// use FileProvider to get a content URI
		Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), Utility.FILE_PROVIDER_AUTHORITY, new File(filePath));
		Intent intent = new Intent(action);
		// VIEW sends the URI as data with the PDF type; SEND puts it in EXTRA_STREAM.
		if (action.equals(Intent.ACTION_VIEW)) {
			// set flag to give temporary permission to external app to use the FileProvider
			intent.setDataAndType(contentUri, "application/pdf");
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			// put uri as extra
			intent.putExtra(Intent.EXTRA_STREAM, contentUri);
			intent.setType("application/pdf");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		startActivity(intent);
	}

	/**
	 * Row adapter for the fax group chooser, showing avatar, name and description on the main menu
	 * item layout.
	 */
	private static class GroupSelectAdapter extends ArrayAdapter<Group> {
		/**
		 * Caches the row's child views in the row tag so recycled rows skip the lookups.
		 */
		private static class ViewHolder {
			private View rlImageView;
			private ImageView ivAvatar;
			private ProgressBar pbLoadingAvatar;
			private TextView tvName;
			private View llInfo;
			private TextView tvNewMessageCount;
			private TextView tvAbout;
		}

		private List<Group> mGroups;
		private LayoutInflater inflater = null;
		private int resourceId = R.layout.main_menu_item;
		/**
		 * Account type passed to the image loader for avatars.
		 */
		private final int mAccType;

		public GroupSelectAdapter(Context context, int accType, List<Group> groups) {
			super(context, R.layout.main_menu_item, groups);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mGroups = groups;
			mAccType = accType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder viewHolder;
			// New rows are inflated without attaching to the list and get a holder; recycled rows
			// reuse theirs.
			if (rowView == null) {
				rowView = inflater.inflate(resourceId, parent, /* attachToRoot*/false);
				viewHolder = new ViewHolder();
				viewHolder.rlImageView = rowView.findViewById(R.id.rlImageView);
				viewHolder.ivAvatar = (ImageView)rowView.findViewById(R.id.ivAvatar);
				viewHolder.pbLoadingAvatar = (ProgressBar)rowView.findViewById(R.id.pbLoadingAvatar);
				viewHolder.tvName = (TextView)rowView.findViewById(R.id.tvName);
				viewHolder.llInfo = rowView.findViewById(R.id.llInfo);
				viewHolder.tvNewMessageCount = (TextView)rowView.findViewById(R.id.tvNewMessageCount);
				viewHolder.tvAbout = (TextView)rowView.findViewById(R.id.tvAbout);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)rowView.getTag();
			}

			Group g = mGroups.get(position);

			rowView.setBackgroundResource(R.drawable.selector_list_item);
			// The unread count from the shared row layout is always hidden here.
			viewHolder.tvNewMessageCount.setVisibility(View.GONE);

			/* avatar */
			DorleriaUtils.displayImage(mAccType, g.getAvatarThumbFileId(), viewHolder.ivAvatar, viewHolder.pbLoadingAvatar,
					"_small", R.drawable.group_stub, false);

			/* name */
			viewHolder.tvName.setText(g.getName());

			/* description */
			if (!TextUtils.isEmpty(g.getDescription())) {
				// The description line appears only when the group has one.
				viewHolder.tvAbout.setVisibility(View.VISIBLE);
				viewHolder.tvAbout.setText(g.getDescription());
			} else {
				viewHolder.tvAbout.setVisibility(View.GONE);
			}

			return rowView;
		}
	}
}
