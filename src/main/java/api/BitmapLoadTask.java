/*
 * Fetches image bytes on a pool thread and decodes them at a power-of-two sample size. It caches
 * the bitmap under the given key and posts ActionTask code 1 to the main thread to show it.
 * Exceptions and undecodable data end the task silently, and the view keeps its placeholder.
 */
package api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

final class BitmapLoadTask implements Runnable {
	final Context context;
	final String url;
	final int maxSize;
	final String cacheKey;
	final ImageView view;

	BitmapLoadTask(Context ctx, String url, int maxSize, String key, ImageView view) {
		this.context = ctx;
		this.url = url;
		this.maxSize = maxSize;
		this.cacheKey = key;
		this.view = view;
	}

	@Override
	public final void run() {
		try {
			byte[] data = ImageLoader.fetchBytes(context, url);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, o);
			int sampleSize = 1;
			int longSide = Math.max(o.outWidth, o.outHeight);
			// The loop halves until the long side is at most twice maxSize. For example, with
			// maxSize 512 and a 4000 px image, it tries 1 and 2, then stops at 4 because 1000 ≤
			// 1024.
			while (longSide / sampleSize > maxSize * 2)
				sampleSize *= 2;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = sampleSize;
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
			if (bmp == null) return;
			ImageLoader.memoryCache.put(cacheKey, bmp);
			ImageLoader.mainHandler.post(new ActionTask(1, this, bmp));
		} catch (Exception ignore) {
		}
	}
}
