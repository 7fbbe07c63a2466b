/*
 * Static front end that forwards log events, crash notes and key-value options to a dump service,
 * which is held in one shared static field. setProxy installs the service and release clears it.
 * While the field is null, each call only writes a local log line, and LogReadOption returns the
 * caller's default. A RemoteException from the service is caught and logged rather than thrown to
 * callers. Each call copies the field into a local first, so a release that runs between the null
 * check and the call cannot make it dereference null.
 */
package ai.nreal.dump;

import ai.nreal.dump.service.IDumpInterface;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

//Client或者UI界面的逻辑调用层
public class LogDumpServiceProxyHelper {

    private static final String TAG = "LogDumpServiceProxyHelper";
    /**
     * Shared by every caller in the process and replaced wholesale by setProxy or release.
     */
    private static IDumpInterface mLogDumpService;

    /**
     * Does nothing; the service only becomes usable once setProxy is called.
     */
    public static void init(Context context) {
    }

    public static void setProxy(IDumpInterface service) {
        Log.i(TAG, "setProxy: proxy = " + service);
        mLogDumpService = service;
    }

    public static void LogDeviceError(int errorCode, String errorMessage, String methodName, String other) {
        Log.d(TAG, "LogDeviceError() invoke ");

        IDumpInterface service = mLogDumpService;
        if (service != null) {
            try {
                // Type 5 makes LogDumpService record the message as a device error.
                service.logDump(5, errorMessage);
            } catch (RemoteException e) {
                Log.e(TAG, "LogDeviceError error=" + e.getMessage());
            }
        }

    }

    public static void LogDeviceEvent(String eventName, String other) {
        Log.d(TAG, "LogDeviceEvent() invoke ");

        IDumpInterface service = mLogDumpService;
        if (service != null) {
            try {
                // Type 2 makes LogDumpService record the name as a device event.
                service.logDump(2, eventName);
            } catch (RemoteException e) {
                Log.e(TAG, "LogDevice event=" + e.getMessage());
            }
        }

    }

    public static void LogCrash(String threadName, String stackTrace) {
        Log.d(TAG, "LogCrash() invoke ");

        IDumpInterface service = mLogDumpService;
        if (service != null) {
            try {
                // Type 3 makes LogDumpService record this text as crash info.
                service.logDump(3, threadName);
            } catch (RemoteException e) {
                Log.e(TAG, "LogCrash event=" + e.getMessage());
            }
        }

    }

    public static void LogWriteOption(String key, String fileName, String value) {
        Log.d(TAG, "LogPreference invoke ");

        IDumpInterface service = mLogDumpService;
        if (service != null) {
            try {
                // In LogDumpService, fileName names the SharedPreferences file and key is the
                // entry within it.
                service.writeOption(key, fileName, value);
            } catch (RemoteException e) {
                Log.e(TAG, "LogCrash event=" + e.getMessage());
            }
        }

    }

    public static String LogReadOption(String key, String fileName, String defaultValue) {
        Log.d(TAG, "LogPreference invoke ");

        IDumpInterface service = mLogDumpService;
        if (service != null) {
            try {
                // The service itself falls back to defaultValue when the key is not stored.
                return service.readOption(key, fileName, defaultValue);
            } catch (RemoteException e) {
                Log.e(TAG, "LogCrash event=" + e.getMessage());
            }
        }
        // Reached when no service is set or the remote call failed.
        return defaultValue;
    }

    public static void deleteOriginalFile() {
        Log.d(TAG, "deleteOriginalFile() invoke ");

        IDumpInterface service = mLogDumpService;
        if (service != null) {
            try {
                // Asks the service to run its dump manager's updateOriginalFile.
                service.UpdateOriginalFile();
            } catch (RemoteException e) {
                Log.e(TAG, "LogDevice event=" + e.getMessage());
            }
        }

    }

    public static void release() {
        // Later calls become local logging only until setProxy is called again.
        mLogDumpService = null;
    }
}
