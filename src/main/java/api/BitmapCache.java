package api;

import android.graphics.Bitmap;
import android.util.LruCache;

final class BitmapCache extends LruCache<String, Bitmap> {

	BitmapCache() {
		super(32768); // 32 MB, entries are sized in KB
	}

	@Override
	protected final int sizeOf(String k, android.graphics.Bitmap v) {
		// Sizes are in KB to match the capacity unit; a bitmap under 1 KB counts as 0.
		return v.getByteCount() / 1024;
	}
}
