package com.beltetec.glasses.servicesdk.helper;

import android.content.Context;
import android.text.TextUtils;

import com.beltetec.logcontrol.LogControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Firmware versions of the glasses, made of their MCU, DP and DSP parts.
 */
public class OtaHelper {

    /**
     * The parts joined by "_", e.g. "mcu_dp_dsp"; "" when one of them is unknown.
     */
    public static String buildUpFw(String mcu, String dp, String dsp) {
        if (TextUtils.isEmpty(mcu) || TextUtils.isEmpty(dp) || TextUtils.isEmpty(dsp)) {
            return "";
        }
        return mcu + "_" + dp + "_" + dsp;
    }

    /**
     * The version shown to the user: Ella (type 1) has only its MCU firmware; the other glasses
     * the full version.
     */
    public static String buildUpUIFw(int type, String mcu, String dp, String dsp) {
        if (type == 1) {
            return mcu == null ? "" : mcu;
        }
        return buildUpFw(mcu, dp, dsp);
    }

    /**
     * The version of the firmware the app holds for an update (the first line of its files'
     * s/glass_v.cfg, which the MCU update reads); "" when it holds none.
     */
    public static String getInternalUIFw(Context context, int type) {
        File cfg = new File(context.getFilesDir(), "s/glass_v.cfg");
        if (!cfg.isFile()) {
            LogControl.d("type=", type, "no internal firmware");
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(cfg))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            LogControl.e(e.getMessage());
            return "";
        }
    }
}
