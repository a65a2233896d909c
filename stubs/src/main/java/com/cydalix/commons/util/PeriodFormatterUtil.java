/*
 * Stand-in for the maker's com.cydalix.commons.util library, which can't be had: only what this project calls.
 */
package com.cydalix.commons.util;

public class PeriodFormatterUtil {
    private PeriodFormatterUtil() {
    }

    /**
     * Formats a duration as the uptime command does: "5 days, 3:07", "3:07", or "42 min" under an hour.
     */
    public static String toLinuxUptimeStyleString(long millis) {
        long minutes = Math.max(0, millis) / 60000;
        long days = minutes / 1440;
        long hours = (minutes / 60) % 24;
        minutes = minutes % 60;
        StringBuilder s = new StringBuilder();
        if (days > 0) {
            s.append(days).append(days == 1 ? " day, " : " days, ");
        }
        if (hours > 0) {
            s.append(hours).append(':').append(minutes < 10 ? "0" : "").append(minutes);
        } else {
            s.append(minutes).append(" min");
        }
        return s.toString();
    }
}
