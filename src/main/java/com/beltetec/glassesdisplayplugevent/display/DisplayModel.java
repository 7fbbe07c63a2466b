package com.beltetec.glassesdisplayplugevent.display;

import android.graphics.Point;
import android.view.Display;

import ai.nreal.activitylife.NRDisplayModel;

/**
 * One display seen as a possible glasses display: NRDisplayModel tells whether it is HDMI and
 * which glasses it belongs to; the size is its real size.
 */
public class DisplayModel {
    private final Display mDisplay;

    public DisplayModel(Display display) {
        mDisplay = display;
    }

    public boolean isHdmi() {
        return NRDisplayModel.isHdmi(mDisplay);
    }

    /**
     * -1 not a glasses display, 0 glasses whose product info cannot be read, else the glasses type.
     */
    public int getNrealDisplay() {
        return NRDisplayModel.isNrealDisplay(mDisplay);
    }

    public int getWidth() {
        return realSize().x;
    }

    public int getHeight() {
        return realSize().y;
    }

    private Point realSize() {
        Point size = new Point();
        if (mDisplay != null) {
            mDisplay.getRealSize(size);
        }
        return size;
    }
}
