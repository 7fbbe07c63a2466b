/*
 * Wraps one DownloadManager request. builderReqeust enqueues the URL with a hidden notification
 * into the given external files subfolder and keeps the returned id. cancelRequest removes that id
 * later, so builderReqeust must run first.
 */
package com.obriza.appinstall;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

public class DownloadHandler {
    private String m_ApkLink;
    private Context m_Context;
    public long downloadId;
    private DownloadManager m_Manager;

    public DownloadHandler(Context context, String url) {
        m_Context = context;
        m_ApkLink = url;
    }

    public long builderReqeust(String apkCacheFolder,String fileName){
        Uri url = Uri.parse(m_ApkLink);
        DownloadManager.Request request = new DownloadManager.Request(url);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setDestinationInExternalFilesDir(m_Context, apkCacheFolder, fileName);
        m_Manager = (DownloadManager)m_Context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = m_Manager.enqueue(request);
        return downloadId;
    }

    public void cancelRequest(){
        m_Manager.remove(downloadId);
    }

    public void release(){

    }
}
