/*
 * Stores images as PNG files in per-folder-id subdirectories of an app data directory, each named
 * by the hex hash of its URL, so getFile and putImageToCache resolve the same path. clear removes
 * the whole tree, and clearOldCacheFiles removes files older than one week.
 */
package jp.dorleria.lazy;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.dranorel.FileUtils;

public class FileCache {
    
    private static final File cacheDir = FileUtils.getInnerDataDir("FileCache");

    public FileCache(){
        if(!cacheDir .exists()){
        	cacheDir.mkdirs();
        }
    }

	private File getCacheDirectory(int folderId) {
		// The subdirectory is named by the decimal folder id and is created on demand, because
		// cleanup may have removed it.
		File f = new File(cacheDir, String.valueOf(folderId));
		if(!f.exists()) f.mkdirs(); 
		return f;
	}

    public File getFile(int folderId, String url){
        // The name is the hex of the URL's hash code, so a hash of -1 gives "ffffffff"; the
        // returned file may not exist yet.
        String filename = Integer.toHexString(url.hashCode());
        File f = new File(getCacheDirectory(folderId), filename);
        return f;
    }
    
    /**
     * Depth-first: the children are handled first, then the path itself. File.delete only removes
     * a directory once it is empty, so directories that still hold kept files survive.
     */
    private static void deleteFile(File dir, FileFilter filter){
    	if(dir.isDirectory()) {
    		File[] files = dir.listFiles(filter);
    		for(File file : files) deleteFile(file, filter);
    	}
    	dir.delete();
    }
    
    public static void clear() {
    	deleteFile(cacheDir, null);
    }
    
    public void clearOldCacheFiles() {
    	// 1000*60*60*24*7 = 604800000 ms, one week before now.
    	final long expireTime = System.currentTimeMillis() - (1000L*60*60*24*7); // 1週間
    	FileFilter filter = new FileFilter() {
    		
    		private long time = expireTime;
    		
			@Override
			public boolean accept(File file) {
				// Directories are always accepted so the recursion descends into them.
				if(file.isDirectory() || file.lastModified() < time) return true;
				else return false;
			}
		};
    	
    	deleteFile(cacheDir, filter);
    }
    
    public void putImageToCache(int folderId, Bitmap bmp, String url){
    	// same file name as getFile, so cached images can be found again
    	String filename = Integer.toHexString(url.hashCode());
    	File f = new File(getCacheDirectory(folderId), filename);
		FileOutputStream out = null;
    	
		try {
			out = new FileOutputStream(f);
			// PNG is lossless, so the quality value 85 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 85, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException ignore) { }
			}
		}
    }
}
