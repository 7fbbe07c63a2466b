// Stand-in for the Sensors analytics SDK (not served here): names of the device properties whose
// values the app supplies itself.
package com.sensorsdata.analytics.android.sdk.internal.beans;

public class LimitKey {
    public static final String IMEI = "imei";
    public static final String MAC = "mac";
    public static final String CARRIER = "carrier";
    public static final String OAID = "oaid";
    public static final String MEID = "meid";
}
