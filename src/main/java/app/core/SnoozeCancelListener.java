/*
 * When the dialog is cancelled, records a snooze deadline one day ahead under the same key the
 * click listener writes.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;

import app.store.SecureStore;

/**
 * Snoozes the update prompt for a day when the dialog is cancelled.
 */
final class SnoozeCancelListener implements DialogInterface.OnCancelListener
{
   final Activity activity;

   SnoozeCancelListener(Activity activity)
   {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog)
   {
      try
      {
         // 86,400,000 ms ahead, stored as a decimal string. Store failures are swallowed.
         long tomorrow = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
         SecureStore.setPrefString(activity, "updateSnoozeUntil", String.valueOf(tomorrow));
      }
      catch (Exception ignored)
      {
      }
   }
}
