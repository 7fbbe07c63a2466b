/*
 * Logs every action callback by name in call order and answers each query from a public field the
 * test can set. A test can therefore script the receiver's answers, then compare the exact call
 * sequence.
 */
package ai.nreal.extension.virtualcontroller;

import java.util.ArrayList;
import java.util.List;

/** Plays Unity's side: records each call and answers the checks from its fields. */
public class RecordingReceiver implements ISystemButtonDataReceiver {
    /**
     * Action names in call order; ChangeTrackingMode entries also carry the mode.
     */
    public final List<String> calls = new ArrayList<>();
    /**
     * Last values pushed by OnUpdate and FillTouchpadInput, kept for inspection; touchButtons
     * holds back, confirm and home in that order.
     */
    public SystemButtonState updated;
    public boolean[] touchButtons;
    public float touchX, touchY;
    /**
     * Defaults answered until a test changes them; ChangeTrackingMode overwrites trackingMode so
     * later queries see the new mode.
     */
    public int glassesType = MenuPopup.GLASS_AIR;
    public int trackingMode = MenuPopup.DOF_3;
    /**
     * One flag answers every enabled check except the popup check, which has its own; recording
     * answers the record-state check.
     */
    public boolean enabled = true, recording, popupEnabled = true;

    @Override public void OnUpdate(SystemButtonState data) { calls.add("OnUpdate"); updated = data; }
    @Override public int GetGlassesType() { return glassesType; }
    @Override public int GetTrackingMode() { return trackingMode; }
    @Override public void ChangeTrackingMode(int mode) { calls.add("ChangeTrackingMode " + mode); trackingMode = mode; }
    @Override public void FillTouchpadInput(boolean back, boolean confirm, boolean home, float x, float y) {
        calls.add("FillTouchpadInput");
        touchButtons = new boolean[] {back, confirm, home};
        touchX = x;
        touchY = y;
    }
    @Override public void OnShowTouchPad() { calls.add("OnShowTouchPad"); }
    @Override public void OnLogoButtonClick() { calls.add("OnLogoButtonClick"); }
    @Override public void OnClickFindWindowBack() { calls.add("OnClickFindWindowBack"); }
    @Override public void OnClickCalibration() { calls.add("OnClickCalibration"); }
    @Override public void OnClickCastScreen() { calls.add("OnClickCastScreen"); }
    @Override public void OnClickCapture() { calls.add("OnClickCapture"); }
    @Override public void OnClickArScan() { calls.add("OnClickArScan"); }
    @Override public void OnClickScan() { calls.add("OnClickScan"); }
    @Override public void OnClickRecord() { calls.add("OnClickRecord"); }
    @Override public void OnClickStopRecord() { calls.add("OnClickStopRecord"); }
    @Override public void OnHomeLongPressed() { calls.add("OnHomeLongPressed"); }
    @Override public boolean CheckCalibrationEnabled() { return enabled; }
    @Override public boolean CheckCastScreenEnabled() { return enabled; }
    @Override public boolean CheckCaptureEnabled() { return enabled; }
    @Override public boolean CheckRecordEnabled() { return enabled; }
    @Override public boolean CheckRecordState() { return recording; }
    @Override public boolean CheckPopupEnabled() { return popupEnabled; }
    @Override public boolean CheckWindowBackEnabled() { return enabled; }
    @Override public boolean Check0DOFEnabled() { return enabled; }
    @Override public boolean Check3DOFEnabled() { return enabled; }
    @Override public boolean Check6DOFEnabled() { return enabled; }
}
