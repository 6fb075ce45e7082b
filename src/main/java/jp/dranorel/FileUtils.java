/*
 * Resolves the app's storage directories and copies, zips and unzips files, all through static
 * methods. The directory getters prefer mounted external storage, fall back to internal app
 * directories, and create the chosen folder with mkdirs before returning it. Copies run either
 * stream to stream through copyFile(InputStream, OutputStream), which both content-URI methods
 * share, or channel to channel for file pairs. Failures are logged through LogUtils under the
 * "SIP" tag and reported as null, false or -1 rather than thrown. The static initializer and most
 * methods need DranoRelApp.getInstance() to return an instance.
 */
package jp.dranorel;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jp.alrinor.PhoneUtils;

public class FileUtils {

    /**
     * Evaluated when the class loads, so DranoRelApp must already have its instance; the value is
     * the package name plus ".files".
     */
    public static final String FILE_PROVIDER_AUTHORITY = DranoRelApp.getInstance().getPackageName() + ".files";

    /**
     * Returns the app's internal files directory and creates it when it is missing; a null from
     * getFilesDir is returned unchanged.
     */
    private static File getInnerDataDir() {

        File innerDir = DranoRelApp.getInstance().getApplicationContext().getFilesDir();

        if (innerDir != null && !innerDir.exists()) {
            innerDir.mkdirs();
        }

        return innerDir;
    }

    /**
     * Gives a named folder under the internal files directory, e.g. type "logs" yields
     * filesDir/logs, creating it when absent.
     */
    public static File getInnerDataDir(String type) {

        File dir = new File(getInnerDataDir(), type);

        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    public static File getInnerCacheDir() {

        File innerDir = DranoRelApp.getInstance().getApplicationContext().getCacheDir();

        if (innerDir != null && !innerDir.exists()) {
            innerDir.mkdirs();
            // deleteOnExit is registered only in the branch that had to create the directory, so
            // an existing cache directory is never marked.
            innerDir.deleteOnExit();
        }

        return innerDir;
    }

    /**
     * Returns the package-specific root folder with no subfolder, following the same null rules as
     * the overload below.
     */
    public static String getStorageDirPath() {
        return getStorageDirPath(null);
    }

    /**
     * Builds base path plus package folder plus optional subDir, creates it and returns its
     * absolute path. Null comes back only when storage is missing or unmounted and the phone-type
     * check fails.
     */
    public static String getStorageDirPath(String subDir) {

        StringBuilder dirPath = new StringBuilder();

        String status = Environment.getExternalStorageState();

        // On a GRANDSTREAM phone without mounted storage the path starts empty, giving a
        // root-level path such as "/DranoRel". Other phones get null.
        if (Environment.getExternalStorageDirectory() == null || !status.equals(Environment.MEDIA_MOUNTED)) {
            if (PhoneUtils.isPhoneType(PhoneUtils.Type.GRANDSTREAM)) {
                dirPath.append("");
            } else {
                return null;
            }
        } else {
            dirPath.append(Environment.getExternalStorageDirectory().getPath());
        }

        // Append Package Specific Ext Data Dir Path
        switch (PackageUtils.getPackageType()) {
            // Each package type maps to one fixed folder name; the two entrance types share a
            // folder, and any type not listed here gets the default folder.
            case RESERVE_CHECK:
                dirPath.append("/MelriNor");
                break;
            case BOOTH_IN:
                dirPath.append("/BoothIn");
                break;
            case OEM_REBITA:
                dirPath.append("/ReBITA");
                break;
            case OEM_TREEBASE:
                dirPath.append("/TREEBASE");
                break;
            case OEM_LIBPORT:
                dirPath.append("/Libport");
                break;
            case OEM_KAWATA:
                dirPath.append("/Kawata");
                break;
            case MY_SEMINAR:
                dirPath.append("/MiriNor");
                break;
            case MOT_ENTRANCE:
            case MOT_ENTRANCE_CLIENT:
                dirPath.append("/MotMansion");
                break;
            default:
                dirPath.append("/DranoRel");
                break;
        }

        if (!TextUtils.isEmpty(subDir)) {
            // e.g. "/storage/emulated/0" + "/DranoRel" + "/log" gives
            // "/storage/emulated/0/DranoRel/log".
            dirPath.append("/").append(subDir);
        }

        File subDirFile = new File(dirPath.toString());

        // The result of mkdirs is not checked, so the absolute path is returned whether or not
        // creation succeeded.
        if (!subDirFile.exists()) {
            subDirFile.mkdirs();
        }

        return subDirFile.getAbsolutePath();
    }

    /**
     * With storage mounted this is the app's external files directory for type, laid out by the
     * Context; otherwise it is the internal files root and type is ignored.
     */
    public static File getExternalDataDir(String type) {

        File extDir;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            extDir = DranoRelApp.getInstance().getApplicationContext().getExternalFilesDir(type);
        } else {
            extDir = getInnerDataDir();
        }

        if (extDir != null && !extDir.exists()) {
            extDir.mkdirs();
        }

        return extDir;
    }

