// Stand-in for the logutils library (not served here): what a file-log entry carries besides its text.
package com.apkfuns.logutils.file;

public class LogFileParam {
    private final int logLevel;

    public LogFileParam(int logLevel) {
        this.logLevel = logLevel;
    }

    /** 1 verbose, 2 debug, 3 info, 4 warn, 5 error, 6 wtf. */
    public int getLogLevel() {
        return logLevel;
    }
}
