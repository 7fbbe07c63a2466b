/*
 * Drives ApkManager against Robolectric's shadow DownloadManager and real files on disk. The first
 * test follows one download from enqueue through progress and completion to cancel. The second
 * seeds the ThirdApks folder with a good, an outdated and an unreadable archive and reads their
 * state codes. The codes these tests show are 0 for no file, 1 for a current file, 2 for an
 * unreadable file, 3 while downloading and 4 for an older version; codes 2 and 4 also delete the
 * file. It then checks the install intent and cache deletion.
 */
package com.obriza.appinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Unity's APK downloads: DownloadManager into ThirdApks, their state, and the install. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApkManagerTest {
    /**
     * The same string is passed to createDownloader twice and later to getApkState, isDownloading
     * and cancelByUrl.
     */
    private static final String URL = "https://apps.example/game.apk";

    /**
     * Each callback is recorded as one string, in order, so the exact sequence of events can be
     * compared.
     */
    static class Events implements IDownloadEvent {
        final List<String> seen = new ArrayList<>();
        @Override public void UpdateProcess(float process) { seen.add("progress " + process); }
        @Override public void OnEvent(String status, String reason) { seen.add(status + " " + reason); }
        @Override public void OnSuccess(String apkUrl) { seen.add("success " + apkUrl); }
    }

    /** A real package archive: the app's own resource package, version 5124. */
    private static void putApk(File file) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root after resources have been packaged.
        Files.copy(Paths.get("target/resources.ap_"), file.toPath());
    }

    @Test
    public void downloadReportsStateAndSuccessThenCancels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Events events = new Events();
        ApkManager apks = new ApkManager();
        apks.init(app, events);
        long id = apks.createDownloader(URL, "game.apk", URL);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow keeps every enqueued request, and it is looked up by the id createDownloader
        // returned.
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        File target = new File(app.getExternalFilesDir("ThirdApks"), "game.apk");
        assertEquals(Uri.fromFile(target), shadowOf(request).getDestination());
        // While the request is enqueued the state is 3, whatever version is passed.
        assertEquals(3, apks.getApkState("game.apk", URL, 1));

        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request).setTotalSize(200);
        shadowOf(request).setBytesSoFar(50);
        // The progress expected below, 50 of 200 bytes, gives 0.25.
        assertEquals("STATUS_RUNNING", apks.queryStateById(id));
        // The archive must exist before the success broadcast, since success is checked against
        // the file on disk.
        putApk(target);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The completion receiver runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // These three entries, in this order, are all that reached the listener; the status event
        // carries an empty reason.
        assertEquals(List.of("progress 0.25", "STATUS_RUNNING ", "success " + URL), events.seen);

        apks.cancelByUrl(URL);
        assertEquals(-1, apks.isDownloading(URL));
        // Cancelling leaves the finished file in place, and its version 5124 matches the one asked
        // for, so the state is 1.
        assertEquals(1, apks.getApkState("game.apk", URL, 5124));
    }

    @Test
    public void cachedApkStatesAndInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApkManager apks = new ApkManager();
        apks.init(app, new Events());
        File dir = app.getExternalFilesDir("ThirdApks");
        putApk(new File(dir, "ok.apk"));
        putApk(new File(dir, "old.apk"));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "bad.apk"))) {
            // Three bytes are not a package archive, so this file cannot be read as one.
            out.write(new byte[] {1, 2, 3});
        }

        assertEquals(0, apks.getApkState("none.apk", "https://apps.example/none.apk", 1));
        assertEquals(1, apks.getApkState("ok.apk", "https://apps.example/ok.apk", 5124));
        // The file holds 5124 but 5125 is wanted, so it is outdated, which gives 4 and deletes it.
        assertEquals(4, apks.getApkState("old.apk", "https://apps.example/old.apk", 5125));
        // The unreadable file gives 2 and is deleted.
        assertEquals(2, apks.getApkState("bad.apk", "https://apps.example/bad.apk", 1));
        assertFalse(new File(dir, "old.apk").exists());
        assertFalse(new File(dir, "bad.apk").exists());

        apks.createInstaller("ok.apk");
        // The shadow records the started activity, so the install intent can be inspected without
        // any installer.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The archive is handed over as a content URI rather than a file path, so the installer
        // needs the read grant checked next.
        assertEquals(Uri.parse("content://ai.nreal.nebula.universal.fileprovider/apks/ok.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        apks.deleteCache("ok.apk");
        assertFalse(new File(dir, "ok.apk").exists());
        putApk(new File(dir, "more.apk"));
        // Every file in the folder goes, including more.apk, which was added after the single
        // deletion.
        apks.deleteAllCache();
        assertEquals(0, dir.listFiles().length);
    }
}
