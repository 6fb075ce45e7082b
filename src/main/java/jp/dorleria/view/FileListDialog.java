/*
 * Shows a file picker dialog that lists the subdirectories and files of one directory and reports
 * the file the user picks. show() collects the storage roots into topDirList, fills a spinner with
 * them, builds the rows with getListItems(), and opens a new AlertDialog. Tapping a directory, or
 * choosing another root in the spinner, calls show() again, which closes the current dialog and
 * opens a fresh one, so mDialog always holds the latest one. Call setFileExtensions() and
 * setOnFileListDialogListener() before show(), because the row click handler is only attached if a
 * listener is already set.
 */
package jp.dorleria.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jp.dranorel.FileUtils;
import jp.dranorel.R;

/*
    ファイル選択ダイアログを生成します。ついでにダイアログ内でファイルやディレクトリの一覧を表示します。
    ファイル拡張子を指定ができます。それ以外の拡張子を持ったファイルはユーザ選択ができません（フィルタリングされます）。あしからず。
    内部及び外部SDカードが存在している場合、ファイル操作可能なディレクトリのみリストに表示します。
    そのためスピナーで外部/内部ストレージの選択が可能です。
*/
public class FileListDialog {

	private Context mContext;
	/**
	 * Holds the most recently built dialog, so the next show() can close it and a file tap can
	 * dismiss it.
	 */
	private Dialog mDialog = null;

	private OnFileListDialogListener mListener = null;
	private FileFilter mFileFilter = null;		// 許可するファイル拡張子
	/**
	 * Accepts only directories that are not hidden, so hidden folders are never offered for
	 * browsing.
	 */
	private FileFilter mDirectoryFilter = new FileFilter() {	@Override public boolean accept(File file) { return (file.isDirectory() && (! file.isHidden()));	} };

	/**
	 * Restored on every show() so that reopening a folder keeps the storage root the user last
	 * chose in the spinner.
	 */
	private int mSelectedSpinnerIdx = 0;	// 前回選択した Spinner のIdx
	/**
	 * Roots are matched against this list by getListItems() to hide the parent row, and by show()
	 * to preselect the spinner entry.
	 */
	private List<File> topDirList = new ArrayList<File>();	// ファイル操作可能なトップディレクトリ

	public interface OnFileListDialogListener {
		void onClickFileList(File file);
		void onDismiss();
	}


	/*
		ファイルリストを生成します。
		Params:
			- context: コンテキスト
	 */
	public FileListDialog(Context context) {
		super();
		mContext = context;
	}

