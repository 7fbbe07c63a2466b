/*
 * Tracks one package's virtual displays, keyed by component name, and applies buffer updates,
 * refreshes, on/off state and release across them. The first display added becomes the main
 * display, which getMainDisplayId and isAppOn report on. Removing a display releases it, and the
 * main marker clears only when none remain.
 */
package ai.nreal.nebula.service;

import ai.nreal.nebula.display.DisplayProxy;

import android.content.ComponentName;
import android.hardware.HardwareBuffer;
import android.util.Log;

import java.util.HashMap;

public class AppProxy {

    private final static String TAG = "AppProxy";

    /**
     * Keyed by component, so a second display for the same activity replaces the first in the map
     * without being released. The launch service's callbacks change it on binder threads, so it is
     * used under this proxy's lock.
     */
    private HashMap<ComponentName, DisplayProxy> displays;

    private String packageName;
    /**
     * Set from the first display added to an empty map. It is not moved to another display when
     * the main one is removed, so getMainDisplay returns null until the map empties and a new
     * first display arrives.
     */
    private ComponentName mainComponent;

    public AppProxy(String app) {
        packageName = app;
        displays = new HashMap<>();
    }

    /**
     * Finds the display by id under the lock, but the buffer update itself runs after the lock is
     * released; an unknown id is ignored.
     */
    public void updateBuffer(int displayId, HardwareBuffer buffer) {
        DisplayProxy proxy = getDisplay(displayId);
        if (proxy != null) {
            proxy.updateBuffer(buffer);
        }
    }

    public synchronized void updateAll() {
        for (DisplayProxy proxy : displays.values()) {
            proxy.update();
        }
    }

    public synchronized void releaseAll() {
        for (DisplayProxy proxy : displays.values()) {
            proxy.release();
        }
    }

    public String getName() {
        return packageName;
    }

    public synchronized void addDisplay(DisplayProxy display) {
        if (displays.size() < 1) {
            mainComponent = display.getComponent();
        }
        displays.put(display.getComponent(), display);
    }

    public synchronized DisplayProxy getDisplay(ComponentName activity) {
        return displays.get(activity);
    }

    public DisplayProxy getMainDisplay() {
        return getDisplay(mainComponent);
    }

    public int getMainDisplayId() {
        DisplayProxy display = getMainDisplay();
        // Returns -1 when no main display is known.
        return display != null ? display.getDisplayId() : -1;
    }

    public synchronized DisplayProxy removeDisplay(int displayId) {
        // Release happens before the map removal, so the returned proxy is already released; null
        // means no display had this id.
        DisplayProxy display = getDisplay(displayId);
        if (display != null) {
            display.release();
            displays.remove(display.getComponent());
            if (displays.size() < 1) {
                mainComponent = null;
            }
        }
        return display;
    }

    public synchronized int getDisplayCount() {
        return displays.size();
    }

    public synchronized DisplayProxy getDisplay(int displayId) {
        // Linear scan over the values. If two displays share an id, whichever the map iterates
        // first is returned.
        for (DisplayProxy proxy : displays.values()) {
            if (proxy.getDisplayId() == displayId) {
                return proxy;
            }
        }

        return null;
    }

    public boolean isAppOn() {
        if (mainComponent == null) {
            Log.i(TAG, "App is not on");
            return false;
        }

        DisplayProxy display = getDisplay(mainComponent);
        if (display == null) {
            Log.i(TAG, "isAppOn: can't find the display with " + mainComponent);
            return false;
        }
        return display.isDisplayOn();
    }

    public synchronized DisplayProxy[] getDisplays() {
        // Returns a copy so callers can iterate without holding this lock.
        return displays.values().toArray(new DisplayProxy[0]);
    }

    public synchronized void turnOff() {
        Log.i(TAG, "turnOff: " + packageName);
        for (DisplayProxy display : displays.values()) {
            display.setDisplayOn(false);
        }
    }

    public synchronized void turnOn() {
        Log.i(TAG, "turnOn: " + packageName);
        for (DisplayProxy display : displays.values()) {
            display.setDisplayOn(true);
        }
    }
}
