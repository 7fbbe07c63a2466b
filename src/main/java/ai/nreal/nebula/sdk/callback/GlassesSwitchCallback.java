package ai.nreal.nebula.sdk.callback;

public interface GlassesSwitchCallback {

    /**
     * Error callback status
     *
     * @param type 0 Unsupported mode
     *
     * 3  Model switching failure, need to try again
     *
     * @param mode Currently available modes
     */
    void onErrorMessage(int type, int mode);

    /**
     * Success counterpart of onErrorMessage; currentMode reports the mode now in effect.
     */
    void onSuccessMode(int type, int currentMode, String deviceName);

}
