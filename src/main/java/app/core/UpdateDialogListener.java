/*
 * On click, shows a blocking progress dialog and runs UpdateDownloadTask on a new single-thread
 * executor. The task receives the dialog, a main-thread Handler and the executor itself.
 */
package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the update download behind a progress dialog.
 */
final class UpdateDialogListener implements DialogInterface.OnClickListener
{
   final Activity activity;
   final UpdateInfo info;

   UpdateDialogListener(Activity activity, UpdateInfo info)
   {
      this.activity = activity;
      this.info = info;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      // Show explicit download progress.
      final ProgressDialog pd = new ProgressDialog(activity);
      pd.setMessage(Localizer.translate("update_downloading"));
      pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      pd.setIndeterminate(true);
      // The dialog cannot be cancelled, so the user cannot dismiss it while the task still refers
      // to it.
      pd.setCancelable(false);
      pd.show();

      // Bound to the main looper, so the background task can post dialog updates to the UI thread.
      final Handler handler = new Handler(Looper.getMainLooper());
      ExecutorService executor = Executors.newSingleThreadExecutor();
      executor.execute(new UpdateDownloadTask(activity, info, handler, pd, executor));
   }
}
