package app.core;

/**
 * Subtitle cue: start and end times with its text.
 */
public final class Cue
{
   public final long startMs;
   public final long endMs;
   public final String text;

   /**
    * A null text becomes empty. Start and end are stored unchecked, so end may precede start.
    */
   public Cue(long start, long end, String text)
   {
      this.startMs = start;
      this.endMs = end;
      this.text = text == null ? "" : text;
   }
}
