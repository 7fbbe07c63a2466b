package com.beltetec.nebula.controlmanager.control.callback;

/**
 * Told once the glasses are back on USB after an OTA.
 */
public interface IOtaFinishUsbCheckCallback {
    void onConnect();
}
