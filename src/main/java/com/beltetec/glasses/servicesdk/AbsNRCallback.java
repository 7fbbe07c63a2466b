/*
 * Base glasses control callback whose three event handlers do nothing, so subclasses override only
 * the events they need.
 */
package com.beltetec.glasses.servicesdk;

import com.beltetec.glasses.api.INRControlCallback;
import com.beltetec.logcontrol.LogControl;

/**
 * @apiNote
 * 事件是否拦截，在子类中实现
 */
public abstract class AbsNRCallback implements INRControlCallback {

    @Override
    public void onGlassesControlMsg(int msgID) {

    }

    @Override
    public void onGlassesControlKeyEvent(int keyType, int keyEvent, int hardwareType, long time) {

    }

    @Override
    public void onGlassesControlHardwareEvents(int what, int arg1, int arg2, int arg3, int arg4, byte[] data) {

    }

    /**
     * NRServiceControl calls this with the nonzero native error code after a failing call; by
     * default it only logs the code.
     */
    public void onServiceMethodError(int errorCode) {
        LogControl.d(errorCode);
    }

}
