package com.beltetec.glassesdisplayplugevent;

/**
 * The glasses' display and USB plug events that GlassesInitSetting hands to its listeners, on the
 * main thread.
 */
public interface IGlassesEvent {

    interface IDisplayEvent {
        /**
         * A glasses (HDMI) display came up; glassesType as GlassesInitSetting.checkGlassesType().
         */
        void onDisplayAdd(int glassesType, int width, int height);

        /**
         * The glasses display went away; width and height are the ones it had when it was added.
         */
        void onDisplayRemove(int glassesType, int width, int height);
    }

    interface IUsbPlugEvent {
        void onPlugIn(int glassesType);

        void onPlugOut();
    }
}
