/*
 * Polling on the main looper drives the state: mPoll compares isAcceptingText with mInputActive
 * and notifies only on a change, while binder threads read mInputActive directly and schedule
 * extra notifications through mHandler.
 */
package ai.nreal.nebula.service;

import ai.nreal.nebula.input.IInputStateChangedListener;
import ai.nreal.nebula.input.IInputStateManager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

/**
 * Serves IInputStateManager to the Unity hosts. It looks every POLL_INTERVAL ms whether the input
 * method takes text from a view of this process, and tells its listeners when that becomes true
 * (onInputKeyboardShow) or false (onInputKeyboardHide). Listeners are called on the main thread.
 */
public class InputDetectService extends Service {
    private static final String TAG = "InputDetectService";
    /**
     * Milliseconds between two checks of the input method.
     */
    private static final long POLL_INTERVAL = 300;

    private final RemoteCallbackList<IInputStateChangedListener> mListeners = new RemoteCallbackList<>();
    private Handler mHandler;
    private InputMethodManager mInputMethodManager;
    /**
     * Written on the main thread by mPoll and read by binder threads in isInputActive and
     * getInputState.
     */
    private volatile boolean mInputActive;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            // A null InputMethodManager counts as inactive.
            boolean active = mInputMethodManager != null && mInputMethodManager.isAcceptingText();
            // Starts false, so nothing is sent until the input method first accepts text.
            if (active != mInputActive) {
                mInputActive = active;
                notifyListeners(active);
            }
            // Reposts itself, so polling lasts until onDestroy removes it.
            mHandler.postDelayed(this, POLL_INTERVAL);
        }
    };

    private final IInputStateManager.Stub mBinder = new IInputStateManager.Stub() {
        @Override
        public void setInputStateChangedListener(IInputStateChangedListener listener) {
            if (listener != null) {
                // RemoteCallbackList keys entries by binder, so registering the same listener
                // twice keeps one entry, and listeners of dead processes are dropped.
                mListeners.register(listener);
            }
        }

        @Override
        public void removeInputStateChangedListener(IInputStateChangedListener listener) {
            if (listener != null) {
                mListeners.unregister(listener);
            }
        }

        @Override
        public void getInputState() {
            // Posted to the main thread so this broadcast never overlaps one from mPoll, since
            // RemoteCallbackList broadcasts cannot nest; every registered listener is told, not
            // only the caller.
            mHandler.post(() -> notifyListeners(mInputActive));
        }

        @Override
        public boolean isInputActive() {
            return mInputActive;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mHandler.post(mPoll);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Stops the poll and any pending getInputState posts before the listeners are killed.
        mHandler.removeCallbacksAndMessages(null);
        mListeners.kill();
        super.onDestroy();
    }

    private void notifyListeners(boolean active) {
        Log.i(TAG, "notifyListeners: inputActive=" + active);
        int count = mListeners.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                if (active) {
                    mListeners.getBroadcastItem(i).onInputKeyboardShow();
                } else {
                    mListeners.getBroadcastItem(i).onInputKeyboardHide();
                }
            } catch (RemoteException e) {
                // One failing listener is logged and skipped; the rest are still told.
                Log.e(TAG, "notifyListeners: " + e);
            }
        }
        mListeners.finishBroadcast();
    }
}
