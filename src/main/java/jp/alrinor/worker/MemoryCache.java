package jp.alrinor.worker;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Photo cache of ContactPhotoLoader, keyed by photo ID. A null bitmap is stored too (the contact
 * has no photo), so isCached tells "known to have no photo" apart from "not loaded yet".
 * Bitmaps are held softly so the memory can be reclaimed; the map is shared by the loader's
 * worker threads and the UI thread.
 */
public class MemoryCache {

	private final Map<Long, SoftReference<Bitmap>> cache =
			Collections.synchronizedMap(new HashMap<Long, SoftReference<Bitmap>>());

	public MemoryCache() {
	}

	public boolean isCached(long id) {
		synchronized (cache) {
			if (!cache.containsKey(id)) return false;
			SoftReference<Bitmap> ref = cache.get(id);
			// a reclaimed bitmap counts as not cached; a stored null stays cached
			if (ref != null && ref.get() == null) {
				cache.remove(id);
				return false;
			}
			return true;
		}
	}

	public Bitmap get(long id) {
		SoftReference<Bitmap> ref = cache.get(id);
		return ref == null ? null : ref.get();
	}

	public void put(long id, Bitmap bitmap) {
		cache.put(id, bitmap == null ? null : new SoftReference<Bitmap>(bitmap));
	}

	public void remove(long id) {
		cache.remove(id);
	}

	public void clear() {
		cache.clear();
	}
}
