/*
 * Writes log records handed over by LogUtils into three files, chosen by the record's level. Level
 * 5 goes to the file LogUtils passes in, level 2 to deviceEvent.txt and level 3 to crash.txt under
 * the external cache "log" folder; other levels are ignored. Each target gets its own log4a
 * LogBuffer, built lazily on first write under a class-wide lock, with a 4096-byte cache file in
 * the app's internal files folder. Level 5 and 2 content is treated as hex text and decoded to
 * bytes, while level 3 content is written as text plus a newline. flushAsync and release act on
 * whichever buffers exist, and release nulls them so the next write rebuilds them.
 */
package ai.nreal.dump.service;

import android.content.Context;
import android.util.Log;

import com.apkfuns.logutils.file.LogFileEngine;
import com.apkfuns.logutils.file.LogFileParam;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import me.pqpo.librarylog4a.LogBuffer;

public class NrealLogFileEngine implements LogFileEngine {
    private static final String TAG ="NrealLogFileEngine";
    private static final int BUFFER_SIZE = 4096;
    private static final String LOG_CONTENT_FORMAT = "%s\n";
    private static final String DEVICE_EVENT_NAME = "deviceEvent.txt";
    private static final String APP_CRASH_LOG_NAME = "crash.txt";

    /**
     * volatile, so the double-checked creation in writeToFile publishes a fully built buffer to
     * other threads.
     */
    private volatile LogBuffer buffer;
    private volatile LogBuffer mDeviceEventBuffer;
    private volatile LogBuffer mCrashBuffer;
    private Context context;
    private File mDeviceEventFile;
    private File mCrashLogFile;


    /**
     * Static, so every instance shares the last path set. It stays null if no constructor found an
     * external cache dir, and new File(null, name) then resolves the bare name against the working
     * directory.
     */
    private static String sCachePath;

    /**
     * An early return leaves context null, yet level 5 and 3 writes dereference it when building
     * their buffers. The engine therefore has to be built with a context whose external cache dir
     * exists.
     */
    public NrealLogFileEngine(Context context) {
        if (context == null) {
            Log.e(TAG, "Context must not null ");
            return;
        }
        this.context = context.getApplicationContext();

        if ((this.context == null) || (this.context.getExternalCacheDir() == null)) {
            return;
        }
        sCachePath = this.context.getExternalCacheDir().getAbsolutePath() + "/log/";
        Log.d(TAG, "sCachePath=" + sCachePath);

        mDeviceEventFile = new File(sCachePath, DEVICE_EVENT_NAME);
        mCrashLogFile = new File(sCachePath, APP_CRASH_LOG_NAME);
    }

    @Override
    public void writeToFile(File logFile, String content, LogFileParam params) {
        Log.d(TAG, "write process myPid=" + android.os.Process.myPid());

        if ((params == null)) {
            Log.d(TAG, "params null, error occured");
            return;
        }

        int curLogType = params.getLogLevel();
        Log.d(TAG, "current log type=" + curLogType);
        // type 5: 设备错误日志
        if (5 == curLogType) {
            if (buffer == null) {
                // Locks on the interface's class object, shared by all three buffers and all
                // instances, so this class builds only one buffer at a time.
                synchronized (LogFileEngine.class) {
                    if (buffer == null) {
                        File cacheFile = new File(context.getFilesDir(), ".log4aCache");
                        // The target path is fixed here; later level 5 writes go to this path even
                        // if LogUtils passes a different logFile.
                        buffer = new LogBuffer(cacheFile.getAbsolutePath(), BUFFER_SIZE, logFile.getAbsolutePath(), false);
                    }
                }
            }
            byte[] byteLogContent = getWriteByteArray(content);
            // Content that fails hex decoding is dropped, leaving only a logcat line.
            if (byteLogContent == null) return;

            buffer.write(byteLogContent);

        // type 2: 设备Event日志写入文件
        } else if (2 == curLogType) {
            // Only replaces the File object with one for the same path. Nothing is created on
            // disk, and an existing buffer keeps its original target.
            if ((mDeviceEventFile != null) && (!mDeviceEventFile.exists())) {
                Log.d(TAG, "mDeviceEventFile not exist, try to new File()");
                mDeviceEventFile = new File(sCachePath, DEVICE_EVENT_NAME);
            }

            if (mDeviceEventFile == null) {
                Log.e(TAG, "mDeviceEventFile null, device event log dropped");
                return;
            }

            if (mDeviceEventBuffer == null) {
                synchronized (LogFileEngine.class) {
                    if (mDeviceEventBuffer == null) {
                        File cacheFile = new File(context.getFilesDir(), "deviceEvent" + ".log4aCache");
                        mDeviceEventBuffer = new LogBuffer(cacheFile.getAbsolutePath(), BUFFER_SIZE,
                                mDeviceEventFile.getAbsolutePath(), false);
                    }
                }
            }

            byte[] byteLogContent = getWriteByteArray(content);
            if (byteLogContent == null) return;

            mDeviceEventBuffer.write(byteLogContent);

        // type 3: app crash 信息日志
        } else if (3 == curLogType) {
                Log.d(TAG, "try to new CrashLogFile()");
                // Rebuilt on every crash record, but mCrashBuffer stays bound to whichever path
                // was set when it was first created.
                mCrashLogFile = new File(sCachePath, APP_CRASH_LOG_NAME);
                Log.d(TAG, "mCrashLogFile name=" + mCrashLogFile.getAbsolutePath());

            if (mCrashBuffer == null) {
                synchronized (LogFileEngine.class) {
                    if (mCrashBuffer == null) {
                        File cacheFile = new File(context.getFilesDir(), "crash" + ".log4aCache");
                        mCrashBuffer = new LogBuffer(cacheFile.getAbsolutePath(), BUFFER_SIZE,
                                mCrashLogFile.getAbsolutePath(), false);
                    }
                }
            }

            // Unlike the other levels, crash text is not hex-decoded: "boom" is written as
            // "boom\n".
            mCrashBuffer.write(getWriteString(content, params));
        }
    }

