/*
 * Sends device errors, device events and crash text through the LogUtils library into files under
 * the app's external cache "log" folder. The constructor sets up LogUtils once for the whole
 * process: configAllowLog(false), file output on, and NrealLogFileEngine doing the writing. The
 * Dump methods therefore only reach disk after a manager has been built with a usable context. The
 * engine sorts records by log level, so the file a Dump method reaches depends on the level its
 * LogUtils call carries. updateOriginalFile deletes the three collected files and then releases
 * the file configuration.
 */
package ai.nreal.dump.service;

import android.content.Context;
import android.util.Log;

import com.apkfuns.logutils.LogUtils;

import java.io.File;

public class NrealLogDumpManager {
    private static final String TAG ="NrealLogDumpManager";
    private static final String DEVICE_ERROR_CACHE_PATH = "/log/";
    private Context context;

    /**
     * Each early return leaves file logging unconfigured. A null ctx also leaves context null, and
     * updateOriginalFile dereferences context, so that method needs a non-null ctx.
     */
    public NrealLogDumpManager(Context ctx) {
        if (ctx == null) {
            return;
        }
        context = ctx;

        if (context.getApplicationContext() == null) {
            return;
        }

        if (context.getApplicationContext().getExternalCacheDir() == null) {
            return;
        }
        // For example, a cache dir "<cache>" gives "<cache>/log/". The trailing slash lets file
        // names be appended directly.
        String sDeviceErrorPath =
                context.getApplicationContext().getExternalCacheDir().getAbsolutePath() + DEVICE_ERROR_CACHE_PATH;
        Log.d(TAG, "device error path: " + sDeviceErrorPath);
        configLogUtil(sDeviceErrorPath);
    }


    private void configLogUtil(String logPath) {
        // LogUtils configuration is reached through static accessors, so building a second manager
        // overwrites this setup for every caller in the process.
        LogUtils.getLogConfig()
                .configAllowLog(false);
        LogUtils.getLog2FileConfig()
                .configLog2FileEnable(true)
                .configLog2FilePath(logPath)
                .configLog2FileNameFormat("deviceError.txt")
                .configLogFileEngine(new NrealLogFileEngine(context.getApplicationContext()));
    }

    /**
     * 用于将device error信息写入到磁盘文件的方法
     * @param content
     */
    public void DumpDeviceErrorLog(String content) {
        LogUtils.e(content);
    }

    /**
     * 用于将Device Event信息写入到磁盘文件的方法
     * @param content
     */
    public void DumpDeviceEventLog(String content) {
        LogUtils.d(content);
    }

    /**
     * 用于将Crash信息写入到磁盘文件的方法
     * @param content
     */
    public void DumpCrashInfo(String content) {
        LogUtils.json(content);
    }

    /**
     * 收集完device error log之后，删除原始存储文件；
     */
    public void updateOriginalFile() {
        Log.d(TAG, "delete original File");
        // Recomputes the folder the constructor used; the three names below must match the ones
        // the engine writes.
        File cacheDir = context.getApplicationContext().getExternalCacheDir();
        if (cacheDir == null) {
            Log.w(TAG, "external cache dir unavailable");
            // release runs on both paths, so the engine's buffers are dropped even when nothing
            // can be deleted.
            release();
            return;
        }
        String sDeviceErrorPath = cacheDir.getAbsolutePath() + DEVICE_ERROR_CACHE_PATH;

        File deviceErrorLogFile = new File(sDeviceErrorPath +"deviceError.txt");
        File deviceEventLogFile = new File(sDeviceErrorPath +"deviceEvent.txt");
        File crashFile = new File(sDeviceErrorPath + "crash.txt");
        Log.d(TAG, "update Original error file=" + deviceErrorLogFile.getAbsolutePath());
        Log.d(TAG, "update Original event file=" + deviceEventLogFile.getAbsolutePath());
        Log.d(TAG, "update Original event file=" + crashFile.getAbsolutePath());
        // deleteFile returns true for a missing file, so calling this twice is harmless.
        Utils.deleteFile(deviceErrorLogFile);
        Utils.deleteFile(deviceEventLogFile);
        Utils.deleteFile(crashFile);
        release();
    }

    /**
     * 强制将log输入文件；
     */
    public void flushAsync() {
        LogUtils.getLog2FileConfig().flushAsync();
    }

    /**
     * 暂未实现，始终返回null
     */
    public String prepareZipFile(String path, String rawfiles, String pwd) {
        return null;
    }

    /**
     * 注销释放资源
     */
    public void release() {
        LogUtils.getLog2FileConfig().release();
    }
}
