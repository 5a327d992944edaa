package app.core;

/**
 * A null language is stored as an empty string.
 */
public final class TrackInfo
{
   public int index;
   public String codec;
   public String language = "";

   public TrackInfo(int i, String codec, String lang)
   {
      this.index = i;
      this.codec = codec;
      this.language = lang == null ? "" : lang;
   }
}
