/*
 * Updates the firmware of attached glasses in three stages: the video ("o") stage, the MCU ("s")
 * stage and the audio ("a") stage, run in that order on the api's otaHandler thread. Bundled
 * firmware is copied from assets into matching folders under the app files dir at construction,
 * and startOta can replace those folders from another directory first. Each stage reports through
 * its own otacb, which forwards to the single static OtaCallback g_cb. The stages share static
 * state: busy flags, the final version strings that set_glasses_version combines and stores on the
 * MCU, and the ov_lock monitor whose 15 s waits ov_lock_release can end early.
 */
package ai.nreal.glasses.control;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.aarlibr.aarlib.RtsVendorReq;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Process-wide singleton, since nearly all state is static and the constructor rewrites the
 * firmware folders.
 */
public class ota implements IOta {

    private static final String TAG = "Glasses.ota";

    /**
     * Opcodes sent as the first argument of glasses.xfer: 17 reads the MCU version string, 37 is
     * sent between video retries and after a result of 1, and 29 switches vsync with "0" or "1".
     */
    private static final int GET_GLASSES_MCU_VERSION = 17;
    private static final int SET_OV580 = 37;
    private static final int VSYNC_SWITCH = 29;
    private static XLog logger;
    /**
     * Set by audio_ota from the glasses serial and returned by isNative(), so it stays false until
     * an audio stage has run.
     */
    boolean isNational = false;
    public static final int AUDIO_TYPE_LG = 1;            // audio fw for LG glasses
    public static final int AUDIO_TYPE_NON_LG = 2;        // audio fw for non-LG glasses
    public static final int AUDIO_TYPE_NREAL_BOX = 3;     // audio fw for nreal box

    /**
     * Opcodes 41 and 42 read and write the combined version string kept on the MCU; 43 reads the
     * serial that audio_ota checks for a '#' marker.
     */
    private static final int GET_GLASSES_VERSION_EXT = 41;
    private static final int SET_GLASSES_VERSION_EXT = 42;
    private static final int GET_RESERVED_SN1 = 43;

    private static Context g_ctx;
    private static api g_api;
    /**
     * Targets of onOtaProgress: dev 0 goes to ov_cb and any other dev goes to mcu_cb; each is
     * replaced when its stage starts.
     */
    private static otacb mcu_cb;
    private static otacb ov_cb;
    private static glasses glas;
    private static glasses glasses_ctl;

    public static boolean mcu_ota_flag = false;
    public static boolean ovOtaing = false;

    private static String mcu_fw_version;
    /**
     * Read before and after the MCU update; audio_ota matches its prefix and "ELLA" content to
     * choose a firmware family, and set_glasses_version drops its last 9 characters.
     */
    private static String mcu_fw_version_final;

    private static String video_fw_version;
    /**
     * Contents of o/o.cfg without the last 4 characters, set at the end of every video stage.
     */
    private static String ov_fw_version_final;
    private static String audio_fw_version;
    /**
     * Either the version the audio device reports plus ".rfw", or the name of the file just
     * downloaded; set_glasses_version takes characters 16 to 19 of it.
     */
    private static String audio_fw_version_final;

    public static boolean audio_ota_flag = false;
    private static int audio_ota_recover = 0;
    private static int g_audio_type = AUDIO_TYPE_NON_LG; // default is non-LG glasses

    public static boolean isOtaing = false;

    /**
     * Markers matched against audio file names and the device version: "-0000." and "-0004." form
     * one group, "-0001.", "-0002." and "-0003." go with AUDIO_TYPE_LG, AUDIO_TYPE_NON_LG and
     * AUDIO_TYPE_NREAL_BOX, and "-0005." is used for native non-LG glasses.
     */
    private static String audio_fw_dolly_str = "-0000.";
    private static String audio_fw_dolly_str2 = "-0004.";
    private static String audio_fw_ella_str = "-0001.";
    private static String audio_fw_ella_str1 = "-0002.";
    private static String audio_fw_ella_str2 = "-0003.";
    private static String audio_fw_ella_str4 = "-0005.";

    private static OtaCallback g_cb;
    Intent batteryStatus;
    /**
     * Passed to RtsVendorReq.RsAudio_FwDl during the audio download; it may be null if nothing
     * sets it.
     */
    public static Handler mViewUpdateHandler;    // for ota progress

    /**
     * Monitor for two waits of up to 15 s each: the video retry and the audio permission request.
     * ov_lock_release ends either wait early.
     */
    private static final Object ov_lock = new Object();

    private static ota instance;

    private int g_mcu_ota_step = 0;

    /**
     * Lazy creation; the Context of the first call is kept, and later ctx arguments are ignored
     * once the instance exists.
     */
    public static ota getInstance(Context ctx) {
        if (instance == null) {
            instance = new ota(ctx);
        }
        return instance;
    }

