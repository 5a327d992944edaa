package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;

import api.HttpUtil;
import pt.ixravel.tugapro.UpdateFileProvider;

/**
 * Runs on the update executor: downloads the APK into UpdateFileProvider's file, then on the
 * handler dismisses the progress dialog and hands the install to UpdateInstaller on the same
 * executor, or tells why it can't.
 */
final class UpdateDownloadTask implements Runnable {
    final Activity activity;
    final UpdateInfo info;
    final Handler handler;
    final ProgressDialog dialog;
    final ExecutorService executor;

    UpdateDownloadTask(Activity activity, UpdateInfo info, Handler handler, ProgressDialog dialog, ExecutorService executor) {
        this.activity = activity;
        this.info = info;
        this.handler = handler;
        this.dialog = dialog;
        this.executor = executor;
    }

    @Override
    public void run() {
        boolean ok;
        try (FileOutputStream out = new FileOutputStream(UpdateFileProvider.updateFile(activity))) {
            byte[] apk = HttpUtil.fetchBytes(info.url);
            out.write(apk);
            ok = apk.length > 0;
        } catch (Exception e) {
            ok = false;
        }
        final boolean downloaded = ok;
        handler.post(() -> {
            try { dialog.dismiss(); } catch (Exception ignored) {}
            if (!downloaded) {
                executor.shutdown();
                Toast.makeText(activity, Localizer.translate("update_failed"), Toast.LENGTH_LONG).show();
                return;
            }
            // Without the install permission the user is sent to grant it, then taps Atualizar again.
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                executor.shutdown();
                Toast.makeText(activity, Localizer.translate("update_permission"), Toast.LENGTH_LONG).show();
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception ignored) {}
                return;
            }
            executor.execute(new UpdateInstaller(activity, executor));
        });
    }
}
