package ai.nreal.glasses.control;

/**
 * Progress and results of a firmware update of the glasses, per part ("video", "mcu", "audio").
 */
public interface OtaCallback {
    void onOtaProgress(String type, int progress);

    void onOtaResult(String type, boolean result);

    void onOtaFinished(boolean result);

    void onFwVersion(int type, String version);

    void onNeedOta(int type, int needOta);
}
