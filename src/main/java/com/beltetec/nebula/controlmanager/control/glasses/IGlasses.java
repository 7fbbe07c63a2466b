package com.beltetec.nebula.controlmanager.control.glasses;

/**
 * One model of glasses on USB: polls for its devices and asks for their permission, telling the
 * result to its IPermissionResult.
 */
public interface IGlasses {

    void startPolling();

    void setIPermissionResult(IPermissionResult iPermissionResult);

    interface IPermissionResult {
        /**
         * The answer for one device's USB permission; name tells the device.
         */
        void onUSBPermission(String name, boolean result);

        /**
         * true once all the glasses' devices are there with permission, false when none is attached.
         */
        void onConnect(boolean result);
    }
}
