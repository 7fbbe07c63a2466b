/*
 * Reads SIM and mobile-network state through TelephonyManager and ConnectivityManager. Absence or
 * errors become fixed fallback values ("0", null or "NEBULA") instead of exceptions. The operator
 * queries call hasSim first, and getChannelByOperator maps an operator code to a channel name.
 */
package ai.nreal.nebula.util;

import ai.nreal.log.Log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class SimUtil {

    /**
     * getChannelByOperator compares its decimal string form with an operator code. The field is
     * public and non-final, so reassigning it changes that match.
     */
    public static int DT_SERVICE_NUMBER = 26201;

    /**
     * 检测sim卡是否插入
     */
    public static boolean hasSim(Context context) {
        // Only SIM_STATE_READY counts as a SIM being present; absent, locked or not-yet-ready
        // states, and any exception, give false.
        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tel.getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * 检查是否开启数据
     **/
    public static boolean isMobileDataEnabled(Context context) {
        // Calls the non-public getMobileDataEnabled by reflection; any Throwable, including the
        // method not existing, gives false.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Method hasEnable = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            hasEnable.setAccessible(true);
            return (boolean) hasEnable.invoke(cm);
        } catch (Throwable e) {
            Log.d("Net Operator", "Check mobile data encountered exception");
            return false;
        }
    }

    /**
     * 获取手机当前运营商
     * <p>
     * 如果未插入sim卡，运营商类型为0；
     * 如果插入sim卡，将会获取到plmn码；
     * plmn是由MCC（Mobile Country Code）移动国家代码和MNC（Mobile Network Code）移动网络号组成的；
     */
    public static String getCellularOperatorType(Context context) {
        // Returns the SIM's MCC+MNC as a digit string. It returns "0" when there is no ready SIM,
        // when that string is empty, or when the lookup throws.
        if (!hasSim(context)) {
            Log.d("Net Operator", "The phone hasn't sim card");
            return "0";
        }
        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tel.getSimOperator();
            return TextUtils.isEmpty(operator) ? "0" : operator;
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }

    }


    /**
     * Unlike getCellularOperatorType, this reads the network the phone is registered on, which can
     * differ from the SIM's home operator when roaming. It returns null with no ready SIM or on
     * error, and may return an empty string when the phone is not registered.
     */
    public static String getSubscriptionOperatorType(Context context){
        if (!hasSim(context)) {
            Log.d("Dial Operator", "The phone hasn't sim card");
            return null;
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = manager.getNetworkOperator();
            return operator;
        }catch (Exception exception){
            exception.printStackTrace();
        }
            return null;
    }

    /**
     * Returns the channel string only on an exact match with DT_SERVICE_NUMBER's digits; any other
     * operator, null included, gives null.
     */
    public static String getChannelByOperator(String operator) {
        if(String.valueOf(DT_SERVICE_NUMBER).equals(operator)){
            return "DT";
        }
        return null;
    }
    /**
     * Returns the SIM's country code as reported. It falls back to "NEBULA" when there is no ready
     * SIM, when the code is empty, or when the call throws.
     */
    public static String getSimCountryIso(Context context) {
        if (!hasSim(context)) {
            Log.d("Dial Operator", "The phone hasn't sim card");
            return "NEBULA";
        }
        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tel.getSimCountryIso();
            return TextUtils.isEmpty(operator) ? "NEBULA" : operator;
        } catch (Exception e) {
        }
        return "NEBULA";
    }
}
