/*
 * Holds a shared log tag and a debug switch that is fixed at compile time.
 */
package ai.nreal.webframe;

public class DebugConfig {
    public static final String TAG = "NRWebView";
    public static final boolean DEBUG = true;
}
