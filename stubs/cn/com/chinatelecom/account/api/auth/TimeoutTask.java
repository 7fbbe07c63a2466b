// Stand-in for a carrier's one-tap login library: a background task with a time limit; when the limit passes first, onCancelled runs.
package cn.com.chinatelecom.account.api.auth;

import android.os.Handler;
import android.os.Looper;

abstract class TimeoutTask {
    private final long timeoutMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::onCancelled;
    private boolean finished;

    TimeoutTask(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public abstract void doInBackground();

    public void onCancelled() {
        handler.removeCallbacks(timeout);
    }

    final void startTimeout() {
        handler.postDelayed(timeout, timeoutMillis);
    }

    final void cancelTimeout() {
        handler.removeCallbacks(timeout);
    }

    final synchronized boolean isFinished() {
        return finished;
    }

    final synchronized void setFinished(boolean finished) {
        this.finished = finished;
    }
}
