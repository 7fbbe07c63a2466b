/*
 * Writes debug and error lines to Android's log under one tag. Each line is prefixed with a
 * running sequence number and the caller's class, method and line, taken from the stack trace.
 * Every public method funnels into logInternal, which builds the line in a per-thread
 * StringBuilder. The error variant with a throwable appends its full stack trace, and iItems
 * formats key/value pairs.
 */
package ai.nreal.firmwareDownloadManagerlib;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * log工具接口
 */
public class Logger {

    public static final boolean ENABLE_LOG = BuildConfig.ENABLE_LOG;

    private static final String TAG = "FIRMWARE_DOWNLOAD";

    private static final int DEBUG = 1;
    private static final int ERROR = 2;

    private static int sLogCount = 0;

    private static ThreadLocal<StringBuilder> sLocalLogBuilder = new ThreadLocal<>();


    private static void logInternal(int level, String text) {
        // 入口函数在类顶部，第三个才是找的日志的代码行
        StackTraceElement[] stacktrace = new Throwable().getStackTrace();
        // Index 0 is logInternal and index 1 is the public d, e or iItems method, so index 2 is
        // the code that called Logger; calling logInternal from anywhere else would shift this.
        StackTraceElement currentStackTraceElement = stacktrace[2];

        int currentLine = currentStackTraceElement.getLineNumber();
        String currentMethod = currentStackTraceElement.getMethodName();
        String currentClass = currentStackTraceElement.getFileName();
        int len = currentClass.length();

        // 去除末尾.java后缀
        if (len > 5) {
            // Drops the last five characters, so "FileHelper.java" becomes "FileHelper".
            currentClass = currentClass.substring(0, len - 5);
        }

        // 只在当前线程有效以及log被调用的文件名、函数名、行号都是在编译期确定的
        // 所以可以考虑缓存log，且log字串只在调用的时候才会被创建
        // 也方便线程安全
        StringBuilder sb = sLocalLogBuilder.get();

        if (sb == null) {
            sb = new StringBuilder();
            sLocalLogBuilder.set(sb);
        }

        String log = null;
        // The lock keeps each sequence number unique, e.g. "3|FileHelper.deleteFile|160 text". Log
        // is called after the lock is released, so lines from different threads may appear out of
        // number order.
        synchronized (Logger.class) {
            sb.setLength(0);
            sb.append(sLogCount).append("|").append(currentClass).append('.').append(currentMethod).append('|').append(currentLine).append(" ")
                    .append(text);

            log = sb.toString();
            sLogCount++;
        }

        switch (level) {
            case DEBUG:
                Log.d(TAG, log);
                break;
            case ERROR:
                Log.e(TAG, log);
                break;
            default:
                //no-op
        }
    }

    private static String getExceptionMsg(Throwable t) {
        StringWriter sw = new StringWriter(1024);
        PrintWriter pw = new PrintWriter(sw);

        t.printStackTrace(pw);

        pw.close();

        return sw.toString();
    }


    public static void d(String text) {
        logInternal(DEBUG, text);
    }

    public static void e(String text) {
        logInternal(ERROR, text);
    }


    public static void e(String text, Throwable t) {
        logInternal(ERROR, text + " Exception: " + getExceptionMsg(t));
    }

    /**
     * 将打包的日志格式进行输出
     */
    public static void iItems(String tag, Object... items) {
        // Items alternate as key and value, e.g. ("dl", "size", 5, "ok", true) gives "dl, size->5;
        // ok->true; ".
        StringBuilder builder = new StringBuilder();
        builder.append(tag).append(", ");
        if(items == null){
            builder.append((String) null);
        } else {
            int pos = 0;
            for(Object a : items){
                if(pos % 2 == 0){
                    builder.append(a).append("->");
                } else {
                    builder.append(a).append("; ");
                }
                pos++;
            }
        }
        logInternal(DEBUG, builder.toString());
    }


}
