/*
 * Hosts an on-screen controller as a fragment that fills the activity's content area and turns
 * touches into calls on a shared receiver and a pollable button state. RegistFragment stores the
 * receiver and theme in static fields and commits the fragment. onCreateView later inflates a
 * themed layout, creates the UI handler and wires the controls in InitView. Touches on home, touch
 * panel and logo update the SystemButtonState that GetSystemButtonState hands out, while clicks
 * forward capture, record, back, cast and tracking-mode changes to the receiver. Record and
 * tracking-mode callbacks from outside are posted to the UI handler to update the visible
 * controls.
 */
package ai.nreal.extension.virtualcontroller;

import ai.nreal.extension.virtualcontroller.debug.DebugDialog;
import ai.nreal.extension.virtualcontroller.debug.IDebugInfoProvider;

import android.app.Activity;
import android.app.Fragment;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class VirtualControllerFragmentOld extends Fragment {

  private static final String TAG = "VirtualControllerFragment";
  /**
   * Static, so every instance shares the theme and receiver last passed to RegistFragment;
   * onCreateView reads themeStr only when the view is built.
   */
  private static String themeStr;
  private static ISystemButtonDataReceiver systemButtonDataReceiver;
  /**
   * Static even though it is set through the instance method setDebugInfoProvider; read only when
   * the logo long press fires.
   */
  private static IDebugInfoProvider debugInfoProvider;
  /**
   * One live state object per fragment, mutated in place by the touch listener and returned as is
   * by GetSystemButtonState.
   */
  private final SystemButtonState systemButtonState = new SystemButtonState();
  private final OnButtonTouchListener onButtonTouchListener = new OnButtonTouchListener();
  private Context mContext;
  /**
   * Points at the fragment most recently created by RegistFragment.
   */
  public static VirtualControllerFragmentOld Current;

  public static VirtualControllerFragmentOld RegistFragment(Activity context,
                                                            ISystemButtonDataReceiver buttonDataReceiver, String theme) {
    systemButtonDataReceiver = buttonDataReceiver;
    themeStr = theme;
    // ActivityのAndroid.R.id.contentという場所にFragmentをAttachさせます
    FragmentTransaction ft = context.getFragmentManager().beginTransaction();
    VirtualControllerFragmentOld fragment = new VirtualControllerFragmentOld();
    // replace removes whatever fragment currently sits in the content container, including an
    // earlier instance of this class.
    ft.replace(android.R.id.content, fragment);
    // commit only schedules the transaction, so onCreateView runs later and already sees mContext
    // and Current set on the following lines.
    ft.commit();
    fragment.mContext = context;
    Current = fragment;
    return fragment;
  }

  /**
   * Returns the same instance the touch listener keeps writing, so callers see later updates
   * without calling again.
   */
  public SystemButtonState GetSystemButtonState() {
    return this.systemButtonState;
  }

  public void setDebugInfoProvider(IDebugInfoProvider provider) {
    debugInfoProvider = provider;
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // context themeを使いたい場合は以下のようにインフレーターを生成してください
    LayoutInflater newInflater = inflater.cloneInContext(
        new ContextThemeWrapper(getActivity(), getThemeId(themeStr)));
    View fragment = newInflater.inflate(R.layout.common_virtualcontroller_fragment, container, false);

    // uiHandler is created only here, so OnRecordStart, OnRecordFinished and OnTrackingModeChanged
    // rely on the view having been created first.
    uiHandler = new Handler();
    InitView(fragment);

    return fragment;
  }

  /**
   * Maps a theme name to a style id; null and unknown names both fall back to Theme_Nebula, e.g.
   * "dt" gives Theme_DT and "abc" gives Theme_Nebula.
   */
  private int getThemeId(String theme){
    if (theme == null) {
      Log.i(TAG, "[VirtualControllerFragment] theme is null...");
      theme = "nebula";
    }

    if (theme.equals("nebula")) {
      return R.style.Theme_Nebula;
    } else if (theme.equals("kddi")) {
      return R.style.Theme_KDDI;
    } else if (theme.equals("dt")) {
      return R.style.Theme_DT;
    }
    return R.style.Theme_Nebula;
  }

  /**
   * Applies the style to the activity's own theme with force set, overwriting attributes it
   * already defines; unlike getThemeId, an unknown name leaves the theme untouched, while null is
   * treated as "nebula".
   */
  public void switchTheme(String theme) {
    if (theme == null) {
      Log.i(TAG, "[VirtualControllerFragment] theme is null...");
      theme = "nebula";
    }

    if (theme.equals("nebula")) {
      getActivity().getTheme().applyStyle(R.style.Theme_Nebula, true);
    } else if (theme.equals("kddi")) {
      getActivity().getTheme().applyStyle(R.style.Theme_KDDI, true);
    } else if (theme.equals("dt")) {
      getActivity().getTheme().applyStyle(R.style.Theme_DT, true);
    }
  }

  private Button touchPanel;
  private Button homeButton;
  private ImageView logoButton;
  private Button backButton;
  private Button castButton;
  private Button captureButton;
  private Button recordButton;
  private Button stopRecordButton;
  private RadioButton trackingMode0DOF;
  private RadioButton trackingMode3DOF;
  private RadioButton trackingMode6DOF;
  private RadioGroup trackingModeGroup;
  /**
   * Tracks whether the drop-down sections are open; starts false to match the GONE visibility
   * InitView sets at its end.
   */
  private boolean showExtend = false;

  private Handler uiHandler;
  private int click_times = 0;
  private void InitView(View layout) {
    Log.i(TAG, "[VirtualControllerFragment] InitView begin.");

    homeButton = layout.findViewById(R.id.homeButton);
    touchPanel = layout.findViewById(R.id.touchPanel);
    logoButton = layout.findViewById(R.id.logo_icon);
    captureButton = layout.findViewById(R.id.buttonCapture);
    recordButton = layout.findViewById(R.id.buttonRecord);
    backButton = layout.findViewById(R.id.buttonBack);
    castButton = layout.findViewById(R.id.buttonCast);
    stopRecordButton = layout.findViewById(R.id.buttonStopRecord);
    trackingMode0DOF = layout.findViewById(R.id.radioButton_0DOF);
    trackingMode3DOF = layout.findViewById(R.id.radioButton_3DOF);
    trackingMode6DOF =  layout.findViewById(R.id.radioButton_6DOF);
    trackingModeGroup = layout.findViewById(R.id.trackingModeGroup);
    Button dropDownButton = layout.findViewById(R.id.dropDown);
    final View ExtendButtonsContainer = layout.findViewById(R.id.ExtendButtons);
    final View TrackingModeButtonsContainer = layout.findViewById(R.id.TrackingModeButtons);

    // Only these three views report held state and position; the other buttons act through click
    // listeners alone.
    homeButton.setOnTouchListener(this.onButtonTouchListener);
    touchPanel.setOnTouchListener(this.onButtonTouchListener);
    logoButton.setOnTouchListener(this.onButtonTouchListener);

    // The initial check is made before the change listener is registered below, so startup does
    // not echo the mode back through ChangeTrackingMode; a mode outside 0 to 2 leaves the group as
    // inflated.
    if (systemButtonDataReceiver != null) {
      //Update UI when initialize
      int tracking_mode = systemButtonDataReceiver.GetTrackingMode();
      switch (tracking_mode) {
          case 0:
              trackingModeGroup.check(R.id.radioButton_0DOF);
              break;
          case 1:
              trackingModeGroup.check(R.id.radioButton_3DOF);
              break;
          case 2:
              trackingModeGroup.check(R.id.radioButton_6DOF);
              break;
      }
      Log.i(TAG, "[VirtualControllerFragment] initialize check: " + tracking_mode);
    }

    // Each click handler checks the receiver for null, so with none registered these buttons do
    // nothing.
    logoButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Log.w(TAG, "onClick logoButton");
        if (systemButtonDataReceiver != null) {
          systemButtonDataReceiver.OnLogoButtonClick();
        }
      }
    });

    captureButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (systemButtonDataReceiver != null) {
          systemButtonDataReceiver.OnClickCapture();
        }
      }
    });
    recordButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (systemButtonDataReceiver != null) {
          systemButtonDataReceiver.OnClickRecord();
        }
      }
    });
    stopRecordButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (systemButtonDataReceiver != null) {
          systemButtonDataReceiver.OnClickStopRecord();
        }
      }
    });
    backButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (systemButtonDataReceiver != null) {
          systemButtonDataReceiver.OnClickFindWindowBack();
        }
      }
    });
    castButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (systemButtonDataReceiver != null) {
          systemButtonDataReceiver.OnClickCastScreen();
        }
      }
    });

    // Each press flips showExtend and shows or hides both containers together, swapping the arrow
    // to show which way the next press goes.
    dropDownButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showExtend = !showExtend;
        if (showExtend) {
            ExtendButtonsContainer.setVisibility(View.VISIBLE);
            TrackingModeButtonsContainer.setVisibility(View.VISIBLE);
            dropDownButton.setBackgroundResource(R.drawable.arrow_up);
        } else {
            ExtendButtonsContainer.setVisibility(View.GONE);
            TrackingModeButtonsContainer.setVisibility(View.GONE);
            dropDownButton.setBackgroundResource(R.drawable.arrow_down);
        }
      }
    });

    // Maps radio ids to mode numbers 0, 1 and 2, the same numbering used for GetTrackingMode and
    // OnTrackingModeChanged.
    trackingModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
          Log.i(TAG, "[VirtualControllerFragment] onCheckedChanged: " + checkedId);
          if (systemButtonDataReceiver != null) {
            if (checkedId == R.id.radioButton_0DOF) {
              systemButtonDataReceiver.ChangeTrackingMode(0);
            } else if (checkedId == R.id.radioButton_3DOF) {
              systemButtonDataReceiver.ChangeTrackingMode(1);
            } else if (checkedId == R.id.radioButton_6DOF) {
              systemButtonDataReceiver.ChangeTrackingMode(2);
            }
          }
      }
    });

    // Hidden after all wiring, so the extended controls start collapsed and the stop button stays
    // out of sight until OnRecordStart.
    ExtendButtonsContainer.setVisibility(View.GONE);
    TrackingModeButtonsContainer.setVisibility(View.GONE);
    stopRecordButton.setVisibility(View.GONE);

    Log.i(TAG, "[VirtualControllerFragment] InitView Complete.");
  }

  /**
   * Posts to uiHandler so it can be called from any thread; while recording, stop is the only one
   * of these five buttons left visible.
   */
  public void OnRecordStart() {
    this.uiHandler.post(new Runnable() {
      public void run() {
        captureButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        castButton.setVisibility(View.GONE);
        stopRecordButton.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Reverses OnRecordStart, restoring the four action buttons and hiding stop.
   */
  public void OnRecordFinished() {
    this.uiHandler.post(new Runnable() {
      public void run() {
        captureButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        castButton.setVisibility(View.VISIBLE);
        stopRecordButton.setVisibility(View.GONE);
      }
    });
  }

  public void OnSnapShotStart() {}

  public void OnSnapShotFinished() {}

  /**
   * Posted to the UI thread; when mode selects a different button, the check fires the listener
   * set in InitView, which calls ChangeTrackingMode with the same mode. Values other than 0, 1 and
   * 2 change nothing.
   */
  public void OnTrackingModeChanged(final int mode) {
    this.uiHandler.post(new Runnable() {
      public void run() {
        switch (mode) {
            case 0:
                trackingModeGroup.check(R.id.radioButton_0DOF);
                break;
            case 1:
                trackingModeGroup.check(R.id.radioButton_3DOF);
                break;
            case 2:
                trackingModeGroup.check(R.id.radioButton_6DOF);
                break;
        }
      }
    });
  }

   /**
    * Created when the fragment object is constructed and bound to that thread's looper; it
    * schedules only mLongPressed.
    */
   final Handler mHandler = new Handler();
   // Opens the debug dialog after a long press on the logo
   Runnable mLongPressed = new Runnable() {
       public void run() {
         // Reads the static provider once so the null check and the call use the same value;
         // mContext is the activity given to RegistFragment.
         IDebugInfoProvider provider = debugInfoProvider;
         if (provider != null ) {
           DebugDialog.create(mContext,  provider);
         }
       }
   };

  /**
   * Shared by home, touch panel and logo; writes into systemButtonState and arms or cancels the
   * long-press timer. buttons[2] marks home held and buttons[1] the touch panel held.
   */
  private class OnButtonTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // On press, home sets only buttons[2] and zeroes the position, while the touch panel sets
      // buttons[1] and records where the finger landed.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        if (v.equals(VirtualControllerFragmentOld.this.homeButton)) {
          VirtualControllerFragmentOld.this.systemButtonState.buttons[0] = false;
          VirtualControllerFragmentOld.this.systemButtonState.buttons[1] = false;
          VirtualControllerFragmentOld.this.systemButtonState.buttons[2] = true;
          VirtualControllerFragmentOld.this.systemButtonState.touch_x = 0;
          VirtualControllerFragmentOld.this.systemButtonState.touch_y = 0;
        }
        if (v.equals(VirtualControllerFragmentOld.this.touchPanel)) {
          VirtualControllerFragmentOld.this.systemButtonState.buttons[0] = false;
          VirtualControllerFragmentOld.this.systemButtonState.buttons[1] = true;
          VirtualControllerFragmentOld.this.systemButtonState.buttons[2] = false;
          // Maps x from 0..width to -1..1 and y from 0..height to 1..-1, so up is positive; e.g. x
          // 300 in width 400 gives 0.5 and y 150 in height 200 gives -0.5.
          VirtualControllerFragmentOld.this.systemButtonState.touch_x = event.getX() / v.getWidth() * 2 - 1;
          VirtualControllerFragmentOld.this.systemButtonState.touch_y = 1 - event.getY() / v.getHeight() * 2;
        }
        if (v.equals(VirtualControllerFragmentOld.this.logoButton)) {
            // Clearing a pending run first keeps repeated presses from queueing more than one
            // dialog; the logo must stay pressed 2000 ms, since ACTION_UP or ACTION_CANCEL removes
            // the callback.
            VirtualControllerFragmentOld.this.mHandler.removeCallbacks(mLongPressed);
            VirtualControllerFragmentOld.this.mHandler.postDelayed(mLongPressed, 2000);
        }
      } else if (event.getAction() == MotionEvent.ACTION_UP
          || event.getAction() == MotionEvent.ACTION_CANCEL) {
        // Release or cancel clears all three flags; the touch panel keeps its last position while
        // other views reset to 0, and any pending long press is dropped.
        VirtualControllerFragmentOld.this.systemButtonState.buttons[0] = false;
        VirtualControllerFragmentOld.this.systemButtonState.buttons[1] = false;
        VirtualControllerFragmentOld.this.systemButtonState.buttons[2] = false;
        if (v.equals(VirtualControllerFragmentOld.this.touchPanel)) {
          VirtualControllerFragmentOld.this.systemButtonState.touch_x = event.getX() / v.getWidth() * 2 - 1;
          VirtualControllerFragmentOld.this.systemButtonState.touch_y = 1 - event.getY() / v.getHeight() * 2;
        } else {
          VirtualControllerFragmentOld.this.systemButtonState.touch_x = 0;
          VirtualControllerFragmentOld.this.systemButtonState.touch_y = 0;
        }

        VirtualControllerFragmentOld.this.mHandler.removeCallbacks(mLongPressed);
      } else if (event.getAction() == MotionEvent.ACTION_MOVE){
        // Dragging updates the position only on the touch panel; a move on home or the logo forces
        // it to 0.
        if (v.equals(VirtualControllerFragmentOld.this.touchPanel)) {
          VirtualControllerFragmentOld.this.systemButtonState.touch_x = event.getX() / v.getWidth() * 2 - 1;
          VirtualControllerFragmentOld.this.systemButtonState.touch_y = 1 - event.getY() / v.getHeight() * 2;
        }else {
          VirtualControllerFragmentOld.this.systemButtonState.touch_x = 0;
          VirtualControllerFragmentOld.this.systemButtonState.touch_y = 0;
        }
      }

      // Clamps both axes to -1..1, since a finger dragged past the view's edge reports coordinates
      // outside it; e.g. x -40 in width 400 gives -1.2, stored as -1.
      if (VirtualControllerFragmentOld.this.systemButtonState.touch_x < -1) {
        VirtualControllerFragmentOld.this.systemButtonState.touch_x = -1;
      }

      if (VirtualControllerFragmentOld.this.systemButtonState.touch_x > 1) {
        VirtualControllerFragmentOld.this.systemButtonState.touch_x = 1;
      }

      if (VirtualControllerFragmentOld.this.systemButtonState.touch_y < -1) {
        VirtualControllerFragmentOld.this.systemButtonState.touch_y = -1;
      }

      if (VirtualControllerFragmentOld.this.systemButtonState.touch_y > 1) {
        VirtualControllerFragmentOld.this.systemButtonState.touch_y = 1;
      }

      // Returning false leaves the event unconsumed, so the view's own pressed state and click
      // handling, such as the logo's click listener, still run.
      return false;
    }
  }
}
