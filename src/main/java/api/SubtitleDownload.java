/*
 * Serves a remote file as a random-access DataSource. The first getSize, getEnd or readAt call
 * probes with a 0-0 byte range. A 206 answer switches to one ranged request per read, with the
 * length taken from Content-Range. A plain 2xx answer streams the body into a temp file on a
 * daemon worker, and reads poll that file as it grows. A redirect target is cached and dropped if
 * it later answers 401, 403, 404 or 410. Calling cancel stops the worker, closes the reader and
 * deletes the temp file.
 */
package api;

import app.core.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

public final class SubtitleDownload implements DataSource {
	private final String originalUrl;
	final File tempFile;
	private volatile String redirectUrl;
	private volatile boolean rangeSupported;
	/**
	 * The value is -1 while unknown. It is set from Content-Range, from Content-Length, or from
	 * the final file size.
	 */
	volatile long totalLength = -1;
	private volatile boolean started;
	volatile boolean complete;
	volatile boolean failed;
	volatile boolean cancelled;
	private Thread worker;
	private RandomAccessFile reader;

	public SubtitleDownload(File cacheDir, String url) {
		this.originalUrl = url;
		File temp = null;
		try {
			if (cacheDir != null) {
				File dir = new File(cacheDir, "subtmp");
				if (!dir.exists()) dir.mkdirs();
				// The temp file stays null if cacheDir is null or creation fails. Non-range reads
				// then fail, with "no tmp" or with failed set.
				temp = File.createTempFile("sub", ".bin", dir);
			}
		} catch (Exception ignore) {
		}
		this.tempFile = temp;
	}

