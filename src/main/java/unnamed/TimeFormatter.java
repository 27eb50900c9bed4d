/*
 * Splits a second count into hours, minutes and seconds and picks the format by the largest
 * nonzero unit.
 */
package unnamed;

import java.util.Locale;

/**
 * Formats a duration in seconds, e.g. 3900 -> "1h 05m", 750 -> "12m 30s", 45 -> "45s".
 */
public class TimeFormatter {

    public static String format(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        // 3600 gives "1h 00m": once hours show, leftover seconds are dropped, not rounded.
        if (hours > 0) {
            return String.format(Locale.US, "%dh %02dm", hours, minutes);
        }
        if (minutes > 0) {
            return String.format(Locale.US, "%dm %02ds", minutes, secs);
        }
        return String.format(Locale.US, "%ds", secs);
    }
}
