/*
 * Runs one of four deferred actions chosen by the action code, casting target and payload to the
 * types that code needs. Code 0 streams a subtitle body into its temp file on a worker thread.
 * Code 1 puts a decoded bitmap into its view on the main thread. Code 2 connects the tunnel if the
 * activity is not finishing. Any other code brings the tunnel up through the WireGuard backend and
 * stores the resulting state in VpnManager.
 */
package api;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import app.core.MediaHelpers;
import app.core.WireGuardConfig;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

final class ActionTask implements Runnable {
	public final int action;
	final Object target;
	final Object payload;

	public ActionTask(int action, Object target, Object payload) {
		this.action = action;
		this.target = target;
		this.payload = payload;
	}

	public ActionTask(Context ctx, WireGuardConfig config) {
		// The code 3 falls through to the default branch, which starts the tunnel with this
		// config.
		this(3, ctx, config);
	}

	@Override
	public final void run() {
		switch (action) {
			case 0: {
				SubtitleDownload download = (SubtitleDownload) target;
				HttpURLConnection connection = (HttpURLConnection) payload;
				try {
					try {
						ConnectionInfo info;
						// A null connection means no open response was handed over, so a new
						// full-body request is made here. Otherwise the 2xx response already
						// opened by probe is read directly, so the body is not requested twice.
						if (connection == null) {
							info = download.request(-1, -1);
							connection = info.connection;
							int code = info.status;
							if (code < 200 || code >= 300) throw new IOException("HTTP " + code);

							long cl = -1;
							try {
								cl = connection.getContentLengthLong();
							} catch (Exception ignore) {
							}
							if (cl >= 0)
								download.totalLength = cl;
						}
						try (InputStream in = connection.getInputStream();
								FileOutputStream out = new FileOutputStream(download.tempFile)) {
							byte[] buf = new byte[65536];
							int n;
							// The cancel flag is checked before each chunk, and the loop also ends
							// when read returns 0 or -1.
							while (!download.cancelled && (n = in.read(buf)) > 0) {
								out.write(buf, 0, n);
								// Each chunk is flushed so that tempFile.length() grows while
								// readFromTemp polls it.
								out.flush(); // advance length for waiting readers
							}
						}
						// Completion is set only when not cancelled. totalLength is replaced by
						// the real file size so that it matches what readers can actually read.
						if (!download.cancelled) {
							try {
								download.totalLength = download.tempFile.length();
							} catch (Exception ignore) {
							}
							download.complete = true;
						}
					} catch (Exception e) {
						// Any error, including a non-2xx status, sets failed, so polling readers
						// return -1 instead of waiting out their 30 s deadline.
						download.failed = true;
					}
				} finally {
					if (connection != null)
						try {
							connection.disconnect();
						} catch (Exception ignore) {
						}
				}
				break;
			}
			case 1:
				BitmapLoadTask task = (BitmapLoadTask) target;
				// The view's tag holds the URL most recently requested for it. If the view was
				// reused for another URL, this bitmap is dropped.
				if (task.url.equals(task.view.getTag())) {
					task.view.setImageBitmap((Bitmap) payload);
				}
				break;
			case 2:
				ResolveTunnelTask resolver = (ResolveTunnelTask) target;
				if (!resolver.activity.isFinishing())
					VpnManager.connect(resolver.activity, (WireGuardConfig) payload);
				break;
			default:
				Context ctx = (Context) target;
				try {
					// The config object is rendered to WireGuard text and parsed back into a
					// backend Config before the tunnel is set UP.
					String wgConfig = MediaHelpers.buildWireGuardConfig((WireGuardConfig) payload);
					Config config = Config.parse(
						new ByteArrayInputStream(wgConfig.getBytes("UTF-8")));
					GoBackend backend = VpnManager.getBackend(ctx);
					Tunnel tunnel = VpnManager.getTunnel();
					// The returned state is stored. The start time is cleared on UP and on any
					// exception.
					Tunnel.State newState = backend.setState(tunnel, Tunnel.State.UP, config);
					VpnManager.state = newState;
					if (newState == Tunnel.State.UP)
						VpnManager.clearStartTime();
				} catch (Exception e) {
					VpnManager.clearStartTime();
				}
				break;
		}
	}
}
