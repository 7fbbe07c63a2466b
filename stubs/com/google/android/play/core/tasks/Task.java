// Stand-in for Play Core's tasks (not served here): a result or a failure that is set once;
// listeners added before or after that are told of it.
package com.google.android.play.core.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<ResultT> {
    private final List<OnSuccessListener<? super ResultT>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private ResultT result;
    private Exception exception;

    public void setResult(ResultT value) {
        List<OnSuccessListener<? super ResultT>> toCall;
        synchronized (this) {
            finish(value, null);
            toCall = new ArrayList<>(successListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        // Success and failure listeners run on the thread that completes the task or adds them,
        // while Play Core's Task runs listeners added without an executor on the main thread.
        for (OnSuccessListener<? super ResultT> listener : toCall) {
            listener.onSuccess(value);
        }
    }

    public void setException(Exception e) {
        List<OnFailureListener> toCall;
        synchronized (this) {
            finish(null, e);
            toCall = new ArrayList<>(failureListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        for (OnFailureListener listener : toCall) {
            listener.onFailure(e);
        }
    }

    private void finish(ResultT value, Exception e) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        result = value;
        exception = e;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        synchronized (this) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
