/*
 * Callback that receives a thermal status code from PowerMgr's listener.
 */
package com.obriza.nrealapp;

public interface IThermalLog {
    void OnThermalLog(int ver);

}
