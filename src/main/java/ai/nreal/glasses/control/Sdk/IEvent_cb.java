package ai.nreal.glasses.control.Sdk;

/**
 * The app's side of the glasses service's events, as glasses_api hands them on.
 */
public interface IEvent_cb {
    void onEvent(byte[] data);

    void onProgress(int progress);

    void onFinish(boolean isDone);

    void onConnect(int flag);

    void onDisconnect();
}
