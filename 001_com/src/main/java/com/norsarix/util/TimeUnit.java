/*
 * Static helpers convert a long duration between milliseconds and seconds, minutes, hours or days,
 * multiplying one way and dividing the other.
 */
package com.norsarix.util;

/**
 * Utility class for conversion between time units.
 */
public class TimeUnit {
    
    public static long millisecondsToSeconds(long time) {
        return time / 1000;
    }
    
    public static long secondsToMillis(long time) {
        return time * 1000;
    }
    
    public static long millisecondsToMinutes(long time) {
        return time / (60*1000);
    }
    
    public static long minutesToMillis(long time) {
        return time * 60 * 1000;
    }

    public static long millisecondsToHours(long time) {
        return time / (60 * 60 * 1000);
    }
    
    public static long hoursToMillis(long time) {
        return time * 60 * 60 * 1000;
    }

    public static long millisecondsToDays(long time) {
        // The divisor 24*60*60*1000 = 86,400,000 fits in an int, and integer division truncates
        // toward zero, so 86,399,999 ms yields 0 days.
        return time / (24 * 60 * 60 * 1000);
    }
    
    public static long daysToMillis(long time) {
        return time * 24 * 60 * 60 * 1000;
    }

}
