/*
 * Hosts the settings screens and lets the user export, import or delete a settings file through
 * the system document picker. On a fresh create or a new intent it shows a first fragment chosen
 * by package type; later screens are swapped in through changeFragment, which either empties the
 * back stack or pushes onto it. onStart resolves the export directory and the shared_prefs
 * directory into static fields, and onPrepareOptionsMenu enables the three file actions only when
 * both are set. Export copies the preference XML, zipped with picture files for the reception
 * package type, to a document the user creates. Import reads a chosen XML or ZIP, rewrites the
 * preferences from the XML, keeps the permission-prompt flags and restarts the engine.
 */
package jp.dranorel.preference;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.dranorel.FileUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BaseCompatActivity;
import jp.dranorel.activity.OnFragmentChangeListener;
import jp.dranorel.sipua.ui.Receiver;
import jp.raldatec.preference.PreferenceUtils;
import jp.raldatec.preference.ReceptionPreferenceMenuFragment;
import jp.mirinor.preference.MiriNorAccountSettingsFragment;
import jp.melrinor.fragment.AccountSettingsFragment;

import org.xmlpull.v1.XmlPullParser;

public class PreferenceHomeActivity extends BaseCompatActivity
        implements OnFragmentChangeListener {

    /** ログタグ. */
    private static final String TAG2 = "RCPT";

    /** Fragmentタグ. */
    private static final String FRAGMENT_TAG = "PreferenceFragment";

    /** 設定ファイル出力ディレクトリパス. */
    private static String DIR_EXPORTED_FILES;

    /** SharedPreferenceファイル保存ディレクトリパス. */
    private static String DIR_SHARED_PREFERENCE;

    /** SharedPreferenceファイル名. */
    private static final String FILENAME_SHARED_PREFERENCE = DranoRelApp.getInstance().getPackageName() + "_preferences";

    /** Fragmentを表示するViewGroup. */
    private ViewGroup mContentField;

    /** Menuを表示するViewGroup. */
    private ViewGroup mMenuField;

    /** プロンプトダイアログ *. */
    private AlertDialog mDialog = null;

    /** ファイル選択画面. */
    private ActivityResultLauncher<Intent> getExportFile =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            LogUtils.put(TAG2, "******* export Result="
                                    + (result.getResultCode() == RESULT_OK)
                                    + ", data=" + (result.getData() != null));
                            if (result.getResultCode() == RESULT_OK) {
                                Intent data = result.getData();
                                // Without a result intent there is no target document URI, so the
                                // failure text is used and exportSettings is not called.
                                String msg = (data == null) ? getString(R.string.export_msg_failed_to_create_file)
                                            : exportSettings(data.getData());
                                LogUtils.put(TAG2, "******* export finished. msg=" + msg);
                                // exportSettings returns a success or error text; the empty check
                                // just keeps a blank string from producing an empty toast.
                                if (!TextUtils.isEmpty(msg)) {
                                    DranoRelApp.showToast(msg, Toast.LENGTH_LONG);
                                }
                            }
                        }
                    });

    /** ファイル選択画面. */
    private ActivityResultLauncher<Intent> getImportFile =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            LogUtils.put(TAG2, "******* import selectFile="
                                    + (result.getResultCode() == RESULT_OK)
                                    + ", data=" + (result.getData() != null));
                            if (result.getResultCode() == RESULT_OK) {
                                Uri uri = result.getData().getData();
                                // ファイル名を取得し、ZIPファイルか否かを判断する
                                String fileName = getFileNameFromUri(uri);
                                // The choice rests only on the display name, case-insensitively:
                                // "Config.ZIP" counts as ZIP, while a name that cannot be read
                                // (null) sends the document down the plain XML path.
                                boolean isZipFile = !TextUtils.isEmpty(fileName)
                                        && fileName.toLowerCase().endsWith(".zip");
                                LogUtils.put(TAG2, "******* importFile[" + fileName + "] isZip? " + isZipFile);
                                boolean importResult = false;
                                if (isZipFile) {
                                    // コンフィグファイルを取得しZIPファイルを取り込む
                                    File tmpDir = new File(FileUtils.getExternalCacheDir(), "config");
                                    if (tmpDir.exists()) {
                                        deleteRecursively(tmpDir);
                                    }
                                    tmpDir.mkdirs();
                                    File tmpFile = FileUtils.getTmpFile(tmpDir, "zip");
                                    // The picked document is copied to a local temp file because
                                    // unzipFile takes a File, not a URI; a null copy skips
                                    // extraction and leaves importResult false.
                                    File zipFile = FileUtils.copyFileFromExternalStorage(uri, tmpFile);
                                    LogUtils.put(TAG2, "******* copy file to [" + zipFile + "]");
                                    if (zipFile != null) {
                                        FileUtils.unzipFile(tmpDir, zipFile);
                                        // Deleting the archive first means listFiles below only
                                        // returns extracted entries.
                                        zipFile.delete();
                                        File[] files = tmpDir.listFiles();
                                        LogUtils.put(TAG2, "******* unzip.... file=" + files.length);
                                        // Picture entries are copied by name into the app's
                                        // pictures directory, XML entries are imported, others are
                                        // ignored, and every entry is deleted afterwards; with
                                        // several XML entries importResult holds the outcome of
                                        // the last one processed.
                                        for (File f : files) {
                                            String name = f.getName().toLowerCase();
                                            LogUtils.put(TAG2, "*********** unzipped fileName: " + f.getName());
                                            if (name.endsWith(".jpg") || name.endsWith(".png")) {
                                                // 画像ファイルの場合
                                                File picDir = FileUtils.getExternalDataDir(Environment.DIRECTORY_PICTURES);
                                                if (picDir != null && picDir.isDirectory()) {
                                                    FileUtils.copyFile(f, new File(picDir, f.getName()));
                                                }
                                            } else if (name.endsWith(".xml")) {
                                                // 設定のファイルの場合
                                                importResult = importSettings(f);
                                            }
                                            f.delete();
                                        }
                                    }
                                    // Removes the working folder once the loop has deleted its
                                    // entries.
                                    tmpDir.delete();
                                } else {
                                    // A non-ZIP document is parsed straight from its content
                                    // stream.
                                    importResult = importSettings(uri);
                                }
                                LogUtils.put(TAG2, "******* import settings result=" + importResult);
                                // On failure the preference editor was never applied, so the
                                // stored settings are still the ones from before the import.
                                postExecuteAfterImport(importResult);
                            }
                        }
                    });

    /** ファイル選択画面. */
    private ActivityResultLauncher<Intent> getDeleteFile =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (result.getResultCode() == RESULT_OK) {
                                Uri uri = result.getData().getData();
                                showDeleteSettingsDialog(uri);
                            }
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout is inflated with the preference theme.
        setTheme(R.style.PreferenceActivityTheme);
        setContentView(R.layout.activity_preferences_home);

        mContentField = findViewById(R.id.contentFragmentField);

        // Only on a fresh start; after recreation the FragmentManager restores the tagged fragment
        // itself, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            setFirstFragment();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 改めてフラグメントを作り直す
        setFirstFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        LogUtils.put(TAG2, "******* PreferenceHome.onStart()");

        // 設定ファイル出力フォルダの取得
        if (TextUtils.isEmpty(DIR_EXPORTED_FILES)) {
            DIR_EXPORTED_FILES = FileUtils.getStorageDirPath();
        }

        // 設定ファイルが保存されているディレクトリを取得する
        if (TextUtils.isEmpty(DIR_SHARED_PREFERENCE)) {
            // getFilesDir is "<data dir>/files"; cutting at the last slash gives the data dir,
            // where shared_prefs sits beside files: "/data/user/0/pkg/files" becomes
            // "/data/user/0/pkg/shared_prefs".
            String internalDirPath = getFilesDir().toString();
            File sharedPrefsDir = new File(internalDirPath.substring(0, internalDirPath.lastIndexOf("/")), "/shared_prefs/");
            if (!sharedPrefsDir.isDirectory()) {
                // ２重チェック
                sharedPrefsDir = new File("/dbdata/databases/" + getPackageName(), "/shared_prefs/");
            }
            if (sharedPrefsDir.isDirectory()) {
                DIR_SHARED_PREFERENCE = sharedPrefsDir.getAbsolutePath();
            } else {
                // Leaving it null means the next onStart tries again, and the file menu stays
                // disabled meanwhile.
                DIR_SHARED_PREFERENCE = null;
            }
        }

        LogUtils.put(TAG2, "******* PreferenceHome.onStart() finished.");
    }

    /**
     * Returns null for package types not listed here; changeFragment ignores null, so no first
     * screen is shown in that case.
     */
    protected Fragment getFirstFragment() {
        Fragment fragment = null;
        if (PackageUtils.isMelriNorApp()) {
            // 予約確認アプリの場合
            fragment = AccountSettingsFragment.newInstance();
        } else {
            switch (PackageUtils.getPackageType()) {
                case MY_SEMINAR:
                    fragment = MiriNorAccountSettingsFragment.newInstance();
                    break;
                case MOT_RECEPTION:
                    fragment = ReceptionPreferenceMenuFragment.newInstance();
                    break;
                default:
                    break;
            }
        }
        return fragment;
    }

    /**
     * Resets the back stack, so the first screen becomes the root and Back leaves the activity.
     */
    private void setFirstFragment() {
        // 既にフラグメントが存在していないか確認
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) fragment = getFirstFragment();
        changeFragment(fragment, true);
    }

    /**
     * The removal is not added to the back stack, so pressing Back does not bring the fragment
     * back.
     */
    public void removeTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).setReorderingAllowed(true).commit();
        }
    }

    /**
     * Fragmentを切り替える。
     *
     * @param fragment fragment
     * @param resetBackStack trueの場合、BackStackをリセットする
     */
    public void changeFragment(Fragment fragment, boolean resetBackStack) {
        changeFragment(fragment, resetBackStack, null);
    }

    /**
     * Fragmentを切り替える。
     *
     * @param fragment fragment
     * @param backStackName addToBackStackする場合、Name
     */
    @Override
    public void changeFragment(Fragment fragment, String backStackName) {
        changeFragment(fragment, false, backStackName);
    }

    /**
     * Fragmentを切り替える。
     *
     * @param fragment fragment
     * @param resetBackStack trueの場合、BackStackをリセットする
     * @param backStackName addToBackStackする場合、Name
     */
    private void changeFragment(Fragment fragment, boolean resetBackStack, String backStackName) {
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // 代入先のViewGroupを設定
            ViewGroup viewGroup;
            // Only resets go to the menu area when one exists; pushed screens always go to the
            // content area.
            if (resetBackStack) {
                if (mMenuField != null) {
                    // Menu表示領域がある場合は、そこに設定する
                    viewGroup = mMenuField;
                } else {
                    viewGroup = mContentField;
                }
            } else {
                viewGroup = mContentField;
            }

            if (viewGroup != null) {
                transaction.replace(viewGroup.getId(), fragment, FRAGMENT_TAG);
                // popBackStack is asynchronous and each call queues one pop, so calling it once
                // per current entry empties the stack: three entries mean three pops.
                if (resetBackStack) {
                    int count = fm.getBackStackEntryCount();
                    for (int i = 0; i < count; i++) {
                        fm.popBackStack();
                    }
                } else {
                    // Recording the transaction lets Back restore the previous fragment in the
                    // same container.
                    transaction.addToBackStack(backStackName);
                }

                // commit throws IllegalStateException once the activity state is saved; the
                // exception is caught and logged, so that switch is simply dropped.
                try {
                    transaction.commit();
                } catch (Exception e) {
                    LogUtils.put(TAG2, "changeFragment[" + fragment.getClass().getSimpleName() + "] failed: " + e);
                }
            }
        }
    }

    /**
     * Reads the content container, so a fragment placed in mMenuField is not returned here.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(mContentField.getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the reception package type gets the menu holding the export, import and delete
        // items; other types get the base menu.
        switch (PackageUtils.getPackageType()) {
            case MOT_RECEPTION:
                getMenuInflater().inflate(R.menu.activity_motsettings, menu);
                return true;
            default:
                return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // インポート/エクスポートメニュー利用可否の設定
        int[] itemIds = new int[] {
                R.id.exportSettings,
                R.id.importSettings,
                R.id.deleteSettings
        };
        // All three file actions need both directories resolved by onStart; for example, a null
        // DIR_SHARED_PREFERENCE disables all three.
        boolean menuItem = !TextUtils.isEmpty(DIR_EXPORTED_FILES) && !TextUtils.isEmpty(DIR_SHARED_PREFERENCE);
        LogUtils.put(TAG2, "******* PreferenceHome.onPrepareOptionsMenu()... "
                + " menuItem.setEnabled(" + menuItem + ")"
                + "  DIR_EXPORTED: " + DIR_EXPORTED_FILES + ", DIR_PREF_FILE: " + DIR_SHARED_PREFERENCE);
        // findItem returns null for items absent from the inflated menu, which is the case for
        // package types without this menu.
        for (int itemId : itemIds) {
            MenuItem item = menu.findItem(itemId);
            if (item != null) {
                item.setEnabled(menuItem);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case R.id.closeApp:
            // 終話処理
            DranoRelApp.onHangup();
            break;

        case R.id.exportSettings:
            // 設定のエクスポート
            String fileName = MotSettings.getActiveAccountName();
            if (TextUtils.isEmpty(fileName)) {
                fileName = "NoAccount";
            }
            // パッケージ種別によってファイル名が異なる
            if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION)) {
                fileName = fileName + ".zip";
            }

            Intent getSelection = new Intent();
            getSelection.setAction(Intent.ACTION_CREATE_DOCUMENT);
            getSelection.addCategory(Intent.CATEGORY_OPENABLE);
            getSelection.setType("text/*");
            getSelection.putExtra(Intent.EXTRA_TITLE, fileName);
            // プロンプトを表示する
            getExportFile.launch(getSelection);
            break;

        case R.id.importSettings:
            // 設定のインポート
            Intent resultIntent = new Intent();
            resultIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            resultIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is accepted so that both XML and ZIP documents can be picked.
            resultIntent.setType("*/*");

            getImportFile.launch(resultIntent);
            break;

        case R.id.deleteSettings:
            // 設定の削除
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            getDeleteFile.launch(intent);
            break;

        // Returning false lets other handlers process items this activity does not know.
        default:
            result = false;
        }

        return result;
    }

    /**
     * 設定ファイルを取得する
     *
     * @return 設定ファイル
     */
    private File getPreferenceFile() {
        File prefFile = null;
        if (!TextUtils.isEmpty(DIR_SHARED_PREFERENCE) && !TextUtils.isEmpty(FILENAME_SHARED_PREFERENCE)) {
            prefFile = new File(DIR_SHARED_PREFERENCE, FILENAME_SHARED_PREFERENCE + ".xml");
        }
        return prefFile;
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory; listFiles
     * returns null for a plain file, which ends the recursion.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * URIからファイル名を取得する
     *
     * @param uri ファイルURI
     * @return ファイル名 or null
     */
    private String getFileNameFromUri(Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        String[] projection = {
                OpenableColumns.DISPLAY_NAME
        };
        Cursor cursor = contentResolver.query(
                uri,
                projection,
               /* where */     null,
               /* whereArgs */ null,
               /* orderBy */   null
        );
        String fileName = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    fileName = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return fileName;
    }

    /**
     * 設定エクスポートロジック
     */
    private String exportSettings(final Uri resultUri) {
        String fileName = null;
        // 設定ファイルを検索する
        File prefFile = getPreferenceFile();
        if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION)) {
            // 画像ファイルと設定ファイルをZIPにまとめる
            File imgDir = FileUtils.getExternalDataDir(Environment.DIRECTORY_PICTURES);
            if (imgDir != null && imgDir.isDirectory()) {
                // The archive holds every file in the pictures directory plus the preference file,
                // hence the capacity of length + 1; when that directory is missing, fileName stays
                // null and the error text is returned.
                File[] files = imgDir.listFiles();
                List<File> fileList = new ArrayList(files.length + 1);
                for (File f : files) {
                    fileList.add(f);
                }
                fileList.add(prefFile);
                final File zipFile = FileUtils.makeZipFile("config.zip", fileList.toArray(new File[0]));
                fileName = FileUtils.copyFileToExternalStorage(zipFile, resultUri);
            }
        } else {
            // コピー処理を実行
            fileName = FileUtils.copyFileToExternalStorage(prefFile, resultUri);
        }

        // 結果表示
        final String msg;
        // A non-empty name from the copy counts as success; null or empty selects the error text.
        if (!TextUtils.isEmpty(fileName)) {
            msg = DranoRelApp.getInstance().getString(R.string.settings_profile_export_done, fileName);
        } else {
            msg = DranoRelApp.getInstance().getString(R.string.settings_profile_export_error);
        }
        return msg;
    }

    /**
     * 設定インポートロジック
     */
    private boolean importSettings(File file) {
        LogUtils.put(TAG2, "_____ importSettings(File): " + file);
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            return importSettings(is);
        } catch (Exception e) {
            LogUtils.put(TAG2, "importSettings(" + file + ") failed: " + e);
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 設定インポートロジック
     */
    private boolean importSettings(Uri uri) {
        LogUtils.put(TAG2, "_____ importSettings(Uri): " + uri);
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            return importSettings(is);
        } catch (Exception e) {
            LogUtils.put(TAG2, "importSettings(" + uri + ") failed: " + e);
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 設定インポートロジック
     */
    private boolean importSettings(InputStream is) {
        LogUtils.put(TAG2, "_____ importSettings(InputStream): " + is);
        boolean result = true;
        // 現在の設定を保管する
        final Map<String, Object> currentSettings = getCurrentSettings();
        final SharedPreferences.Editor editor = MotSettings.getSharedPreferences().edit();
        try {
            // SharedPreferencesを全消去する
            editor.clear();
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int event = parser.getEventType();
            // Visits each event until END_DOCUMENT; the tag name gives the type, for example <int
            // name="n" value="3"/> becomes putInt("n", 3), and <string name="k">text</string>
            // stores the text body.
            do {
                if (event == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    String key = null;
                    String value = null;
                    // type=[string|boolean|float|int|long|set]
                    // name=[setting-key]
                    // value=[setting-val]
                    int count = parser.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        String attName = parser.getAttributeName(i);
                        if ("name".equals(attName)) {
                            key = parser.getAttributeValue(i);
                        } else if ("value".equals(attName)) {
                            value = parser.getAttributeValue(i);
                        }
                    }
                    // Tags without a name attribute, such as the <map> root or stray children, are
                    // skipped.
                    if (!TextUtils.isEmpty(key)) {
                        try {
                            if ("string".equals(name)) {
                                // nextText returns the element's text, empty for an element
                                // without text, and leaves the parser on its end tag.
                                editor.putString(key, parser.nextText());
                            } else if ("set".equals(name)) {
                                final Set<String> set = new HashSet<>();
                                String setVal = null;
                                // Reads child tags until the end tag of this <set>, so <set
                                // name="k"><string>a</string><string>b</string></set> stores {"a",
                                // "b"}.
                                do {
                                    event = parser.next();
                                    if (event == XmlPullParser.END_TAG) {
                                        if (name.equals(parser.getName())) {
                                            break;
                                        }
                                    } else if (event == XmlPullParser.START_TAG) {
                                        setVal = parser.nextText();
                                        // かならず1つはタグがあるので必要か否かを含め
                                        // 空白の場合はスルーすること。
                                        if (!TextUtils.isEmpty(setVal)) {
                                            set.add(setVal);
                                        }
                                    }
                                } while (true);
                                editor.putStringSet(key, set);
                            } else if (name.equals("boolean")) {
                                // Boolean.valueOf(null) gives false, whereas a missing or
                                // malformed value for float, int or long throws and is caught
                                // below.
                                editor.putBoolean(key, Boolean.valueOf(value));
                            } else if (name.equals("float")) {
                                editor.putFloat(key, Float.valueOf(value));
                            } else if (name.equals("int")) {
                                editor.putInt(key, Integer.valueOf(value));
                            } else if (name.equals("long")) {
                                editor.putLong(key, Long.valueOf(value));
                            } else {
                                LogUtils.put(TAG2, "[IMPORT].... unknown type: "
                                        + name + ", key=" + key + ", val=" + value);
                            }
                        } catch (Exception e) {
                            LogUtils.put(TAG2, "[IMPORT]*** XML parse error: " + e);
                            result = false;
                        }
                    }
                }
                event = parser.next();
            } while (event != XmlPullParser.END_DOCUMENT);
        } catch (Exception e) {
            LogUtils.put(TAG2, "[IMPORT]Import failed: " + e);
            result = false;
        }
        LogUtils.put(TAG2, "_____ importSettings result=" + result);

        // Returning here leaves the editor unapplied, so the queued clear and puts are discarded
        // and nothing stored changes.
        if (!result) {
            return false;
        }

        // SharedPreferencesの読み込みが終了した後実行する
        Fragment fragment = getCurrentFragment();
        // The current fragment is unregistered around apply so the bulk rewrite is not delivered
        // to it as change events, then registered again.
        OnSharedPreferenceChangeListener cache =
                (fragment instanceof OnSharedPreferenceChangeListener)
                        ? (OnSharedPreferenceChangeListener)fragment : null;
        final SharedPreferences sp = MotSettings.getSharedPreferences();
        if (cache != null) {
            sp.unregisterOnSharedPreferenceChangeListener(cache);
        }
        editor.apply();
        if (cache != null) {
            sp.registerOnSharedPreferenceChangeListener(cache);
        }

        // Runs after apply so it sees the imported values.
        DranoRelApp.checkVersionCode();

        // Puts back the permission-prompt flags taken before the clear, so this device keeps its
        // own state instead of the imported one.
        restoreCurrentSettings(currentSettings);

        // 再度登録
        Receiver.engine().restart();

        return true;
    }

    /**
     * 現在の設定を保管する
     */
    private Map<String, Object> getCurrentSettings() {
        Map<String, Object> map = new HashMap<>();
        SharedPreferences sp = MotSettings.getSharedPreferences();
        map.put("firstAskPermission_PHONE", sp.getBoolean("firstAskPermission_PHONE", true));
        map.put("firstAskPermission_MIC", sp.getBoolean("firstAskPermission_MIC", true));
        map.put("firstAskPermission_CONTACT", sp.getBoolean("firstAskPermission_CONTACT", true));
        map.put("firstAskPermission_STRAGE", sp.getBoolean("firstAskPermission_STRAGE", true));
        map.put("firstAskPermission_CAMERA", sp.getBoolean("firstAskPermission_CAMERA", true));
        map.put("firstAskPermission_LOCATION", sp.getBoolean("firstAskPermission_LOCATION", true));
        map.put("firstAskPermission_BLUETOOTH", sp.getBoolean("firstAskPermission_BLUETOOTH", true));
        return map;
    }

    /**
     * 現在の設定値を復旧させる
     */
    private void restoreCurrentSettings(final Map<String, Object> originalSettings) {
        SharedPreferences.Editor editor = MotSettings.getSharedPreferences().edit();
        editor.putBoolean("firstAskPermission_PHONE", (Boolean)originalSettings.get("firstAskPermission_PHONE"));
        editor.putBoolean("firstAskPermission_MIC", (Boolean)originalSettings.get("firstAskPermission_MIC"));
        editor.putBoolean("firstAskPermission_CONTACT", (Boolean)originalSettings.get("firstAskPermission_CONTACT"));
        editor.putBoolean("firstAskPermission_STRAGE", (Boolean)originalSettings.get("firstAskPermission_STRAGE"));
        editor.putBoolean("firstAskPermission_CAMERA", (Boolean)originalSettings.get("firstAskPermission_CAMERA"));
        editor.putBoolean("firstAskPermission_LOCATION", (Boolean)originalSettings.get("firstAskPermission_LOCATION"));
        editor.putBoolean("firstAskPermission_BLUETOOTH", (Boolean)originalSettings.get("firstAskPermission_BLUETOOTH"));
        editor.apply();
        // 設定内容上書きなので setDefaultValues 呼び出しする
        switch (PackageUtils.getPackageType()) {
            case MOT_RECEPTION:
                PreferenceUtils.setDefaultValues();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the outcome of an import; the background-data check and its dialog happen only after a
     * successful one.
     */
    private void postExecuteAfterImport(boolean result) {
        if (result) {
            // インポートが終わったら、バッググラウンドデータ制限状況をチェックする
            MotSettings.setCheckDataSaverRestriction(true);
            // Cancels any dialog still showing so that at most one is tracked in mDialog.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.cancel();
            }
            // May return null, in which case only the success toast appears.
            mDialog = DranoRelApp.checkBackgroundDataRestriction(this);
            if (mDialog != null) {
                mDialog.show();
            }
            DranoRelApp.showToast(R.string.settings_profile_import_done, Toast.LENGTH_LONG);
        } else {
            DranoRelApp.showToast(R.string.settings_profile_import_error, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Asks for confirmation before deleting the picked document; the display name is preferred,
     * with the last segment of the URI path as fallback.
     */
    private void showDeleteSettingsDialog(final Uri uri) {
        File f = new File(uri.getPath());
        String fileName = getFileNameFromUri(uri);
        if (TextUtils.isEmpty(fileName)) {
            fileName = f.getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.settings_profile_dialog_delete_title)
                .setMessage(getString(R.string.settings_profile_dialog_delete_text, fileName))
                .setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean result = false;
                        try {
                            // Deletion goes through the document provider; a false return or
                            // FileNotFoundException both end in the error toast.
                            result = DocumentsContract.deleteDocument(getContentResolver(), uri);
                        } catch (FileNotFoundException e) {
                            LogUtils.put(TAG2, "delete file[" + uri.getPath() + " failed: " + e);
                        }
                        if (result) {
                            DranoRelApp.showToast(R.string.settings_profile_delete_done, Toast.LENGTH_SHORT);
                        } else {
                            DranoRelApp.showToast(R.string.settings_profile_delete_error, Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton(R.string.cmd_cancel, null);
        // Same replacement rule as after an import: a dialog still showing is cancelled before the
        // new one is stored and shown.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
        mDialog = builder.create();
        mDialog.show();
    }
}