    /**
     * Assets are copied before any update can run, so the three firmware folders always exist even
     * when no update path is given.
     */
    private ota(Context ctx) {
        XLog.d(TAG, "new ota");

        moveAssetToStorageDir(ctx, "o");
        moveAssetToStorageDir(ctx, "s");
        moveAssetToStorageDir(ctx, "a");
        // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything.
        batteryStatus = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        g_ctx = ctx;
        g_api = api.getInstance(ctx, null);
    }

    @Override
    public int startOta(String path, boolean force, OtaCallback callback, IReportCallback reportCallback) {
        setOtaCallback(callback);
        startOta(path, AUDIO_TYPE_NON_LG);
        return 0;
    }

    @Override
    public int getOtaNum(String product) {
        return -1;
    }

    @Override
    public boolean isNative() {
        return isNational;
    }

    public void setOtaCallback(OtaCallback callback) {
        g_cb = callback;
    }

    /**
     * A null or empty newFW keeps whatever the three folders hold already. Otherwise each folder
     * is deleted and made again before the copy, so no file from an earlier set remains; if newFW
     * has no such subfolder, copyDirectory returns false and that folder stays empty.
     */
    public void startOta(String newFW, int audio_type) {
        if (newFW != null && !newFW.equals("")) {
            XLog.d(TAG, "ota path is " + newFW);
            // mcu fw
            {
                File fw_save_path = new File(g_ctx.getFilesDir().getPath() + "/" + "s");
                File fw_path = new File(newFW + "/" + "s");
                XLog.d(TAG, "cp mcu fw");
                RecursionDeleteFile(fw_save_path);
                // copyDirectory refuses a destination that is not an existing directory, so mkdir
                // has to come first.
                fw_save_path.mkdir();
                copyDirectory(fw_path, fw_save_path);
            }
            // ov fw
            {
                File fw_save_path = new File(g_ctx.getFilesDir().getPath() + "/" + "o");
                File fw_path = new File(newFW + "/" + "o");
                XLog.d(TAG, "cp ov fw");
                RecursionDeleteFile(fw_save_path);
                fw_save_path.mkdir();
                copyDirectory(fw_path, fw_save_path);
            }
            // audio
            {
                File fw_save_path = new File(g_ctx.getFilesDir().getPath() + "/" + "a");
                File fw_path = new File(newFW + "/" + "a");
                XLog.d(TAG, "cp audio fw");
                RecursionDeleteFile(fw_save_path);
                fw_save_path.mkdir();
                copyDirectory(fw_path, fw_save_path);
            }
        }
        // Set before posting so the queued run reads this type in audio_ota; if the handler is
        // null, nothing runs and no callback fires.
        g_audio_type = audio_type;

        if (g_api.otaHandler != null) {
            g_api.otaHandler.post(new Runnable() {
                @Override
                public void run() {
                    glasses_ota_internal(g_ctx);
                }
            });
        } else {
            XLog.d(TAG, "ota handler is null in ota air");
        }
    }

    private void deinit_glasses() {
        glasses_ctl.release_instance();
    }

    public void reinit_glasses(boolean mcu_mode) {
        glasses_ctl = glasses.getInstance(g_ctx, mcu_mode);
    }

    /**
     * AND of the stage results for one run, reset to true at its start; stage results fold in only
     * while g_cb is non-null, and an audio failure code sets it false directly.
     */
    boolean otaResult;

