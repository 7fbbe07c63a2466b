package ai.nreal.nebula.sdk.config;

/**
 * switchError equals the type 3 that onErrorMessage documents as needing a retry.
 */
public class GlassesErrorCode {

    // Switch failure, need to try again
    public static final int switchError = 3;
    // Switch specified mode
    public static final int switchFastError = 13;
    // Unsafe battery level
    public static final int lowBattery = -1000;

}
