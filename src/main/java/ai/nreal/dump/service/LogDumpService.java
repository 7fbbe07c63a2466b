/*
 * Android Service that hosts the dump binder. Clients bind to it, and its Stub implementation
 * turns each call into work on an NrealLogDumpManager or on SharedPreferences in this process.
 * onCreate builds the manager before any bind is served, and the log methods still check it for
 * null. Each log call is followed by an asynchronous flush. onStartCommand returns 1,
 * START_STICKY, so the system restarts the service after killing it.
 */
package ai.nreal.dump.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class LogDumpService extends Service {
    private static final String TAG = " LogDumpService";
    private NrealLogDumpManager mNrealDumpManager;

    /**
     * Built during field initialisation, before onCreate assigns the manager, which is why each
     * log method checks the manager for null. Binder calls arrive on binder threads, so these
     * methods can run concurrently.
     */
    private IDumpInterface.Stub mDumpBinder = new IDumpInterface.Stub() {

        @Override
        public void logTest(String msg) throws RemoteException {
            Log.d(TAG, "receive message from client: " + msg);
            if (mNrealDumpManager != null) {
                // Test messages are recorded through the device-error path.
                mNrealDumpManager.DumpDeviceErrorLog(msg);
                mNrealDumpManager.flushAsync();
            }
        }

        @Override
        public void logDump(int type, String msg) throws RemoteException {
            if (mNrealDumpManager != null) {
                // 2 = device event, 5 = device error, 3 = crash
                if (type == 2) {
                    mNrealDumpManager.DumpDeviceEventLog(msg);
                } else if (type == 5) {
                    mNrealDumpManager.DumpDeviceErrorLog(msg);
                } else if (type == 3) {
                    mNrealDumpManager.DumpCrashInfo(msg);
                }
                // Flushes after every call, even when the type matched none of the branches.
                mNrealDumpManager.flushAsync();
            }
        }

        @Override
        public void UpdateOriginalFile() throws RemoteException {
            if (mNrealDumpManager != null) {
                mNrealDumpManager.updateOriginalFile();
            }
        }

        @Override
        public String  prepareZipFile(String  ParaPrev, String  ParaNext, String  ParaExtra) throws RemoteException {
            // Always returns null in this service.
            return null;
        }

        @Override
        public void writeOption(String option, String name, String value) throws RemoteException {
            if (getApplicationContext() != null) {
                // name selects the preferences file and option the key in it; MODE_PRIVATE limits
                // the file to this app.
                SharedPreferences preferences = getApplicationContext().getSharedPreferences(name,MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(option, value);
                // apply updates the in-memory copy at once and writes to disk in the background,
                // so a readOption that follows in this process already sees the value.
                editor.apply();
                Log.d(TAG, "try to write data in sp, key=" + option + " value=" + value);
            }
        }

        @Override
        public String readOption(String option, String name, String defaultValue) throws RemoteException {
            if (getApplicationContext() != null) {
                SharedPreferences preferences = getApplicationContext().getSharedPreferences(name,MODE_PRIVATE);
                // Gives defaultValue when the key is absent from the file.
                String getValue = preferences.getString(option, defaultValue);
                Log.d(TAG, "try to read data in sp, key=" + option + " value=" + getValue + " default value=" + defaultValue);
                return getValue;
            }
            return defaultValue;
        }

    };


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate() invoke, process myPid=" + android.os.Process.myPid());
        mNrealDumpManager = new NrealLogDumpManager(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: " + android.os.Process.myPid());
        return 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance.
        return mDumpBinder;
    }

}
