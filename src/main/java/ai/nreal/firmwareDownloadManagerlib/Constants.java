/*
 * Holds shared values for the firmware download library: result codes, firmware category strings,
 * request parameter keys, a local sub-path, a config file name and a version-check URL path.
 */
package ai.nreal.firmwareDownloadManagerlib;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Constants {

    /**
     * FileHelper.saveStreamToFile returns this on success and RESULT_FAILED on any failure.
     */
    public static final int RESULT_OK = 0;

    public static final int RESULT_FAILED = -1;

    public static final String FIRMWARE_DOWNLOAD_LOCAL_SUB_PATH = "/glasses/";

    @Retention(RetentionPolicy.SOURCE)
    public @interface FirmwareType {

    }

    public static final String FIRMWARE_MCU = "mcu";

    public static final String FIRMWARE_DSP = "dsp";

    public static final String FIRMWARE_DP = "dp";

    public static final String FIRMWARE_GET_REQUEST_KEY_PACKAGE_NAME = "packageName";
    public static final String FIRMWARE_GET_REQUEST_KEY_VERSION_CODE = "versionCode";

    public static final String FIRMWARE_CONFIG_FILE_NAME = "glasses.cfg";

    /**
     * 检查固件版本接口url
     */
    public static final String FIRMWARE_VERSION_CHECK_SUB_URL = "/api/nebula/v1/isc/device/firmwares";
}
