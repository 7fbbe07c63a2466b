package ai.nreal.glasses.control;

/**
 * The app's callback for the glasses' USB chips: all of them gone, connected (type 1 hid, 2 tty,
 * 0 not plugged properly, with the display state), and each chip's permission result.
 */
public interface cb {
    void onDisconnect();

    void onConnect(int type, boolean dpState);

    void onPermission(String usbType, boolean granted);
}
