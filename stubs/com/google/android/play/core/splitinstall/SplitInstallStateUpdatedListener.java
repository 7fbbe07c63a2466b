// Stand-in for Play Feature Delivery (not served here): told of each state an install session reaches.
package com.google.android.play.core.splitinstall;

public interface SplitInstallStateUpdatedListener {
    void onStateUpdate(SplitInstallSessionState state);
}