	final ConnectionInfo request(long start, long end) throws IOException {
		// The retry applies only when a cached redirect was used; a failing original URL is
		// returned to the caller unchanged.
		boolean wasCached = redirectUrl != null;
		ConnectionInfo info = openConnection(start, end);
		if (wasCached) {
			int status = info.status;
			// A failing cached redirect target is dropped and the original URL is tried once more.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN
				|| status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE) {
				try {
					info.connection.disconnect();
				} catch (Exception ignore) {
				}
				redirectUrl = null;
				info = openConnection(start, end);
			}
		}
		return info;
	}

	private ConnectionInfo openConnection(long start, long end) throws IOException {
		String url = redirectUrl != null ? redirectUrl : originalUrl;
		// When info.url is set and differs from the URL used, it becomes the cached target for
		// later requests.
		ConnectionInfo info = HttpUtil.openFollowingRedirects(url, start, end);
		if (info.url != null && !info.url.equals(
			redirectUrl != null ? redirectUrl : originalUrl))
			redirectUrl = info.url;
		return info;
	}

	private synchronized void probe() throws IOException {
		// started is set before the request, so a probe that throws is never retried. Later reads
		// then go through readFromTemp, which starts a fresh full download.
		if (started) return;
		started = true;
		ConnectionInfo info = request(0, 0);
		HttpURLConnection conn = info.connection;
		int code = info.status;
		if (code == HttpURLConnection.HTTP_PARTIAL) {
			rangeSupported = true;
			String cr = conn.getHeaderField("Content-Range");
			if (cr != null) {
				int slash = cr.lastIndexOf('/');
				if (slash >= 0) try {
					// For example, "bytes 0-0/12345" yields 12345. A total of "*" fails to parse
					// and leaves the length unknown.
					totalLength = Long.parseLong(cr.substring(slash + 1).trim());
				} catch (Exception ignore) {
				}
			}
			try {
				InputStream in = conn.getInputStream();
				byte[] b = new byte[4096];
				while (in.read(b) > 0) ;
				in.close();
			} catch (Exception ignore) {
			}
			try {
				conn.disconnect();
			} catch (Exception ignore) {
			}
		} else if (code >= 200 && code < 300) {
			long len = -1;
			try {
				len = conn.getContentLengthLong();
			} catch (Exception ignore) {
			}
			if (len >= 0)
				totalLength = len;
			// The already open 2xx response is handed to the worker, so the body is streamed from
			// it and not requested a second time.
			startDownload(conn);
		} else {
			try {
				conn.disconnect();
			} catch (Exception ignore) {
			}
			throw new IOException("HTTP " + code);
		}
	}

	private int readFromTemp(long position, byte[] buf, int off, int len)
		throws IOException {
		File temp = tempFile;
		if (temp == null) throw new IOException("no tmp");
		// No worker exists here when the probe failed or left none running, so a download starts
		// with a new request.
		if (worker == null && !complete && !failed) startDownload(null);
		long deadline = System.currentTimeMillis() + 30000;
		while (!cancelled) {
			// Available bytes come from the file length, which grows because the worker flushes
			// after each chunk.
			long avail = temp.length() - position;
			if (avail > 0) {
				// The reader is opened lazily and kept across calls until cancel closes it.
				if (reader == null)
					reader = new RandomAccessFile(temp, "r");
				reader.seek(position);
				int n = reader.read(buf, off, (int) Math.min(len, avail));
				if (n > 0) return n;
			}
			// End of data is reported only after every byte at the position has been consumed.
			// Otherwise the loop polls every 60 ms until 30 s after entry.
			if (complete || failed) return -1;
			if (System.currentTimeMillis() > deadline) throw new IOException("timeout");
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
				throw new IOException("interrupted");
			}
		}
		throw new IOException("closed");
	}

	private void startDownload(HttpURLConnection conn) {
		if (tempFile == null) {
			failed = true;
			if (conn != null) {
				try {
					InputStream in = conn.getInputStream();
					byte[] b = new byte[4096];
					while (in.read(b) > 0) ;
					in.close();
				} catch (Exception ignore) {
				}
				try {
					conn.disconnect();
				} catch (Exception ignore) {
				}
			}
			return;
		}

		worker = new Thread(new ActionTask(0, this, conn), "tugapro-subdl");
		worker.setDaemon(true);
		worker.start();
	}

	@Override
	public final long getSize() {
		try {
			probe();
		} catch (Exception e) {
			return -1;
		}
		if (rangeSupported) return totalLength;
		File f = tempFile;
		if (f != null) {
			long len = f.length();
			// Before completion, this returns the number of bytes downloaded so far, not the final
			// size.
			return complete && totalLength >= 0 ? totalLength : len;
		}
		return complete ? totalLength : -1;
	}

	@Override
	public final long getEnd() throws IOException {
		probe();
		return totalLength;
	}

	@Override
	public final synchronized int readAt(long relative, byte[] buf, int off, int len)
		throws IOException {
		if (cancelled) throw new IOException("closed");
		if (len <= 0 || relative < 0) return -1;
		probe();
		// Nothing is read at or past the known length.
		if (totalLength >= 0 && relative >= totalLength) return -1;
		if (!rangeSupported) return readFromTemp(relative, buf, off, len);

		long want = len;
		// For example, with len 4096, totalLength 1000 and relative 900, want is 100 and the
		// requested range is 900-999.
		if (totalLength >= 0) want = Math.min(want, totalLength - relative);
		if (want <= 0) return -1;
		ConnectionInfo info = request(relative, relative + want - 1);
		HttpURLConnection conn = info.connection;
		int code = info.status;
		if (code == HttpURLConnection.HTTP_OK) {
			// Server ignored the range; serve the whole body through the temp file.
			rangeSupported = false;
			startDownload(conn);
			return readFromTemp(relative, buf, off, len);
		}

		if (code != HttpURLConnection.HTTP_PARTIAL) {
			try {
				conn.disconnect();
			} catch (Exception ignore) {
			}
			throw new IOException("HTTP " + code);
		}
		InputStream in = conn.getInputStream();
		int total = 0;
		try {
			// The loop fills up to want bytes, since one read may return fewer. An early end of
			// stream returns what was read, or -1 if nothing was read.
			while (total < want) {
				int n = in.read(buf, off + total, (int) (want - total));
				if (n < 0) break;
				total += n;
			}
		} finally {
			try {
				in.close();
			} catch (Exception ignore) {
			}
			try {
				conn.disconnect();
			} catch (Exception ignore) {
			}
		}
		return total > 0 ? total : -1;
	}

	public final void cancel() {
		// The flag is set first so that the worker's copy loop and readFromTemp's wait loop both
		// stop.
		cancelled = true;
		Thread w = worker;
		if (w != null) w.interrupt();
		RandomAccessFile r = reader;
		if (r != null) {
			try {
				r.close();
			} catch (Exception ignore) {
			}
			reader = null;
		}
		File temp = tempFile;
		if (temp != null)
			try {
				temp.delete();
			} catch (Exception ignore) {
			}
	}
}
