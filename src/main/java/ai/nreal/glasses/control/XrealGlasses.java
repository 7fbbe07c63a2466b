package ai.nreal.glasses.control;

import ai.nreal.firmwareDownloadManagerlib.sdk.FirmwareDownloadManager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.beltetec.glassesdisplayplugevent.helper.GlassesTypeUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileReader;

/**
 * Firmware update of the glasses other than type 1: their mcu (1), dp (2) and dsp (3) firmware.
 * The firmware folder is the one the firmware download prepares: its glasses.cfg maps each
 * hardware code (the glasses type) to a folder whose own glasses.cfg names each part's file. The
 * glasses are reached through ota-lib, on a connection opened once IPermission grants it.
 */
public class XrealGlasses implements IOta {

    private static final String TAG = "Glasses.XrealGlasses";
    private static final String CONFIG = "glasses.cfg";

    /** Index 1 mcu, 2 dp, 3 dsp: the part's key in glasses.cfg and reportMap. */
    private static final String[] PARTS = {null, "mcu", "dp", "dsp"};
    /** The same parts as OtaCallback names them. */
    private static final String[] OTA_TYPES = {null, "mcu", "video", "audio"};
    /** The same parts as onFwVersion and onNeedOta number them: 0 video, 1 audio, 2 mcu. */
    private static final int[] OTA_DEVS = {-1, 2, 0, 1};

    public interface IPermission {
        /**
         * 1 when the USB device of aim_vid and aim_pid (or of the port aim_key) may be opened.
         */
        int getPermission(int aim_vid, int aim_pid, String aim_key);
    }

    static {
        System.loadLibrary("ota-lib");
    }

    private final Context mContext;
    private final IPermission mPermission;
    private final UsbManager mUsbManager;

