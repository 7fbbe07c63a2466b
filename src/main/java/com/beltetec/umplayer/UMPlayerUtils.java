/*
 * Derives the removable storage card's root path from the app's external files directories,
 * returning an empty string when no card is present.
 */
package com.beltetec.umplayer;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;

public class UMPlayerUtils {

    public static String getTFpath(Context context) {
        // 0 内部  1 tf卡
        File[] fs = ContextCompat.getExternalFilesDirs(context, null);
        if (fs.length > 1) {
            File file = fs[1];
            // entry is null while the storage device is unavailable
            if (file == null) {
                return "";
            }
            String tfpath = fs[1].toString();
            int first = tfpath.indexOf("/");
            // Keeps the first two segments, e.g. /storage/ABCD-1234/Android/data/... yields
            // /storage/ABCD-1234.
            return tfpath.substring(first, tfpath.indexOf("/", tfpath.indexOf("/", first + 1) + 1));
        }
        return "";
    }
}
