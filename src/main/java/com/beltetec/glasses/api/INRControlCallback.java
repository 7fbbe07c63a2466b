/*
 * Receiver that Control.setINRControlCallback registers and Control's static dispatchers invoke
 * for control messages, key events and hardware events.
 */
package com.beltetec.glasses.api;

public interface INRControlCallback {
    void onGlassesControlHardwareEvents(int level1, int level2, int id1, int id2, int cnt,
                                        byte[] message);

    void onGlassesControlKeyEvent(int keycode, int event, int id, long nano);

    void onGlassesControlMsg(int msgType);
}
