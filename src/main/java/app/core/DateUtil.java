/*
 * Converts civil dates to day counts and to year-month-day text, and pulls a day/month/year triple
 * out of free text.
 */
package app.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Civil-date helpers; parses dates written as DD/MM/YYYY.
 */
public abstract class DateUtil
{
   public static final int DEFAULT_FLAG = 0;
   private static final Pattern DATE_PATTERN = Pattern.compile("(\\d{2})/(\\d{2})/(\\d{4})");

   /**
    * Counts years from March so that leap days fall at the end. For 1970-01-01 this gives year2
    * 1969, era 4, yoe 369, doy 306 and doe 135080, and 584388 + 135080 − 719468 = 0.
    */
   public static long toEpochDay(int year, int month, int day)
   {
      int year2 = month <= 2 ? year - 1 : year;
      long era = (year2 < 0 ? year2 - 399L : year2) / 400;
      long yoe = year2 - (era * 400L);
      long doy = (((month + 9) % 12) * 153L + 2L) / 5L + day - 1L;
      long doe = yoe * 365L + yoe / 4L - yoe / 100L + doy;
      return era * 146097L + doe - 719468L;
   }

   public static String formatDate(int year, int month, int day)
   {
      return year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
   }

   /**
    * Takes the first DD/MM/YYYY match anywhere in the text and returns {year, month, day}. The day
    * is checked only against 1–31, and null means no usable date.
    */
   public static int[] parseDate(String raw)
   {
      if (raw == null)
         return null;

      Matcher matcher = DATE_PATTERN.matcher(raw);
      if (matcher.find())
      {
         try
         {
            int day = Integer.parseInt(matcher.group(1));
            int month = Integer.parseInt(matcher.group(2));
            int year = Integer.parseInt(matcher.group(3));
            if (month >= 1 && month <= 12 && day >= 1 && day <= 31)
               return new int[] { year, month, day };
         }
         catch (Exception ignored)
         {
         }
      }
      return null;
   }
}
