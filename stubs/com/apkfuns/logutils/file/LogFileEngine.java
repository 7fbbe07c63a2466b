// Stand-in for the logutils library (not served here): the engine that writes each file-log entry.
package com.apkfuns.logutils.file;

import java.io.File;

public interface LogFileEngine {
    void writeToFile(File logFile, String content, LogFileParam params);

    void flushAsync();

    void release();
}
