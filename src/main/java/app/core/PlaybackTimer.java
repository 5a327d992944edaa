/*
 * Measures how long a playback token has kept changing. update records each token: a change starts
 * a run, and a repeated token or stopped playback ends it. elapsedSince and isExpired read that
 * state. Every method is synchronized on the instance.
 */
package app.core;

/**
 * Tracks how long the playback token has been advancing. An update gap of
 * 20 seconds or more since the last update counts as a stall.
 */
public final class PlaybackTimer
{
   private long lastToken = -1;
   private long lastTime = 0;
   private long startTime = 0;
   private static final long HEARTBEAT = 20000;

   public synchronized long elapsedSince(long now)
   {
      if (startTime > 0 && lastTime > 0)
      {
         long heartbeatDelta = now - lastTime;
         if (heartbeatDelta >= HEARTBEAT)
             return 0;
         
         // For example, token 5 at 1000 and then token 6 at 2000 set the start to 1000, so
         // elapsedSince(2500) returns 1500.
         return now - startTime;
      }
      return 0;
   }

   public synchronized boolean isExpired(long now, boolean anchored, boolean isPlaying)
   {
      if (!isPlaying || !anchored || lastTime <= 0)
          return false;
          
      return (now - lastTime) >= HEARTBEAT;
   }

   public synchronized void clearStart()
   {
      startTime = 0;
   }

   public synchronized void update(long now, long playbackToken, boolean isPlaying)
   {
      if (!isPlaying)
      {
         startTime = 0;
         lastTime = now;
         return;
      }

      // Negative tokens are ignored entirely.
      if (playbackToken < 0)
          return;

      if (lastToken < 0)
      {
         lastToken = playbackToken;
         lastTime = now;
         startTime = 0;
         return;
      }

      // An unchanged token leaves lastTime as it is, so a frozen token eventually makes isExpired
      // return true.
      if (playbackToken != lastToken)
      {
         if (startTime <= 0)
            startTime = lastTime > 0 ? lastTime : now;
         
         lastToken = playbackToken;
         lastTime = now;
      }
      else
      {
         startTime = 0;
      }
   }

   public synchronized void setTime(long now)
   {
      lastTime = now;
      startTime = 0;
   }

   public synchronized void reset()
   {
      lastToken = -1;
      lastTime = 0;
      startTime = 0;
   }
}
