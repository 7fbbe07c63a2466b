/*
 * Runs a render delegate on a dedicated thread: initGL once, draw repeatedly until abort, then
 * destroyGL. onPause parks the loop after the current frame and onResume wakes it. abort sets the
 * finish flag and wakes a paused loop. If the loop had started, abort blocks the caller until
 * destroyGL returns.
 */
package ai.nreal.chromiumdisplay;

public class GLProducerThread extends Thread  {
    private volatile boolean mFinished;
    private boolean mDestroyed;
    private GLProducerRenderDelegate mRenderDelegate;
    private boolean mStarted;

    private boolean mPaused;
    private Object mPauseLock = new Object();

    public GLProducerThread(GLProducerRenderDelegate delegate) {
        super();
        setName("GLProducerThread");
        mRenderDelegate = delegate;
    }

    @Override
    public void run() {
        super.run();
        // If abort came before start, run exits without touching the delegate, and mStarted stays
        // false, so abort does not wait.
        if (mFinished) {
            return;
        }

        mStarted = true;
        mRenderDelegate.initGL();

        while (!mFinished) {
            mRenderDelegate.draw();
            synchronized (mPauseLock) {
                // Checked only after each draw, so a pause takes effect once the current frame
                // ends. mFinished is checked again so abort can end the wait.
                while (mPaused && !mFinished) {
                    try {
                        // Pause until onResume() called.
                        mPauseLock.wait();
                    } catch (InterruptedException e) { }
                }
            }
        }
        mRenderDelegate.destroyGL();
        // The class object serves as the lock for every instance, so each waiter in abort
        // re-checks its own mDestroyed after waking.
        synchronized (GLProducerThread.class) {
            mDestroyed = true;
            GLProducerThread.class.notifyAll();
        }
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void abort() {
        mFinished = true;
        if (mPaused) {
            // Wake the paused thread so it can finish.
            synchronized (mPauseLock) {
                mPauseLock.notifyAll();
            }
        }
        if (mStarted) {
            synchronized (GLProducerThread.class) {
                try {
                    while (!mDestroyed) {
                        GLProducerThread.class.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onPause() {
        if (mFinished) {
            return;
        }
        synchronized (mPauseLock) {
            mPaused = true;
        }
    }

    public void onResume() {
        synchronized (mPauseLock) {
            if (mPaused) {
                mPaused = false;
                mPauseLock.notifyAll();
            }
        }
    }


}