    /**
     * Runs the stages in sequence on the handler thread; each stage call blocks until it has
     * reported. It returns 1 only if all three stage codes are 0 or 1, 0 if fd 2 is unavailable,
     * and -1 otherwise. For example, video 1, MCU 0 and audio -7 give onOtaFinished(true) but a
     * return of -1.
     */
    int glasses_ota_internal(Context ctx) {
        int glasses_ota_ret = -1;
        XLog.d(TAG, "ella ota begin ...  - " + isOtaing);
        otaResult = true;
        g_api = api.getInstance(ctx, null);
        if (g_api != null) {
            // The same fd slot 2 is freed and fetched again by ov580_ota and by the video
            // callback.
            int mFd = g_api.getFd(2);
            // Ends early: video is reported as failed, the MCU and audio stages never run,
            // onOtaFinished is not called and isOtaing stays as it was.
            if (mFd == -1) {
                XLog.d(TAG, "might be android12 issue");
                if (g_cb != null) {
                    g_cb.onOtaResult("video", false);
                }
                return 0;
            }

            isOtaing = true;
            XLog.d(TAG, "== ov upgrade begin");
            // The callback frees fd 2 once the video stage has a result, before the MCU stage
            // starts.
            int ov_ota_ret = ov580_ota(mFd, new otacb() {
                @Override
                public void onResult(boolean result) {
                    // release fd
                    g_api.freeFd(2);
                    if(g_cb!=null) {
                        g_cb.onOtaResult("video", result);
                        otaResult = otaResult && result;
                    }
                    XLog.d(TAG, "ov result -- " + result);

                }

                @Override
                public void onProgress(int pro) {
                    if (g_cb != null) {
                        g_cb.onOtaProgress("video", pro);
                    }
                    XLog.d(TAG, "ov progress -- " + pro);
                }
            });
            XLog.d(TAG, "== ov upgrade end");

            XLog.d(TAG, "== mcu upgrade begin");
            // Runs whatever the video result was.
            int mcu_ota_ret = mcu_ota(new otacb() {
                @Override
                public void onResult(boolean result) {
                    if(g_cb!=null) {
                        g_cb.onOtaResult("mcu", result);
                        otaResult = otaResult && result;
                    }
                    XLog.d(TAG, "mcu result -- " + result);
                }

                @Override
                public void onProgress(int pro) {
                    if (g_cb != null) {
                        g_cb.onOtaProgress("mcu", pro);
                    }
                    XLog.d(TAG, "mcu progress -- " + pro);
                }
            });
            XLog.d(TAG, "== mcu upgrade end");
            XLog.d(TAG, "mcu fw final " + mcu_fw_version_final);

            XLog.d(TAG, "== audio upgrade begin");
            audio_ota_flag = true;

            int audio_ota_try = 0;
            int audio_ota_ret = 0;
            UsbDeviceConnection mConnection;
            UsbDevice mAudioDevice;
            // At most four passes, try 0 through 3. A pass that finds no connection calls
            // find_usb_device and, if permission is missing, requests it and waits up to 15 s on
            // ov_lock; that pass still counts against the four.
            do {

                mConnection = g_api.getAudioConnection();
                mAudioDevice = g_api.getAudioDevice();

                if (mConnection != null && mAudioDevice != null) {
                    XLog.d(TAG, "do audio ota ...");
                    audio_ota_ret = audio_ota(mConnection, mAudioDevice);
                    XLog.d(TAG, "audio upgrade result is " + audio_ota_ret);

                    // 0 is already newest, 1 is downloaded, and -7 is skipped for low battery; all
                    // three stop the retries and are reported as audio success.
                    if (audio_ota_ret == 0 || audio_ota_ret == 1 || audio_ota_ret == -7) {
                        // upgraded, already newest or skipped: stop retrying
                        if (g_cb != null) {
                            g_cb.onOtaResult("audio", true);
                        }
                        break;
                    }

                } else {
                    XLog.d(TAG, "dev is null, conn is null");
                    g_api.find_usb_device(0xbda, 0x4b77);

                    if (api.mAudioDevice != null) {
                        XLog.d(TAG, "audio device is not null ");
                        if (!api.mUsbManager.hasPermission(api.mAudioDevice)) {
                            g_api.request_permission(ctx, 0);
                            try {
                                synchronized (ov_lock) {
                                    ov_lock.wait(15 * 1000);
                                }
                            } catch (Exception e) {
                                XLog.d(TAG, "glasses_ota_internal: 1 " + e.getMessage());
                            }
                        }
                    }

                }
                audio_ota_try++;
            } while (audio_ota_try <= 3);

            // Uses the connection and device from the last pass. If either is still null, the run
            // ends with audio false and returns -1, and set_glasses_version is skipped.
            if (mConnection == null || mAudioDevice == null) {
                XLog.d(TAG, "audio conn == null");
                isOtaing = false;
                if (g_cb != null) {
                    g_cb.onOtaResult("audio", false);
                    g_cb.onOtaFinished(false);
                    XLog.d(TAG, "ota all false - " + isOtaing);
                }
                return -1;
            }

            // Retries ran out on another code, such as -2 for a failed download.
            if (audio_ota_ret != 0 && audio_ota_ret != 1 && audio_ota_ret != -7) {
                otaResult = false;
            }

            audio_ota_flag = false;
            XLog.d(TAG, "== audio upgrade end");

            isOtaing = false;
            // The combined version is written to the MCU before the caller learns the run has
            // finished; both happen only when g_cb is set.
            if (g_cb != null) {
                set_glasses_version();
                g_cb.onOtaFinished(otaResult);
                XLog.d(TAG, "ota all " + otaResult);
            }

            // Audio -7 makes this test fail, so the return stays -1 even though otaResult may be
            // true.
            if ((audio_ota_ret == 1 || audio_ota_ret == 0) &&
                    (ov_ota_ret == 1 || ov_ota_ret == 0) &&
                    (mcu_ota_ret == 1 || mcu_ota_ret == 0)
            ) {
                glasses_ota_ret = 1;    // all successed
            }
        }
        XLog.d(TAG, "ella ota end - " + isOtaing);
        return glasses_ota_ret;
    }

    private String glassesVersion;

