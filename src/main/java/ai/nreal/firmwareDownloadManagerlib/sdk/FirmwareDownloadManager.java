/*
 * Downloads firmware packages for several glasses models into the app's external cache and
 * publishes them through a two-level JSON config. start runs checkFirmwareVersion on a background
 * thread, which fetches the package list and gives each package its own DownloadRunnable. Each
 * runnable downloads into a fresh model_timestamp directory, writes a per-directory glasses.cfg,
 * and records hardware code to that directory's absolute path in glasses_tmp.cfg under a shared
 * lock. handleEventOnceOtaReady, called directly or through getFirmwarePath, runs once isRunning
 * is false: it renames those directories to plain model names and merges the temporary map into
 * glasses.cfg, whose values then hold those names. The per-model glasses.cfg keeps the
 * identification that later runs compare against to skip downloads that are already in place.
 */
package ai.nreal.firmwareDownloadManagerlib.sdk;

import ai.nreal.firmwareDownloadManagerlib.AppUtils;
import ai.nreal.firmwareDownloadManagerlib.Constants;
import ai.nreal.firmwareDownloadManagerlib.FileHelper;
import ai.nreal.firmwareDownloadManagerlib.FileValidateUtil;
import ai.nreal.firmwareDownloadManagerlib.Logger;
import ai.nreal.firmwareDownloadManagerlib.msg.FirmwareFileInfoMsg;
import ai.nreal.firmwareDownloadManagerlib.msg.FirmwareFilePackageMsg;
import ai.nreal.firmwareDownloadManagerlib.msg.FirmwareFilePackageMsgs;
import ai.nreal.firmwareDownloadManagerlib.msg.FirmwareInfoMsg;
import ai.nreal.firmwareDownloadManagerlib.network.HttpConfig;
import ai.nreal.firmwareDownloadManagerlib.network.HttpHelper;
import ai.nreal.firmwareDownloadManagerlib.network.NetworkUtils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. init should run before start or getFirmwarePath, because the download
 * root and both config paths stay null until init finds an external cache dir.
 */
public class FirmwareDownloadManager extends AbstractFirmwareDownload {
    /**
     * Base URL to which checkFirmwareVersion appends the firmware list endpoint. setHostUrl
     * replaces it, and start refuses to run while it is empty.
     */
    private String mHostUrl = "https://api.example";
    /**
     * Sent with the firmware list request. start refuses to run while it is empty.
     */
    private String mUuid = "12345678";        // uuid
    private Context mApplicationContext;
    /**
     * Download root: the external cache dir path with a trailing slash, so names are appended
     * directly (root + "air" gives the model directory). It stays null when init found no cache
     * dir.
     */
    private String mFirmwareDownloadPath;

    /**
     * Maps hardware code to model directory name, e.g. {"2":"air"}. Written by the merge steps in
     * handleEventOnceOtaReady and renameFirmwareFileDirectly.
     */
    private String mFirmwareDownloadConfigPath;     // 主流程使用的配置文件
    /**
     * Staging map filled by DownloadRunnable: hardware code to the absolute path of a freshly
     * downloaded timestamped directory. It is folded into the main config and deleted once no
     * download is running.
     */
    private String mFirmwareDownloadConfigTmpPath;
    /**
     * Compile-time switch. With false, the guarded log calls drop out, but the unguarded Logger
     * calls still log.
     */
    private static final boolean ENABLE_LOG = true;  // enable or disable log
    // 硬件编码 --> 眼镜型号目录名
    private static final Map<String, String> HARDCODE_TO_GLASS_MAP = new HashMap<>();
    /**
     * Set by start before its worker begins and cleared in that worker's finally block;
     * checkFirmwareVersion sets it too. handleEventOnceOtaReady reads it from other threads so it
     * does not rename directories still being filled.
     */
    private volatile boolean isRunning;  // 标记下载线程是否在运行
    /**
     * Created lazily by getInstance.
     */
    private static FirmwareDownloadManager sInstance;

    static {
        // Also acts as the whitelist: packages and config keys whose code is missing here are
        // skipped. Each value is both the directory prefix (air_<time>) and the final directory
        // name (air). The values are lowercase, which the lowercased name match in
        // deleteSpecifiedFiles needs.
        HARDCODE_TO_GLASS_MAP.put("2", "air");
        HARDCODE_TO_GLASS_MAP.put("4", "p55");
        HARDCODE_TO_GLASS_MAP.put("3", "p55e");
        HARDCODE_TO_GLASS_MAP.put("5", "flora");
    }

    // 防止并发修改tmp.cfg
    ReentrantLock lock = new ReentrantLock();     //  递归锁