    private String getWriteString(String content, LogFileParam params) {
        Log.d(TAG, "current logContent=" + content);
        return String.format(LOG_CONTENT_FORMAT, content);
    }

    /**
     * Returns null instead of throwing when content is not valid hex, so callers must check the
     * result.
     */
    private byte[] getWriteByteArray(String content) {
        byte[] byteLogContent = null;
        try {
            byteLogContent = HexCodeUtil.decode(content);
        } catch (Exception e) {
            Log.e(TAG, "hex decode error=" + e.getMessage());
        }
        return byteLogContent;
    }

    /**
     * 字符数据转换为字符串；
     * 备用方案 byte[] 强解 char
     */
    private String getWriteStringByChar(String content, LogFileParam params) {
        Log.d(TAG + " current logContent= ", content);

        String fixDecodeContent = null;
        try {
            byte[] byteLogContent = HexCodeUtil.decode(content);
            char charLogContent[] = new char[byteLogContent.length];

            for (int i = 0; i < byteLogContent.length; i++) {
                charLogContent[i] = (char) byteLogContent[i];
                Log.d(TAG, "current char value = " + charLogContent[i] + "\n");
            }
            fixDecodeContent = new String(charLogContent);
        } catch (Exception e) {
            Log.e(TAG, "hex decode error=" + e.getMessage());
        }
        return fixDecodeContent;
    }

    /**
     * byte[] -> char[]
     */
    public static char[] byteToChar(byte[] b) {
        // Decodes as UTF-8, where Charset.decode replaces malformed input with U+FFFD. For
        // example, the three bytes E4 B8 AD yield a single char, so the result can be shorter than
        // b.
        Charset cs = Charset.forName("UTF-8");
        ByteBuffer bb = ByteBuffer.allocate(b.length);
        bb.put(b);
        bb.flip();
        CharBuffer cb = cs.decode(bb);

        char[] chars = new char[cb.remaining()];
        cb.get(chars);
        return chars;
    }

    @Override
    public void flushAsync() {
        // The null checks cover levels not written yet, so flushing before any write does nothing.
        if (buffer != null) {
            buffer.flushAsync();
        }

        if (mDeviceEventBuffer != null) {
            mDeviceEventBuffer.flushAsync();
        }

        if (mCrashBuffer != null) {
            mCrashBuffer.flushAsync();
        }

    }

    @Override
    public void release() {
        // Nulling after release lets a later write rebuild the buffer through the lazy creation
        // path.
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }

        if (mDeviceEventBuffer != null) {
            mDeviceEventBuffer.release();
            mDeviceEventBuffer = null;
        }

        if (mCrashBuffer != null) {
            mCrashBuffer.release();
            mCrashBuffer = null;
        }

    }

    /**
     * Level 2 has no case and falls to "D", as does any unlisted value.
     */
    private String getLogLevelString(int level) {
        switch (level) {
            case 6:
                return "Wtf";
            case 5:
                return "E";
            case 4:
                return "W";
            case 3:
                return "I";
            case 1:
                return "V";
            default:
                return "D";
        }
    }

}
