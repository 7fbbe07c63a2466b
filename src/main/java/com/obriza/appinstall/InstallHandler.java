package com.obriza.appinstall;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class InstallHandler {
    private Context m_Context;

    public InstallHandler(Context context) {
        m_Context = context;
    }

    // The apk lies in the app's external files folder; the FileProvider (paths in
    // com.obriza.reslibrary.R.xml.file_paths) hands it to the package installer.
    public void buildInstaller(String apkCacheFolder, String fileName) {
        File apk = new File(m_Context.getExternalFilesDir(apkCacheFolder), fileName);
        Uri uri = FileProvider.getUriForFile(m_Context, m_Context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        m_Context.startActivity(intent);
    }
}
