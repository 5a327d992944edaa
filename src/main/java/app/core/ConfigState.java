package app.core;

/**
 * Holds whether the configuration was loaded, whether it is enabled, and its tag.
 */
public final class ConfigState
{
   private String tag = "ts";
   private boolean enabled;
   private boolean loaded;

   public synchronized boolean isLoaded()
   {
      return loaded;
   }

   public synchronized boolean isEnabled()
   {
      return enabled;
   }

   public synchronized String getTag()
   {
      return tag;
   }

   /**
    * Marks the state loaded even when disabled. The tag is taken from the source's format,
    * replacing the default.
    */
   public synchronized void set(String source, boolean isEnabled)
   {
      loaded = true;
      enabled = isEnabled;
      tag = MediaHelpers.extensionForFormat(source);
   }
}