	/*
		許可するファイル拡張子を指定します。
		Params:
			- extensions: 許可するファイル拡張子をString配列でセットします
	 */
	public void setFileExtensions(final String[] extensions) {
		if ((extensions != null)) {
			mFileFilter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (! file.isFile()) return false;

					// Only the file name is lowercased, so an extension matches only if it is
					// given in lowercase: ".pdf" matches "Doc.PDF", but ".PDF" never matches. The
					// test is a plain suffix check, so "pdf" without a dot also matches "xpdf".
					String name = file.getName().toLowerCase();   // lower case
					for (String ext : extensions) {
						if (name.endsWith(ext)) {
							return true;
						}
					}
					return false;
				}
			};
		} else {
			// With no filter, listFiles() in getListItems() returns every entry, and
			// subdirectories then also appear among the FILE rows.
			mFileFilter = null;
		}
	}

	/*
		ダイアログを表示します。
		Params:
			- topDir: ファイルリストの開始ディレクトリ
	 */
	@SuppressWarnings("deprecation")
	public void show(final File topDir) {

		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View titleView = (View)inflater.inflate(R.layout.dialog_select_file, null);
		final Spinner mSpTopDir = (Spinner) titleView.findViewById(R.id.spTopDirectory);
		final ListView mLvFileList = (ListView) titleView.findViewById(R.id.lvFileList);

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// 内部及び外部SDカード上のファイル操作可能なディレクトリを表示
			File internaldir = (Environment.isExternalStorageRemovable()) ? null : Environment.getExternalStorageDirectory();
			List<File> externalSdcardDirs = FileUtils.getExternalSdCardDirList();
			List<String> dirNames = new ArrayList<String>();

			if (internaldir != null) {
				topDirList.add(internaldir);
				dirNames.add(mContext.getString(R.string.internal_storage));
			}

			if (externalSdcardDirs != null) {
				for (int i=0; i < externalSdcardDirs.size(); i++) {
					String dirname = mContext.getString(R.string.sdcard_storage);
					// Only the first card has an unnumbered label; the second (i = 1) gets the
					// label plus "2", the third plus "3", and so on.
					if (i > 0) dirname += String.valueOf(i + 1);
					topDirList.add(externalSdcardDirs.get(i));
					dirNames.add(dirname);
				}
			}

			// ストレージ選択用スピナー
			mSpTopDir.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The spinner is made non-focusable just before its selection is set, so the
					// first selection event after setup only turns focus back on and does not call
					// show() again. Later selections by the user reload the dialog at the chosen
					// root.
					if (! mSpTopDir.isFocusable()) {
						mSpTopDir.setFocusable(true);
					} else {
						mSelectedSpinnerIdx = position;
						show(topDirList.get(position));
					}
				}
				@Override public void onNothingSelected(AdapterView<?> parent) { /* do nothing */ }
			});

			DirSpinnerAdapter spinAdapter = new DirSpinnerAdapter(mContext, dirNames);
			mSpTopDir.setAdapter(spinAdapter);
			mSpTopDir.setFocusable(false);
			// Starts from the remembered index; the loop below overrides it when topDir is itself
			// one of the roots.
			mSpTopDir.setSelection(mSelectedSpinnerIdx);

			// 表示するディレクトリがトップディレクトリの場合は、スピナーでそのストレージを選択状態にする
			for (int i=0; i < topDirList.size(); i++) {
				// Compares path strings, so a root is only matched when topDir has exactly the
				// same path text.
				if (topDir.getPath().equals(topDirList.get(i).getPath())) {
					mSpTopDir.setSelection(i);
					break;
				}
			}

			// ファイルリスト表示
			final List<Pair<ItemType, File>> dirItems = getListItems(topDir);
			final FileListAdapter listAdapter = new FileListAdapter(mContext, dirItems);
			mLvFileList.setAdapter(listAdapter);

			if (mListener != null) {
				mLvFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						// Guards against positions outside the adapter before the row's File is
						// read.
						if ((position < 0) || (position >= listAdapter.getCount())) return;
						File item = listAdapter.getItem(position).second;

						if (item.isDirectory()) {
							// Opening a directory builds a new dialog for it; the current one is
							// closed at the dismiss step further down.
							show(item);
						} else if (item.isFile()) {
							mListener.onClickFileList(item);
							// dismiss() does not fire the cancel listener, so picking a file
							// reports only onClickFileList and not onDismiss.
							mDialog.dismiss();
						}
					}
				});
			}

			// ダイアログ表示
			if (mDialog != null && mDialog.isShowing() && (! ((Activity)mContext).isFinishing())) mDialog.dismiss();
			String title = topDir.getPath();
			mDialog = new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setView(titleView)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The Cancel button and the cancel listener (for example the back key)
						// both report onDismiss.
						if (mListener != null) mListener.onDismiss();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mListener != null) mListener.onDismiss();
					}
				})
				.create();

			// A touch outside the dialog does not close it, so it can only be closed by Cancel,
			// back or a file pick.
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		} else {
			// ストレージが無い場合は何も表示させない
		}
	}

	private static class DirSpinnerAdapter extends ArrayAdapter<String> {
		private static final int layoutId = android.R.layout.simple_spinner_item;
		private LayoutInflater mInflater = null;
		private List<String> mItems = null;
		public DirSpinnerAdapter(Context context, List<String> objects) {
			super(context, layoutId, objects);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItems = objects;
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}

	private static class FileListAdapter extends ArrayAdapter<Pair<ItemType, File>> {
		private static final int layoutId = R.layout.picker_entry;
		private LayoutInflater mInflater = null;
		private List<Pair<ItemType, File>> mItems = null;
		public FileListAdapter(Context context, List<Pair<ItemType, File>> objects) {
			super(context, layoutId, objects);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItems = objects;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if (view == null) {
				view = mInflater.inflate(layoutId, parent, false);
				holder = new ViewHolder();
				// The icon id comes from a different R class than the name id, so the picker_entry
				// layout must contain both ids.
				holder.mIvIcon = (ImageView)view.findViewById(com.amalgam.R.id.icon);
				holder.mTvName = (TextView)view.findViewById(R.id.name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			Pair<ItemType, File> item = mItems.get(position);

			// The row type picks the icon and label; directory names get a trailing separator, for
			// example "Music/".
			switch (item.first) {
			case PARENT:	holder.mIvIcon.setImageResource(R.drawable.ic_arrow_up);
							holder.mTvName.setText(R.string.parent_directory);	break;
			case DIR:		holder.mIvIcon.setImageResource(R.drawable.ic_dir);
							holder.mTvName.setText(item.second.getName() + File.separatorChar);			break;
			case FILE:		holder.mIvIcon.setImageResource(R.drawable.ic_doc);
							holder.mTvName.setText(item.second.getName());	break;
			default:		holder.mIvIcon.setImageBitmap(null);
			}

			return view;
		}

		private static class ViewHolder {
			private ImageView mIvIcon;
			private TextView mTvName;
		}
	}

	private enum ItemType {
		PARENT,
		DIR,
		FILE
	};

	/**
	 * Builds the rows in this order: an optional parent ("up") row, then subdirectories, then
	 * files, each group sorted by name ignoring case. listFiles() returns null when the directory
	 * cannot be read, and that group is then skipped, so an unreadable folder can produce an empty
	 * list.
	 */
	private List<Pair<ItemType, File>> getListItems(File dir) {
		File[] dirs = dir.listFiles(mDirectoryFilter);
		File[] files = dir.listFiles(mFileFilter);

		List<Pair<ItemType, File>> result = new ArrayList<Pair<ItemType, File>>();

		Comparator<File> comparator = new Comparator<File>() {
			@Override
			public int compare(File f0, File f1) {
				if (f0.getName() == null) {
					return -1;
				}
				if (f1.getName() == null) {
					return 1;
				}
				return f0.getName().compareToIgnoreCase(f1.getName());
			}
		};

		boolean topDirFlag = false;
		for (File topdir : topDirList) {
			// File.equals compares paths, so being exactly at a storage root removes the "up" row
			// and keeps browsing inside the roots.
			if (dir.equals(topdir)) {
				topDirFlag = true;
				break;
			}
		}

		if (! topDirFlag) {
			File dirParent = dir.getParentFile();
			if (dirParent != null) {
				result.add(new Pair<ItemType, File>(ItemType.PARENT, dirParent));
			}
		}

		if (dirs != null && dirs.length > 0) {
			Arrays.sort(dirs, comparator);
			for (File d : dirs) {
				result.add(new Pair<ItemType, File>(ItemType.DIR, d));
			}
		}

		if (files != null && files.length > 0) {
			Arrays.sort(files, comparator);
			for (File f : files) {
				result.add(new Pair<ItemType, File>(ItemType.FILE, f));
			}
		}
		return result;
	}

	public void setOnFileListDialogListener(OnFileListDialogListener listener) {
		mListener = listener;
	}
}
