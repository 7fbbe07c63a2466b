/*
 * Finds the first HDMI display among the system displays and reports its size and display type. An
 * HDMI display of exactly 3840×1080 is treated as the 3D screen. checkDisplayInfo does the scan,
 * and the other methods read its result.
 */
package ai.nreal.nebula.util.helper;

import ai.nreal.log.Log;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.beltetec.glassesdisplayplugevent.display.CheckDisplayResult;
import com.beltetec.glassesdisplayplugevent.display.DisplayModel;
import com.beltetec.logcontrol.LogControl;

public class DisplayHelper {
  private static final String TAG = DisplayHelper.class.getSimpleName();
  /**
   * 3D mode is detected only when both dimensions match exactly.
   */
  private static int  SCREEN_3D_WIDTH = 3840;
  private static int  SCREEN_3D_HEIGHT = 1080;

  public static boolean hasDisplay(Context context){
    CheckDisplayResult result = checkDisplayInfo(context);
    int width = result.getWidth();
    Log.e(TAG, "hasDisplay:displays  width= "+ width);
    // A positive width is taken to mean checkDisplayInfo found an HDMI display and filled in its
    // size.
    return width > 0;
  }

  public static boolean is3DScreen(Context context){
    return get3DDisplay(context) != null;
  }

  /**
   * Returns null for a null context, when no HDMI display is found, or for any other resolution;
   * for example, 1920×1080 gives null.
   */
  public static Display get3DDisplay(Context context){
    if (context == null){
      return null;
    }
    CheckDisplayResult result        = checkDisplayInfo(context);
    int                width         = result.getWidth();
    int                height        = result.getHeight();
    if (width == SCREEN_3D_WIDTH && height == SCREEN_3D_HEIGHT){
      return result.getHdmiDisplay();
    }
    return  null;
  }

  public static CheckDisplayResult checkDisplayInfo(Context context) {
    CheckDisplayResult res = new CheckDisplayResult();
    DisplayManager    displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    Display[] displays = displayManager.getDisplays();
    Display currentDisplay = null;
    DisplayModel model  = null;
    // The loop stops at the first display reported as HDMI, so with several only the first in
    // getDisplays order is used. model keeps that display's model for the steps below.
    for (Display display : displays) {
      model = new DisplayModel(display);
      if (model.isHdmi()) {
        currentDisplay = display;
        break;
      }
    }

    LogControl.d("current display=", currentDisplay);
    // With no HDMI display, the result goes back as constructed, with none of its fields set.
    if (currentDisplay == null) {
      return res;
    }
    res.setGlassesType(model.getNrealDisplay());
    res.setHdmiDisplay(currentDisplay);
    res.setWidth(model.getWidth());
    res.setHeight(model.getHeight());
    return res;
  }

}
