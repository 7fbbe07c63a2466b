// Stand-in for the logutils library (not served here): the console-log settings.
package com.apkfuns.logutils;

public class LogConfig {
    private boolean allowLog = true;

    public LogConfig configAllowLog(boolean allowLog) {
        this.allowLog = allowLog;
        return this;
    }

    boolean isAllowLog() {
        return allowLog;
    }
}
