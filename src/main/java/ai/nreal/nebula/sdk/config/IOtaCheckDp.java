/*
 * Callback reporting a USB permission result and a check-result string.
 */
package ai.nreal.nebula.sdk.config;

public interface IOtaCheckDp {

    void usbPermission(boolean hasPermission);

    void dpCheckResult(String result);

}
