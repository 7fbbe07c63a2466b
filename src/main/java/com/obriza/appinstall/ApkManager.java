/*
 * Downloads APK files through Android's DownloadManager into a subfolder of the app's external
 * files directory. It reports progress and status through an IDownloadEvent, checks cached APKs
 * before use and hands them to InstallHandler for installation. init must run first: it stores the
 * Context and listener and registers a receiver for download-complete broadcasts. m_Downloads maps
 * each id enqueued by createDownloader to its apkUrl, and the receiver calls OnSuccess only for
 * ids in that map. It is emptied by cancelByUrl and release.
 */
package com.obriza.appinstall;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.HashMap;

public class ApkManager {
    /**
     * Set only by init; every DownloadManager and file method dereferences it, so init must run
     * before any of them.
     */
    private Context m_Context;
    /**
     * Static and mutable, so it is shared by all instances. Both download destinations and cache
     * lookups resolve against this folder name, so changing it moves every one of them.
     */
    public static String m_ApkCacheFolder = "ThirdApks";
    private IDownloadEvent m_DownloadEvent;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Key is the id returned by DownloadManager.enqueue; value is the apkUrl given to
     * createDownloader, not necessarily the URL that is fetched.
     */
    private HashMap <Long,String> m_Downloads=new HashMap<>();


    /**
     * The old receiver is unregistered before m_Context is replaced, because unregisterComplete
     * uses the Context it was registered with; repeated init calls therefore leave only one
     * receiver.
     */
    public void init(Context context,IDownloadEvent downloadEvent){
        unregisterComplete();
        m_Context = context;
        m_DownloadEvent = downloadEvent;
        listenComplete();
    }

