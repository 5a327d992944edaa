package app.core;

/**
 * The stream format and engine that last reached the playing state: whether one was recorded,
 * whether it was the embedded engine, and its extension.
 */
public final class PlaybackChoice
{
   private String extension = "ts";
   private boolean embedded;
   private boolean loaded;

   public synchronized boolean isLoaded()
   {
      return loaded;
   }

   public synchronized boolean isEmbedded()
   {
      return embedded;
   }

   public synchronized String getExtension()
   {
      return extension;
   }

   /**
    * Marks the state loaded even when not embedded. The extension is taken from the format,
    * replacing the default.
    */
   public synchronized void set(String format, boolean isEmbedded)
   {
      loaded = true;
      embedded = isEmbedded;
      extension = MediaHelpers.extensionForFormat(format);
   }
}
