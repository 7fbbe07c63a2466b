/*
 * Gives OnConnectCallback implementations default handlers for the glasses type, hardware-to-2D,
 * USB permission and run permission events, each of which only logs its arguments, so subclasses
 * override just the events they need.
 */
package com.beltetec.nebula.controlmanager.control.callback;

import com.beltetec.logcontrol.LogControl;

public abstract class AbstractConnectCallback implements OnConnectCallback {

    @Override
    public void onGlassesType(int type) {
        LogControl.d(type);
    }

    @Override
    public void onHardwareTo2D() {
        LogControl.d("onHardwareTo2D");
    }

    @Override
    public void onUSBPermission(String name,boolean granted) {
        LogControl.d(name,granted);
    }

    @Override
    public void onRunPermission(boolean init,String name) {
        LogControl.d(init,name);
    }

}
