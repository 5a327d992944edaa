/*
 * When the button is clicked, records a snooze deadline one day ahead under the same key the
 * cancel listener writes.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;

import app.store.SecureStore;

/**
 * Snoozes the update prompt for a day when the button is clicked.
 */
final class SnoozeClickListener implements DialogInterface.OnClickListener
{
   final Activity activity;

   SnoozeClickListener(Activity activity)
   {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      try
      {
         // Stored as epoch milliseconds in text. Any exception is dropped, so the click still
         // completes.
         long tomorrow = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
         SecureStore.setPrefString(activity, "updateSnoozeUntil", String.valueOf(tomorrow));
      }
      catch (Exception ignored)
      {
      }
   }
}
