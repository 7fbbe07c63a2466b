/*
 * Builds synthetic single-pointer `MotionEvent`s with a mouse source for touch actions and
 * scrolling. It reuses one pointer-properties array and one pointer-coords array on every call, so
 * each call overwrites the values the previous call set. `lastMouseDown` links the events of a
 * gesture through a shared down time.
 */
package ai.nreal.webframe;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

public class InputHelper {

    /**
     * This value is 0 until the first `ACTION_DOWN`; after that, move, up and scroll events all
     * use it as their `downTime`.
     */
    private long lastMouseDown;
    private final MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[] {
            new MotionEvent.PointerCoords()
    };
    private final MotionEvent.PointerProperties[] pointerProperties =
            new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()};
    private boolean isTouchDown;
    public InputHelper() {
        initPointer();
    }

    /**
     * These pointer values are set once; later calls change only x, y and the scroll axes.
     */
    private void initPointer(){
        pointerProperties[0].id = 0;
        pointerProperties[0].toolType = 1;
        pointerCoords[0].orientation = 0.0f;
        pointerCoords[0].pressure = 1.0f;
        pointerCoords[0].size = 1.0f;
    }

    private void setPointerCoords(float x, float y) {
        pointerCoords[0].x = x;
        pointerCoords[0].y = y;
    }

    private void setScroll(float scrollX, float scrollY) {
        pointerCoords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, scrollX);
        pointerCoords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, scrollY);
    }

    /**
     * Only `ACTION_DOWN` refreshes `lastMouseDown`. For example, a down at 1000 ms and an up at
     * 1120 ms give an up event with `downTime` 1000 and `eventTime` 1120.
     */
    public MotionEvent genTouchEvent(int x, int y, int action) {
        long time = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            lastMouseDown = time;
        }
        setPointerCoords(x, y);
        return MotionEvent.obtain(lastMouseDown, time, action,
                1, pointerProperties, pointerCoords,
                0, 0, 1.0f, 1.0f, 0, 0,
                InputDevice.SOURCE_MOUSE, 0);
    }

    /**
     * Scroll offsets go into the `HSCROLL` and `VSCROLL` axes of the reused coords, and the event
     * keeps the last down time.
     */
    public MotionEvent genScrollEvent(int x, int y, float dx, float dy) {
        long time = SystemClock.uptimeMillis();
        setPointerCoords(x, y);
        setScroll(dx, dy);
        return MotionEvent.obtain(lastMouseDown, time,
                MotionEvent.ACTION_SCROLL,
                1, pointerProperties, pointerCoords,
                0, 0, 1.0f, 1.0f, 0, 0,
                InputDevice.SOURCE_MOUSE, 0);
    }
}
