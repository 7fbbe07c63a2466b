// Stand-in for the logutils library (not served here): the file-log settings (on/off, folder, file
// name, engine).
package com.apkfuns.logutils;

import com.apkfuns.logutils.file.LogFileEngine;

import java.io.File;

public class Log2FileConfig {
    private boolean enable;
    private String path;
    private String fileName;
    private LogFileEngine engine;

    public Log2FileConfig configLog2FileEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public Log2FileConfig configLog2FilePath(String path) {
        this.path = path;
        return this;
    }

    public Log2FileConfig configLog2FileNameFormat(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public Log2FileConfig configLogFileEngine(LogFileEngine engine) {
        this.engine = engine;
        return this;
    }

    public void flushAsync() {
        if (engine != null) {
            engine.flushAsync();
        }
    }

    public void release() {
        if (engine != null) {
            engine.release();
        }
    }

    LogFileEngine getEngine() {
        return enable ? engine : null;
    }

    /** The file in the configured folder (made if missing), or null while no folder is set. */
    File getLogFile() {
        if (path == null || fileName == null) {
            return null;
        }
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }
}
