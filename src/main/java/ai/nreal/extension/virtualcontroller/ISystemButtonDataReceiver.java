/*
 * Declares the callbacks a host supplies to the virtual controller. It has queries for glasses
 * type, tracking mode and which features are enabled, and click handlers that MenuPopup forwards
 * its button taps to.
 */
package ai.nreal.extension.virtualcontroller;

public interface ISystemButtonDataReceiver {
    void OnUpdate(SystemButtonState data);

    int GetGlassesType();

    /**
     * MenuPopup compares this value directly with its DOF_0, DOF_3 and DOF_6 constants (0, 1, 2)
     * to pick the selected tracking button.
     */
    int GetTrackingMode();

    void ChangeTrackingMode(int trackingMode);

    void FillTouchpadInput(boolean button_back, boolean button_confirm, boolean button_home, float x, float y);

    void OnShowTouchPad();

    void OnLogoButtonClick();

    void OnClickFindWindowBack();

    void OnClickCalibration();

    void OnClickCastScreen();

    void OnClickCapture();

    void OnClickArScan();

    void OnClickScan();

    void OnClickRecord();

    void OnClickStopRecord();

    void OnHomeLongPressed();

    boolean CheckCalibrationEnabled();

    boolean CheckCastScreenEnabled();

    boolean CheckCaptureEnabled();

    boolean CheckRecordEnabled();

    boolean CheckRecordState();

    boolean CheckPopupEnabled();

    boolean CheckWindowBackEnabled();

    boolean Check0DOFEnabled();

    boolean Check3DOFEnabled();

    boolean Check6DOFEnabled();
}
