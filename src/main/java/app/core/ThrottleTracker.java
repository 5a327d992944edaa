package app.core;

/**
 * Watches the position of a live stream, sampled about once a second, for a stall (no progress
 * for 10 s) or a throttled line (three freezes of 2 s or more within a minute). observe reports
 * either once and starts over. Samples taken while playback is not wanted, without a player or
 * in PiP only restart the watch.
 */
public final class ThrottleTracker
{
   private long lastPos = -1;
   private long lastMoveMs = 0;
   private final long[] freezes = new long[3];
   private int freezeCount = 0;

   public synchronized void reset()
   {
      lastPos = -1;
      lastMoveMs = 0;
      freezeCount = 0;
   }

   public synchronized boolean observe(long nowMs, long posMs, boolean wantPlay, boolean hasPlayer, boolean pip)
   {
      if (!wantPlay || !hasPlayer || pip || posMs < 0)
      {
         lastPos = -1;
         return false;
      }
      if (lastPos < 0 || posMs != lastPos)
      {
         if (lastPos >= 0 && nowMs - lastMoveMs >= 2000)
            freezes[freezeCount++ % 3] = nowMs;
         lastPos = posMs;
         lastMoveMs = nowMs;
         boolean throttled = freezeCount >= 3 && nowMs - Math.min(freezes[0], Math.min(freezes[1], freezes[2])) <= 60000;
         if (throttled)
            reset();
         return throttled;
      }
      if (nowMs - lastMoveMs < 10000)
         return false;
      reset();
      return true;
   }
}
