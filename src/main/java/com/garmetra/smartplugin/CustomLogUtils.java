/*
 * Writes a log message through android.util.Log only when the priority passed in is less than or
 * equal to one shared static threshold. Each method maps to the Log call of the same name. With
 * the default threshold of 0, only calls passing NON_DEBUG_PRIORITY get through, and
 * setCurrentPriority(LOW_PRIORITY) lets all four levels through.
 */
package com.garmetra.smartplugin;

import android.util.Log;

public class CustomLogUtils {
    private static final int ENTRY_MAX_LEN = 4000;

    public static final int NON_DEBUG_PRIORITY = 0;
    public static final int HIGH_PRIORITY = 1;
    public static final int NORMAL_PRIORITY = 2;
    public static final int LOW_PRIORITY = 3;

    // set current debug level to NON_DEBUG_PRIORITY as default
    private static int currentPriority = NON_DEBUG_PRIORITY;
    /**
     * Changes the threshold for every caller in the process at once; no range check is made, so a
     * negative value silences even priority 0.
     */
    public static void setCurrentPriority(int pri){
        currentPriority = pri;
    }

    public static void v(String tag, String message, int priority){
        // A message is kept when its number is at or below the threshold, so smaller numbers pass
        // more often: with the threshold at 2, priorities 0, 1 and 2 are logged and 3 is dropped.
        if(priority<=currentPriority)
        {
            Log.v(tag, message);
        }
    }

    public static void d(String tag, String message, int priority){
        if(priority<=currentPriority)
        {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message, int priority){
        if(priority<=currentPriority)
        {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message, int priority){
        if(priority<=currentPriority)
        {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message, int priority){
        if(priority<=currentPriority)
        {
            Log.e(tag, message);
        }
    }

    public static void wtf(String tag, String message, int priority){
        if(priority<=currentPriority)
        {
            Log.wtf(tag, message);
        }
    }

}
