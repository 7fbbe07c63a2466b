// Stand-in for the log4a library's LogBuffer (not served here): log bytes collect in a memory-mapped
// cache file and are appended to the log file when the cache is full, on flushAsync and on release;
// bytes left in the cache by an ended process are appended when the next buffer opens it.
package me.pqpo.librarylog4a;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogBuffer {
    private static final String TAG = "LogBuffer";
    /** The cache file starts with the count of cached bytes. */
    private static final int HEADER = 4;
    private static final ExecutorService FLUSHER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "log-buffer-flush");
        t.setDaemon(true);
        return t;
    });

    private final File logFile;
    private final int capacity;
    private RandomAccessFile cacheFile;
    private MappedByteBuffer cache;

    /** compress is not supported here: the bytes are written as they are. */
    public LogBuffer(String bufferPath, int capacity, String logPath, boolean compress) {
        this.logFile = new File(logPath);
        this.capacity = capacity;
        try {
            cacheFile = new RandomAccessFile(bufferPath, "rw");
            cache = cacheFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, HEADER + capacity);
            int left = cache.getInt(0);
            if (left < 0 || left > capacity) {
                cache.putInt(0, 0);
            }
            flush();
        } catch (IOException e) {
            Log.e(TAG, "cache " + bufferPath + " not opened, writing straight to the file: " + e);
            cache = null;
        }
    }

    public void write(String log) {
        write(log.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void write(byte[] data) {
        if (cache == null) {
            append(data, data.length);
            return;
        }
        int size = cache.getInt(0);
        if (size + data.length > capacity) {
            flush();
            size = 0;
        }
        if (data.length > capacity) {
            append(data, data.length);
            return;
        }
        cache.position(HEADER + size);
        cache.put(data);
        cache.putInt(0, size + data.length);
    }

    public void flushAsync() {
        FLUSHER.execute(this::flush);
    }

    public synchronized void release() {
        flush();
        if (cacheFile != null) {
            try {
                cacheFile.close();
            } catch (IOException e) {
                Log.e(TAG, "close cache: " + e);
            }
        }
        cache = null;
        cacheFile = null;
    }

    private synchronized void flush() {
        if (cache == null) {
            return;
        }
        int size = cache.getInt(0);
        if (size == 0) {
            return;
        }
        byte[] data = new byte[size];
        cache.position(HEADER);
        cache.get(data);
        if (append(data, size)) {
            cache.putInt(0, 0);
        }
    }

    private boolean append(byte[] data, int length) {
        File dir = logFile.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(logFile, true)) {
            out.write(data, 0, length);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write " + logFile + ": " + e);
            return false;
        }
    }
}
