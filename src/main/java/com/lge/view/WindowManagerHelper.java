/*
 * Static helpers that reach the window manager service in two ways. The IWindowManagerEx binder,
 * looked up by service name, handles system bar state, UI visibility, forced landscape IME and
 * vsync phase offsets. The process-wide WindowManagerGlobal handles adding, removing and relaying
 * out views. No state is kept between calls, and each method fetches its service anew. The two
 * groups fail differently: the int getters log and return 0, while the IME and vsync methods turn
 * any exception into a RuntimeException.
 */
package com.lge.view;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

public class WindowManagerHelper {

    private static final String TAG = "WindowManagerHelper";

    public static final String WIN_INFO_WIN_NUM          = "WIN_NUM";
    public static final String WIN_INFO_TITLE            = "TITLE";
    public static final String WIN_INFO_PACKAGE          = "PACKAGE";
    public static final String WIN_INFO_FRAME_SIZE       = "FRAME_SIZE";
    public static final String WIN_INFO_SHOWN_FRAME_SIZE = "SHOWN_FRAME_SIZE";
    public static final String WIN_INFO_SURFACE_HANDLE   = "SURFACE_HANDLE";
    public static final String WIN_INFO_SURFACE_LAYER    = "SURFACE_LAYER";
    public static final String WIN_INFO_IS_VISIBLE       = "IS_VISIBLE";
    public static final String WIN_INFO_IS_WIN_VISIBLE   = "IS_WIN_VISIBLE";
    public static final String WIN_INFO_IS_FOCUSED       = "IS_FOCUSED";
    public static final String WIN_INFO_IS_SECURED       = "IS_SECURED";

   /**
    * @return int
    * @hide
    */
    public static int getSystemBarShownState(int systemUiVisibilityValue) {
        // Looks up the window service binder and wraps it as IWindowManagerEx. If the lookup
        // throws NullPointerException, it is logged and the null proxy then skips the remote call.
        IWindowManagerEx wmsEx = null;
        try {
            wmsEx = IWindowManagerEx.Stub.asInterface(ServiceManager.getService("window"));
        } catch (NullPointerException e) {
            Log.e(TAG, "IWindowManagerEx is null now.");
        }
        if (wmsEx != null) {
            try {
                return wmsEx.getSystemBarShownStatebyId(systemUiVisibilityValue);
            } catch (RemoteException e) {
                Log.e(TAG, "Session or binder is not available now.");
            }
        }
        // 0 comes back both when the service is missing and when the remote call fails, so a
        // caller cannot tell a failure from a real state of 0.
        return 0;
    }

    /**
     * @return int
     * @hide
     */
     public static int getSystemBarShownState() {
         // Same lookup and fallback to 0 as the overload above, but the service picks the state
         // itself, with no visibility value passed in.
         IWindowManagerEx wmsEx = null;
         try {
             wmsEx = IWindowManagerEx.Stub.asInterface(ServiceManager.getService("window"));
         } catch (NullPointerException e) {
             Log.e(TAG, "IWindowManagerEx is null now.");
         }
         if (wmsEx != null) {
             try {
                 return wmsEx.getSystemBarShownState();
             } catch (RemoteException e) {
                 Log.e(TAG, "Session or binder is not available now.");
             }
         }
         return 0;
     }

     /**
     * @hide
      * @return int
      */
     public static int getLGSystemUiVisibility() {
         // Same lookup, binder error handling and 0 fallback as the system bar getters; only the
         // remote method differs.
         IWindowManagerEx wmsEx = null;
         try {
             wmsEx = IWindowManagerEx.Stub.asInterface(ServiceManager.getService("window"));
         } catch (NullPointerException e) {
             Log.e(TAG, "IWindowManagerEx is null now.");
         }
         if (wmsEx != null) {
             try {
                 return wmsEx.getLGSystemUiVisibility();
             } catch (RemoteException e) {
                 Log.e(TAG, "Session or binder is not available now.");
             }
         }
         return 0;
     }

    /**
     * @hide
     */
    public static void addView(View view, WindowManager.LayoutParams newWindowLayoutParam, Display display, Window window) {
        // Goes through the process-wide WindowManagerGlobal rather than a Context-bound
        // WindowManager, so the caller supplies the display and parent window itself.
        WindowManagerGlobal wmGlobal = WindowManagerGlobal.getInstance();
         if (wmGlobal != null) {
             // The user id is taken from the view's own Context, so the view must already have one
             // when it is added.
             wmGlobal.addView(view, newWindowLayoutParam, display, window, view.getContext().getUserId());
         }
    }

    /**
     * @hide
     */
    public static void removeView(View view, boolean immediate) {
        WindowManagerGlobal wmGlobal = WindowManagerGlobal.getInstance();
         if (wmGlobal != null) {
             // The view must be one added through WindowManagerGlobal, as by addView above;
             // otherwise WindowManagerGlobal rejects it with IllegalArgumentException.
             wmGlobal.removeView(view, immediate);
         }
    }

    /**
     * @hide
     */
     public static void updateViewLayout(View view, ViewGroup.LayoutParams params) {
         WindowManagerGlobal wmGlobal = WindowManagerGlobal.getInstance();
          if (wmGlobal != null) {
              // Although the parameter is typed as ViewGroup.LayoutParams, WindowManagerGlobal
              // throws IllegalArgumentException unless it is a WindowManager.LayoutParams.
              wmGlobal.updateViewLayout(view, params);
          }
     }


    /**
     * This is to check whether the landscape mode on software keyboard is activated
     * 
     * @return Returns whether the landscape mode on software keyboard is activated
     * @hide
     */
    public static boolean getForceLandscapeIME() {
        try {
            // Unlike the int getters, there is no null check. If the service is absent, the
            // resulting NullPointerException is caught below and rethrown.
            boolean isForced = IWindowManagerEx.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE))
                                          .getForceLandscapeIME();
            Log.i(TAG, "[EXTENDED IME] call getForceLandscapeIME : " + isForced);
            return isForced;
        } catch (Exception e) {
            // Any failure, remote or lookup, becomes an unchecked RuntimeException carrying the
            // cause, so callers get an exception rather than a default value.
            throw new RuntimeException(e);
        }
    }

    /**
     * This is to provide software keyboard in landscape mode at the portrait orientation on the landscape mode device
     * 
     * @param IsForced Set force landscape mode on software keyboard
     * @hide
     */
    public static void setForceLandscapeIME(boolean IsForced) {
        try {
            // The log entry is written before the remote call, so it appears even when the call
            // then fails.
            Log.i(TAG, "[EXTENDED IME] call setForceLandscapeIME : " + IsForced);
            IWindowManagerEx.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE))
                                             .setForceLandscapeIME(IsForced);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @hide
     */
    public static void setVsyncPhaseOffset(long sf, long arg1, long arg2) {
        // The three offsets are forwarded unchanged in one remote call, and any failure is wrapped
        // as a RuntimeException.
        try {
            IWindowManagerEx.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE))
                                             .setVsyncPhaseOffset(sf, arg1, arg2);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @hide
     */
    public static void setVsyncPhaseoffsetDefault() {
        try {
            // Asks the service to restore its default phase offsets, with the same exception
            // wrapping as setVsyncPhaseOffset.
            IWindowManagerEx.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE)).setVsyncPhaseoffsetDefault();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**@hide**/
    public static void doWindowMove(View view, float rawX, float rawY, float offsetX, float offsetY) {
    }

    /**@hide**/
    public static void finishWindowMove(View view) {
    }

    /**@hide**/
    public static void prepareWindowMove(View view) {
    }
}
