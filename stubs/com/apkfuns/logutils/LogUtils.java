// Stand-in for the logutils library (not served here): logs each message to the console (when
// allowed) and hands it, with its level, to the file engine (when file logging is on).
package com.apkfuns.logutils;

import android.util.Log;

import com.apkfuns.logutils.file.LogFileEngine;
import com.apkfuns.logutils.file.LogFileParam;

import java.io.File;

public final class LogUtils {
    private static final String TAG = "LogUtils";
    private static final int DEBUG = 2;
    private static final int INFO = 3;
    private static final int ERROR = 5;

    private static final LogConfig logConfig = new LogConfig();
    private static final Log2FileConfig log2FileConfig = new Log2FileConfig();

    private LogUtils() {
    }

    public static LogConfig getLogConfig() {
        return logConfig;
    }

    public static Log2FileConfig getLog2FileConfig() {
        return log2FileConfig;
    }

    public static void d(Object msg) {
        log(DEBUG, String.valueOf(msg));
    }

    public static void e(Object msg) {
        log(ERROR, String.valueOf(msg));
    }

    /** A JSON text, logged at info level. */
    public static void json(String json) {
        log(INFO, json);
    }

    private static synchronized void log(int level, String msg) {
        if (logConfig.isAllowLog()) {
            // Android's priorities are one above these levels (DEBUG = 3, ERROR = 6).
            Log.println(level + 1, TAG, msg);
        }
        LogFileEngine engine = log2FileConfig.getEngine();
        if (engine == null) {
            return;
        }
        File logFile = log2FileConfig.getLogFile();
        if (logFile != null) {
            engine.writeToFile(logFile, msg, new LogFileParam(level));
        }
    }
}
