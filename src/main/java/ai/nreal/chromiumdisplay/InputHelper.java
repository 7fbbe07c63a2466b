/*
 * Builds synthetic single-pointer MotionEvents: finger touches from the touchscreen source and
 * scroll events from the mouse source. The same PointerProperties and PointerCoords are changed on
 * every call, and the down time of the last ACTION_DOWN carries into later events.
 */
package ai.nreal.chromiumdisplay;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

public class InputHelper {
    private long lastMouseDown;

    private final MotionEvent.PointerProperties[] pointerProperties =
            new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()};

    private final MotionEvent.PointerCoords[] pointerCoords =
            new MotionEvent.PointerCoords[]{new MotionEvent.PointerCoords()};

    private boolean isTouchDown;

    public InputHelper() {
        initPointer();
    }

    private void initPointer(){
        pointerProperties[0].id = 0;
        pointerProperties[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
        pointerCoords[0].orientation = 0;
        pointerCoords[0].pressure = 1;
        pointerCoords[0].size = 1;
    }

    private void setPointerCoords(float x, float y){
        pointerCoords[0].x = x;
        pointerCoords[0].y = y;
    }

    private void setScroll(float x, float y){
        pointerCoords[0].setAxisValue(MotionEvent.AXIS_HSCROLL,x);
        pointerCoords[0].setAxisValue(MotionEvent.AXIS_VSCROLL,y);
    }

    public MotionEvent genTouchEvent(int x,int y,int action){

        final long time = SystemClock.uptimeMillis();
        // Down time resets only on ACTION_DOWN, so MOVE and UP events share it as one gesture. For
        // example, a DOWN at 1000 and an UP at 1150 give the UP a downTime of 1000 and an
        // eventTime of 1150.
        if(action == MotionEvent.ACTION_DOWN){
            lastMouseDown = time;
        }

        setPointerCoords(x,y);

        // After the coords come metaState 0, buttonState 0, x and y precision 1, deviceId 1,
        // edgeFlags 0, the touchscreen source and flags 0.
        return MotionEvent.obtain(lastMouseDown, time, action, 1,
                pointerProperties, pointerCoords,
                0, 0, 1,
                1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    public MotionEvent genScrollEvent(int x,int y,float horizontalDistance, float verticalDistance){
        final long time = SystemClock.uptimeMillis();

        setPointerCoords(x,y);
        setScroll(horizontalDistance,verticalDistance);

        // Reuses the down time of the last touch, and the distances go in the HSCROLL and VSCROLL
        // axes.
        return MotionEvent.obtain(lastMouseDown, time, MotionEvent.ACTION_SCROLL, 1,
                pointerProperties, pointerCoords,
                0, 0, 1,
                1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }
}
