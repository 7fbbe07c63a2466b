package ai.nreal.nebula.sdk.config;

/**
 * Values are compared as plain strings, so changing one breaks every intent or extra still using
 * the old text.
 */
public class GlassesConstant {
    // The widget 1080p mode is switched successfully
    public static final String ACTION_SWITCH_DISPLAY_2D = "display_switch_2d";
    // The 2d small screen mode is switched successfully
    public static final String ACTION_SWITCH_DISPLAY_2D_SMALL = "display_switch_2d_small";
    // The widget 3D mode is switched successfully
    public static final String ACTION_SWITCH_DISPLAY_3D = "display_switch_3d";
    // The widget display mode is changed
    public static final String ACTION_SWITCH_DISPLAY_MODE_RESULT = "display_switch_result";
    // Display mode
    public static final String KEY_DISPLAY_MODE = "display_mode";
    // intent来源 指定来源时根据intent中Bundle携带的extra字段判断
    public static final String KEY_FROM_EVENT = "key_from_event";

    // Switch-over to 1080 mode results
    public static final String KEY_CAPTURE_CODE = "code";
    /**
     * Read together with KEY_CAPTURE_CODE as the two extras of one switch result.
     */
    public static final String KEY_CAPTURE_DATA = "data";

    // The device is accidentally disconnected based on automatic startup
    public static final String ACTION_DEVICE_DISCONNECTED = "device_disconnected";

    // The display switcher is closed and relevant peripherals are destroyed
    public static final String ACTION_SWITCH_CLOSE_APP = "display_switch_close_app";


}