    /**
     * Builds MCU version minus its last 9 chars + "_" + video version + "_" + audio chars 16..19;
     * for "4.119.0000-0000.0024.rfw" that slice is "0024". Any exception, such as a null or too
     * short string, logs and returns before the MCU is touched. The value is written only when it
     * differs from the stored one, then read back for the log.
     */
    void set_glasses_version() {
        try {
            XLog.d(TAG, "set glasses version");
            XLog.d(TAG, "mcu " + mcu_fw_version_final);
            XLog.d(TAG, "ov " + ov_fw_version_final);
            XLog.d(TAG, "audio " + audio_fw_version_final);

            api.glasses_version = mcu_fw_version_final.substring(0,
                    mcu_fw_version_final.length() - 9) +
                    "_" + ov_fw_version_final +
                    "_" + audio_fw_version_final.substring(
                    16, 20);

            glassesVersion = api.glasses_version;
            XLog.d(TAG, "new glasses version " + api.glasses_version);
        } catch (Exception e) {
            XLog.d(TAG, "set_glasses_version: " + e.getMessage());
            return;
        }

        // Opened with mcu_mode true whatever g_api.mcu_mode is, and released at the end.
        glasses_ctl = glasses.getInstance(g_ctx, true);
        // save to MCU
        String old_version = glasses_ctl.xfer(GET_GLASSES_VERSION_EXT, "");
        XLog.d(TAG, "glasses version old : " + old_version);

        if (!api.glasses_version.equals(old_version)) {
            glasses_ctl.xfer(SET_GLASSES_VERSION_EXT, api.glasses_version);
        }
        String version = glasses_ctl.xfer(GET_GLASSES_VERSION_EXT, "");
        XLog.d(TAG, "glasses version new : " + version);
        glasses_ctl.release_instance();
    }

    /**
     * Vsync is switched off with "0" before native_mcu_ota and back on with "1" after it. The
     * version is read before the update and reported as dev 2, then read again on success.
     * reset_chip_status runs on every path, and the native code is returned, where 0 means
     * success.
     */
    private int mcu_ota(otacb cb) {
        mcu_ota_flag = true;
        mcu_cb = cb;

        glasses_ctl = glasses.getInstance(g_ctx, g_api.mcu_mode);

        // disable vsync
        glasses_ctl.xfer(VSYNC_SWITCH, "0");

        mcu_fw_version_final = glasses_ctl.xfer(GET_GLASSES_MCU_VERSION, "");
        if (g_cb != null) {
            g_cb.onFwVersion(2, mcu_fw_version_final);
        }

        // do ota
        int ret = native_mcu_ota(g_ctx.getFilesDir().getPath() + "/" + "s" + "/glass_v.cfg");

        mcu_ota_flag = false;
        if (cb != null) {
            if (ret == 0) {
                String temp = glasses_ctl.xfer(GET_GLASSES_MCU_VERSION, "");
                // An empty read after the update keeps the earlier version, so set_glasses_version
                // still has a string to cut.
                if (!temp.equals("")) {
                    mcu_fw_version_final = temp;
                }

                if (g_cb != null) {
                    g_cb.onFwVersion(2, mcu_fw_version_final);
                }

                glasses_ctl.xfer(VSYNC_SWITCH, "1");

                glasses_ctl.release_instance();
                cb.onResult(true);
            } else {
                glasses_ctl.xfer(VSYNC_SWITCH, "1");

                glasses_ctl.release_instance();
                cb.onResult(false);
            }
        }
        // 恢复chip 状态
        g_api.reset_chip_status();
        return ret;
    }

    /**
     * notify wakes at most one waiter; if nothing is waiting at that moment, the signal is lost
     * and the next wait runs its full 15 s.
     */
    public void ov_lock_release() {
        synchronized (ov_lock) {
            ov_lock.notify();
        }
    }

