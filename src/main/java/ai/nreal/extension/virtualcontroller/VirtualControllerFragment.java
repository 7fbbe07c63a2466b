package ai.nreal.extension.virtualcontroller;

import ai.nreal.extension.virtualcontroller.debug.DebugDialog;
import ai.nreal.extension.virtualcontroller.debug.IDebugInfoProvider;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class VirtualControllerFragment extends Fragment {

	/**
	 * One instance serves all three views and tells them apart by identity with equals. Because
	 * onTouch returns false, the view still handles the event itself, which is what lets the
	 * logo's click listener fire as well.
	 */
	private class OnButtonTouchListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// getAction is compared unmasked, so only single-pointer DOWN, UP, CANCEL and MOVE
			// codes match. A DOWN on the logo changes neither the buttons nor the coordinates; it
			// only arms the logo timer.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (v.equals(homeButton)) {
					systemButtonState.buttons[0] = false;
					systemButtonState.buttons[1] = false;
					systemButtonState.buttons[2] = true;
					systemButtonState.touch_x = 0;
					systemButtonState.touch_y = 0;

					// start the long-press timer for the home button
					mHandler.removeCallbacks(mHomeLongPressed);
					// Removing the callback first keeps at most one home timer pending. The
					// runnable fires unless an UP or CANCEL on any of the three views removes it
					// before the delay ends.
					mHandler.postDelayed(mHomeLongPressed, 2000);//设置延迟时间，此处是2秒
				}
				if (v.equals(touchPanel)) {
					systemButtonState.buttons[0] = false;
					systemButtonState.buttons[1] = true;
					systemButtonState.buttons[2] = false;
					// Maps the view's pixel range onto [-1, 1], with y flipped so the top edge is
					// +1. Example: width 400 and x 100 give 2*100/400-1 = -0.5, and y 0 gives 1.0.
					systemButtonState.touch_x = 2.0f * event.getX() / v.getWidth() - 1.0f;
					systemButtonState.touch_y = 1.0f - 2.0f * event.getY() / v.getHeight();
				}
				if (v.equals(logoButton)) {
					mHandler.removeCallbacks(mLogoLongPressed);
					mHandler.postDelayed(mLogoLongPressed, 2000);//设置延迟时间，此处是2秒
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				// A release clears every button. The touch pad keeps the release position so the
				// receiver sees where the finger left, while the other views reset to the centre.
				systemButtonState.buttons[0] = false;
				systemButtonState.buttons[1] = false;
				systemButtonState.buttons[2] = false;
				if (v.equals(touchPanel)) {
					// handle touchpad event
					systemButtonState.touch_x = 2.0f * event.getX() / v.getWidth() - 1.0f;
					systemButtonState.touch_y = 1.0f - 2.0f * event.getY() / v.getHeight();
				} else {
					systemButtonState.touch_x = 0;
					systemButtonState.touch_y = 0;
				}

				// Both timers are cancelled whatever view was released, so a hold shorter than the
				// delay never counts as a long press.
				mHandler.removeCallbacks(mLogoLongPressed);
				mHandler.removeCallbacks(mHomeLongPressed);

			} else if(event.getAction() == MotionEvent.ACTION_MOVE){

				// Only the coordinates change on MOVE; the button flags keep the values set on
				// DOWN.
				if (v.equals(touchPanel)) {
					// handle touchpad event
					systemButtonState.touch_x = 2.0f * event.getX() / v.getWidth() - 1.0f;
					systemButtonState.touch_y = 1.0f - 2.0f * event.getY() / v.getHeight();
				} else {
					systemButtonState.touch_x = 0;
					systemButtonState.touch_y = 0;
				}
			}

			// Clamping is needed because a drag that leaves the view keeps delivering events to it
			// with out-of-range positions. Example: x -20 on a 400 px panel gives -1.1, which
			// becomes -1.
			if(systemButtonState.touch_x < -1){
				systemButtonState.touch_x = -1;
			}
			if(systemButtonState.touch_x > 1){
				systemButtonState.touch_x = 1;
			}

			if(systemButtonState.touch_y < -1){
				systemButtonState.touch_y = -1;
			}
			if(systemButtonState.touch_y > 1){
				systemButtonState.touch_y = 1;
			}

			// Every handled event is forwarded, including logo and home events with zeroed
			// coordinates. With no receiver registered, the state is still updated but nothing is
			// sent.
			if (systemButtonDataReceiver != null) {
				systemButtonDataReceiver.FillTouchpadInput(
						systemButtonState.buttons[0],
						systemButtonState.buttons[1],
						systemButtonState.buttons[2],
						systemButtonState.touch_x,
						systemButtonState.touch_y);
			}
			return false;
		}
	}


	private static final String TAG = "VirtualControllerFragment";
	/**
	 * Static, so it is shared by every instance and set only through RegistFragment; the popup and
	 * both long-press runnables read it too.
	 */
	private static ISystemButtonDataReceiver systemButtonDataReceiver;
	/**
	 * A single mutable object reused for every event. GetSystemButtonState hands out this same
	 * instance, so callers see values that change as touches arrive.
	 */
	private final SystemButtonState systemButtonState = new SystemButtonState();
	private final OnButtonTouchListener onButtonTouchListener = new OnButtonTouchListener();
	private View touchPanel;
	private View homeButton;
	private View logoButton;
	private ImageView dropDown;
	/**
	 * Assigned by RegistFragment rather than by the lifecycle, and read only when the logo
	 * long-press opens the debug dialog.
	 */
	private Context mContext;
	/**
	 * Static and set by setDebugInfoProvider; while it is null, the logo long-press does nothing.
	 */
	private static IDebugInfoProvider debugInfoProvider;
	/**
	 * Holds the fragment from the most recent RegistFragment call.
	 */
	public static VirtualControllerFragment Current;

	/* Long Press */
	final Handler mHandler = new Handler();
	/**
	 * Posted by a DOWN on the logo and run after two seconds unless a release cancels it.
	 */
	Runnable mLogoLongPressed  = new Runnable() { 
		public void run() { 
			if (debugInfoProvider == null) {
				return;
			}

			DebugDialog.create(mContext, debugInfoProvider);

		}   
	}; 

	/**
	 * Posted by a DOWN on the home button; it tells the receiver about the long press.
	 */
	Runnable mHomeLongPressed  = new Runnable() { 
		public void run() { 
			if (systemButtonDataReceiver == null) {
				return;
			}
			systemButtonDataReceiver.OnHomeLongPressed();
		}   
	};

	public void setGlassMode(int mode) {
	}

	/**
	 * The receiver and theme must be stored before the transaction because onCreateView reads
	 * themeStr. commit only schedules the add, so the view is built later, and mContext is set
	 * after commit while the fragment is not yet usable.
	 */
	public static VirtualControllerFragment RegistFragment(Activity activity,
														   ISystemButtonDataReceiver systemButtonDataReceiver,
														   String theme)
	{
		VirtualControllerFragment.systemButtonDataReceiver = systemButtonDataReceiver;
		themeStr = theme;
		FragmentManager fragmentManager = activity.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		VirtualControllerFragment touchPadFragment = new VirtualControllerFragment();

		// The content frame's own id is used as the container, so the pad is added over the
		// activity's existing content.
		View targetView = activity.findViewById(android.R.id.content);
		int containerID = targetView.getId();

		Log.i(TAG, "RegistFragment targetView="+targetView.toString());

		fragmentTransaction.add(containerID, touchPadFragment);
		fragmentTransaction.commit();
		touchPadFragment.mContext = activity;

		Current = touchPadFragment;

		return touchPadFragment;
	}

	/**
	 * Returns the live shared state, not a snapshot.
	 */
	public SystemButtonState GetSystemButtonState()
	{
		return	systemButtonState;
	}

	public void setDebugInfoProvider(IDebugInfoProvider dp) {
		debugInfoProvider = dp;
	}

	/**
	 * Returns false when the fragment is not attached. Otherwise the hide is committed
	 * asynchronously, as is the show in UnHide.
	 */
	public boolean Hide() {
		Activity activity = getActivity();
		if (activity != null) {
			FragmentManager fragmentManager = activity.getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.hide(this);
			fragmentTransaction.commit();
			return true;
		}
		return false;
	}

	public boolean UnHide() {
		Activity activity = getActivity();
		if (activity != null) {
			FragmentManager fragmentManager = activity.getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.show(this);
			fragmentTransaction.commit();
			return true;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Wrapping the activity in a ContextThemeWrapper applies the chosen theme to this
		// inflation only and leaves the activity's own theme as it is.
		View fragmentView = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), getThemeId(themeStr))).
				inflate(R.layout.common_touch_pad_layout, container, false);

		InitView(fragmentView);

		return fragmentView;
	}

	//add theme
	private static  String themeStr;
	/**
	 * Null and unrecognised names both fall back to the nebula style. Example: "kddi" returns
	 * Theme_KDDI, and "abc" returns Theme_Nebula.
	 */
	private int getThemeId(  String themeStr1) {
		if (themeStr1 == null) {
			Log.i(TAG, "[VirtualControllerFragment] theme is null...");
			themeStr1="nebula";
		}
		if (themeStr1.equals("nebula")) {
			return R.style.Theme_Nebula;
		}
		if (themeStr1.equals("kddi")) {
			return R.style.Theme_KDDI;
		}
		if (themeStr1.equals("dt")) {
			return R.style.Theme_DT;
		}
		return R.style.Theme_Nebula;
	}

	/**
	 * Applies the style to the activity theme with force set to true. Unknown names change
	 * nothing, and themeStr is not updated, so getThemeId keeps using the registered theme.
	 */
	public  void switchTheme(  String themeStr2) {
		if (themeStr2 == null) {
			Log.i(TAG, "[VirtualControllerFragment] theme is null...");
			themeStr2 = "nebula";
		}
		if (themeStr2.equals("nebula")) {
			getActivity().getTheme().applyStyle(R.style.Theme_Nebula, true);
		} else if (themeStr2.equals("kddi")) {
			getActivity().getTheme().applyStyle(R.style.Theme_KDDI, true);
		} else if (themeStr2.equals("dt")) {
			getActivity().getTheme().applyStyle(R.style.Theme_DT, true);
		}
	}

	/**
	 * The logo gets both listeners: the touch listener handles the long press and the click
	 * listener handles a tap.
	 */
	private void InitView(View targetView) {
		Log.i(TAG, "[VirtualControllerFragment] InitView begin.");
		homeButton = targetView.findViewById(R.id.ib_home);
		touchPanel = targetView.findViewById(R.id.iv_touch_pad);
		logoButton = targetView.findViewById(R.id.logo_layout);
		dropDown = targetView.findViewById(R.id.iv_arrow);
		homeButton.setOnTouchListener(onButtonTouchListener);
		touchPanel.setOnTouchListener(onButtonTouchListener);
		logoButton.setOnTouchListener(onButtonTouchListener);
		logoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Order: report the click first, then, only if the popup is enabled, read the
				// glasses type, notify OnShowTouchPad, and open the menu only for a non-negative
				// type.
				if (systemButtonDataReceiver != null) {
					systemButtonDataReceiver.OnLogoButtonClick();
					if (systemButtonDataReceiver.CheckPopupEnabled()) {
						int glassMode = systemButtonDataReceiver.GetGlassesType();
						systemButtonDataReceiver.OnShowTouchPad();
						if(glassMode >= 0)
							showMenuPopup(glassMode);
					}
				}
			}
		});
		Log.i(TAG, "[VirtualControllerFragment] InitView Complete.");
	}

	/**
	 * Callers may be on any thread, so the popup is changed on the UI thread. When the fragment is
	 * detached, getActivity returns null, and the resulting exception is caught and logged instead
	 * of thrown.
	 */
	public void OnRecordStart() {
		Log.i(TAG, "[VirtualControllerFragment] OnRecordStart.");
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popup != null && popup.isShowing()) {
						popup.setRecordState(true);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] OnRecordStart Error: " + ex.getMessage());
		}
	}

	public void OnRecordFinished() {
		Log.i(TAG, "[VirtualControllerFragment] OnRecordFinished.");
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popup != null && popup.isShowing()) {
						popup.setRecordState(false);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] OnRecordFinished Error: " + ex.getMessage());
		}
	}

	/**
	 * Only logs; no popup state depends on snapshots.
	 */
	public void OnSnapShotStart() {
		Log.i(TAG, "[VirtualControllerFragment] OnSnapShotStart.");
	}

	/**
	 * Acts only when disabling while the popup is showing, by dismissing it. Enabling does nothing
	 * here; the flag is read again through CheckPopupEnabled on the next logo click.
	 */
	public void SetPopupEnabled(boolean enabled) {
		Log.i(TAG, "[VirtualControllerFragment] SetPopupEnabled: " + enabled);
		if(popup != null && popup.isShowing() && !enabled) {
			try {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						popup.dismiss();
					}
				});
			}catch (Exception ex) {
				Log.e(TAG, "[VirtualControllerFragment] SetPopupEnabled Error: " + ex.getMessage());
			}
		}
	}

	/**
	 * Like the other Set*Enabled methods, this is dropped when the popup is closed. showMenuPopup
	 * restores the value from the receiver the next time the popup opens.
	 */
	public void SetTakeBackEnabled(boolean enabled) {
		Log.i(TAG, "[VirtualControllerFragment] SetTakeBackEnabled: " + enabled);
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(popup != null && popup.isShowing()) {
						popup.setTakeBackButtonEnabled(enabled);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] SetTakeBackEnabled Error: " + ex.getMessage());
		}
	}

	public void SetCalibrationEnabled(boolean enabled) {
		Log.i(TAG, "[VirtualControllerFragment] SetCalibrationEnabled: " + enabled);
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(popup != null && popup.isShowing()) {
						popup.setCalibrationButtonEnabled(enabled);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] SetCalibrationEnabled Error: " + ex.getMessage());
		}
	}

	public void SetCastScreenEnabled(boolean enabled) {
		Log.i(TAG, "[VirtualControllerFragment] SetCastScreenEnabled: " + enabled);
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popup != null && popup.isShowing()) {
						popup.setProjectionButtonEnabled(enabled);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] SetCastScreenEnabled Error: " + ex.getMessage());
		}
	}

	public void SetCaptureEnabled(boolean enabled) {
		Log.i(TAG, "[VirtualControllerFragment] SetCaptureEnabled: " + enabled);
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popup != null && popup.isShowing()) {
						popup.setCaptureButtonEnabled(enabled);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] SetCaptureEnabled Error: " + ex.getMessage());
		}
	}

	public void SetRecordEnabled(boolean enabled) {
		Log.i(TAG, "[VirtualControllerFragment] SetRecordEnabled: " + enabled);
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popup != null && popup.isShowing()) {
						popup.setRecordButtonEnabled(enabled);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] SetRecordEnabled Error: " + ex.getMessage());
		}
	}

	public void SetArScanEnabled(boolean enabled) {
		Log.i(TAG, "[VirtualControllerFragment] SetArScanEnabled: " + enabled);
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popup != null && popup.isShowing()) {
						popup.setArScanButtonEnabled(enabled);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] SetArScanEnabled Error: " + ex.getMessage());
		}
	}

	/**
	 * false maps to GONE, so the button is hidden and takes no space.
	 */
	public void SetArScanVisible(boolean visible) {
		Log.i(TAG, "[VirtualControllerFragment] SetArScanVisible: " + visible);
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popup != null && popup.isShowing()) {
						int visibilityType;
						if(visible) {
							visibilityType = View.VISIBLE;
						} else {
							visibilityType = View.GONE;
						}
						popup.setArScanButtonVisibility(visibilityType);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] SetArScanVisible Error: " + ex.getMessage());
		}
	}

	public void SetScanEnabled(boolean enabled) {
		Log.i(TAG, "[VirtualControllerFragment] SetScanEnabled: " + enabled);
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popup != null && popup.isShowing()) {
						popup.setScanButtonEnabled(enabled);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] SetScanEnabled Error: " + ex.getMessage());
		}
	}


	public void SetScanVisible(boolean visible) {
		Log.i(TAG, "[VirtualControllerFragment] SetScanVisible: " + visible);
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popup != null && popup.isShowing()) {
						int visibilityType;
						if(visible) {
							visibilityType = View.VISIBLE;
						} else {
							visibilityType = View.GONE;
						}
						popup.setScanButtonVisibility(visibilityType);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] SetScanVisible Error: " + ex.getMessage());
		}
	}

	/**
	 * Unlike most of its neighbours this logs nothing on success; only a failure is logged.
	 */
	public void Set0DOFEnabled(boolean enabled) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popup != null && popup.isShowing()) {
						popup.set0DofEnabled(enabled);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] Set0DOFEnabled Error: " + ex.getMessage());
		}
	}

	public void Set3DOFEnabled(boolean enabled) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popup != null && popup.isShowing()) {
						popup.set3DofEnabled(enabled);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] Set3DOFEnabled Error: " + ex.getMessage());
		}
	}

	public void Set6DOFEnabled(boolean enabled) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popup != null && popup.isShowing()) {
						popup.set6DofEnabled(enabled);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] Set6DOFEnabled Error: " + ex.getMessage());
		}
	}

	public void OnSnapShotFinished() {
		Log.i(TAG, "[VirtualControllerFragment] OnSnapShotFinished.");
	}

	/**
	 * mode is passed to setDofState unchanged, the same call showMenuPopup makes with
	 * GetTrackingMode.
	 */
	public void OnTrackingModeChanged(final int mode) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popup != null && popup.isShowing()) {
						popup.setDofState(mode);
					}
				}
			});
		}catch (Exception ex) {
			Log.e(TAG, "[VirtualControllerFragment] OnTrackingModeChanged Error: " + ex.getMessage());
		}
	}

	/**
	 * Created lazily by the first showMenuPopup call and reused afterwards; it stays null until
	 * the logo is first clicked with the popup enabled.
	 */
	private MenuPopup popup;
	private void showMenuPopup(int glassesMode) {
		if (popup == null) {
			popup = new MenuPopup(getActivity(), systemButtonDataReceiver);
			// On dismissal the arrow flips back and the logo is enabled again 200 ms later. If the
			// fragment has been detached by then, the logo stays disabled.
			popup.setDismissListener(new MenuPopup.DismissListener() {
				@Override
				public void onDismiss() {
					dropDown.setImageResource(R.drawable.arrow_down);
					if (getActivity() != null) {
						dropDown.postDelayed(new Runnable() {
							@Override
							public void run() {
								logoButton.setEnabled(true);
							}
						}, 200);
					}
				}
			});
		}
		// All popup state is pulled from the receiver each time it opens, because Set* calls made
		// while it was closed were ignored.
		if (!popup.isShowing()) {
			dropDown.setImageResource(R.drawable.arrow_up);
			popup.setGlassMode(glassesMode);

			if (systemButtonDataReceiver != null) {
				popup.set0DofEnabled(systemButtonDataReceiver.Check0DOFEnabled());
				popup.set3DofEnabled(systemButtonDataReceiver.Check3DOFEnabled());
				popup.set6DofEnabled(systemButtonDataReceiver.Check6DOFEnabled());
				popup.setDofState(systemButtonDataReceiver.GetTrackingMode());
				popup.setRecordState(systemButtonDataReceiver.CheckRecordState());
				popup.setCaptureButtonEnabled(systemButtonDataReceiver.CheckCaptureEnabled());
				popup.setRecordButtonEnabled(systemButtonDataReceiver.CheckRecordEnabled());
				popup.setCalibrationButtonEnabled(systemButtonDataReceiver.CheckCalibrationEnabled());
				popup.setProjectionButtonEnabled(systemButtonDataReceiver.CheckCastScreenEnabled());
				popup.setTakeBackButtonEnabled(systemButtonDataReceiver.CheckWindowBackEnabled());
			}

			popup.show(logoButton);
			// The logo stays disabled while the popup is up, so a tap cannot reopen it; the
			// dismiss listener enables it again.
			logoButton.setEnabled(false);
		}
	}
}
