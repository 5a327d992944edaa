/*
 * Images are loaded synchronously via loadBitmap or asynchronously via load and loadThumbnail.
 * Both paths first check a memory LRU keyed by mode, size and URL, then call fetchBytes.
 * fetchBytes reads a disk cache file named by the URL's MD5 hash, or downloads through HttpUtil
 * and stores the result. The async path tags the view with the URL, runs a BitmapLoadTask on a
 * 4-thread pool, and delivers the result through mainHandler.
 */
package api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;
import pt.ixravel.tugapro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;

/**
 * Minimal async image loader: memory LRU + disk cache + fixed thread pool.
 * Result is delivered on the main thread; stale recycled views are guarded via view tag.
 */
public abstract class ImageLoader {

	static final LruCache<String, Bitmap> memoryCache = new BitmapCache();

	private static final ExecutorService executor = java.util.concurrent.Executors.newFixedThreadPool(4);
	static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static volatile File diskCacheDir;
	private static volatile boolean cacheTrimmed;

	public static Bitmap loadBitmap(Context ctx, String url) {
		if (url == null || url.isEmpty()) return null;
		// This key has the same form loadInto builds for maxSize 720 without crop. Its 1440 px
		// limit equals BitmapLoadTask's maxSize * 2, so both paths share one cached decode.
		String cacheKey = "n:720:" + url;
		Bitmap cached = memoryCache.get(cacheKey);
		if (cached != null) return cached;
		try {
			byte[] data = fetchBytes(ctx, url);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, o);
			// Sample down until the longest side is at most 1440 px.
			int sampleSize = 1;
			int longSide = Math.max(o.outWidth, o.outHeight);
			while (longSide / sampleSize > 1440) sampleSize *= 2;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = sampleSize;
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
			if (bmp != null) memoryCache.put(cacheKey, bmp);
			return bmp;
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] fetchBytes(Context ctx, String url) throws IOException {
		// The directory is resolved lazily on the first call that has a context. With a null
		// context and no directory yet, the disk cache is skipped and the bytes come from the
		// network.
		if (diskCacheDir == null && ctx != null) {
			try {
				File d = new File(ctx.getCacheDir(), "imgcache");
				if (!d.exists()) d.mkdirs();
				diskCacheDir = d;
			} catch (Exception ignore) {
			}
		}
		File f = null;
		if (diskCacheDir != null) {
			String name;
			try {
				byte[] h = MessageDigest.getInstance("MD5")
					.digest(url.getBytes("UTF-8"));
				StringBuilder sb = new StringBuilder();
				for (byte x : h) sb.append(String.format("%02x", x));
				name = sb.toString();
			} catch (Exception e) {
				// This fallback name is used only if MD5 hashing or UTF-8 encoding throws.
				name = "h" + url.hashCode();
			}
			f = new File(diskCacheDir, name + ".img");
			// A zero-length file is treated as absent, and a read failure falls through to a
			// network fetch.
			if (f.exists() && f.length() > 0) {
				try (FileInputStream fis = new FileInputStream(f)) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] b = new byte[8192];
					int n;
					while ((n = fis.read(b)) > 0)
						bos.write(b, 0, n);
					return bos.toByteArray();
				} catch (Exception ignore) {
				}
			}
		}
		byte[] data = HttpUtil.fetchBytes(url);
		if (f != null && data != null && data.length > 0) {
			try {
				// The file is written to .tmp and then renamed, so that readers checking the .img
				// name never see a partly written file.
				File t = new File(diskCacheDir, f.getName() + ".tmp");
				try (FileOutputStream fos = new FileOutputStream(t)) {
					fos.write(data);
				}
				t.renameTo(f);
				// Trimming runs once per process, after the first download is cached. Above 240
				// files, the oldest are deleted until 160 remain; for example, 300 files lose
				// their 140 oldest.
				if (!cacheTrimmed && diskCacheDir != null) {
					cacheTrimmed = true;
					File[] ff = diskCacheDir.listFiles();
					if (ff != null && ff.length > 240) {
						java.util.Arrays.sort(ff, new LastModifiedComparator());
						for (int i = 0; i < ff.length - 160; i++)
							ff[i].delete();
					}
				}
			} catch (Exception ignore) {
			}
		}
		return data;
	}

	/** Load decoded for about 512 px. */
	public static void load(String url, ImageView view) {
		loadInto(url, view, 512, false);
	}

	/** Small thumbnail load (48 px). */
	public static void loadThumbnail(String url, ImageView view) {
		loadInto(url, view, 48, true);
	}

	private static void loadInto(String url, ImageView view, int maxSize, boolean crop) {
		// The tag is set before any early return, so a still-running task for an earlier URL sees
		// a mismatch and does not overwrite the view.
		view.setTag(url);
		if (url == null || url.isEmpty()) {
			view.setImageResource(R.drawable.unknown);
			return;
		}
		// The "b:" prefix marks thumbnails; the crop flag affects only the key, not the decoding.
		String key = (crop ? "b:" : "n:") + maxSize + ":" + url;
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageResource(R.drawable.unknown);
		Context ctx = view.getContext();
		// The task gets the application context. A view with no context yields null, and
		// fetchBytes then skips creating the disk cache directory.
		Context app = ctx == null ? null : ctx.getApplicationContext();
		BitmapLoadTask task = new BitmapLoadTask(app, url, maxSize, key, view);
		executor.execute(task);
	}

}
