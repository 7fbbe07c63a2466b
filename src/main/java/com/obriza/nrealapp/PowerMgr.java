/*
 * Forwards changes in the system thermal status, as the raw int code, to an IThermalLog callback.
 */
package com.obriza.nrealapp;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class PowerMgr {

    private IThermalLog     iThermalLog;

    public PowerMgr() {

    }

    public void init(Context context, IThermalLog iThermalLog_)
    {
        // The listener below reads this field when it fires, so it must be set before
        // registration.
        iThermalLog = iThermalLog_;
        PowerManager TM = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The thermal status listener API exists only from API level 29; on older systems nothing
        // is registered and the callback never runs.
        if(Build.VERSION.SDK_INT >= 29) {
            TM.addThermalStatusListener(new PowerManager.OnThermalStatusChangedListener() {
                @Override
                public void onThermalStatusChanged(int status) {
                    iThermalLog.OnThermalLog(status);

                }
            });
        }
    }

}
