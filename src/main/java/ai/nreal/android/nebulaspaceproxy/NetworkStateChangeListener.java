/*
 * Callbacks for a network change and for the Wi-Fi enabled, Wi-Fi connected and mobile connected
 * flags.
 */
package ai.nreal.android.nebulaspaceproxy;

public interface NetworkStateChangeListener {
    void onStateChange();
    void setWifiEnabled(boolean enabled);
    void setWifiConnected(boolean conntected);
    void setMobileConnected(boolean conntected);
}
