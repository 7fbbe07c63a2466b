package com.beltetec.glassesdisplayplugevent.display;

import android.view.Display;

/**
 * The glasses display found among the phone's displays: its glasses type, the display and its
 * size. Width and height stay 0 and the display null when none was found.
 */
public class CheckDisplayResult {
    private int glassesType = -1;
    private Display hdmiDisplay;
    private int width;
    private int height;

    public int getGlassesType() {
        return glassesType;
    }

    public void setGlassesType(int glassesType) {
        this.glassesType = glassesType;
    }

    public Display getHdmiDisplay() {
        return hdmiDisplay;
    }

    public void setHdmiDisplay(Display hdmiDisplay) {
        this.hdmiDisplay = hdmiDisplay;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
