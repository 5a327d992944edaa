package app.core;

/**
 * Gate for progress reports; once stopped it lets nothing through, and a value
 * of 100 or more is never reported.
 */
public final class ProgressGate
{
   private boolean stopped = false;

   public synchronized boolean isStopped()
   {
      return stopped;
   }

   public synchronized void stop()
   {
      stopped = true;
   }

   public synchronized void resume()
   {
      stopped = false;
   }

   /**
    * True only while not stopped and below 100. A value of 100 or more is held back even while
    * running.
    */
   public synchronized boolean canReport(float progress)
   {
      return !stopped && progress < 100f;
   }

   public synchronized boolean isRunning()
   {
      return !stopped;
   }
}
