/*
 * Gates all debug and error logging to android.util.Log behind one static flag, which is off by
 * default. It can also append tagged lines to a file. setSaveToFile sets the file path and turns
 * the flag on. setDebugLog(false) turns the flag off again, which also stops file writing because
 * logToFile checks the flag first.
 */
package ru.calvovel.android.catalit.client;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogDog {

    private static boolean debugLog = false;
    private static String logFileName = null;

    public static void setDebugLog(boolean debug) {
        debugLog = debug;
    }

    public static void logDebug(String tag, String msg) {
        if (debugLog)
            Log.d(tag, msg);
    }

    public static void logDebug(String tag, String msg, Throwable tr) {
        if (debugLog)
            Log.d(tag, msg, tr);
    }

    /**
     * Error messages are suppressed as well while the flag is off.
     */
    public static void logError(String tag, String msg) {
        if (debugLog)
            Log.e(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        if (debugLog)
            Log.e(tag, msg, tr);
    }

    public static void logToFile(String tag, String msg) {
        if (debugLog) {
            Log.d(tag, msg);
            // With no file name set, the message goes only to Log.d.
            if (logFileName != null) {
                File myFile = new File(logFileName);
                BufferedWriter buf = null;
                try {
                    // Opens in append mode and closes after every line, so each call reopens the
                    // file. Each entry is the tag, a space, the message, then a line break.
                    buf = new BufferedWriter(new FileWriter(myFile, true));
                    buf.append(tag);
                    buf.append(" ");
                    buf.append(msg);
                    buf.newLine();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (buf != null) {
                        try {
                            buf.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public static boolean isDebug() {
        return debugLog;
    }

    public static void setSaveToFile(String fileName) {
        logFileName = fileName;
        // Naming a file also switches on all debug and error logging.
        debugLog = true;
    }
}
