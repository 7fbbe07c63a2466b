/*
 * Builds a full-screen popup menu for system actions and tracking-mode selection, and mirrors the
 * host's state into its buttons. The constructor inflates the layout, and initView wires the
 * buttons to onClick and preselects the tracking mode reported by the ISystemButtonDataReceiver.
 * Clicks are forwarded to that receiver. Tracking-mode buttons go through setDofState, which
 * updates the selection and the calibration button and then notifies the receiver. currentDof and
 * isRecording are state shared by setDofState, setRecordState and the enable setters, so the
 * calibration and capture buttons follow the tracking mode and recording state. Every receiver
 * call is guarded, so with a null receiver the menu still works and uses default enabled states.
 */
package ai.nreal.extension.virtualcontroller;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

/**
 * Extends PopupWindow so the menu floats over the host view, and acts as its own click listener,
 * routing clicks by view id in onClick.
 */
public class MenuPopup extends PopupWindow implements View.OnClickListener {
    private static final String TAG = "MenuPopup";

    /**
     * Tracking-mode values. They must match what GetTrackingMode returns and ChangeTrackingMode
     * receives, because initView switches on the receiver's value directly.
     */
    public static final int DOF_0 = 0;
    public static final int DOF_3 = 1;
    public static final int DOF_6 = 2;
    /**
     * Glasses models accepted by setGlassMode; any other value leaves the layout unchanged.
     */
    public static final int GLASS_LIGHT = 0;
    public static final int GLASS_AIR = 1;
    /**
     * Last applied tracking mode. It starts at -1 so the first setDofState call with any real mode
     * proceeds; initView overwrites it with the receiver's mode when a receiver exists.
     */
    private int currentDof = -1;

    private View contentView;
    private final Context context;

    private ImageButton calibrationButton;
    private View tvCalibration;

    private ImageButton projectionButton;
    private ImageButton takeBackButton;
    private ImageButton captureButton;
    private ImageButton recordButton;
    private ImageButton arScanButton;
    private ImageButton scanButton;

    private TextView tvRecord;
    private TextView tvArScan;
    private TextView tvScan;

    private View dofLayout;
    private View tv6Dof;
    private TextView btn0Dof;
    private TextView btn3Dof;
    private TextView btn6Dof;
    private View bgView;
    /**
     * Recording state as shown by the menu. It is flipped locally on each record click and can
     * also be set from outside through setRecordState.
     */
    private boolean isRecording;

    private final ISystemButtonDataReceiver systemButtonDataReceiver;

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Notified after every dismiss, including the one triggered by tapping bgView.
     */
    private DismissListener dismissListener;

    public interface DismissListener {

        void onDismiss();
    }



