// Stand-in for the carrier one-tap login library: a tap on a view that the app added to the login page.
package com.netease.nis.quicklogin.listener;

import android.content.Context;
import android.view.View;

public interface CustomViewListener {
    void onClick(Context context, View view);
}
