/*
 * Holds a subtitle scan result that one thread fills in and another turns into a Portuguese status
 * line. The scalar fields are volatile, and the track list is read under its own monitor. The
 * static helpers build the per-track labels kept in that list.
 */
package app.core;

import java.util.ArrayList;

/**
 * Diagnostic state for embedded subtitle tracks.
 *
 *   0 reading, 2 no text tracks, 3 PT track is image-based, 4 unrecognized format,
 *   5 file could not be read, 6 compressed track not supported;
 *   any other value lists the tracks.
 */
public final class SubtitleScanState
{
   public volatile int state = 0;
   public volatile String engineName = "";
   public final ArrayList tracks = new ArrayList();
   public volatile int cueCount = -1;
   public volatile String activeTrack = "";

   /**
    * Matching is trimmed and case-insensitive. Any name containing PGS or VOBSUB counts as bitmap,
    * and null does not.
    */
   public static boolean isBitmapCodec(String name)
   {
      if (name == null)
         return false;
      String codec = name.trim().toUpperCase();
      return codec.equals("S_VOBSUB") || codec.equals("S_HDMV/PGS") || codec.equals("HDMV/PGS") ||
             codec.equals("S_IMAGE/BMP") || codec.equals("S_DVBSUB") ||
             codec.equals("VOBSUB") || codec.contains("PGS") || codec.contains("VOBSUB");
   }

   public static String normalizeLanguage(String value, String title)
   {
      // With no language, the title stands in, cut to 18 characters, or "?" when the title is
      // empty too.
      if (value == null || value.trim().isEmpty())
      {
         if (title == null || title.trim().isEmpty())
            return "?";
         String fallback = title.trim();
         return fallback.length() > 18 ? fallback.substring(0, 18) : fallback;
      }

      String code = value.trim().toLowerCase();
      // These are prefix tests, so "pt-BR" and "por" both give PT.
      if (code.startsWith("pt") || code.startsWith("por"))
         return "PT";
      if (code.startsWith("en") || code.startsWith("eng"))
         return "EN";
      if (code.startsWith("es") || code.startsWith("spa"))
         return "ES";
      if (code.startsWith("fr") || code.startsWith("fra") || code.startsWith("fre"))
         return "FR";
      if (code.startsWith("de") || code.startsWith("deu") || code.startsWith("ger"))
         return "DE";
      if (code.startsWith("it") || code.startsWith("ita"))
         return "IT";
      // Other codes are upper-cased and cut to 4 characters; for example, "zh-Hans" becomes
      // "ZH-H".
      code = code.toUpperCase();
      return code.length() > 4 ? code.substring(0, 4) : code;
   }

   /**
    * For example, ("por", null, "S_TEXT/UTF8") gives "PT (SRT)".
    */
   public static String describeTrack(String language, String title, String codec)
   {
      String codecName;
      if (codec == null)
         codecName = "?";
      else
      {
         String name = codec.trim().toUpperCase();
         if (name.equals("S_TEXT/UTF8") || name.equals("S_TEXT/ASCII"))
            codecName = "SRT";
         else if (name.equals("S_TEXT/ASS") || name.equals("S_TEXT/SSA"))
            codecName = "ASS";
         else if (name.equals("S_TEXT/WEBVTT") || name.equals("WEBVTT"))
            codecName = "WebVTT";
         else if (name.equals("TX3G") || name.equals("MOV_TEXT") || name.equals("TEXT") || name.equals("SBTL"))
            codecName = "tx3g";
         else if (isBitmapCodec(codec))
            codecName = "imagem";
         else if (name.startsWith("S_TEXT/"))
            codecName = name.substring(7);
         else
            codecName = codec.trim();
      }

      return normalizeLanguage(language, title) + " (" + codecName + ")";
   }

   public final String statusText()
   {
      String engine = this.engineName == null ? "" : this.engineName;

      switch (this.state)
      {
      // The engine name is left out of the reading message while it is still empty.
      case 0:
         return engine.isEmpty() ? "Motor: a ler o ficheiro\u2026" : "Motor: " + engine + " \u00b7 A ler o ficheiro\u2026";

      case 2:
         return "Motor: " + engine + " \u00b7 Faixas de texto: 0";

      case 3:
         return "Motor: " + engine + " \u00b7 Faixa PT \u00e9 de imagem (n\u00e3o suportada)";

      case 4:
         return "Motor: formato n\u00e3o reconhecido";

      case 5:
         return "Motor: n\u00e3o foi poss\u00edvel ler o ficheiro";

      case 6:
         return "Motor: " + engine + " \u00b7 Faixa comprimida n\u00e3o suportada";

      default:
         StringBuilder sb = new StringBuilder();
         sb.append("Motor: ").append(engine).append(" \u00b7 Faixas: ");
         // Locking the list excludes only writers that also synchronize on it. Each element is
         // cast to String.
         synchronized (this.tracks)
         {
            for (int i = 0; i < tracks.size(); ++i)
            {
               if (i > 0)
                  sb.append(", ");
               sb.append((String)tracks.get(i));
            }
         }
         // A negative cueCount, such as the initial -1, leaves the cue count out.
         if (cueCount >= 0)
            sb.append(" \u00b7 Falas: ").append(cueCount);
         sb.append(" \u00b7 Ativa: ")
            .append(activeTrack == null || activeTrack.isEmpty() ? "desligadas" : activeTrack);
         return sb.toString();
      }
   }
}