    /**
     * The receiver may be null, in which case preselection and all forwarding are skipped.
     */
    public MenuPopup(Context context, ISystemButtonDataReceiver systemButtonDataReceiver) {
        this.context = context;
        this.systemButtonDataReceiver = systemButtonDataReceiver;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_menu, null);
        // The immersive flags go on the popup's own view, so its window keeps the status and
        // navigation bars hidden.
        contentView.setSystemUiVisibility(FULL_SCREEN_FLAGS);
        setContentView(contentView);
        // Not focusable, so the popup does not take input focus from the window beneath it.
        setFocusable(false);
        setOutsideTouchable(true);
        // initView must run after inflation, since it looks up every child in contentView.
        initView();
    }

    private void initView() {
        calibrationButton = contentView.findViewById(R.id.ib_calibration);
        tvCalibration = contentView.findViewById(R.id.tv_calibration);
        projectionButton = contentView.findViewById(R.id.ib_projection);
        takeBackButton = contentView.findViewById(R.id.ib_take_back);
        captureButton = contentView.findViewById(R.id.ib_capture);
        recordButton = contentView.findViewById(R.id.ib_recording_screen);
        arScanButton = contentView.findViewById(R.id.ib_ar_scan);
        scanButton = contentView.findViewById(R.id.ib_scan);
        tvRecord = contentView.findViewById(R.id.tv_recording_screen);
        tvArScan = contentView.findViewById(R.id.tv_ar_scan);
        tvScan = contentView.findViewById(R.id.tv_scan);
        dofLayout = contentView.findViewById(R.id.dof_layout);
        btn0Dof = contentView.findViewById(R.id.tv_btn_0dof);
        btn3Dof = contentView.findViewById(R.id.tv_btn_3dof);
        btn6Dof = contentView.findViewById(R.id.tv_btn_6dof);
        tv6Dof = contentView.findViewById(R.id.tv_6dof);
        bgView = contentView.findViewById(R.id.bgView);
        // The container is made clickable, but onClick has no branch for its id, so taps on it are
        // consumed without any action. This differs from bgView, whose taps dismiss the popup.
        contentView.findViewById(R.id.constraintLayout).setOnClickListener(this);
        calibrationButton.setOnClickListener(this);
        projectionButton.setOnClickListener(this);
        takeBackButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        arScanButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        btn0Dof.setOnClickListener(this);
        btn3Dof.setOnClickListener(this);
        btn6Dof.setOnClickListener(this);
        bgView.setOnClickListener(this);

        // Preselects the receiver's current mode without calling setDofState, so no
        // ChangeTrackingMode is sent during setup. A value outside 0..2 selects no button.
        if (systemButtonDataReceiver != null) {
            int trackingMode = systemButtonDataReceiver.GetTrackingMode();
            currentDof = trackingMode;
            switch (trackingMode) {
                case MenuPopup.DOF_0:
                    btn0Dof.setSelected(true);
                    break;
                case MenuPopup.DOF_3:
                    btn3Dof.setSelected(true);
                    break;
                case MenuPopup.DOF_6:
                    btn6Dof.setSelected(true);
                    break;
            }
            Log.i(TAG, "[VirtualControllerFragment] initialize check: " + trackingMode);
        }
        // isRecording is still false here, so this paints the idle record icon and sets the
        // capture button from the receiver's enabled checks.
        setRecordState(isRecording);


    }



    /**
     * Ignores a repeat of the current mode, so the receiver is told only about real changes.
     * Example: while in 3DOF, tapping 0DOF clears all three selections, selects 0DOF, disables a
     * visible calibration button, then calls ChangeTrackingMode(0).
     */
    public void setDofState(int dof) {
        if (dof == currentDof) {
            return;
        }
        // Calibration is treated as enabled when there is no receiver to ask.
        boolean isCalibrationEnabled = true;
        if (systemButtonDataReceiver != null)
            isCalibrationEnabled = systemButtonDataReceiver.CheckCalibrationEnabled();
        currentDof = dof;
        btn0Dof.setSelected(false);
        btn3Dof.setSelected(false);
        btn6Dof.setSelected(false);
        switch (dof) {
            case DOF_0:
                btn0Dof.setSelected(true);
                // The visibility checks skip calibration styling once setGlassMode has removed the
                // button with GONE.
                if (calibrationButton.getVisibility() == View.VISIBLE) {
                    calibrationButton.setImageResource(R.drawable.ic_calibration_disabled);
                    calibrationButton.setEnabled(false);
                }
                break;
            case DOF_3:
                btn3Dof.setSelected(true);
                if (calibrationButton.getVisibility() == View.VISIBLE) {
                    calibrationButton.setImageResource(isCalibrationEnabled ? R.drawable.ic_calibration : R.drawable.ic_calibration_disabled);
                    calibrationButton.setEnabled(isCalibrationEnabled);
                }
                break;
            // 6DOF leaves the calibration button as it was.
            case DOF_6:
                btn6Dof.setSelected(true);
                break;
        }
        // currentDof already holds the new value here. An unrecognised dof is still forwarded,
        // with no button left selected.
        if (systemButtonDataReceiver != null)
            systemButtonDataReceiver.ChangeTrackingMode(currentDof);
    }

    /**
     * Stores the state first so later enable setters see it. While recording, capture is forced
     * off whatever the receiver reports. When idle, the record icon and capture button follow the
     * receiver's checks, defaulting to enabled without a receiver.
     */
    public void setRecordState(boolean isRecording) {
        this.isRecording = isRecording;
        boolean isRecordEnabled = true;
        boolean isCaptureEnabled = true;
        if (systemButtonDataReceiver != null) {
            isRecordEnabled = systemButtonDataReceiver.CheckRecordEnabled();
            isCaptureEnabled = systemButtonDataReceiver.CheckCaptureEnabled();
        }

        if (this.isRecording) {
            recordButton.setImageResource(R.drawable.ic_stop_record);
            tvRecord.setText(context.getString(R.string.stop_video_record));
            captureButton.setImageResource(R.drawable.ic_capture_disable);
            captureButton.setEnabled(false);
        } else {
            recordButton.setImageResource(isRecordEnabled ? R.drawable.ic_recording_screen : R.drawable.ic_recording_screen_disabled);
            tvRecord.setText(context.getString(R.string.start_video_record));
            captureButton.setImageResource(isCaptureEnabled ? R.drawable.ic_capture : R.drawable.ic_capture_disable);
            captureButton.setEnabled(isCaptureEnabled);
        }
    }

    /**
     * Layout for GLASS_LIGHT: shows the 6DOF option, removes the calibration button and its label
     * with GONE, and anchors the DOF group's start edge to the projection button's start.
     */
    private void hideAdjusting() {
        btn6Dof.setVisibility(View.VISIBLE);
        tv6Dof.setVisibility(View.VISIBLE);
        calibrationButton.setVisibility(View.GONE);
        tvCalibration.setVisibility(View.GONE);
        // Cloning the current constraints and changing one connection keeps all other constraints
        // as they are; applyTo writes the result back to the layout.
        ConstraintLayout layout = (ConstraintLayout) contentView.findViewById(R.id.constraintLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.connect(dofLayout.getId(), ConstraintSet.START, projectionButton.getId(), ConstraintSet.START);
        constraintSet.applyTo(layout);
    }

    /**
     * Layout for GLASS_AIR, the reverse of hideAdjusting: removes 6DOF, restores calibration, and
     * anchors the DOF group to the take-back button's start.
     */
    private void hide6Dof() {
        btn6Dof.setVisibility(View.GONE);
        tv6Dof.setVisibility(View.GONE);
        calibrationButton.setVisibility(View.VISIBLE);
        tvCalibration.setVisibility(View.VISIBLE);
        ConstraintLayout layout = (ConstraintLayout) contentView.findViewById(R.id.constraintLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.connect(dofLayout.getId(), ConstraintSet.START, takeBackButton.getId(), ConstraintSet.START);
        constraintSet.applyTo(layout);
    }

    public void setGlassMode(int mode) {
        switch (mode) {
            case GLASS_LIGHT:
                hideAdjusting();
                break;
            case GLASS_AIR:
                hide6Dof();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Each receiver call is skipped when there is no receiver, but
        // local UI changes such as the record toggle and DOF selection still happen.
        if (v.getId() == R.id.ib_take_back) {
            if (systemButtonDataReceiver != null)
                systemButtonDataReceiver.OnClickFindWindowBack();
        } else if (v.getId() == R.id.ib_calibration) {
            if (systemButtonDataReceiver != null)
                systemButtonDataReceiver.OnClickCalibration();
        } else if (v.getId() == R.id.ib_projection) {
            if (systemButtonDataReceiver != null)
                systemButtonDataReceiver.OnClickCastScreen();
        } else if (v.getId() == R.id.ib_capture) {
            if (systemButtonDataReceiver != null)
                systemButtonDataReceiver.OnClickCapture();
        } else if (v.getId() == R.id.ib_recording_screen) {
            // Picks stop or start from the state before the click, then flips it. The icon
            // therefore toggles even when there is no receiver.
            if (systemButtonDataReceiver != null) {
                if (isRecording) systemButtonDataReceiver.OnClickStopRecord();
                else systemButtonDataReceiver.OnClickRecord();
            }
            setRecordState(!isRecording);
        } else if (v.getId() == R.id.ib_ar_scan) {
            if (systemButtonDataReceiver != null)
                systemButtonDataReceiver.OnClickArScan();
        } else if (v.getId() == R.id.ib_scan) {
            if (systemButtonDataReceiver != null)
                systemButtonDataReceiver.OnClickScan();
        } else if (v.getId() == R.id.tv_btn_0dof) {
            setDofState(DOF_0);
        } else if (v.getId() == R.id.tv_btn_3dof) {
            setDofState(DOF_3);
        } else if (v.getId() == R.id.tv_btn_6dof) {
            setDofState(DOF_6);
        } else if (v.getId() == R.id.bgView) {
            // Tapping the background dismisses the popup, which also fires the dismiss listener.
            dismiss();
        }
    }

    /**
     * Lays out as if the bars were hidden, hides the navigation and status bars, and lets bars
     * revealed by a swipe hide again on their own.
     */
    private static final int FULL_SCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Sizes the popup to the full display width and to the height left below the anchor, then
     * attaches it under the anchor with no offset.
     */
    public void show(View anchor) {
        // Show below the anchor, filling the rest of the screen
        int[] rect = new int[2];
        anchor.getLocationOnScreen(rect);
        Log.d(TAG, "rect = {" + rect[0] + ", " + rect[1] + "}");
        Log.d(TAG, "view.bottom = " + (rect[1] + anchor.getHeight()));


        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        setWidth(outMetrics.widthPixels);
        // Example: with 2400 display pixels and an anchor whose top is at 100 and height is 200,
        // the popup is 2400 - 100 - 200 = 2100 pixels tall.
        setHeight(outMetrics.heightPixels - rect[1] - anchor.getHeight());
        showAsDropDown(anchor, 0, 0);
    }

    @Override
    public void dismiss() {
        // PopupWindow closes first, then the listener is notified if one was set.
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * With a receiver present, the requested state is also limited to 3DOF, read fresh from
     * GetTrackingMode rather than from currentDof. Example: passing true while the receiver
     * reports 6DOF yields a disabled button and icon.
     */
    public void setCalibrationButtonEnabled(boolean isEnabled) {
        if (calibrationButton == null) return;
        if (systemButtonDataReceiver != null) {
            int trackingMode = systemButtonDataReceiver.GetTrackingMode();
            isEnabled = isEnabled && (trackingMode == MenuPopup.DOF_3);
        }
        calibrationButton.setEnabled(isEnabled);
        calibrationButton.setImageResource(isEnabled ? R.drawable.ic_calibration : R.drawable.ic_calibration_disabled);
    }

    public void setCaptureButtonEnabled(boolean isEnabled) {
        if (captureButton == null) return;
        // Capture stays disabled while isRecording is true, whatever is passed in.
        isEnabled = isEnabled && !isRecording;
        captureButton.setEnabled(isEnabled);
        captureButton.setImageResource(isEnabled ? R.drawable.ic_capture : R.drawable.ic_capture_disable);
    }

    public void setProjectionButtonEnabled(boolean isEnabled) {
        if (projectionButton == null) return;
        projectionButton.setEnabled(isEnabled);
        projectionButton.setImageResource(isEnabled ? R.drawable.ic_projection_screen : R.drawable.ic_projection_screen_disabled);
    }

    public void setRecordButtonEnabled(boolean isEnabled) {
        if (recordButton == null) return;
        recordButton.setEnabled(isEnabled);
        // While recording, the stop icon is shown whatever the flag is, so isEnabled changes only
        // the idle icon; the enabled state itself is applied in both cases.
        if (isRecording) {
            recordButton.setImageResource(R.drawable.ic_stop_record);
        } else {
            recordButton.setImageResource(isEnabled ? R.drawable.ic_recording_screen : R.drawable.ic_recording_screen_disabled);
        }
    }

    public void setTakeBackButtonEnabled(boolean isEnabled) {
        if (takeBackButton == null) return;
        takeBackButton.setEnabled(isEnabled);
        takeBackButton.setImageResource(isEnabled ? R.drawable.ic_take_back : R.drawable.ic_take_back_disabled);
    }

    public void setArScanButtonEnabled(boolean isEnabled) {
        if (arScanButton == null) return;
        arScanButton.setEnabled(isEnabled);
        arScanButton.setImageResource(isEnabled ? R.drawable.ic_ar_scan : R.drawable.ic_ar_scan_disabled);
    }

    public void setScanButtonEnabled(boolean isEnabled) {
        if (scanButton == null) return;
        scanButton.setEnabled(isEnabled);
        scanButton.setImageResource(isEnabled ? R.drawable.ic_scan : R.drawable.ic_scan_disabled);
    }

    public void setArScanButtonVisibility(int visibility) {
        // The button and its label share one visibility, given as a View constant such as VISIBLE
        // or GONE.
        arScanButton.setVisibility(visibility);
        tvArScan.setVisibility(visibility);
    }

    public void setScanButtonVisibility(int visibility) {
        scanButton.setVisibility(visibility);
        tvScan.setVisibility(visibility);
    }

    public void set0DofEnabled(boolean isEnabled) {
        if (btn0Dof == null) return;
        btn0Dof.setEnabled(isEnabled);
        // Swaps the top compound drawable between the normal and disabled layer; the 0 arguments
        // leave the other three sides without a drawable.
        btn0Dof.setCompoundDrawablesWithIntrinsicBounds(0, isEnabled ? R.drawable.layer_0dof_normal : R.drawable.layer_0dof_disabled, 0,0);
    }

    public void set3DofEnabled(boolean isEnabled) {
        if (btn3Dof == null) return;
        btn3Dof.setEnabled(isEnabled);
        btn3Dof.setCompoundDrawablesWithIntrinsicBounds(0, isEnabled ? R.drawable.layer_3dof_normal : R.drawable.layer_3dof_disabled, 0,0);
    }


    public void set6DofEnabled(boolean isEnabled) {
        if (btn6Dof == null) return;
        btn6Dof.setEnabled(isEnabled);
        btn6Dof.setCompoundDrawablesWithIntrinsicBounds(0, isEnabled ? R.drawable.layer_6dof_normal : R.drawable.layer_6dof_disabled, 0,0);
    }

}
