/*
 * Runs logcat as a child process that writes every log line into a timestamped file in a "logcat"
 * folder under the external cache dir. A single process-wide instance does this, and it only works
 * in the main process. init must run first, because it sets the folder path and then starts the
 * capture. Each startWatch prunes old files, stops the previous process, creates a new file,
 * clears the logcat buffer and then starts a new logcat. checkFileSize and getLogcatPaths both
 * call startWatch, so a size check or a listing rotates the capture to a fresh file.
 */
package ai.nreal.nebula.logCenter;

import ai.nreal.log.Log;
import ai.nreal.nebula.util.ProcessUtil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LogCacheHelper {

    private static final String TAG = "LogCacheHelper";
    /**
     * Child process that writes into mLogcatFile. It is null while nothing is captured, and
     * stopWatch destroys it before it is replaced.
     */
    private Process mLogcatProcess;
    /**
     * File that the current or most recent logcat writes to. It stays set after stopWatch, so
     * getLogcatPaths can still find its folder.
     */
    private File mLogcatFile;
    private Context mContext;
    /**
     * Absolute path of the logcat folder. It stays null when init fails or never runs, and
     * startWatch then stops before creating a file.
     */
    private String mLogDirPath;
    private static final String LOG_PATH_DIR = "logcat";
    private static final String LOG_FILE_PREFIX = "logcat_";
    private static final String LOG_FILE_SUFFIX = ".txt";

    private LogCacheHelper() {

    }

    /**
     * volatile is needed for the double-checked lock, so that another thread never sees a
     * half-built instance.
     */
    private static volatile LogCacheHelper instance;

    //DoubleCheckLock实现单例
    public static LogCacheHelper getInstance() {
        if (instance == null) {
            synchronized (LogCacheHelper.class) {
                if (instance == null) {
                    instance = new LogCacheHelper();
                }
            }
        }
        return instance;
    }

    //获取当前时间
    private static String getCurrentTimeStr() {
        // Second resolution means two restarts within the same second give the same name, and
        // createNewLogFile then appends an index to it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
        return format.format(new Date(System.currentTimeMillis()));
    }

    //获取当前日期
    private static String getCurrentDateStr() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(new Date(System.currentTimeMillis()));
    }

    //通知系统扫描日志文件
    private static void notifySystemToScan(Context ctx, File file) {
        // mContext is null when stopWatch runs before init; in that case no scan is requested.
        if (ctx == null || file == null) {
            return;
        }
        // Asks the media scanner to index the finished file, so it can be seen when browsing
        // external storage.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        scanIntent.setData(uri);
        ctx.sendBroadcast(scanIntent);
    }

    public void init(Context context) {
        //只在主进程使用
        if (!ProcessUtil.isMainProcess()) {
            return;
        }
        // The application context is kept because this singleton lives as long as the process.
        mContext = context.getApplicationContext();
        try {
            // getExternalCacheDir can return null when external storage is unavailable. The
            // exception is then caught and mLogDirPath stays null.
            mLogDirPath = context.getExternalCacheDir().getAbsolutePath() + File.separator + LOG_PATH_DIR;
            File logDir = new File(mLogDirPath);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
        } catch (Exception e) {
            Log.e(TAG, "init: error ,e=" + e.getMessage());
        }

        startWatch();
    }

    /**
     * 开始监听
     */
    public void startWatch() {
        //只在主进程使用
        if (!ProcessUtil.isMainProcess()) {
            return;
        }

        // Pruning runs before the new file is created, so the new file is never a candidate for
        // deletion.
        deleteOtherFile();

        // 先确保已经关闭了之前开启的监听
        stopWatch();
        // This check comes after stopWatch, so even without a folder any earlier capture is still
        // ended.
        if (TextUtils.isEmpty(mLogDirPath)) {
            Log.e(TAG, "startWatch: can not watch log, the log dir can not be created");
            return;
        }

        // 生成新的日志文件
        mLogcatFile = createNewLogFile();
        if (mLogcatFile == null) {
            Log.i(TAG, "startWatch: can not create new log file");
            return;
        } else {
            Log.i(TAG, "startWatch: log file save path >>> " + mLogcatFile.getAbsolutePath());
        }

        // 清空logcat缓冲区
        try {
            // Clearing the buffer keeps the new file from repeating lines already written to the
            // previous one. It waits at most one second.
            Process clearProcess = Runtime.getRuntime().exec("logcat -c");
            clearProcess.waitFor(1, TimeUnit.SECONDS);
            clearProcess.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and capture still starts.
            Thread.currentThread().interrupt();
        }

        // 拼接命令行
        String command = "logcat -v threadtime *:V -f "+mLogcatFile.getAbsolutePath();
        Log.i(TAG, "LogWatcher: Runtime exec  file=" + mLogcatFile.getAbsolutePath());

        // 开始执行命令行
        try {
            // -v threadtime prefixes each line with date, time, pid and tid, *:V keeps every tag
            // at verbose level and above, and -f writes straight to the file.
            mLogcatProcess = Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            // If exec fails, mLogcatProcess stays null while mLogcatFile points at the new, empty
            // file.
            e.printStackTrace();
        }
    }

    /**
     * 停止监听
     */
    public void stopWatch() {
        // With no process running this only requests the media scan of the last file, if there is
        // one.
        if (mLogcatProcess != null) {
            mLogcatProcess.destroy();
            mLogcatProcess = null;
        }
        if (mLogcatFile != null) {
            notifySystemToScan(mContext, mLogcatFile);
        }
    }

    public void checkFileSize() {
        if(mLogcatFile==null){
            return;
        }
        if (mLogcatFile.exists()) {
            //10MB
            if (mLogcatFile.length() > 10 * 1024 * 1024) {
                // 10 * 1024 * 1024 = 10485760 bytes. Above that, startWatch moves the capture to a
                // new file and leaves the full one in the folder for the next listing.
                startWatch();
            }
        }
    }

    private File createNewLogFile() {
        String timeStr = getCurrentTimeStr();
        String filename = LOG_FILE_PREFIX + timeStr + LOG_FILE_SUFFIX;
        File file = new File(mLogDirPath, filename);
        int index = 1;
        // Suffixes are tried in order: if logcat_<time>.txt exists, logcat_<time>_1.txt is tried,
        // then _2, until a free name is found.
        while (file.exists()) {
            file = new File(mLogDirPath, LOG_FILE_PREFIX + timeStr + "_" + index + LOG_FILE_SUFFIX);
            index++;
        }
        try {
            boolean newFile = file.createNewFile();
            // false means another file took the name between the exists check and this call. Null
            // makes startWatch skip the capture.
            if (!newFile) {
                Log.e(TAG, "LogWatcher: create new log file failed");
                return null;
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 删除老的日志文件
     * 1 如果日志文件夹不存在，跳过
     * 2 文件个数过少，跳过
     * 3 文件名包含在日期集合中，跳过，不删除
     */
    public void deleteOtherFile() {
        if (TextUtils.isEmpty(mLogDirPath)) {
            return;
        }
        File parentFile = new File(mLogDirPath);
        if (!parentFile.isDirectory()) {
            return;
        }

        File[] logcatFiles = parentFile.listFiles();
        if (logcatFiles == null) {
            return;
        }

        // With fewer than four entries nothing is deleted, whatever their dates.
        if (logcatFiles.length < 4) {
            return;
        }

        Set<String> timeSet = get5DayTime();


        // The whole absolute path is matched against today's and yesterday's yyyy-MM-dd strings,
        // which logcat_ names contain. Any other entry in the folder without either date is
        // deleted as well.
        for (File file : logcatFiles) {
            String absolutePath = file.getAbsolutePath();
            boolean contain = false;
            for (String timeStr : timeSet) {
                if (absolutePath.contains(timeStr)) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                Log.e(TAG, "deleteOtherFile: " + file.getAbsolutePath());
                file.delete();
            }
        }
    }

    /**
     * 获取当天和前一天的日期，用于保留对应的日志文件
     *
     * @return
     */
    public Set<String> get5DayTime() {
        HashSet<String> timeSet = new HashSet<>();
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, -1);
        Date yesterday = calendar.getTime();

        calendar.add(Calendar.DATE, -1);
        calendar.getTime();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String nowDayStr = simpleDateFormat.format(date);
        String yesterdayStr = simpleDateFormat.format(yesterday);

        timeSet.add(nowDayStr);
        timeSet.add(yesterdayStr);

        return timeSet;
    }

    public String getCurrentLogFilename() {
        return mLogcatFile != null ? mLogcatFile.getAbsolutePath() : null;
    }

    /**
     * 获取日志文件绝对路径
     * 父目录不可用或无法列出时，只返回当前日志文件
     * 否则返回同级目录下所有的文件
     * 之后重新开启日志抓取
     */
    public List<String> getLogcatPaths() {
        Log.e(TAG, "getLogcatPaths: mLogcatFile= " + mLogcatFile);
        List<String> paths = new ArrayList<>();
        // mLogcatFile is null when no capture file was ever created. An empty list is returned and
        // capture is not restarted.
        if (mLogcatFile == null) {
            return paths;
        }
        File parentDir = mLogcatFile.getParentFile();
        String latestAbsolutePath = mLogcatFile.getAbsolutePath();
        if (parentDir == null || !parentDir.isDirectory()) {
            paths.add(latestAbsolutePath);
        } else {
            File[] arrayFiles = parentDir.listFiles();
            if (arrayFiles == null) {
                paths.add(latestAbsolutePath);
            } else {
                // Every entry in the folder is listed, including the file that is just being
                // stopped, not only logcat_ files.
                for (File file : arrayFiles) {
                    String path = file.getAbsolutePath();
                    paths.add(path);
                }
            }
        }

        // Restarting after the listing ends the logcat that wrote the listed file, and the new
        // file is left out of the list, so callers can zip and delete the listed paths.
        startWatch();
        Log.e(TAG, "getLogcatPaths: restart startWatch() ; current  all file= " + paths);
        return paths;
    }
}
