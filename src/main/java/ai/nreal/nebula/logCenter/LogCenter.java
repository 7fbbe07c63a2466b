/*
 * Static entry points for error reporting and log packaging. Native SDK errors go to analytics as
 * events, Unity exceptions go to the crash reporter, device errors and events go to one shared
 * strategy object, and crash dumps are turned into JSON for the dump service. prepareZipFile
 * collects a renamed copy of crash.txt and every logcat file, zips them into the external cache's
 * zip folder and deletes the sources only when zipping succeeds. deleteZipFolder and
 * handleDeleteSourceLogEvent remove what that packaging and the dump service left behind.
 */
package ai.nreal.nebula.logCenter;

import ai.nreal.analytics.AnalyticsProxy;
import ai.nreal.analytics_push.analytics.CrashReporter;
import ai.nreal.dump.LogDumpServiceProxyHelper;
import ai.nreal.nebula.NebulaApplication;
import ai.nreal.nebula.logCenter.Company.honor.XrealByteAssembleStrategy;
import ai.nreal.nebula.util.FileUtils;
import ai.nreal.nebula.util.Sha256Utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LogCenter {
    private static final String TAG = "LogCenter";
    //log文件的目录
    private static final String LOG_CACHE_PATH = "/log/";
    //压缩文件的目录
    private static final String ZIP_CACHE_PATH = "/zip/";
    /**
     * Bundle keys that the public prepareZipFile uses to hand identity fields to the private
     * overload.
     */
    public static final String KEY_APP_VERSION = "appVersion";
    public static final String KEY_PRODUCT_VERSION = "productVersion";
    public static final String KEY_MOBILE_SN = "mobileSN";
    public static final String KEY_DEVICE_SN = "deviceSN";
    public static final String KEY_DEVICE_ID = "deviceID";
    public static final String KEY_QUESTION_NO = "questionNo";
    public static final String KEY_PRODUCT_NAME = "productName";
    public static final String KEY_SERVICE_TOKEN = "serviceToken";
    public static final String KEY_USER_NAME = "userName";
    //zip file 组成
    //设备版本号 + deviceSN + 时间 + 问题单号 + device type sign + top device type sign
    private static final String ZIP_FILE_NAME_FORMAT = "%s_%s_%s_%s_%s_%s.zip";
    //log file 的组成
    //app版本号 + deviceSN + 时间 + 问题单号 + device type sign + top device type sign + 文件后缀
    private static final String FILE_NAME_FORMAT = "%s_%s_%s_%s_%s_%s_%s.log";
    //时间：yyyyMMddHHmmss
    private static final String FILE_DATE_FORMAT = "yyyyMMddHHmmss";
    //默认问题单号
    private static final String DEFAULT_QUESTION_NUMBER = "00000000";
    //默认device type sign
    private static final String DEFAULT_DEVICE_TYPE_SIGN = "Glass";
    private static final String DEFAULT_DEVICE_VERSION = "0";
    private static final String DEFAULT_GLASS_SN = DEFAULT_DEVICE_VERSION;
    private static final String DEFAULT_TOP_DEVICE_TYPE_SIGN = "WearableBeta";
    private static final String APP_CRASH_LOG_NAME = "crash.txt";


    /**
     * One shared instance handles every LogDeviceError and LogDeviceEvent call.
     */
    private static final IByteAssembleStrategy BYTE_ASSEMBLE_STRATEGY = new XrealByteAssembleStrategy();
    private static final String CRASH_FILE_SUFFIX = "dump";
    private static final String DEFAULT_DEBUG_INFO = " ";
    private static final String APP_INFO_JSON_NAME = "app_info.json";
    private static String KEY_APP_ERROR_DESC = "desc";
    private static String KEY_APP_ERROR_STACKTRACK = "stackTrack";

    //device error
    private static String DEVICE_ERROR_SP = "error";
    private static final String DEVICE_ERROR_FILE_SUFFIX = "error";
    private static final String DEVICE_ERROR_FILE_NAME = "deviceError.txt";

    //device event
    private static String DEVICE_EVENT_SP = "event";
    private static final String DEVICE_EVENT_FILE_SUFFIX = "event";
    private static final String DEVICE_EVENT_FILE_NAME = "deviceEvent.txt";
    private static final String DEBUG_FILE_SUFFIX = "debug";


    /**
     * Reports the error code as an analytics "error_track" event whose error_source is "nrsdk".
     */
    public static void LogNativeSDK(int systemId, int errorCode, String desc, String stackTrack) {
        Log.d(TAG, "LogNativeSDK() invoke , error_code=" + errorCode);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("error_code", String.valueOf(errorCode));
        hashMap.put("error_source", "nrsdk");
        AnalyticsProxy.logEvent("error_track", hashMap);
    }

    public static void LogUnity(int systemId, int errorCode, String desc, String stackTrack) {
        Log.d(TAG, "LogUnity() invoke , error_code=" + errorCode + "desc=" + desc + "stackTrack=" + stackTrack);
        // desc and stackTrack are recorded as one exception under the title "Unity Exception".
        CrashReporter.getInstance().recordException("Unity Exception", desc, stackTrack);
    }

    public static void LogDeviceError(int systemCode, int moduleID, int level,
                                      int debug_info1, int debug_info2,
                                      int dataVaild, String desc, String stack) {
        Log.d(TAG, "LogDevice() invoke ");
        BYTE_ASSEMBLE_STRATEGY.handleDeviceErrorResult(systemCode, moduleID, level,
                debug_info1, debug_info2,
                dataVaild, desc, stack);
    }

    public static void LogDeviceEvent(int systemCode, int moduleID, int eventCode,
                                      int debug_info1, int debug_info2, String desc) {
        Log.d(TAG, "LogDeviceEvent() invoke ");
        BYTE_ASSEMBLE_STRATEGY.handleDeviceEventResult(systemCode, moduleID, eventCode,
                debug_info1, debug_info2, desc);
    }

    public static void LogCrashDump(int crashType, String errorType, String errorMessage, String errorStack) {
        Log.d(TAG, "LogCrashDump() invoke ");
        // If building the JSON fails, the method returns and nothing is sent to the dump service.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("crashType", crashType);
            jsonObject.put("errorType", errorType);
            jsonObject.put("errorMessage", errorMessage);
            jsonObject.put("errorStack", errorStack);
        } catch (JSONException exception) {
            Log.e(TAG, "crash object convert to jsonObject error=" + exception.getMessage());
            return;
        }

        String appCrashInfo = jsonObject.toString();
        Log.d(TAG, "crash info=" + appCrashInfo);
        // The dump service gets the JSON text together with a single-space debug info string.
        LogDumpServiceProxyHelper.LogCrash(appCrashInfo, DEFAULT_DEBUG_INFO);
    }

    /**
     * Prepare zip log file in external cache folder.
     * 生成log压缩文件，存储在外部的cache目录中
     * 名称： productVersion  + "_" + deviceSN + "_" + date + "_" + questionNumber + "_" + deviceTypeSign + "_" + deviceTopTypeSign + ".zip";
     *
     * @return the path of the zip file, or null on failure
     * 文件路径
     */
    public static String prepareZipFile(String deviceVersion, String glassSn) {

        String productVersion;
        // "_" separates the fields of the zip name, so a version such as 1_2_3 becomes 1.2.3 and
        // adds no extra separators.
        if (TextUtils.isEmpty(deviceVersion)) {
            Log.d(TAG, "deviceVersion  is empty charset, set default value " + DEFAULT_DEVICE_VERSION);
            productVersion = DEFAULT_DEVICE_VERSION;
        } else {
            // productVersion 中的 "_" 替换为 "."
            productVersion = deviceVersion.replace('_', '.');
        }

        if (TextUtils.isEmpty(glassSn)) {
            Log.d(TAG, "glass_sn is empty,set default value \'" + DEFAULT_GLASS_SN + "\'");
            // A missing SN becomes "0", so the device SN below is the hash of "0".
            glassSn = DEFAULT_GLASS_SN;
        }

        Bundle currentUserInfoBundle = new Bundle();

        // The device id and app version are fixed values here, and no question number is put, so
        // the private overload always falls back to 00000000.
        currentUserInfoBundle.putString(LogCenter.KEY_DEVICE_ID, "000000000000");
        currentUserInfoBundle.putString(LogCenter.KEY_PRODUCT_VERSION, productVersion);
        currentUserInfoBundle.putString(LogCenter.KEY_MOBILE_SN, glassSn);
        // deviceSN 使用 Sha256(glassSN)
        currentUserInfoBundle.putString(LogCenter.KEY_DEVICE_SN, Sha256Utils.getSha256Str(glassSn));
        currentUserInfoBundle.putString(LogCenter.KEY_APP_VERSION, "3.8.1");
        return prepareZipFile(currentUserInfoBundle);
    }

    private static String prepareZipFile(Bundle currentUserInfoBundle) {
        // Every guard below returns null before any file is touched.
        if (currentUserInfoBundle == null || currentUserInfoBundle.isEmpty()) {
            Log.d(TAG, " prepareZipFile error");
            return null;
        }

        if (NebulaApplication.getInstance() == null) {
            Log.d(TAG, " NebulaApplication.getInstance()==null");
            return null;
        }
        Context application = NebulaApplication.getInstance().getApplicationContext();
        if (application == null) {
            Log.d(TAG, " application context==null");
            return null;
        }

        if (application.getExternalCacheDir() == null) {
            Log.d(TAG, " context.getExternalCacheDir()==null");
            return null;
        }

        String productVersion = currentUserInfoBundle.getString(LogCenter.KEY_PRODUCT_VERSION);
        String deviceSN = currentUserInfoBundle.getString(LogCenter.KEY_DEVICE_SN);
        //fix deviceSN length to avoid too long string
        if (deviceSN != null && deviceSN.length() > 62) {
            Log.d(TAG, " sn substring 0 " + 62);
            deviceSN = deviceSN.substring(0, 62);
        }
        String questionNo = currentUserInfoBundle.getString(LogCenter.KEY_QUESTION_NO);
        if (questionNo == null) {
            Log.d(TAG, " questionNo null ,set " + DEFAULT_QUESTION_NUMBER);
            questionNo = DEFAULT_QUESTION_NUMBER;
        }
        //crash log directory
        String crashLogDirectoryPath = application.getExternalCacheDir().getAbsolutePath() + LOG_CACHE_PATH;

        //zip file directory
        String zipDirectoryPath = application.getExternalCacheDir().getAbsolutePath() + ZIP_CACHE_PATH;
        File zipDirectory = new File(zipDirectoryPath);
        // The zip folder must exist before the crash copy and the zip are written into it.
        FileUtils.ensureDirectory(zipDirectory);

        // Uses the default locale, giving 14 digits such as 20991231235959.
        SimpleDateFormat format = new SimpleDateFormat(FILE_DATE_FORMAT);
        Date date = new Date();
        String currentTime = format.format(date);
        Log.d(TAG, "current time=" + currentTime);

        // With the defaults the name is 3.8.1_<sn>_<time>_00000000_Glass_WearableBeta_dump.log.
        String newCrashFileName = String.format(FILE_NAME_FORMAT, "3.8.1",
                deviceSN, currentTime, questionNo, DEFAULT_DEVICE_TYPE_SIGN, DEFAULT_TOP_DEVICE_TYPE_SIGN, CRASH_FILE_SUFFIX);
        Log.d(TAG, "newCrashFileName=" + newCrashFileName);
        File newCrashFile = new File(zipDirectoryPath, newCrashFileName);
        Log.d(TAG, "newCrashFile Absolute path=" + newCrashFile.getAbsolutePath());

        //normal log
        List<String> logcatLogPaths = LogCacheHelper.getInstance().getLogcatPaths();

        int logcatFileSize = logcatLogPaths.size();
        Log.d(TAG, "current Logcat Path Size = " + logcatFileSize);

        //复制crash.txt到新的crash文件
        FileUtils.copyFile(crashLogDirectoryPath + APP_CRASH_LOG_NAME, newCrashFile.getAbsolutePath());

        // The zip folder path already ends in "/", giving for example
        // <cache>/zip/1.2.3_<sn>_<time>_00000000_Glass_WearableBeta.zip.
        String zipFilePath = zipDirectoryPath + String.format(ZIP_FILE_NAME_FORMAT, productVersion, deviceSN,
                currentTime, questionNo, DEFAULT_DEVICE_TYPE_SIGN, DEFAULT_TOP_DEVICE_TYPE_SIGN);

        Log.d(TAG, "zipFilePath = " + zipFilePath);
        //产生的crash文件，normalLog
        File[] logFiles = new File[logcatFileSize + 1];
        // Slot 0 holds the crash copy and the logcat paths follow. With 3 paths the array has 4
        // slots, i runs from 1 to 3 and j from 0 to 2.
        logFiles[0] = newCrashFile;
        for (int i = 1, j = 0; i < logFiles.length && j < logcatFileSize; i++, j++) {
            logFiles[i] = new File(logcatLogPaths.get(j));
        }

        // Every source file, including the logcat files, is deleted only when zipping
        // succeeded.
        boolean result = zipLogFileAndDelete(zipFilePath, logFiles);
        // On failure null is returned and every source file, including the crash copy, stays on
        // disk.
        return result ? zipFilePath : null;
    }

    /**
     * Null entries are skipped. Sources are deleted only when zipping succeeds; the zip result is
     * returned.
     */
    private static boolean zipLogFileAndDelete(String zipFilePath, File... srcFiles) {
        //压缩文件
        boolean toZipRes = FileUtils.toZip(zipFilePath, srcFiles);
        if (!toZipRes) {
            return false;
        }
        //删除压缩文件前的日志
        for (File logfile : srcFiles) {
            if (logfile == null) {
                continue;
            }
            //delete log file after compress
            Log.d(TAG, "after zip, delete file=" + logfile.getAbsolutePath());
            // Sources are removed one by one, only after the zip is complete.
            FileUtils.deleteFile(logfile);
        }
        // Always true here, since failure has already returned.
        return toZipRes;
    }

    /**
     * delete source log message
     */
    public static void handleDeleteSourceLogEvent() {
        //delete dump log
        LogDumpServiceProxyHelper.deleteOriginalFile();
        //delete zip folder
        deleteZipFolder();
    }

    /**
     * Deletes <external cache>/zip/ together with any zips and crash copies left by
     * prepareZipFile. Without an application instance, context or external cache dir it only logs
     * and returns.
     */
    public static void deleteZipFolder() {
        if (NebulaApplication.getInstance() == null) {
            Log.d(TAG, " NebulaApplication.getInstance()==null");
            return;
        }
        Context application = NebulaApplication.getInstance().getApplicationContext();
        if (application == null) {
            Log.d(TAG, " application context==null");
            return;
        }

        if (application.getExternalCacheDir() == null) {
            Log.d(TAG, " context.getExternalCacheDir()==null");
            return;
        }
        String zipDirectoryPath = application.getExternalCacheDir().getAbsolutePath() + ZIP_CACHE_PATH;
        File zipDirectory = new File(zipDirectoryPath);
        Log.d(TAG, "deleteZipFolder zipDir=" + zipDirectory.getAbsolutePath());
        FileUtils.deleteFile(zipDirectory);
    }

    public static void init(Context context){

    }
}
