// Stand-in for Play Core's tasks (not served here): told of a Task's result.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
