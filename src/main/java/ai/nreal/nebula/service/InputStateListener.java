package ai.nreal.nebula.service;

/**
 * Implemented on Unity's side and handed to the Unity host activity's setInputStateListener; it is
 * called on the UI thread.
 */
public interface InputStateListener {
    void onInputKeyboardShow();

    void onInputKeyboardHide();
}
