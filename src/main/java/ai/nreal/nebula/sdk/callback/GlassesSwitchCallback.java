package ai.nreal.nebula.sdk.callback;

public interface GlassesSwitchCallback {

    /**
     * Error callback status
     *
     * @param errorCode 0 Unsupported mode
     *
     * 3  Model switching failure, need to try again
     *
     * @param currentMode Currently available modes
     */
    void onErrorMessage(int errorCode, int currentMode);

    /**
     * Success counterpart of onErrorMessage; displayMode reports the mode now in effect.
     */
    void onSuccessMode(int displayMode, int oldDisplayMode, String triggerType);

}
