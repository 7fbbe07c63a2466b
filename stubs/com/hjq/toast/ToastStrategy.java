// Stand-in for the toast library (not served here): makes the toasts that ToastUtils shows.
package com.hjq.toast;

import android.app.Application;

import com.hjq.toast.config.IToast;

public class ToastStrategy {
    public IToast createToast(Application application) {
        return new ActivityToast(application);
    }
}