    private FirmwareDownloadManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static FirmwareDownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new FirmwareDownloadManager();
        }

        return sInstance;
    }

    /**
     * Sets up the HTTP helper from the given context, keeps the application context, and derives
     * the download root and both config paths from the external cache dir.
     */
    public void init(Context context) {
        HttpConfig config = new HttpConfig(context);
        HttpHelper.init(config);
        HttpHelper.initConfig();
        this.mApplicationContext = context.getApplicationContext();
        // Without an external cache dir every path stays null, so getFirmwarePath returns null and
        // the cleanup helpers return early.
        if (this.mApplicationContext != null && this.mApplicationContext.getExternalCacheDir() != null) {
            mFirmwareDownloadPath =
                    mApplicationContext.getExternalCacheDir().getAbsolutePath() + "/";
            this.mFirmwareDownloadConfigPath = mFirmwareDownloadPath + "glasses.cfg";
            this.mFirmwareDownloadConfigTmpPath = mFirmwareDownloadPath + "glasses_tmp.cfg";
            if (ENABLE_LOG) {
                Logger.d("mFirmwareDownloadPath=" + mFirmwareDownloadPath);
                Logger.d("mFirmwareDownloadConfigPath=" + mFirmwareDownloadConfigPath);
                Logger.d("mFirmwareDownloadConfigTmpPath=" + mFirmwareDownloadConfigTmpPath);
            }
        }
    }

    /**
     * Returns false without starting anything when a download is running, the host URL or UUID is
     * empty, or no network is available. Otherwise it sets isRunning and returns true at once,
     * while the version check runs on a thread named parentThread. Because the method is
     * synchronized, two concurrent callers cannot both pass the isRunning check.
     */
    @Override
    public synchronized boolean start() {
        if (ENABLE_LOG) {
            Logger.d("start Firmware update ");
        }
        if (this.isRunning) {
            if (ENABLE_LOG) {
                Logger.d("目前还有待下载的任务，没有下载完成,请稍候重试");

            }
            return false;
        }
        if (TextUtils.isEmpty(this.mHostUrl)) {
            if (ENABLE_LOG) {
                Logger.d(" current host url null, please set valid host url");
            }
            return false;
        }
        if (TextUtils.isEmpty(this.mUuid)) {
            if (ENABLE_LOG) {
                Logger.d(" current mUuid null, please set valid uuid url");
            }
            return false;
        }
        if (!NetworkUtils.isNetworkAvailable(this.mApplicationContext)) {
            if (ENABLE_LOG) {
                Logger.d(" bad network, please check your network");
            }
            return false;
        }
        // Set before the thread starts, so a second start or a merge attempt in between already
        // sees the download as running.
        this.isRunning = true;
        new Thread(() -> {
            try {
                this.checkFirmwareVersion();
            } finally {
                // Cleared in finally, so an exception or early return inside checkFirmwareVersion
                // still lets later starts and the merge proceed.
                this.isRunning = false;
            }
        }, "parentThread").start();
        return true;
    }

    /**
     * Always reports false; nothing here inspects the downloaded files.
     */
    @Override
    protected boolean checkFirmwareValid() {
        return false;
    }

    /**
     * Returns the external cache dir path, without the trailing slash, under which each model
     * directory sits. Returns null when init set no paths or no main config exists.
     */
    @Override
    public String getFirmwarePath() {
        if (this.mFirmwareDownloadConfigPath == null) {
            return null;
        }
        // Merges first so that downloads finished since the last call are published before the
        // check. While a download runs the merge does nothing, and the result reflects the
        // previous merge.
        this.handleEventOnceOtaReady();
        if (this.mApplicationContext != null && this.mApplicationContext.getExternalCacheDir() != null) {
            String externalCacheDir = this.mApplicationContext.getExternalCacheDir().getAbsolutePath();
            File rootConfigFile = new File(mFirmwareDownloadConfigPath);
            if (ENABLE_LOG) {
                Logger.d("getFirmwarePath= " + externalCacheDir + " , config path = " + rootConfigFile.getAbsolutePath());
            }
            if (!rootConfigFile.exists()) {
                if (ENABLE_LOG) {
                    Logger.d("config file 不存在, 返回null");
                }
                return null;
            }
            return externalCacheDir;
        }
        return null;
    }

    // ota分包下载处理方案是：先将固件下载到临时文件夹中，固件处理完成后再将路径整理到 glasses.cfg 和 一整个固件目录结构中
    @Override
    public void handleEventOnceOtaReady() {
        // Merging while runnables still write the tmp config or fill directories could rename an
        // incomplete directory, so the whole step waits for isRunning to be false.
        if (this.isRunning) {
            if (ENABLE_LOG) {
                Logger.d("固件还没有下载完成，稍后再试");
            }
            return;
        }
        if (ENABLE_LOG) {
            Logger.d("固件 下载完成, 此时更新目录");
        }
        String rootConfigPath = this.mFirmwareDownloadConfigPath;
        String rootConfigTmpPath = this.mFirmwareDownloadConfigTmpPath;         //  新下载的文件 先放到 tmp文件中，下载完成后再进行更新操作
        File rootConfigFile = new File(rootConfigPath);
        File rootConfigTmpFile = new File(rootConfigTmpPath);
        // 组合流程
        if (!rootConfigTmpFile.exists()) {
            if (ENABLE_LOG) {
                Logger.d("rootConfigTmpFile not exist, no need to update path, rootConfigTmpPath=" + rootConfigTmpPath);
            }
            // Removes directories in the download root whose lowercased names begin with null_.
            // This sweep is also done after the direct rename and at the end of a full merge.
            this.deleteSpecifiedFiles("null_");
            return;
        }
        // rootConfigTmp存在
        if (!rootConfigFile.exists()) {
            if (ENABLE_LOG) {
                Logger.d("rootConfigFile not exist, rootConfigTmpFile exist, rename directly, rootConfigPath=" + rootConfigPath);
            }
            // With no main config there is nothing to keep, so renameFirmwareFileDirectly builds
            // the main config from the staged entries alone.
            this.renameFirmwareFileDirectly();
            // 删除没有使用的固件文件
            this.deleteSpecifiedFiles("null_");
            return;
        }
        if (ENABLE_LOG) {
            Logger.d("rootConfigFile exist, rootConfigTmpFile exist, 两者合并");
        }
        // rootConfigTmp存在并且rootConfig存在
        String rootConfigString = FileHelper.readFileAsString(rootConfigPath);
        if (ENABLE_LOG) {
            Logger.d("rootConfigString= " + rootConfigString);
        }
        // An unreadable main or tmp config returns with both files and all directories untouched,
        // so a later call tries again.
        if (rootConfigString == null) {
            if (ENABLE_LOG) {
                Logger.d("rootConfigString=null, return");
            }
            return;
        }
        String rootTmpConfigString = FileHelper.readFileAsString(rootConfigTmpPath);
        if (ENABLE_LOG) {
            Logger.d("rootTmpConfigString= " + rootTmpConfigString);
        }
        if (rootTmpConfigString == null) {
            if (ENABLE_LOG) {
                Logger.d("rootTmpConfigString=null, return");
            }
            return;
        }
        String rootConfigReadyTowrite = null;
        JSONObject firstLevelJsonObject;
        try {
            // Merge example: main {"4":"p55"}, tmp {"2":"/cache/air_1000"}. Key 2 gives
            // newFilePath /cache/air; the old /cache/air and older air_ directories are removed,
            // air_1000 is renamed to air, and main becomes {"4":"p55","2":"air"}.
            firstLevelJsonObject = new JSONObject(rootConfigString);
            JSONObject firstLevelJsonObjectTmp = new JSONObject(rootTmpConfigString);
            Iterator<String> keysTmp = firstLevelJsonObjectTmp.keys();
            while (keysTmp.hasNext()) {
                String key = keysTmp.next();
                String childrenPath = firstLevelJsonObjectTmp.getString(key);      // 每个key对应的遍历值
                if (ENABLE_LOG) {
                    Logger.d("root Tmp Itr key=" + key + " value=" + childrenPath);
                }
                // 实际处理没一个key字典情况
                if (!HARDCODE_TO_GLASS_MAP.containsKey(key)) {
                    // Keys without a model name are left out of the merge. The tmp file holding
                    // them is deleted once the merge is written.
                    if (ENABLE_LOG) {
                        Logger.e("HARDCODE_TO_GLASS_MAP 没有配置该key=" + key + " 进行下一个合并");
                    }
                    continue;
                }

                // 遍历过程具体实现  在当前目录的旁边建立一个与key相对应的实际使用目录
                File childrenFile = new File(childrenPath);
                // The model directory is built next to the staged one, which for paths written by
                // DownloadRunnable is the download root.
                String childrenParentPath = childrenFile.getParent();
                String newFilePath = childrenParentPath + "/" + HARDCODE_TO_GLASS_MAP.get(key);
                if (ENABLE_LOG) {
                    Logger.d("root new path=" + newFilePath);
                }

                // 1. 删除newFilePath 目录已存在的文件
                FileHelper.deleteFile(new File(newFilePath));   // 删除遗留使用的文件夹
                // 2.删除tmp文件夹
                deleteSpecifiedFiles(HARDCODE_TO_GLASS_MAP.get(key) + "_", childrenPath);

                // 3.重命名
                if (!childrenFile.renameTo(new File(newFilePath))) {
                    if (ENABLE_LOG) {
                        Logger.d("file rename failed, delete");
                    }
                    // On failure the staged directory is deleted and the key removed from main.
                    // The old model directory was already deleted above, so the entry would point
                    // at nothing.
                    FileHelper.deleteFile(childrenFile);
                    // rename失败，将配置文件中临时文件统一删除
                    firstLevelJsonObject.remove(key);
                } else {
                    // Main now stores the bare model name, not a path.
                    // fetchIdentificationInConfigFile rebuilds the full path from the download
                    // root.
                    if (ENABLE_LOG) {
                        Logger.d("file rename success, current key=" + key);
                    }
                    // 4.合并
                    firstLevelJsonObject.put(key, HARDCODE_TO_GLASS_MAP.get(key));
                    if (ENABLE_LOG) {
                        Logger.d("current jsonObject=" + firstLevelJsonObject.toString());
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed config in either file discards both configs, so the next merge starts
            // without any published or staged map.
            FileHelper.deleteFile(rootConfigFile);
            FileHelper.deleteFile(rootConfigTmpFile);
            Logger.e("jsonException e =" + e.getMessage());
            return;
        }
        // Reached when every key failed or was skipped and main held nothing else, e.g. main {}
        // with one failed rename. Both configs are deleted, so getFirmwarePath returns null.
        if (firstLevelJsonObject.length() == 0) {
            // 不存在新的键值对
            FileHelper.deleteFile(rootConfigFile);
            FileHelper.deleteFile(rootConfigTmpFile);
            if (ENABLE_LOG) {
                Logger.e("jsonObject.length == 0, 键值对为空,删除所有config，直接返回");
            }
            return;
        }

        rootConfigReadyTowrite = firstLevelJsonObject.toString();
        if (ENABLE_LOG) {
            Logger.e("rootConfigReadyTowrite = " + rootConfigReadyTowrite);
        }
        // The tmp config is deleted first. If the write then fails, replaceConfigFile keeps the
        // previous main config, but directories already renamed or deleted above stay that way.
        FileHelper.deleteFile(rootConfigTmpFile);   // 已经合并完成，直接删除即可
        try {
            // A false result means the .new file could not be saved or renamed, and the old
            // glasses.cfg stays in place.
            if (!replaceConfigFile(rootConfigFile, rootConfigReadyTowrite) && ENABLE_LOG) {
                Logger.d("config write failed, old config kept");
            }
        } catch (Exception e) {
            if (ENABLE_LOG) {
                Logger.d("error=" + e.getMessage());
            }
        }
        // 删除没有使用的固件文件
        this.deleteSpecifiedFiles("null_");
    }


    // 重命名文件操作，仅在 tmp 配置存在而主配置不存在时调用
    private void renameFirmwareFileDirectly() {
        // Same per-key steps as the merge in handleEventOnceOtaReady, but it starts from an empty
        // main object. Only staged entries that rename successfully end up in glasses.cfg.
        String rootTmpConfigPath = this.mFirmwareDownloadConfigTmpPath;
        String rootTmpConfigString = FileHelper.readFileAsString(rootTmpConfigPath);
        if (ENABLE_LOG) {
            Logger.d("rootTmpConfigString= " + rootTmpConfigString);
        }
        // A missing or unreadable tmp config leaves both files and all directories as they are.
        if (rootTmpConfigString == null) {
            if (ENABLE_LOG) {
                Logger.d("rootTmpConfigString=null, return");
            }
            return;
        }
        try {
            JSONObject firstLevelJsonObject = new JSONObject();
            JSONObject firstLevelJsonObject1 = new JSONObject(rootTmpConfigString);
            Iterator<String> keys = firstLevelJsonObject1.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String childrenPath = firstLevelJsonObject1.getString(key);      // 每个key对应的遍历值
                if (ENABLE_LOG) {
                    Logger.d("root Tmp Itr key=" + key + " value=" + childrenPath);
                }
                // 未配置的key直接跳过
                if (!HARDCODE_TO_GLASS_MAP.containsKey(key)) {
                    continue;
                }
                // 遍历过程具体实现
                File childrenFile = new File(childrenPath);
                String childrenParentPath = childrenFile.getParent();
                String newFilePath = childrenParentPath + "/" + HARDCODE_TO_GLASS_MAP.get(key);
                if (ENABLE_LOG) {
                    Logger.d("root new path=" + newFilePath);
                }
                // 1.重命名前执行的删除
                FileHelper.deleteFile(new File(newFilePath));
                deleteSpecifiedFiles(HARDCODE_TO_GLASS_MAP.get(key) + "_", childrenPath);

                // 3.重命名
                if (!childrenFile.renameTo(new File(newFilePath))) {
                    if (ENABLE_LOG) {
                        Logger.d("file rename failed, delete itself");
                    }
                    // Unlike the merge path, there is no main entry to remove; the failed key is
                    // simply never added.
                    FileHelper.deleteFile(childrenFile);
                } else {
                    if (ENABLE_LOG) {
                        Logger.d("file rename success");
                    }
                    // 4.合并
                    firstLevelJsonObject.put(key, HARDCODE_TO_GLASS_MAP.get(key));
                }
            }
            // E.g. a tmp config whose only key failed to rename: both configs are deleted rather
            // than writing an empty {}.
            if (firstLevelJsonObject.length() == 0) {
                // 不存在新的键值对
                FileHelper.deleteFile(new File(mFirmwareDownloadConfigPath));
                FileHelper.deleteFile(new File(mFirmwareDownloadConfigTmpPath));
                if (ENABLE_LOG) {
                    Logger.d("jsonObject.length == 0, 无键值对,全部删除config && configTmp，直接返回");
                }
                return;
            }

            String rootConfigReadyToWrite = firstLevelJsonObject.toString();
            if (ENABLE_LOG) {
                Logger.d("rootConfigReadyToWrite=" + rootConfigReadyToWrite);
            }

            // 1.删除旧文件
            FileHelper.deleteFile(new File(mFirmwareDownloadConfigTmpPath));
            // The tmp config is removed before the main config is written, so on the next call the
            // tmp-missing branch applies whatever the write outcome.
            if (ENABLE_LOG) {
                Logger.d("delete old ConfigTmpPath file");
            }
            // 2. 写入新文件
            replaceConfigFile(new File(mFirmwareDownloadConfigPath), rootConfigReadyToWrite);
            if (ENABLE_LOG) {
                Logger.d("write mFirmwareDownloadConfigPath ready");
            }
        } catch (JSONException e) {
            if (ENABLE_LOG) {
                Logger.e("json error=" + e.getMessage());
            }
            // 出现异常，直接删除文件
            Logger.e("json error occur, delete configPath && configTmpPath");
            // Any JSON error drops both configs, so getFirmwarePath returns null until a new
            // download is merged.
            FileHelper.deleteFile(new File(mFirmwareDownloadConfigPath));
            FileHelper.deleteFile(new File(mFirmwareDownloadConfigTmpPath));
        }

    }

    /**
     * 删除指定文件夹下所有目录名字以某个tag开头的文件夹
     * @param tag
     */
    private void deleteSpecifiedFiles(String tag) {
        // Matches only direct child directories of the download root, regardless of age. Names are
        // lowercased before the comparison, so a tag with uppercase letters never matches
        // anything.
        Logger.d("deleteSpecifiedFile with tag= " + tag);
        if (TextUtils.isEmpty(tag)) {
            Logger.d("tag empty return");
            return;
        }
        if (mFirmwareDownloadPath == null) {
            Logger.d("parent path null, return");
            return;
        }
        File parentFile = new File(mFirmwareDownloadPath);
        if (!parentFile.exists()) {
            Logger.d("parentFile not exist, return");
            return;
        }
        Logger.d("parentFile path = " + parentFile.getAbsolutePath());
        File[] files = parentFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName().toLowerCase();
                return pathname.isDirectory() && name.startsWith(tag);   // 按照tag值过滤
            }
        });
        if (files == null || files.length == 0) {
            Logger.d("nothing in this parentFile");
            return;
        }
        Logger.d("files length = " + files.length);
        for (File fileTmp : files) {
            // 删除所有文件夹
            if (fileTmp == null) {
                Logger.d("file to delete, fileTmp null");
                continue;
            }
            // fileTmp 是目录，直接删除
            FileHelper.deleteFile(fileTmp);
        }
    }

    /**
     * 删除指定文件夹下所有目录名字以某个tag开头的文件夹
     * @param tag
     * @param fileInUsePath 文件夹中存在 fileInUsePath， 则删除它之前的文件夹
     */
    private void deleteSpecifiedFiles(String tag, String fileInUsePath) {
        // Unlike the one-argument form, this searches the parent of fileInUsePath and deletes only
        // matching directories modified before fileInUse. Example: with tag air_ and fileInUse
        // air_1000, an air_900 modified earlier is deleted, while air_1000 and newer ones stay.
        Logger.d("delete file tag= " + tag + ", fileInUsePath=" + fileInUsePath);
        if (TextUtils.isEmpty(tag)) {
            Logger.d("tag empty return");
            return;
        }
        if (TextUtils.isEmpty(fileInUsePath)) {
            Logger.d("fileInUsePath empty return");
            return;
        }
        File fileInUse = new File(fileInUsePath);
        // Without an existing reference directory there is no timestamp to compare against, so
        // nothing is deleted.
        if (!fileInUse.exists()) {
            Logger.d("fileInUse not exist, return");
            return;
        }

        File parentFile = fileInUse.getParentFile();
        if (parentFile == null || !parentFile.exists()) {
            Logger.d("parentFile not exist, return");
            return;
        }
        File[] files = parentFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName().toLowerCase();
                return pathname.isDirectory() && name.startsWith(tag);   // 按照tag值过滤
            }
        });
        if (files == null || files.length == 0) {
            Logger.d("nothing in this dir");
            return;
        }
        Logger.d("files length = " + files.length);
        for (File fileTmp : files) {
            // 删除fileInUse之前所有文件夹
            if (fileTmp == null) {
                Logger.d("file to delete, fileTmp null");
                continue;
            }
            boolean needToDelete = false;
            // The comparison uses file system modification times, not the timestamp in the
            // directory name.
            if (fileTmp.isDirectory()) {
                if (fileTmp.lastModified() < fileInUse.lastModified()) {
                    // fileTmp 是目录，并且是旧文件，直接删除
                    needToDelete = true;
                }
            }
            if (ENABLE_LOG) {
                Logger.d("before delete, filename=" + fileTmp.getName() + "  deleteSign=" + needToDelete);
            }
            if (needToDelete) {
                if (ENABLE_LOG) {
                    Logger.d("file to delete, filename=" + fileTmp.getName());
                }
                FileHelper.deleteFile(fileTmp);
            }
        }
    }


    // 查看配置文件 glasses.cfg 中该眼镜的identification
    private String fetchIdentificationInConfigFile(String hardwareCode) {
        // Returns the identification recorded for hardwareCode, or null in these cases: the main
        // config is missing, unreadable or lacks the code, or the model's own glasses.cfg is
        // missing or empty. DownloadRunnable downloads again whenever this is null.
        String rootConfigPath = this.mFirmwareDownloadConfigPath;
        File rootConfigFile = new File(rootConfigPath);
        if (!rootConfigFile.exists()) {
            if (ENABLE_LOG) {
                Logger.d("root Config path not exist, rootConfigPath=" + rootConfigPath);
            }
            return null;
        }
        // rootConfig存在
        String rootConfigString = FileHelper.readFileAsString(rootConfigPath);
        if (ENABLE_LOG) {
            Logger.d("configString= " + rootConfigString);
        }
        if (rootConfigString == null) {
            if (ENABLE_LOG) {
                Logger.d("configString=null, return null");
            }
            return null;
        }
        try {
            JSONObject firstLevelJsonObject = new JSONObject(rootConfigString);
            if (!firstLevelJsonObject.has(hardwareCode)) {
                // 不存在该眼镜的键值对
                if (ENABLE_LOG) {
                    Logger.d("no glassTypeExist, current glassType=" + hardwareCode);
                }
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // The main config value itself is not used: the path is rebuilt as root + model name +
        // /glasses.cfg, e.g. /cache/air/glasses.cfg. That is the per-directory file
        // DownloadRunnable wrote before the rename.
        String readyPath = mFirmwareDownloadPath + HARDCODE_TO_GLASS_MAP.get(hardwareCode) + "/glasses.cfg";
        if (ENABLE_LOG) {
            Logger.d("thirdLevelConfigPath=" + readyPath);
        }
        String thirdLevelConfigString = FileHelper.readFileAsString(readyPath);
        if (ENABLE_LOG) {
            Logger.d("thirdConfigString= " + thirdLevelConfigString);
        }
        if (TextUtils.isEmpty(thirdLevelConfigString)) {
            if (ENABLE_LOG) {
                Logger.d("thirdConfigString=null, return null");
            }

            return null;
        }
        FirmwareInfoMsg firmwareInfoMsg = new FirmwareInfoMsg();
        firmwareInfoMsg.decodeFromJsonString(thirdLevelConfigString);
        String identification = firmwareInfoMsg.getIdentification();
        if (ENABLE_LOG) {
            Logger.d("identification= " + identification);
        }
        return identification;
    }

    @Override
    public void setHostUrl(String hostUrl) {
        // Logs the old URL before replacing it. No check is made here, but start rejects an empty
        // value.
        if (ENABLE_LOG) {
            Logger.d("current host url= " + this.mHostUrl);     // 有默认的赋值
        }
        this.mHostUrl = hostUrl;
    }

    @Override
    public void setUUid(String uuid) {
        // Stored as given; start rejects an empty value.
        if (ENABLE_LOG) {
            Logger.d("uuid value= " + uuid);     // 有默认的赋值
        }
        this.mUuid = uuid;
    }

    /**
     * Releases nothing; a running download continues.
     */
    public void destroy() {
    }

    /**
     * Downloads one file, named by getFileName, from the URL in getFilePath into dirFileTmp.
     * Returns true only when the download succeeds and, if a checksum is given, its MD5 matches.
     * On false the file is left for the caller, which deletes the whole directory.
     */
    private boolean firmwareDownloadInternal(FirmwareFileInfoMsg fileInfoMsg, String dirFileTmp) {
// 1. bytes to file
        String filePath = fileInfoMsg.getFileName();      // 文件名
        String fullFilePath = dirFileTmp + "/" + filePath; // 下载到本地的文件名
        if (ENABLE_LOG) {
            Logger.d("current download filename=" + fullFilePath);
        }
        // Rejects names that resolve outside the directory, e.g. ../glasses.cfg, before anything
        // is written.
        if (!isInsideDirectory(new File(dirFileTmp), new File(fullFilePath))) {
            if (ENABLE_LOG) {
                Logger.d("file path outside of download dir, filename=" + fullFilePath);
            }
            return false;
        }

        String downLoadUrl = fileInfoMsg.getFilePath();
        if (ENABLE_LOG) {
            Logger.d("downLoad Url=" + downLoadUrl);
        }

        boolean downloadResult = HttpHelper.downloadFiles(downLoadUrl, new File(fullFilePath));
        // 文件下载完成后判断是否需要md5比对文件签名，若不相等，则返回失败
        if (!downloadResult) {
            if (ENABLE_LOG) {
                Logger.d("firmware download fail, dirFileTmp=" + dirFileTmp);
            }
            return false;
        }
        // 校验签名， 文件下载成功
        String cloudMd5 = fileInfoMsg.getCheckSum();
        if (ENABLE_LOG) {
            Logger.d(" file name=" + fullFilePath + " cloud md5=" + cloudMd5);
        }
        // md5如果是null 则不需要进行校验
        if (cloudMd5 != null && !cloudMd5.equals("null")) {
            if (ENABLE_LOG) {
                Logger.d(" md5 != null, need to validate md5, file name=" + fullFilePath + " cloud md5=" + cloudMd5);
            }
            // A checksum of null or the text "null" skips validation, so such a file is accepted
            // on download success alone. Otherwise the server value must equal the local MD5
            // string exactly, including letter case.
            String localFileMd5 = FileValidateUtil.getFileSignature(new File(fullFilePath), FileValidateUtil.TypeEnum.MD5);
            if (!cloudMd5.equals(localFileMd5)) {
                if (ENABLE_LOG) {
                    Logger.d("md5 不相等 " + cloudMd5 + " != " + localFileMd5 + " filename = " + fullFilePath);
                }
                return false;
            }
            if (ENABLE_LOG) {
                Logger.d("md5 相等 " + cloudMd5 + " == " + localFileMd5 + " filename = " + fullFilePath);
            }
        }
        return true;
    }

    /**
     * Writes content to a ".new" file beside configFile and renames it over configFile, so the old
     * file is replaced only once the new one is written whole. On failure the old file stays and
     * the ".new" file is deleted.
     */
    private static boolean replaceConfigFile(File configFile, String content) {
        File newFile = new File(configFile.getPath() + ".new");
        boolean replaced = false;
        try {
            // Rename is attempted only when saving returns RESULT_OK; otherwise the &&
            // short-circuits and replaced stays false.
            replaced = FileHelper.saveStreamToFile(new ByteArrayInputStream(content.getBytes()), newFile) == Constants.RESULT_OK
                    && newFile.renameTo(configFile);
        } finally {
            // Also runs when saving throws, so no .new file is left behind; the exception still
            // reaches the caller.
            if (!replaced) {
                FileHelper.deleteFile(newFile);
            }
        }
        return replaced;
    }

    /**
     * Canonical paths resolve .. and symbolic links before the prefix test. Appending the
     * separator keeps /cache/air_1 from accepting /cache/air_10/x, and the directory itself does
     * not count as inside. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String basePath = dir.getCanonicalPath();
            String targetPath = file.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // 检查固件更新
    private void checkFirmwareVersion() {
        // Runs on the start thread. It fetches the package list for this app's package name and
        // version code, then downloads each package on its own thread and blocks until all have
        // finished.
        long startTime = System.currentTimeMillis();
        if (ENABLE_LOG) {
            Logger.d("checkFirmwareVersion() start ");
        }
        String packageName = AppUtils.getPackageName(this.mApplicationContext);
        if (packageName == null) {
            if (ENABLE_LOG) {
                Logger.d("packageName = null, return");
            }
            return;
        }
        String versionCode = String.valueOf(AppUtils.getVersionCode(this.mApplicationContext));
        if (ENABLE_LOG) {
            Logger.d("packageName= " + packageName);
            Logger.d("versionCode= " + versionCode);
        }
        Map<String, String> params = new HashMap<>();
        params.put("packageName", packageName);
        params.put("versionCode", versionCode);

        String fullUrl = mHostUrl + "/api/nebula/v1/isc/device/firmwares";
        if (ENABLE_LOG) {
            Logger.d("complete url= " + fullUrl);
        }
        Pair<Integer, String> response = HttpHelper.get(fullUrl, params, this.mUuid);
        if (response == null) {
            if (ENABLE_LOG) {
                Logger.d("http request result null, return");
            }
            return;
        }
        // Only result code 0 counts as success; any other code ends the check with nothing
        // downloaded.
        if (response.first != 0) {
            if (ENABLE_LOG) {
                Logger.d("current result code=" + response.first + " != ok, return");
            }
            return;
        }
        // Both an empty body and the literal text "null" count as no update.
        if (TextUtils.isEmpty(response.second) || "null".equals(response.second)) {
            if (ENABLE_LOG) {
                Logger.d("http response null, return");
            }
            return;
        }
        if (ENABLE_LOG) {
            Logger.d("firmware origin msg content=" + response.second);
        }
        FirmwareFilePackageMsgs firmwareFilePackageMsgs = new FirmwareFilePackageMsgs();
        firmwareFilePackageMsgs.decodeFromJsonString(response.second);
        // 每个固件分别一个线程来分别处理
        FirmwareFilePackageMsg[] firmwarePackages = firmwareFilePackageMsgs.getFirmwareFilePackageMsgs();
        int length = firmwarePackages.length;
        // An empty list returns at once; the finally in start then clears isRunning.
        if (length == 0) {
            if (ENABLE_LOG) {
                Logger.d("firmwarePackages.length = 0, nothing in packages");
            }
            return;
        }
        // One count per package. Each return path in DownloadRunnable.run counts down once, so
        // await releases only after every package thread has finished.
        CountDownLatch countDownLatch = new CountDownLatch(length);
        if (ENABLE_LOG) {
            Logger.d("countDownLatch count = " + countDownLatch.getCount());
        }
        // Already true from start; set again before the package threads begin.
        this.isRunning = true;
        for (int i = 0; i < length; i++) {
            // Threads are named by index, e.g. 0_DownloadThread.
            new Thread(new DownloadRunnable(firmwarePackages[i], countDownLatch), i + "_DownloadThread").start();
        }
        try {
            countDownLatch.await();
            if (ENABLE_LOG) {
                Logger.d("parent thread name=" + Thread.currentThread().getName() + " await");
            }
            this.isRunning = false;
        } catch (InterruptedException e) {
            // On interrupt the wait ends early, and the finally in start clears isRunning.
            Logger.e("InterruptedException=" + e.getMessage());
            return;
        }
        if (ENABLE_LOG) {
            Logger.d("parent thread, name =  " + Thread.currentThread().getName()
                    + " end, cost time=" + (System.currentTimeMillis() - startTime));
        }
    }

    // 遍历主配置中的每个固件目录，删除其旁边的旧目录
    private void deleteObsoleteFiles() {
        // Reads the main config and passes each value to deleteObsoleteFilesInternal as the
        // reference path. An empty or missing config does nothing, and a JSON error is only
        // logged.
        String rootConfigString = FileHelper.readFileAsString(mFirmwareDownloadConfigPath);
        if (ENABLE_LOG) {
            Logger.d("rootConfigString= " + rootConfigString);
        }
        if (TextUtils.isEmpty(rootConfigString)) {
            if (ENABLE_LOG) {
                Logger.d("rootConfigString=null, return");
            }
            return;
        }
        try {
            JSONObject firstLevelJsonObject = new JSONObject(rootConfigString);
            Iterator<String> keys = firstLevelJsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String childrenPath = firstLevelJsonObject.getString(key);
                if (ENABLE_LOG) {
                    Logger.d("root Itr key=" + key + " value=" + childrenPath);
                }
                deleteObsoleteFilesInternal(childrenPath);
            }
        } catch (JSONException e) {
            Logger.e("jsonException e =" + e.getMessage());
        }
    }

    // 删除 fileInUsePath 所在目录中比它更旧的文件夹
    private void deleteObsoleteFilesInternal(String fileInUsePath) {
        // Deletes directories beside fileInUsePath that fileFilter admits and that were modified
        // before it. The directory check and the time comparison happen in the loop, not in the
        // filter.
        if (ENABLE_LOG) {
            Logger.d("fileInUsePath =" + fileInUsePath);
        }
        if (TextUtils.isEmpty(fileInUsePath)) {
            Logger.d("fileInUsePath empty return");
            return;
        }
        File fileInUse = new File(fileInUsePath);
        if (!fileInUse.exists()) {
            Logger.d("file == null return");
            return;
        }
        File rootDir = fileInUse.getParentFile();
        // getParentFile is null for a path with no parent component, such as a bare name.
        if (rootDir == null) {
            Logger.d("rootDir == null return");
            return;
        }
        File[] files = rootDir.listFiles(fileFilter);
        if (files == null || files.length == 0) {
            Logger.d("nothing in this dir");
            return;
        }
        for (File fileTmp : files) {
            if (fileTmp == null) {
                Logger.d("file to delete, fileTmp null");
                continue;
            }
            if (fileTmp.isDirectory() && fileTmp.lastModified() < fileInUse.lastModified()) {
                if (ENABLE_LOG) {
                    Logger.d("file to delete, filename=" + fileTmp.getName());
                }
                FileHelper.deleteFile(fileTmp);
            }
        }
    }

    // 遍历下载根目录下的每个子目录，删除其中的临时文件
    private void deleteObsoleteTmpFiles() {
        // Walks each entry of the download root and, one level down, removes whatever
        // fileFilterWithTmpEnding admits.
        String rootPath = this.mFirmwareDownloadPath;
        if (ENABLE_LOG) {
            Logger.d("rootPath= " + rootPath);
        }
        File primaryFile = new File(rootPath);
        if (!primaryFile.exists()) {
            Logger.d("primaryFile not exist ");
            return;
        }
        File[] files = primaryFile.listFiles();
        if (files == null || files.length == 0) {
            Logger.d("nothing in this dir");
            return;
        }
        for (File secondFile : files) {
            if (secondFile == null || !secondFile.exists()) {
                Logger.d("second file to delete, second null");
                continue;
            }
            deleteObsoleteTmpFilesInternal(secondFile);
        }
    }

    private void deleteObsoleteTmpFilesInternal(File dir) {
        // listFiles returns null when dir is a plain file rather than a directory, which ends this
        // call.
        File[] files = dir.listFiles(fileFilterWithTmpEnding);
        if (files == null || files.length == 0) {
            Logger.d("nothing in this dir");
            return;
        }
        for (File fileTmp : files) {
            if (fileTmp == null) {
                Logger.d("tmp file to delete, fileTmp null");
                continue;
            }
            if (ENABLE_LOG) {
                Logger.d("tmp file to delete. filename=" + fileTmp.getName());
            }
            FileHelper.deleteFile(fileTmp);
        }
    }

    /**
     * Handles one firmware package on its own thread. It counts down the shared latch once on each
     * way out and touches the shared tmp config only under the lock.
     */
    private class DownloadRunnable implements Runnable {
        private FirmwareFilePackageMsg firmwareFileInfoMsg;
        private CountDownLatch countDownLatch;
        public DownloadRunnable(FirmwareFilePackageMsg firmwareFilePackageMsg, CountDownLatch countDownLatch) {
            this.firmwareFileInfoMsg = firmwareFilePackageMsg;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run() {
            String hardwareCode = firmwareFileInfoMsg.getHardwareCode();
            if (ENABLE_LOG) {
                Logger.d("Running start = " + Thread.currentThread().getName() + " hardware code = " + hardwareCode);
            }
            // Unknown hardware codes are never downloaded.
            if (!HARDCODE_TO_GLASS_MAP.containsKey(hardwareCode)) {
                if (ENABLE_LOG) {
                    Logger.d("该固件不再配置文件中,不进行下载直接结束 hardwareCode=" + hardwareCode);
                }
                countDownLatch.countDown();
                return;
            }

            String identificationFromCloud = firmwareFileInfoMsg.getIdentification();
            if (ENABLE_LOG) {
                Logger.d(" identificationFromCloud=" + identificationFromCloud);
            }

            // 首先读取配置文件比对一下identification
            String identificationFromConfigFile = fetchIdentificationInConfigFile(hardwareCode);
            if (ENABLE_LOG) {
                Logger.d("read config file, identificationFromConfigFile=" + identificationFromConfigFile);
            }
            // A download is skipped only when the stored identification exists and equals the
            // cloud one; a null cloud value never matches.
            if (identificationFromConfigFile != null && identificationFromConfigFile.equals(identificationFromCloud)) {
                if (ENABLE_LOG) {
                    Logger.d("identification.equals(identificationFromConfigFile) = true, no need to upgrade firmware");
                }
                countDownLatch.countDown();
                return;
            }

            // 首先创建dir目录
            long identity = System.currentTimeMillis();
            // 临时存放固件文件，下载完成后再根据结果决定是否使用
            String dirFileTmp = mFirmwareDownloadPath + HARDCODE_TO_GLASS_MAP.get(hardwareCode) + "_" + identity;
            // E.g. root /cache/, code 2 and time 1000 give /cache/air_1000. The timestamp keeps a
            // new download apart from the directory in use, which is only replaced at merge time.
            File dirFile = new File(dirFileTmp);
            if (ENABLE_LOG) {
                Logger.d("current tmp dir= " + dirFileTmp);
            }

            // 在下载根目录下创建 眼镜型号_时间戳 文件夹
            if (!FileHelper.ensureDirectory(dirFileTmp)) {
                if (ENABLE_LOG) {
                    Logger.d("unable to create folder= " + dirFileTmp);
                }
                countDownLatch.countDown();
                return;
            }
            FirmwareFileInfoMsg[] firmwareFileInfoMsgs = firmwareFileInfoMsg.getFirmwareFiles();
            // Exactly three file entries are required. An entry whose type is none of dp, mcu or
            // dsp still counts toward the three but is not downloaded.
            if (firmwareFileInfoMsgs == null || firmwareFileInfoMsgs.length != 3) {
                if (ENABLE_LOG) {
                    Logger.d("firmwareFileInfoMsgs null || firmwareFileInfoMsgs.length != 3 no need to download ");
                }
                FileHelper.deleteFile(dirFile);
                countDownLatch.countDown();
                return;
            }

            FirmwareInfoMsg firmwareInfoMsg = new FirmwareInfoMsg();
            // 下载固件
            for (FirmwareFileInfoMsg fileInfoMsg : firmwareFileInfoMsgs) {
                // A null entry or a failed download removes the whole timestamped directory, so a
                // partial package never reaches the tmp config.
                if (fileInfoMsg == null) {
                    if (ENABLE_LOG) {
                        Logger.d("fileInfoMsg == null, return");
                    }
                    FileHelper.deleteFile(dirFile);
                    countDownLatch.countDown();
                    return;
                }
                // Each branch records the file name and update flag under that type's fields in
                // the per-directory config.
                if ("dp".equals(fileInfoMsg.getFileType())) {
                    boolean dp_result = firmwareDownloadInternal(fileInfoMsg, dirFileTmp);
                    if (ENABLE_LOG) {
                        Logger.d("file download result, dp_result=" + dp_result);
                    }
                    if (!dp_result) {
                        if (ENABLE_LOG) {
                            Logger.d(" dp_result fail, try to delete dirFileTmp, then return");
                        }
                        // 删除临时固件目录
                        FileHelper.deleteFile(dirFile);
                        countDownLatch.countDown();
                        return;
                    }
                    // 更新配置文件内容
                    firmwareInfoMsg.setDpNeedUpdate(fileInfoMsg.isRequireUpdate());
                    firmwareInfoMsg.setDp(fileInfoMsg.getFileName());
                } else if ("mcu".equals(fileInfoMsg.getFileType())) {
                    // 下载链接
                    boolean mcu_result = firmwareDownloadInternal(fileInfoMsg, dirFileTmp);
                    if (ENABLE_LOG) {
                        Logger.d("file download result, mcu_result=" + mcu_result);
                    }
                    if (!mcu_result) {
                        if (ENABLE_LOG) {
                            Logger.d(" mcu_result fail, try to delete dirFileTmp, then return");
                        }
                        // 删除临时固件目录
                        FileHelper.deleteFile(dirFile);
                        countDownLatch.countDown();
                        return;
                    }
                    // 更新配置文件内容
                    firmwareInfoMsg.setMcuNeedUpdate(fileInfoMsg.isRequireUpdate());
                    firmwareInfoMsg.setMcu(fileInfoMsg.getFileName());
                } else if ("dsp".equals(fileInfoMsg.getFileType())) {
                    boolean dsp_result = firmwareDownloadInternal(fileInfoMsg, dirFileTmp);
                    if (ENABLE_LOG) {
                        Logger.d("file download result, dsp_result=" + dsp_result);
                    }
                    if (!dsp_result) {
                        if (ENABLE_LOG) {
                            Logger.d(" dsp_result fail, try to delete dirFileTmp, then return");
                        }
                        FileHelper.deleteFile(dirFile);
                        countDownLatch.countDown();
                        return;
                    }
                    // 更新配置文件内容
                    firmwareInfoMsg.setDsp(fileInfoMsg.getFileName());
                    firmwareInfoMsg.setDspNeedUpdate(fileInfoMsg.isRequireUpdate());
                }
            }
            // 所有固件全部下载完成，只需要生成配置文件在tmp目录中
            firmwareInfoMsg.setIdentification(identificationFromCloud);
            // The cloud identification is stored so the next run can compare against it through
            // fetchIdentificationInConfigFile.
            String content = firmwareInfoMsg.encodeToJsonString();
            if (ENABLE_LOG) {
                Logger.d("firmwareInfoMsg config = " + content);
            }
            String filePathConfig = dirFileTmp + "/glasses.cfg";
            if (ENABLE_LOG) {
                Logger.d("configFilePath =" + filePathConfig);
            }
            // 写入配置信息文件glasses.cfg，配置文件在固件目录中
            try {
                // The save result is not checked; only an exception drops the directory.
                FileHelper.saveStreamToFile(new ByteArrayInputStream(content.getBytes()), new File(filePathConfig));
            } catch (Exception e) {
                if (ENABLE_LOG) {
                    Logger.d("error=" + e);
                }
                FileHelper.deleteFile(dirFile);
                countDownLatch.countDown();
                return;
            }

            // tmp 配置维护字典表[hardwareCode --> 固件目录绝对路径]
            String rootConfigPath = mFirmwareDownloadConfigTmpPath;
            if (ENABLE_LOG) {
                Logger.d("rootConfigTmpPath=" + rootConfigPath);    // 这里新建一个tmp配置文件,合并操作放在最后方便操作
            }
            // Values are absolute directory paths, unlike the model names in the main config. A
            // second package for the same code overwrites the earlier entry.
            File rootConfigFile = new File(rootConfigPath);
            JSONObject rootJsonObject;
            try {
                // The lock makes read, update and write of the tmp config one step across package
                // threads. Without it, two threads could read the same old map and one entry would
                // be lost.
                lock.lock();
                if (!rootConfigFile.exists()) {
                    // 不存在tmp配置文件
                    if (ENABLE_LOG) {
                        Logger.d("root Config tmp not exist, rootConfigPath=" + rootConfigPath);
                    }
                    rootJsonObject = new JSONObject();
                } else {
                    String fileString = FileHelper.readFileAsString(rootConfigPath);
                    if (ENABLE_LOG) {
                        Logger.d("root Config tmp exist, fileString= " + fileString);
                    }
                    // If an existing tmp config fails to parse, control goes to the catch below,
                    // which deletes this download's directory.
                    rootJsonObject = new JSONObject(fileString);
                }
                rootJsonObject.put(hardwareCode, dirFile.getAbsolutePath());
                // 写入原文件
                String stringReadyToWrite = rootJsonObject.toString();
                if (ENABLE_LOG) {
                    Logger.d("stringReadyToWrite=" + stringReadyToWrite);
                }
                //  写入新文件
                replaceConfigFile(rootConfigFile, stringReadyToWrite);
            } catch (Exception e) {
                if (ENABLE_LOG) {
                    Logger.d("error=" + e.getMessage());
                }
                // 出现问题，将当前写的文件删除,直接返回，不进行更新config文件配置信息操作
                FileHelper.deleteFile(dirFile);
            } finally {
                // Unlock and countDown sit in finally, so the latch is released and other threads
                // can take the lock even after an exception.
                lock.unlock();
                countDownLatch.countDown();
            }
            if (ENABLE_LOG) {
                Logger.d("Thread Running end = " + Thread.currentThread().getName() + " hardware code = " + hardwareCode);
            }
        }
    }

}
