package ai.nreal.glasses.control;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Callback for handling all the error.
 */
public  interface IErrorCallback {
    /** HID init failed. */
    int ERROR_HID_INIT = -1;
    /** Open USB device failed. */
    int ERROR_DEVICE_OPEN = -2;
    /** File not found. */
    int ERROR_FILE_NOT_FOUND = -3;
    /** Error from MCU. */
    int ERROR_MCU = -4;
    /** File access error. */
    int ERROR_NOT_ACCESS = -5;
    /** Read time out. */
    int ERROR_TIMEOUT = -6;
    /** Read error. */
    int ERROR_READ = -7;

    /**
     * Call when error occurs in ota process.
     */
    void onError(String filePath, int updateType, @ErrorCode int error);

    /**
     * @hide
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface ErrorCode {}
}