    /**
     * An attempt runs only when the fd is positive, and a result of 0 or 1 counts as success.
     * Since ota_try > 3 is checked before the increment, attempts run with ota_try 0 to 4: five
     * attempts at most, with four waits. Between attempts it frees fd 2, sends opcode 37, waits up
     * to 15 s on ov_lock and fetches fd 2 again inside the lock.
     */
    private int ov580_ota(int ov_mFd, otacb cb) {
        ov_cb = cb;
        boolean isOtaSuccess = false;
        int ret = -1, ota_try = 0;
        ovOtaing = true;

        do {
            XLog.d(TAG, "ov ota times " + ota_try);
            if (ov_mFd > 0) {
                ret = native_ov580_ota(ov_mFd, g_ctx.getFilesDir().getPath() + "/" + "o" + "/");
            } else {
                ret = -1;
            }
            XLog.d(TAG, "ov580_ota - result=" + ret + ", times=" + ota_try);

            if (ret == 1 || ret == 0) {
                isOtaSuccess = true;
                break;
            } else if (ota_try > 3) {
                break;
            } else {
                ota_try++;
                g_api.freeFd(2);

                glasses_ctl = glasses.getInstance(g_ctx, g_api.mcu_mode);
                glasses_ctl.xfer(SET_OV580, "");

                try {
                    synchronized (ov_lock) {
                        ov_lock.wait(15 * 1000);
                        ov_mFd = g_api.getFd(2);
                    }
                } catch (Exception e) {
                    XLog.d(TAG, "ov580_ota: " + e.getMessage());
                }
            }

        } while (true);

        // Only a result of 1 sends opcode 37 again and pauses 2 s before the version is read; a
        // result of 0 skips both.
        if (ret == 1) {
            glasses_ctl = glasses.getInstance(g_ctx, g_api.mcu_mode);
            glasses_ctl.xfer(SET_OV580, "");
            SystemClock.sleep(2000);
        }

        ovOtaing = false;
        // read_file returns "" on any error, so a missing o.cfg gives an empty version.
        String version = read_file(g_ctx.getFilesDir().getPath() + "/" + "o" + "/o.cfg");

        if (cb != null) {
            if (isOtaSuccess) {
                if (g_cb != null) {
                    g_cb.onFwVersion(0, version);
                }
                cb.onResult(true);
            } else {
                cb.onResult(false);
            }
        }

        // Drops the last four characters when there are at least four; a 10-character string keeps
        // 6, exactly 4 gives "", and a shorter string is kept whole.
        ov_fw_version_final = version.length() >= 4
                ? String.valueOf(version.subSequence(0, version.length() - 4)) : version;

        return ret;
    }