    /**
     * Falls back to the internal cache directory when storage is unmounted, but unlike
     * getInnerCacheDir registers no deleteOnExit.
     */
    public static File getExternalCacheDir() {

        File extDir;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            extDir = DranoRelApp.getInstance().getApplicationContext().getExternalCacheDir();
        } else {
            extDir = DranoRelApp.getInstance().getApplicationContext().getCacheDir();
        }

        if (extDir != null && !extDir.exists()) {
            extDir.mkdirs();
        }

        return extDir;
    }

    /**
     * Callers get a folder named type either way: under the public Downloads directory when
     * storage is mounted, otherwise under internal files.
     */
    public static File getExternalDownloadDir(String type) {

        File extDir;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            extDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), type);
        } else {
            extDir = getInnerDataDir(type);
        }

        if (extDir != null && !extDir.exists()) {
            extDir.mkdirs();
        }

        return extDir;
    }

    /**
     * Collects mount points from the vold fstab, drops the primary storage when it is not
     * removable, and keeps those currently listed in /proc/mounts. Returns null when the fstab
     * file is absent and an empty list when nothing qualifies; the set also removes duplicate
     * entries.
     */
    public static List<File> getExternalSdCardDirList() {

        // 収集するパスのリスト
        Set<String> pathSet = new HashSet<String>();
        // 収集用、vold.confテキストファイルデータの各行
        String line;
        Scanner scanner = null;

        try {
            // vold.confテキストファイルの内容を1行ずつ読み取る
            scanner = new Scanner(new FileInputStream(new File("/system/etc/vold.fstab")));
            while (scanner.hasNextLine()) {
                line = scanner.nextLine();
                // 以下の文字列で始まる行を取得
                if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
                    // 空白区切り、3番目の要素を取得
                    String[] split = line.replaceAll("\t", " ").split(" +");
                    // For a line "dev_mount sdcard /mnt/sdcard auto" the split gives [dev_mount,
                    // sdcard, /mnt/sdcard, auto], so /mnt/sdcard is taken. A matching line with
                    // fewer than three fields throws ArrayIndexOutOfBoundsException, which is not
                    // caught here and reaches the caller.
                    String path = split[2];
                    pathSet.add(path);
                }
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (scanner != null) scanner.close();
            } catch (Exception e) {
            }
        }

        // 取り外しできないExternalStorageDirectoryはpathSetから除く
        if (!Environment.isExternalStorageRemovable()) {
            pathSet.remove(Environment.getExternalStorageDirectory().getPath());
        }

        // pathSetをfor文で回して利用可能な外部ディレクトリを取得
        List<File> sdcardDirList = new ArrayList<File>();
        // HashSet iteration order is unspecified, so the returned list has no defined order.
        for (String path : pathSet) {
            if (isMounted(path)) sdcardDirList.add(new File(path));
        }

        pathSet.clear();

        return sdcardDirList;
    }

    /**
     * 指定したパスの装置がマウントされているかどうかの判定
     */
    private static boolean isMounted(String path) {

        // /proc/mounts is reopened on every call, so the directory list above reads it once per
        // candidate path and stops at the first match.
        Scanner scanner = null;
        try {
            scanner = new Scanner(new FileInputStream(new File("/proc/mounts")));
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Compares the path with the mount-point field of each mount line.
                String[] fields = line.split("\\s+");
                // A line such as "dev /mnt/sdcard vfat rw 0 0" matches path /mnt/sdcard; the match
                // is exact, so "/mnt/sdcard/" would not.
                if (fields.length > 1 && fields[1].equals(path)) return true;
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (scanner != null) scanner.close();
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Writes the file's bytes to the document behind exportDirUri through the ContentResolver and
     * returns a display name for it, or null when inputs are invalid, nothing was copied or any
     * step throws.
     */
    public static String copyFileToExternalStorage(File file, Uri exportDirUri) {

        if (exportDirUri == null || file == null || !file.isFile()) {
            return null;
        }

        FileInputStream in = null;
        OutputStream out = null;

        try {

            in = new FileInputStream(file);
            out = DranoRelApp.getInstance().getContentResolver().openOutputStream(exportDirUri);

            int copySize = copyFile(in, out);

            // copyFile returns 0 for an empty source, so an empty file is reported as failure just
            // like a copy error.
            if (copySize <= 0) {
                return null;
            }

            String displayName = null;

            // Only the first row is read, and a missing DISPLAY_NAME column leaves displayName
            // null for the fallback below.
            Cursor cursor = DranoRelApp.getInstance().getContentResolver().query(exportDirUri, null, null, null, null);

            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    if (index >= 0) displayName = cursor.getString(index);
                } finally {
                    cursor.close();
                }
            }

            // Falls back to the text after the last colon of the URI path, e.g.
            // "/document/primary:Download/a.csv" gives "/Download/a.csv"; with no colon past
            // position 0 the name stays null or empty.
            if (TextUtils.isEmpty(displayName)) {

                String path = exportDirUri.getPath();
                int lastSlicePos = path.lastIndexOf(":");
                if (lastSlicePos > 0) {
                    displayName = "/".concat(path.substring(lastSlicePos + 1));
                }
            }

            return displayName;

        } catch (Exception e) {
            LogUtils.put("SIP", "copy file[" + file + "] to Uri [ " + exportDirUri + " ]  error: " + e);
        } finally {

            // The streams are closed only here, after the display-name query has already run.
            try { if (in != null) in.close(); } catch (Exception ignored) { }
            try { if (out != null) out.close(); } catch (Exception ignored) { }
        }

        return null;
    }

    /**
     * Copies the content behind srcUri into the file destDir, replacing any existing file, and
     * returns destDir only when at least one byte was written.
     */
    public static File copyFileFromExternalStorage(Uri srcUri, File destDir) {

        if (srcUri == null || destDir == null) {
            return null;
        }

        if (destDir.exists()) {
            destDir.delete();
        }

        InputStream in = null;
        OutputStream out = null;

        try {
            in = DranoRelApp.getInstance().getContentResolver().openInputStream(srcUri);
            out = new FileOutputStream(destDir);

            int copySize = copyFile(in, out);

            // An empty source or a copy error both end in null, while the file opened by
            // FileOutputStream stays on disk.
            if (copySize > 0) {
                return destDir;
            }

        } catch (Exception e) {
            LogUtils.put("SIP", "copy file[" + srcUri + "] to Uri [ " + destDir + " ]  error: " + e);
        } finally {
            try { if (in != null) in.close(); }  catch (Exception ignored) { }
            try { if (out != null) out.close(); } catch (Exception ignored) { }
        }

        return null;
    }

    /**
     * Returns -1 when either stream is null or a read or write fails, 0 for an empty source,
     * otherwise the number of bytes written.
     */
    public static int copyFile(InputStream in, OutputStream out) {

        // Neither stream is closed here; callers close them in their own finally blocks.
        if (in == null || out == null) {
            return -1;
        }

        // A 1300-byte source takes reads of 512, 512 and 276 bytes before read returns -1, giving
        // a total of 1300.
        byte[] buf = new byte[512];
        int result;
        int copySize = 0;

        try {

            // The loop ends on any non-positive read, so a read that returns 0 ends the copy as if
            // the stream were exhausted.
            while ((result = in.read(buf)) > 0) {

                out.write(buf, 0, result);
                copySize += result;
            }

            out.flush();

        } catch (Exception e) {
            // A read or write failure is logged and reported as -1.
            LogUtils.put("SIP", "#### copyFile error: " + e);
            return -1;
        }

        // The total is an int, so a source larger than Integer.MAX_VALUE bytes wraps the count.
        return copySize;
    }

    /**
     * Returns false for a missing source file or null target; otherwise success is judged by
     * comparing file lengths after the copy.
     */
    public static boolean copyFile(File src, File dist) {

        if (src == null || !src.isFile()) {
            return false;
        } else if (dist == null) {
            return false;
        }

        if (dist.exists()) {
            dist.delete();
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {

            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dist);

            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();

            // A single transferTo call is made and its return value is ignored; a short transfer
            // shows up in the length comparison at the end.
            inChannel.transferTo(0, inChannel.size(), outChannel);

        } catch (IOException e) {
            LogUtils.put("SIP", "copyFile(" + src.getAbsolutePath() + " => " + dist.getAbsolutePath() + ") failed: " + e);
            return false;
        } finally {

            try { if (inChannel != null) inChannel.close();   } catch (IOException e) { }
            try { if (outChannel != null) outChannel.close();  } catch (IOException e) { }
            try { if (inStream != null) inStream.close();    } catch (IOException e) { }
            try { if (outStream != null) outStream.close();   } catch (IOException e) { }
        }

        // A 4096-byte src yields true only if dist now exists as a regular file of exactly 4096
        // bytes.
        return dist.isFile() && src.length() == dist.length();
    }

    /**
     * Writes each file as a flat entry into destName under the internal cache directory and
     * returns that file even when some entries failed.
     */
    public static File makeZipFile(String destName, File fileList[]) {

        File destFile = new File(getInnerCacheDir(), destName);

        ZipOutputStream zipOutputStream;
        try {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(destFile));
        } catch (FileNotFoundException e) {
            LogUtils.put("SIP", " create ZIP stream failed: " + e.toString());
            return null;
        }

        FileInputStream in = null;
        byte[] buf = new byte[1024];
        int len;

        LogUtils.put("SIP", "put into ZIP: " + (fileList == null ? "No fileList." : fileList.length + " files."));

        // A null array still leaves a valid, empty archive once the stream is closed.
        if (fileList != null) {

            for (File file : fileList) {

                try {
                    in = new FileInputStream(file);
                    // Entries are named by getName only, so two files with the same name from
                    // different folders collide; putNextEntry then throws ZipException for the
                    // duplicate, which is logged and that file skipped.
                    zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
                    while ((len = in.read(buf)) != -1) {
                        zipOutputStream.write(buf, 0, len);
                    }
                } catch (Exception e) {
                    LogUtils.put("SIP", "put " + file.getName() + " into ZIP failed: " + e.toString());
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) { }

                    try {
                        // closeEntry runs even when putNextEntry failed, and any exception from it
                        // is swallowed so the loop continues with the next file.
                        zipOutputStream.closeEntry();
                    } catch (Exception e) { }
                }
            }
        }

        try {
            zipOutputStream.close();
        } catch (Exception e) { }

        return destFile;
    }

    /**
     * Extracts every entry of srcFile below destFile and returns destFile whether or not any entry
     * was written; errors are only logged.
     */
    public static File unzipFile(File destFile, File srcFile) {

        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new FileInputStream(srcFile));
            ZipEntry zipEntry;
            while ((zipEntry = in.getNextEntry()) != null) {
                File entry = new File(destFile, zipEntry.getName());
                // 展開先ディレクトリの外を指すエントリは展開しない
                if (destFile != null
                        && !entry.getCanonicalPath().startsWith(destFile.getCanonicalPath() + File.separator)) {
                    // With destFile /data/x, an entry "../y" resolves to /data/y and is skipped;
                    // the appended separator also rejects a sibling such as /data/xy.
                    continue;
                }
                // Parent directories are created as needed. A failing entry throws and ends
                // extraction of the remaining entries.
                if (zipEntry.isDirectory()) {
                    entry.mkdirs();
                    continue;
                }
                File parent = entry.getParentFile();
                if (parent != null) parent.mkdirs();
                // An existing file at the entry's path is overwritten.
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(entry));
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.closeEntry();
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            LogUtils.put("SIP", "unzipFile() error: " + e.toString());
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
        }
        return destFile;
    }

    /**
     * Builds a timestamped file in destDir whose prefix follows the lower-cased extension and
     * whose suffix is mimeType as given. Any existing file of that name is deleted; the new file
     * itself is not created.
     */
    public static File getTmpFile(File destDir, String mimeType) {

        String prefix = "tmp";

        if (mimeType != null) {
            String smallMimeType = mimeType.toLowerCase();

            // Types not listed keep the "tmp" prefix.
            switch (smallMimeType) {
                case "pdf":
                    prefix = "PDF";
                    break;
                case "csv":
                    prefix = "CSV";
                    break;
                case "vcf":
                    prefix = "VCARD";
                    break;
                case "jpg":
                case "jpeg":
                case "png":
                    prefix = "image";
                    break;
                case "mp4":
                    prefix = "movie";
                    break;
                case "wav":
                    prefix = "sound";
                    break;
            }
        }

        Calendar c = Calendar.getInstance();

        // Calendar.MONTH is zero-based, hence the +1. For example "Png" gives prefix "image" and a
        // name like image_yyyyMMdd-HHmmssSSS.Png, with the original case kept in the extension.
        final String fileName = String.format("%s_%4d%02d%02d-%02d%02d%02d%03d.%s",
                prefix,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DATE),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND),
                c.get(Calendar.MILLISECOND),
                mimeType
        );

        File file = new File(destDir, fileName);

        // Two calls within the same millisecond produce the same name, so the second call deletes
        // any file the first one's caller already wrote.
        if (file.exists()) {
            file.delete();
        }

        return file;
    }
}
