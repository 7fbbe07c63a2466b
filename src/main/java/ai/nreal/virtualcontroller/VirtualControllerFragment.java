/*
 * Hosts an on-screen virtual controller inside an activity and turns touches on its app button,
 * home button, touch panel and logo into one shared `SystemButtonState`. Every touch event updates
 * that state and then hands the same object to a static receiver. Holding the logo for 2000 ms
 * opens a debug dialog built from a static debug info provider. `RegistFragment` has to be used to
 * create the fragment, because it sets the context and the receiver that the listener and the
 * long-press runnable rely on.
 */
package ai.nreal.virtualcontroller;

import ai.nreal.extension.virtualcontroller.ISystemButtonDataReceiver;
import ai.nreal.extension.virtualcontroller.SystemButtonState;
import ai.nreal.extension.virtualcontroller.debug.DebugDialog;
import ai.nreal.extension.virtualcontroller.debug.IDebugInfoProvider;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class VirtualControllerFragment extends Fragment {
    private static final String TAG = "VirtualControllerFragment";
    
    /**
     * One state object is mutated in place for the whole fragment life, so the receiver and any
     * `GetSystemButtonState` caller always see the same live instance.
     */
    private final SystemButtonState systemButtonState = new SystemButtonState();
    private Button appButton;
    private Button touchPanel;
    private Button homeButton;
    private ImageView logoButton;

    private final OnButtonTouchListener onButtonTouchListener = new OnButtonTouchListener();

    /**
     * Static, so it is shared by every instance; each `RegistFragment` call replaces the receiver
     * for all of them.
     */
    private static ISystemButtonDataReceiver systemButtonDataReceiver;

    /**
     * Also static: calling `setDebugInfoProvider` on any instance changes the provider used by
     * every instance's long press.
     */
    private static IDebugInfoProvider debugInfoProvider;
    /**
     * Only `RegistFragment` sets this; a fragment created another way keeps it null when the
     * long-press dialog is built.
     */
    private Context mContext;

    /**
     * `commit` only schedules the add, so `onCreateView` runs later; the context and receiver are
     * set before that happens. `targetView.toString()` throws if the activity has no content view
     * yet.
     */
    public static VirtualControllerFragment RegistFragment(Activity activity, ISystemButtonDataReceiver systemButtonDataReceiver2) {
        FragmentTransaction fragmentTransation = activity.getFragmentManager().beginTransaction();
        VirtualControllerFragment fragment = new VirtualControllerFragment();
        View targetView = activity.findViewById(android.R.id.content);
        Log.i(TAG, "RegistFragment targetView=" + targetView.toString());
        fragmentTransation.add(targetView.getId(), fragment);
        fragmentTransation.commit();
        fragment.mContext = activity;
        systemButtonDataReceiver = systemButtonDataReceiver2;
        return fragment;
    }
    public SystemButtonState GetSystemButtonState() {
        return systemButtonState;
    }

    public void setDebugInfoProvider(IDebugInfoProvider provider) {
        debugInfoProvider = provider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.virtualcontroller_fragment, container, false);
        InitView(view);
        return view;
    }
    
    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
    }
    /**
     * `commitAllowingStateLoss` lets removal go through even after the activity has saved its
     * state, where a plain commit would throw.
     */
    public void destroy() {
        Log.i(TAG, "destroy");
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    /**
     * Logs the view tree depth-first, indenting two spaces per level; for example `layerIndex` 2
     * gives a four-space prefix, and its children are printed at 3.
     */
    void PrintView(View view, int layerIndex) {
        if(view == null)
            return;

        String prefix = "";
        int layer = layerIndex;
        while(layer-- > 0) {
            prefix += "  ";
        }
        
        if(view instanceof ViewGroup) {
            ViewGroup viewGroupTest = (ViewGroup)view;
            Log.i(TAG, prefix + "layer:" + layerIndex
                    + ", child:" + viewGroupTest.getChildCount()
                    + ", PrintView:" + view.toString());
            for(int i = 0; i < viewGroupTest.getChildCount(); ++i) {
                PrintView(viewGroupTest.getChildAt(i), layerIndex + 1);
            }
        }
        else {
            Log.i(TAG, prefix + "layer:" + layerIndex + ", child:0"
                    + ", PrintView:" + view.toString());
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }


    /**
     * The casts throw if the layout's views under these ids are not `Button` or `ImageView`. All
     * four views share one listener, which tells them apart by identity.
     */
    private void InitView(View view) {
          appButton = (Button) view.findViewById(R.id.appButton);
          touchPanel = (Button) view.findViewById(R.id.touchPanel);
          homeButton = (Button) view.findViewById(R.id.homeButton);
          logoButton = (ImageView) view.findViewById(R.id.logoRegion);
        
          appButton.setOnTouchListener(onButtonTouchListener);
          touchPanel.setOnTouchListener(onButtonTouchListener);
          homeButton.setOnTouchListener(onButtonTouchListener);
          logoButton.setOnTouchListener(onButtonTouchListener);

    }
    /**
     * The handler is bound to the thread that constructs the fragment, so `mLongPressed` runs on
     * that thread.
     */
    final Handler mHandler = new Handler();
    // Shows the debug dialog after the logo has been held long enough
    Runnable mLongPressed = new Runnable() {
        public void run() {
            if (debugInfoProvider != null) {
                DebugDialog.create(mContext, debugInfoProvider);

            }
        }
    };
    /**
     * Each event rewrites the shared state and then notifies the receiver. Returning true consumes
     * every event, so the buttons get no default click handling.
     */
    private class OnButtonTouchListener implements View.OnTouchListener{
         @Override
         public boolean onTouch(View view, MotionEvent motionEvent) {
            // On press, exactly one of the three button flags is set, which makes the buttons
            // mutually exclusive.
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                if(view.equals(appButton)){
                    systemButtonState.buttons[0] = true;
                    systemButtonState.buttons[1] = false;
                    systemButtonState.buttons[2] = false;
                    systemButtonState.touch_x = 0;
                    systemButtonState.touch_y = 0;
                }
                if(view.equals(touchPanel)){
                    systemButtonState.buttons[0] = false;
                    systemButtonState.buttons[1] = true;
                    systemButtonState.buttons[2] = false;
                    // Map the touch position to [-1, 1], y pointing up
                    systemButtonState.touch_x = motionEvent.getX() / view.getWidth() * 2.0f - 1.0f;
                    // For example, a touch at (0, 0) on a 200×100 panel gives x = −1 and y = 1,
                    // the top-left corner.
                    systemButtonState.touch_y = 1.0f - motionEvent.getY() / view.getHeight() * 2.0f;
                }
                if(view.equals(homeButton)){
                    systemButtonState.buttons[0] = false;
                    systemButtonState.buttons[1] = false;
                    systemButtonState.buttons[2] = true;
                    systemButtonState.touch_x = 0;
                    systemButtonState.touch_y = 0;
                }   
                // Restarts the 2000 ms timer. The dialog opens only if no ACTION_UP or
                // ACTION_CANCEL cancels it first.
                if(view.equals(logoButton)) {
                   mHandler.removeCallbacks(mLongPressed);
                   mHandler.postDelayed(mLongPressed, 2000);
                }
            }else if(motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                // Release clears every flag, but the touch panel then reports where the finger
                // lifted instead of zero.
                systemButtonState.buttons[0] = false;
                systemButtonState.buttons[1] = false;
                systemButtonState.buttons[2] = false;
                systemButtonState.touch_x = 0;
                systemButtonState.touch_y = 0;
                if(view.equals(touchPanel)){
                    systemButtonState.touch_x = motionEvent.getX() / view.getWidth() * 2.0f - 1.0f;
                    systemButtonState.touch_y = 1.0f - motionEvent.getY() / view.getHeight() * 2.0f;
                }
                // Because the listener is shared, a release on any of the four views cancels a
                // pending logo long press.
                mHandler.removeCallbacks(mLongPressed);
                
            } else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // Moves only track position on the panel; moves on other views zero the
                // coordinates but keep the button flags.
                if (view.equals(touchPanel)) {
                    systemButtonState.touch_x = motionEvent.getX() / view.getWidth() * 2.0f - 1.0f;
                    systemButtonState.touch_y = 1.0f - motionEvent.getY() / view.getHeight() * 2.0f;
                } else {
                    systemButtonState.touch_x = 0;
                    systemButtonState.touch_y = 0;
                }
            }

            // `getX`/`getY` can fall outside the view while a finger slides past an edge; for
            // example x = 250 on a 200-wide panel maps to 1.5, which is clamped to 1.
            if(systemButtonState.touch_x < -1)
                systemButtonState.touch_x = -1;
            if (systemButtonState.touch_x > 1)
                systemButtonState.touch_x = 1;
            if (systemButtonState.touch_y < -1)
                systemButtonState.touch_y = -1;
            if (systemButtonState.touch_y > 1)
                systemButtonState.touch_y = 1;

            // The receiver is notified for every action, including ones not handled above, in
            // which case the state is unchanged.
            if(systemButtonDataReceiver != null){
                systemButtonDataReceiver.OnUpdate(systemButtonState);
            }

            return true;
        }
    }
}