    /**
     * Return codes: 0 already newest, 1 downloaded, -7 battery under 20, -4 file not found, -5
     * read error, -2 download failed, -1 any other exception, -6 no connection or device. isNative
     * is true when the character after the first '#' in the serial is 'D'; for example "AB#D12"
     * gives true.
     */
    private int audio_ota(UsbDeviceConnection connection, UsbDevice audioDevice) {
        XLog.d(TAG, "audio_ota: begin " + g_audio_type);
        glasses_ctl = glasses.getInstance(g_ctx, g_api.mcu_mode);
        boolean isNative = false;
        String sn = glasses_ctl.xfer(GET_RESERVED_SN1, "");
        if (sn != null) {
            int index = sn.indexOf("#");
            if (index > -1 && index + 1 < sn.length()) {
                isNative = sn.charAt(index + 1) == 'D';
            }
            XLog.d(TAG, "audio_ota: isNative = " + isNative + ", " + sn);
        } else {
            XLog.d(TAG, "glasses sn get failed");
        }
        api.isNative = isNative;
        isNational = isNative;

        if (connection != null && audioDevice != null) {
            try {
                File fw_path = new File(g_ctx.getFilesDir().getPath() + "/" + "a" + "/");
                File[] files = fw_path.listFiles();
                String currentVersion = "";
                // Index of the chosen file; files.length means no file was chosen.
                int which_fw = 0;
                if (files.length > 0) {
                    // Adding ".rfw" lets the device version be compared straight with file names.
                    currentVersion = RtsVendorReq.RsAudio_GetDevFwVer(connection) + ".rfw";

                    XLog.d(TAG, "realtek current version = " + currentVersion);
                    audio_fw_version_final = currentVersion;
                    // A device on "-0004." is matched as if it ran that "-0000." name, so a file
                    // with exactly that name is skipped as the same, while audio_fw_version_final
                    // keeps the raw reported version.
                    if (currentVersion.contains(audio_fw_dolly_str2)) {
                        currentVersion = "4.119.0000-0000.0024.rfw";
                        XLog.d(TAG, "replace audio fw to " + currentVersion);
                    }

                    // First pass: takes the first file that differs from the device version and
                    // belongs to its group. Because && binds tighter than ||, the MCU test for
                    // "ELLA", "05" or "04" applies only to the three type groups, and the "-0000."
                    // group has its own MCU test that also excludes "06". listFiles gives no set
                    // order, so the first match can vary.
                    for (; which_fw < files.length; which_fw++) {
                        String fileName = files[which_fw].getName();
                        XLog.d(TAG, "check audio " + currentVersion + " host " + fileName + ", mcu: " + mcu_fw_version_final);
                        if (fileName.equals(currentVersion)) {
                            // same audio fw as the device
                            continue;
                        }
                        if (isNative && g_audio_type == AUDIO_TYPE_NON_LG) {
                            if (fileName.contains(audio_fw_ella_str4)) {
                                XLog.d(TAG, "native - " + fileName);
                                break;
                            }
                        } else if (((currentVersion.contains(audio_fw_ella_str) && (g_audio_type == AUDIO_TYPE_LG)
                                && fileName.contains(audio_fw_ella_str)) ||
                                (currentVersion.contains(audio_fw_ella_str1) && fileName.contains(audio_fw_ella_str1)
                                        && g_audio_type == AUDIO_TYPE_NON_LG) ||
                                (currentVersion.contains(audio_fw_ella_str2) && fileName.contains(audio_fw_ella_str2)
                                        && (g_audio_type == AUDIO_TYPE_NREAL_BOX)))
                                && (mcu_fw_version_final.contains("ELLA") || mcu_fw_version_final.startsWith("05") || mcu_fw_version_final.startsWith("04"))
                                || (currentVersion.contains(audio_fw_dolly_str) && fileName.contains(audio_fw_dolly_str)
                                && !mcu_fw_version_final.contains("ELLA") && !mcu_fw_version_final.startsWith("06")
                                && !mcu_fw_version_final.startsWith("05") && !mcu_fw_version_final.startsWith("04"))
                        ) {
                            XLog.d(TAG, "found match audio fw " + fileName);
                            break;
                        }
                    }

                    // True when the MCU is in the ELLA/05/04 group and the device version is not
                    // the one g_audio_type calls for. For example, MCU "05…", AUDIO_TYPE_NON_LG
                    // and device "-0001." give true, and the loop below picks the first "-0002."
                    // file.
                    boolean recoverToElla = (mcu_fw_version_final.contains("ELLA") ||
                                    mcu_fw_version_final.startsWith("05") || mcu_fw_version_final.startsWith("04"))
                            && ((!currentVersion.contains(audio_fw_ella_str) && !currentVersion.contains(audio_fw_ella_str1) && !currentVersion.contains(audio_fw_ella_str2))
                            || (g_audio_type == AUDIO_TYPE_NON_LG && !currentVersion.contains(audio_fw_ella_str1))
                            || (g_audio_type == AUDIO_TYPE_NREAL_BOX && !currentVersion.contains(audio_fw_ella_str2))
                            || (g_audio_type == AUDIO_TYPE_LG && !currentVersion.contains(audio_fw_ella_str)));
                    // Resets which_fw, so this result replaces the first pass; if no file fits, it
                    // ends at files.length and the stage reports already newest.
                    if (recoverToElla) {
                        // recover to ella fw
                        for (which_fw = 0; which_fw < files.length; which_fw++) {
                            String fileName = files[which_fw].getName();

                            if (isNative && g_audio_type == AUDIO_TYPE_NON_LG) {
                                if (fileName.contains(audio_fw_ella_str4) && !currentVersion.equals(fileName)) {
                                    XLog.d(TAG, "native -- " + fileName);
                                    break;
                                }
                            } else if ((fileName.contains(audio_fw_ella_str) && (g_audio_type == AUDIO_TYPE_LG)) ||
                                    (fileName.contains(audio_fw_ella_str1) && (g_audio_type == AUDIO_TYPE_NON_LG)) ||
                                    (fileName.contains(audio_fw_ella_str2) && (g_audio_type == AUDIO_TYPE_NREAL_BOX))
                            ) {
                                XLog.d(TAG, "recover to ella audio fw " + fileName);
                                break;
                            }
                        }
                    }

                    // recover to dolly fw on a non-ELLA mcu
                    if (!TextUtils.isEmpty(mcu_fw_version_final) && !mcu_fw_version_final.contains("ELLA") &&
                            !mcu_fw_version_final.startsWith("05") && !mcu_fw_version_final.startsWith("04")
                            && !currentVersion.contains(audio_fw_dolly_str)) {
                        for (which_fw = 0; which_fw < files.length; which_fw++) {
                            String fileName = files[which_fw].getName();
                            if (fileName.contains(audio_fw_dolly_str)) {
                                XLog.d(TAG, "recover to dolly audio fw " + fileName);
                                break;
                            }
                        }
                    }

                    XLog.d(TAG, "index: " + which_fw + ", " + files.length);
                    // No download: the current version (after the "-0004." rewrite) is reported as
                    // final, and audio_fw_version_final is updated only when g_cb is set.
                    if (which_fw == files.length) {
                        XLog.d(TAG, "already newest audio fw");
                        if (g_cb != null) {
                            g_cb.onFwVersion(1, currentVersion);
                            audio_fw_version_final = currentVersion;
                            g_cb.onNeedOta(1, 0);
                        }
                        return 0;
                    }
                }

                // Battery is checked only once a file is chosen, so an up-to-date device returns 0
                // even on low charge.
                if (SystemBatt() < 20) {
                    // 需要升级audio fw 但是电量不足20%
                    if (g_cb != null) {
                        g_cb.onNeedOta(1, 2);
                    }
                    return -7;
                }

                if (g_cb != null) {
                    g_cb.onOtaProgress("audio", 0);
                    // dev 1 and type 1 mean the audio update begins, going by the codes listed in
                    // onNeedOtaJava.
                    g_cb.onNeedOta(1, 1);
                }

                if (g_cb != null) {
                    g_cb.onOtaProgress("audio", 10);
                }

                XLog.d(TAG, "audio fw is " + files[which_fw].getName());
                File file = files[which_fw];

                // The file length, cast to int, sizes one buffer that holds the whole image.
                int size = (int) file.length();
                byte[] bytes = new byte[size];

                try {
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    bis.read(bytes, 0, size);
                    bis.close();
                } catch (FileNotFoundException e) {
                    XLog.d(TAG, "cannot found audio fw");
                    return -4;
                } catch (IOException e) {
                    XLog.d(TAG, "others read fw crashed");
                    return -5;
                }

                if (g_cb != null) {
                    g_cb.onOtaProgress("audio", 50);
                }
                // Sends the full image over interface 0 of the device; this code treats 0 as
                // success, and progress moves 0, 10, 50, then 100.
                int ret = RtsVendorReq.RsAudio_FwDl(connection, audioDevice.getInterface(0), audioDevice, bytes, mViewUpdateHandler, null);
                XLog.e(TAG, "realtek fw_download ret = " + ret);
                if (ret == 0) {    // 成功
                    // 需要在这里更新一下成新的版本
                    if (g_cb != null) {
                        g_cb.onFwVersion(1, files[which_fw].getName());
                        audio_fw_version_final = files[which_fw].getName();
                        g_cb.onOtaProgress("audio", 100);
                        g_cb.onOtaResult("audio", true);
                    }

                    try {
                        // The 3 s pause delays the return to the retry loop, and so
                        // set_glasses_version, on success only.
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        XLog.d(TAG, "audio_ota: 1 " + e.getMessage());
                    }
                    XLog.d(TAG, "audio ota successed");
                    return 1;
                }

                if (g_cb != null) {
                    g_cb.onOtaProgress("audio", 0);
                    g_cb.onOtaResult("audio", false);
                }

                XLog.d(TAG, "audio ota failed");
                return -2;
            } catch (Exception e) {
                XLog.d(TAG, "audio_ota: 2 " + e.getMessage());
                return -1;
            }
        } else {
            XLog.d(TAG, "no audio devices");
        }
        return -6;
    }