    /**
     * Returns the id of a pending, running or paused download whose stored URI equals url exactly,
     * or -1 if there is none. Every row is scanned, so when several match, the last one wins.
     */
    public long isDownloading(String url) {
        DownloadManager manager = (DownloadManager) m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The status constants are bit flags, so OR-ing them lets one query cover all unfinished
        // downloads while successful and failed ones are excluded.
        DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(
                DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        long downloadId = -1;
        Cursor cursor = manager.query(query);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String apkUrl = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
                Log.e("TAG", "queryStateByUrl: " + url);
                if (apkUrl.equals(url)) {
                    downloadId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                }
            }
        }
        cursor.close();
        return downloadId;
    }

    //查询状态
    public String queryStateById(long downloadId) {
        DownloadManager manager = (DownloadManager) m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = manager.query(query);
        String result = "";
        if (cursor.moveToFirst()) {
            result = checkStatus(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * Maps the row's status code to a name and, for paused or failed rows, its reason code to a
     * description. It then calls OnEvent with both. stateDesc stays "" for successful, pending and
     * running rows and for reason codes not listed, and stateStr stays "" for an unlisted status.
     */
    private String checkStatus(Cursor cursor) {
        //失败原因
        String stateDesc = "";
        //下载状态
        String stateStr = "";
        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
        int reason = cursor.getInt(columnReason);
        switch (status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                //下载成功
                stateStr = "STATUS_SUCCESSFUL";
                Log.e("TAG", "apk file path: " + cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)));
                break;

            case DownloadManager.STATUS_PENDING:
                //等待中
                stateStr = "STATUS_PENDING";
                break;

            case DownloadManager.STATUS_PAUSED:
                //下载已经暂停
                stateStr = "STATUS_PAUSED";
                switch (reason) {
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        stateDesc = "PAUSED_QUEUED_FOR_WIFI";
                        break;
                    case DownloadManager.PAUSED_UNKNOWN:
                        stateDesc = "PAUSED_UNKNOWN";
                        break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        stateDesc = "PAUSED_WAITING_FOR_NETWORK";
                        break;
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        stateDesc = "PAUSED_WAITING_TO_RETRY";
                        break;
                }
                break;

            case DownloadManager.STATUS_RUNNING:
                //下载中
                stateStr = "STATUS_RUNNING";
                Log.e("TAG", "UpdateProcess: ");
                // Running rows also push the current fraction complete to the listener before
                // OnEvent is called.
                m_DownloadEvent.UpdateProcess(GetProcess(cursor));
                break;

            case DownloadManager.STATUS_FAILED:
                //下载错误
                stateStr = "STATUS_FAILED";
                switch (reason) {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        stateDesc = "ERROR_CANNOT_RESUME";
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        stateDesc = "ERROR_DEVICE_NOT_FOUND";
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        stateDesc = "ERROR_FILE_ALREADY_EXISTS";
                        break;
                    case DownloadManager.ERROR_FILE_ERROR:
                        stateDesc = "ERROR_FILE_ERROR";
                        break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        stateDesc = "ERROR_HTTP_DATA_ERROR";
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        stateDesc = "ERROR_INSUFFICIENT_SPACE";
                        break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        stateDesc = "ERROR_TOO_MANY_REDIRECTS";
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        stateDesc = "ERROR_UNHANDLED_HTTP_CODE";
                        break;
                    case DownloadManager.ERROR_UNKNOWN:
                        stateDesc = "ERROR_UNKNOWN";
                        break;
                }
                break;

        }
        // Fired on every call, whatever the status, so each queryStateById produces exactly one
        // OnEvent.
        m_DownloadEvent.OnEvent(stateStr, stateDesc);
        return stateStr;
    }

    //更新进度
    private float GetProcess(Cursor cursor) {
        long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        Log.e("TAG", "GetProcess: " + String.valueOf(downloaded / total));
        return (float) downloaded / total;
    }

    /**
     * Deletes every entry directly inside the cache folder; the results of delete are not checked.
     */
    public void deleteAllCache() {
        File file = m_Context.getExternalFilesDir(m_ApkCacheFolder);
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            Log.e("TAG", "deleteCache: " + files[i].getName());
            files[i].delete();
        }
    }

    // 存在 1 不存在 0  损坏 2  下载中 3  版本太低 4
    public int getApkState(String fileName,String apkUrl,int version) {
        int state=0;
        // Built from the same folder name DownloadHandler passes to
        // setDestinationInExternalFilesDir, so this is where a finished download lands.
        String apkPath = m_Context.getExternalFilesDir(m_ApkCacheFolder).getPath()+"/"+fileName;
        // An active download is checked first, so a file still being written is never parsed or
        // deleted here.
        if(isDownloading(apkUrl)!=-1){
            //下载中
            state = 3;
        }else{
            File file = new File(apkPath);
            if (!file.exists()) {
                //不存在
                state = 0;
            } else {
                PackageInfo packageInfo = getApkInfo(apkPath);
                // getApkInfo returns null when the archive cannot be parsed, and such a file is
                // removed so the next call reports 0.
                if (packageInfo == null) {
                    //解析失败，移除安装包
                    deleteCache(fileName);
                    state = 2;
                } else {
                    // Equal version codes count as usable. For example, a cached code of 5 with
                    // version 7 gives state 4, while version 5 gives state 1.
                    if(packageInfo.getLongVersionCode()<version){
                        //版本太低
                        state = 4;
                    }else{
                        state = 1;
                    }
                    Log.e("TAG", "getApkState versionCode="+packageInfo.getLongVersionCode()+",version="+version);
                    // Too-old files are deleted only after the versions are logged, so the next
                    // call for this name returns 0.
                    if(state==4) deleteCache(fileName);
                }
            }
        }
        Log.e("TAG", "getApkState: state="+state);
        return state;
    }

    /**
     * Removes only entries whose name equals fileName exactly, looking only at the top level of
     * the cache folder.
     */
    public void deleteCache(String fileName) {
        File file = m_Context.getExternalFilesDir(m_ApkCacheFolder);
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (fileName.equals(files[i].getName())) {
                files[i].delete();
                Log.e("TAG", "deleteCache: " + files[i].getName());
            }
        }
    }

    /**
     * url is what gets fetched, and apkUrl is the value later passed to OnSuccess. An id already
     * in the map keeps its earlier apkUrl.
     */
    public  long createDownloader(String url, String fileName,String apkUrl) {
        DownloadHandler handler = new DownloadHandler(m_Context, url);
        long id = handler.builderReqeust(m_ApkCacheFolder, fileName);
        if(!m_Downloads.containsKey(id)){
            m_Downloads.put(id,apkUrl);
            Log.e("TAG", "createDownloader: "+apkUrl);
        }
        return id;
    }

    /**
     * Removes the download from DownloadManager only; its m_Downloads entry stays, unlike in
     * cancelByUrl.
     */
    public void cancelDownloader(long downloadId) {
        //删除下载请求，会删除已经下载的文件
        DownloadManager manager = (DownloadManager) m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.remove(downloadId);
    }

    /**
     * Cancels every unfinished download whose URI equals url, dropping each from both m_Downloads
     * and DownloadManager.
     */
    public void cancelByUrl(String url){
        DownloadManager manager = (DownloadManager) m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(
                DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        long downloadId = -1;
        Cursor cursor = manager.query(query);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String apkUrl = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
                Log.e("TAG", "cancelByUrl: " + url);
                if (apkUrl.equals(url)){
                    downloadId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    m_Downloads.remove(downloadId);
                    manager.remove(downloadId);
                }
            }
        }
        cursor.close();
    }

    /**
     * Installation is delegated to InstallHandler, which gets the same cache folder and file name
     * used for downloading.
     */
    public void createInstaller(String fileName){
        InstallHandler handler = new InstallHandler(m_Context);
        handler.buildInstaller(m_ApkCacheFolder,fileName);
    }

    /**
     * Parses the archive with the GET_ACTIVITIES flag. It returns null either when PackageManager
     * cannot parse it or when parsing throws.
     */
    public PackageInfo getApkInfo(String path) {
        PackageManager pm = m_Context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            return info;
        } catch (Exception e) {
            Log.e("TAG", "getApkInfo: null,exception="+e.toString());
            return null;
        }
    }

    /**
     * Uses the same parse as getApkInfo; the result is true only when a PackageInfo comes back.
     */
    public boolean validateApk(String apkPath){
        boolean isValid = false;
        PackageManager pm = m_Context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (info!=null){
                isValid = true;
            }
        } catch (Exception e) {
            Log.e("TAG", "ValidateApk: false,exception="+e.toString());
            return isValid;
        }
        return isValid;
    }

    /**
     * Hashes the file in 1024-byte chunks. It returns "" when the path is not a regular file and
     * null if any step throws.
     */
    private String getFileMD5(File file) {
        if (!file.isFile()) {
            return "";
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bytesToHexString(digest.digest());
    }

    /**
     * Masks each byte to 0..255 and pads to two hex digits, so byte 0x0A gives "0a" and byte -1
     * gives "ff". A null or empty array returns null.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * The receiver hears every download-complete broadcast but acts only on ids in m_Downloads, so
     * downloads not started by createDownloader are ignored. It calls OnSuccess only for
     * STATUS_SUCCESSFUL; other outcomes get no callback here, and entries stay in the map after
     * success.
     */
    private void listenComplete() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (m_Downloads.containsKey(downloadId)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = dm.query(query);
                    if (c != null && c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            m_DownloadEvent.OnSuccess(m_Downloads.get(downloadId));
                            Log.e("TAG", "listenComplete: "+m_Downloads.get(downloadId));
                        }
                    } else {
                        // Reached when DownloadManager has no row for the id, such as after the
                        // download was removed.
                        Log.e("TAG", "cancelDownload");
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            }
        };
        m_Context.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * After release no callbacks arrive until init registers the receiver again.
     */
    public void release(){
        m_Downloads.clear();
        unregisterComplete();
    }

    /**
     * Setting the field to null prevents a second unregister, which Android rejects with
     * IllegalArgumentException.
     */
    private void unregisterComplete() {
        if (broadcastReceiver != null) {
            m_Context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }
}