    public XrealGlasses(Context context, IPermission permission) {
        mContext = context;
        mPermission = permission;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * The version of one firmware part (1 mcu, 2 dp, 3 dsp) as the glasses give it; "" when they
     * cannot be reached, which errorCallback (if any) is told.
     */
    public String NROTAGetFwVersion(int type, IErrorCallback errorCallback) {
        UsbDeviceConnection connection = open(null, type, errorCallback);
        if (connection == null) {
            return "";
        }
        try {
            String version = nativeGetFwVersion(connection.getFileDescriptor(), type);
            return version == null ? "" : version;
        } finally {
            connection.close();
        }
    }

    /**
     * How many parts the folder holds a firmware for that the glasses do not have yet.
     */
    @Override
    public int getOtaNum(String otaFilePath) {
        File dir = firmwareDir(otaFilePath);
        JSONObject parts = dir == null ? null : readJson(new File(dir, CONFIG));
        if (parts == null) {
            XLog.d(TAG, "getOtaNum: no firmware for these glasses in " + otaFilePath);
            return 0;
        }
        int num = 0;
        for (int type = 1; type < PARTS.length; type++) {
            String file = parts.optString(PARTS[type], "");
            if (!file.isEmpty() && !file.equals(NROTAGetFwVersion(type, null))) {
                num++;
            }
        }
        return num;
    }

    @Override
    public boolean isNative() {
        return false;
    }

    /**
     * Updates each part whose firmware the glasses do not have yet (each part in the folder when
     * force), and marks its result in FileUtils.reportMap. 0 when every part succeeded, -1 when
     * one failed or there is no firmware for these glasses.
     */
    @Override
    public int startOta(String otaFilePath, boolean force, OtaCallback otaCb, IReportCallback cb) {
        File dir = firmwareDir(otaFilePath);
        JSONObject parts = dir == null ? null : readJson(new File(dir, CONFIG));
        if (parts == null) {
            XLog.d(TAG, "startOta: no firmware for these glasses in " + otaFilePath);
            return -1;
        }
        int ret = 0;
        for (int type = 1; type < PARTS.length; type++) {
            String file = parts.optString(PARTS[type], "");
            if (file.isEmpty()) {
                continue;
            }
            String current = NROTAGetFwVersion(type, null);
            if (!force && file.equals(current)) {
                XLog.d(TAG, PARTS[type] + " already " + current);
                if (otaCb != null) {
                    otaCb.onFwVersion(OTA_DEVS[type], current);
                    otaCb.onNeedOta(OTA_DEVS[type], 0);
                }
                setResult(PARTS[type], true);
                continue;
            }
            if (otaCb != null) {
                otaCb.onNeedOta(OTA_DEVS[type], 1);
                otaCb.onOtaProgress(OTA_TYPES[type], 0);
            }
            boolean result = update(type, new File(dir, file).getAbsolutePath());
            XLog.d(TAG, PARTS[type] + " update " + file + ": " + result);
            if (otaCb != null) {
                if (result) {
                    otaCb.onOtaProgress(OTA_TYPES[type], 100);
                    otaCb.onFwVersion(OTA_DEVS[type], NROTAGetFwVersion(type, null));
                }
                otaCb.onOtaResult(OTA_TYPES[type], result);
            }
            setResult(PARTS[type], result);
            if (!result) {
                ret = -1;
            }
        }
        return ret;
    }

    private boolean update(int type, String firmwarePath) {
        UsbDeviceConnection connection = open(firmwarePath, type, null);
        if (connection == null) {
            return false;
        }
        try {
            return nativeUpdateFw(connection.getFileDescriptor(), type, firmwarePath) == 0;
        } finally {
            connection.close();
        }
    }

    private static void setResult(String part, boolean result) {
        FileUtils.ReportInfo report = FileUtils.reportMap.get(part);
        if (report != null) {
            report.result = result;
        }
    }

    /**
     * The glasses' USB device opened, once permission is granted; null (and errorCallback told)
     * when there is none, no permission or it fails to open.
     */
    private UsbDeviceConnection open(String filePath, int type, IErrorCallback errorCallback) {
        UsbDevice glasses = null;
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (GlassesTypeUtil.isGlassesDevice(device)) {
                glasses = device;
                break;
            }
        }
        int error = 0;
        UsbDeviceConnection connection = null;
        if (glasses == null) {
            error = IErrorCallback.ERROR_DEVICE_OPEN;
        } else if (mPermission.getPermission(glasses.getVendorId(), glasses.getProductId(), null) != 1) {
            error = IErrorCallback.ERROR_NOT_ACCESS;
        } else {
            connection = mUsbManager.openDevice(glasses);
            if (connection == null) {
                error = IErrorCallback.ERROR_DEVICE_OPEN;
            }
        }
        if (error != 0) {
            XLog.d(TAG, "open glasses failed: " + error);
            if (errorCallback != null) {
                errorCallback.onError(filePath, type, error);
            }
        }
        return connection;
    }

    /**
     * The folder of these glasses' firmware under otaFilePath (the download folder when null).
     */
    private File firmwareDir(String otaFilePath) {
        String root = otaFilePath != null ? otaFilePath : FirmwareDownloadManager.getInstance().getFirmwarePath();
        if (root == null) {
            return null;
        }
        JSONObject folders = readJson(new File(root, CONFIG));
        String folder = folders == null ? "" : folders.optString(String.valueOf(GlassesTypeUtil.checkGlassesType()), "");
        if (folder.isEmpty()) {
            return null;
        }
        File dir = new File(folder);
        return dir.isAbsolute() ? dir : new File(root, folder);
    }

    private static JSONObject readJson(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (FileReader reader = new FileReader(file)) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[1024];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
            }
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            XLog.d(TAG, "readJson " + file + ": " + e.getMessage());
            return null;
        }
    }

    private native String nativeGetFwVersion(int fd, int type);

    private native int nativeUpdateFw(int fd, int type, String firmwarePath);
}