    // 递归删除文件
    public static void RecursionDeleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }

            for (File childFile : childFiles) {
                RecursionDeleteFile(childFile);
            }
            file.delete();
        }
    }

    /**
     * 目标文件夹需要已存在
     *
     * @param srcDir  源文件夹
     * @param destDir 目标文件夹
     * @return true: copy 成功 false: copy失败
     */
    public static boolean copyDirectory(File srcDir, File destDir) {
        //判断原路径是否是文件夹
        if (!srcDir.isDirectory())
            return false;
        //判断目标路径是否是文件夹
        if (!destDir.isDirectory()) {
            return false;
        }
        //获取原路径文件夹下的所有子文件
        File[] srcDirFiles = srcDir.listFiles();
        // Stops at the first failed copy and returns false, leaving what was copied so far.
        for (File srcDirFile : srcDirFiles) {
            //组成新的路径
            File destPath = new File(destDir, srcDirFile.getName());
            //判断是否是文件
            if (srcDirFile.isFile()) {
                //是文件则copy文件
                if (!copyFile(srcDirFile, destPath))
                    return false;
            } else if (srcDirFile.isDirectory()) {
                //如果是文件夹，递归调用
                destPath.mkdirs();
                // mkdirs just before this call meets the rule that the destination must already
                // exist.
                if (!copyDirectory(srcDirFile, destPath))
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns false when the source is missing, the parent cannot be made, or any exception
     * occurs. An existing destination is truncated by FileOutputStream and copied in 4 KiB chunks,
     * and both streams are closed in finally.
     */
    public static boolean copyFile(File srcFile, File destFile) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        if (!srcFile.exists()) {
            XLog.e("cppyFile", "file not exist:" + srcFile.getAbsolutePath());
            return false;
        } else {
            if (!destFile.getParentFile().isDirectory()
                    && !destFile.getParentFile().mkdirs()) {
                XLog.e("cppyFile", "mkdir failed:" + destFile.getParent());
                return false;
            }
            XLog.d(TAG, "copy " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath());
        }
        try {
            in = new BufferedInputStream(new FileInputStream(srcFile));
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            byte[] buffer = new byte[1024 * 4];
            int count = 0;
            while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                if (count > 0) {
                    out.write(buffer, 0, count);
                }
            }
            out.flush();
            return true;
        } catch (Exception ex) {
            XLog.e("copyFile", "exception:" + ex);
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                XLog.d(TAG, "copyFile: " + e.getMessage());
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                XLog.d(TAG, "copyFile: " + e.getMessage());
            }
        }
    }

    /**
     * Wipes filesDir/dir and fills it again from assets/dir. Names without '.' are treated as
     * subfolders and handled recursively, with the relative asset path, so files copied in by an
     * earlier startOta are replaced when the singleton is built.
     */
    public void moveAssetToStorageDir(Context context, String dir) {
        String rootPath = context.getFilesDir().getPath() + "/" + dir;

        File file = new File(rootPath);
        if (!file.exists()) {
            file.mkdir();
        } else {
            RecursionDeleteFile(file);
            file.mkdir();
        }
        XLog.d(TAG, "rootPath " + rootPath);
        try {
            String[] fileList = context.getAssets().list(dir);
            for (int i = 0; i < fileList.length; i++) {
                XLog.d(TAG, "handle " + fileList[i]);
                if (fileList[i].indexOf(".") == -1) {
                    // maybe it is a dir
                    File dir_tmp = new File(rootPath, fileList[i]);
                    dir_tmp.mkdir();
                    XLog.d(TAG, "copy " + fileList[i]);

                    // The recursive call wipes and makes again the folder created just above,
                    // which does no harm because it starts out empty.
                    moveAssetToStorageDir(context, dir.length() == 0 ? fileList[i] : dir + "/" + fileList[i]);

                } else {
                    File destFile;
                    InputStream bis;
                    if (dir.length() == 0) {
                        destFile = new File(rootPath + fileList[i]);
                        bis = context.getAssets().open(fileList[i]);
                    } else {
                        destFile = new File(rootPath + "/" + fileList[i]);
                        bis = context.getAssets().open(dir + "/" + fileList[i]);
                    }

                    destFile.createNewFile();
                    XLog.d(TAG, "copy dest " + fileList[i]);

                    FileOutputStream fos = new FileOutputStream(destFile);

                    // The buffer is sized by available() and filled with one read. Any exception
                    // ends the whole walk with just a log line, so later entries are not copied.
                    byte[] buffer = new byte[bis.available()];
                    bis.read(buffer);
                    fos.write(buffer);

                    fos.close();
                    bis.close();
                }
            }
        } catch (Exception e) {
            XLog.d(TAG, "moveAssetToStorageDir: " + e.getMessage());
        }
    }


    /**
     * Reads at most 512 characters in one call; an empty file or any error gives "".
     */
    private String read_file(String file) {
        String buffer = "";

        try {
            FileReader freader = new FileReader(file);
            char[] data = new char[512];
            int len = freader.read(data);
            if (len > 0) {
                buffer = new String(data, 0, len);
            }
            freader.close();
        } catch (Exception e) {
            XLog.d(TAG, "read_file: " + e.getMessage());
        }
        return buffer;
    }

    /**
     * Fetches the sticky intent again on each call so the level is current; a missing extra gives
     * 0, which counts as under 20 in audio_ota.
     */
    public int SystemBatt() {
        batteryStatus = g_ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        return level;
    }

    public void onNeedOtaJava(int dev, final int type) {
        // dev : 0 video; 1 audio; 2 mcu
        // type : 0 no ota needed; 1 ota begin; 2 battery too low
        if (g_cb != null) {
            g_cb.onNeedOta(dev, type);
        }
    }

    /**
     * Any dev other than 0 is sent to the MCU stage callback.
     */
    public void onOtaProgress(int dev, int progress) {
        if (dev == 0) {    // video
            if (ov_cb != null) {
                ov_cb.onProgress(progress);
            }
        } else {        // mcu
            if (mcu_cb != null) {
                mcu_cb.onProgress(progress);
            }
        }
    }

    /**
     * Each of these helpers fetches the glasses instance again with the current mcu_mode and
     * stores it in glas before delegating.
     */
    public void count_dp(boolean isadd) {
        glas = glasses.getInstance(g_ctx, g_api.mcu_mode);
        glas.count_dp(isadd);
    }

    public String mcu_fw_path(String versionName, String auto) {
        glas = glasses.getInstance(g_ctx, g_api.mcu_mode);
        return glas.mcu_fw_path(versionName, auto);
    }

    public boolean check_dp_exist() {
        glas = glasses.getInstance(g_ctx, g_api.mcu_mode);
        return glas.check_dp_exist();
    }

    public void refresh_mcu() {
        glas = glasses.getInstance(g_ctx, g_api.mcu_mode);
        glas.refresh_mcu();
    }

    public boolean isKirin() {
        return Build.HARDWARE.toUpperCase().contains("KIRIN");
    }

    public void log(String msg) {
        XLog.d("Native", msg);
    }

    /**
     * These three calls use glasses_ctl as last set by a stage or by reinit_glasses, so one of
     * those must have run first.
     */
    public String xfer(int op, String param) {
        return glasses_ctl.xfer(op, param);
    }

    public byte java_ota_xfer(byte[] data) {
        return glasses_ctl.java_ota_xfer(data);
    }

    public void OnGlassesControlData(byte[] data) {
        glasses_ctl.OnGlassesControlData(data);
    }

    /**
     * Takes fd 2 and the "o" folder path ending in '/'; ov580_ota treats 0 and 1 as success, and
     * only 1 triggers the extra opcode 37 and the 2 s pause.
     */
    private native int native_ov580_ota(int fd, String path);

    /**
     * Takes the path of s/glass_v.cfg; mcu_ota treats only 0 as success.
     */
    private native int native_mcu_ota(String path);
}
