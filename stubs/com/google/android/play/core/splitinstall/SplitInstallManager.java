// Stand-in for Play Feature Delivery (not served here): keeps the app's installed on-demand modules
// and its install sessions. No store is reachable from the app here: the store's part (a test or
// run) reports a session's progress with updateSession; an INSTALLED report installs its modules.
package com.google.android.play.core.splitinstall;

import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SplitInstallManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> installedModules = new HashSet<>();
    private final List<SplitInstallStateUpdatedListener> listeners = new ArrayList<>();
    private final Map<Integer, List<String>> sessions = new HashMap<>();
    private int lastSessionId;

    SplitInstallManager() {
    }

    public synchronized Set<String> getInstalledModules() {
        return new HashSet<>(installedModules);
    }

    public synchronized void registerListener(SplitInstallStateUpdatedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Answers the new session's id; 0 when every module asked for is installed already. */
    public Task<Integer> startInstall(SplitInstallRequest request) {
        Task<Integer> task = new Task<>();
        int sessionId;
        synchronized (this) {
            if (installedModules.containsAll(request.getModuleNames())) {
                sessionId = 0;
            } else {
                sessionId = ++lastSessionId;
                sessions.put(sessionId, request.getModuleNames());
            }
        }
        task.setResult(sessionId);
        if (sessionId != 0) {
            updateSession(sessionId, SplitInstallSessionStatus.PENDING, 0, 0);
        }
        return task;
    }

    /** The ids of the sessions that have not ended yet. */
    public synchronized Set<Integer> getOpenSessionIds() {
        return new HashSet<>(sessions.keySet());
    }

    /**
     * The store's part: the session reached a state. INSTALLED installs its modules; INSTALLED,
     * FAILED and CANCELED end it. Listeners hear of it on the main thread.
     */
    public void updateSession(int sessionId, int status, long bytesDownloaded, long totalBytesToDownload) {
        List<String> modules;
        List<SplitInstallStateUpdatedListener> toCall;
        synchronized (this) {
            modules = sessions.get(sessionId);
            if (modules == null) {
                throw new IllegalArgumentException("No open session " + sessionId);
            }
            if (status == SplitInstallSessionStatus.INSTALLED) {
                installedModules.addAll(modules);
            }
            if (status == SplitInstallSessionStatus.INSTALLED || status == SplitInstallSessionStatus.FAILED
                    || status == SplitInstallSessionStatus.CANCELED) {
                sessions.remove(sessionId);
            }
            toCall = new ArrayList<>(listeners);
        }
        SplitInstallSessionState state =
                new SplitInstallSessionState(status, bytesDownloaded, totalBytesToDownload);
        mainHandler.post(() -> {
            for (SplitInstallStateUpdatedListener listener : toCall) {
                listener.onStateUpdate(state);
            }
        });
    }
}
