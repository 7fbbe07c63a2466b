package ai.nreal.nebula.sdk.callback;

/**
 * Glasses callback
 */
public interface GlassesCallback {

    /**
     * Permission callback
     * @param utsName  The usbName of the plugged-in device is the product model
     * @param hasPermission has usb permissions
     */
    void onPermission(String utsName, boolean hasPermission);

    /**
     * Permission callback completed
     */
    void onPermissionOver();

    /**
     * Preconnection
     */
    void onPreConnect();

    /**
     * Device disconnection Callback
     */
    void onDisconnect();

    /**
     * The callback that the device is successfully connected and can be switched to the display mode
     */
    void onGlassesConnected();

    /**
     * Error callback status
     *
     * @param error Error code
     */
    void onDeviceFailure(int error);

    /**
     * Progress callback for glasses upgrade
     *
     * @param type     the part being updated
     * @param progress progress
     */
    void onOtaProgress(String type, int progress);

    /**
     * The callback needed to use Ota
     *
     * @param type    type of Ota
     * @param needOta 1 when an update is needed
     */
    void onNeedOta(int type, int needOta);

    /**
     * Notify the external USB callback of the completion of the glasses upgrade
     */
    void onOtaFinish();
}
