package com.beltetec.nebula.controlmanager.control.callback;

/**
 * What GlassesManager tells about the glasses' USB link, on the main thread.
 */
public interface OnConnectCallback {

    void onGlassesType(int type);

    void onHardwareTo2D();

    void onUSBPermission(String name, boolean granted);

    void onRunPermission(boolean init, String name);

    void onConnect();

    void onDisconnect();
}
