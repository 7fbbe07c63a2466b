/*
 * Keeps one BiasUtils for the service's whole life: it starts collection and periodic saving on
 * creation, gives that object to binding clients, stops it on destruction, and asks to be
 * restarted if killed.
 */
package ai.nreal.sensorcalib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SensorService extends Service {

    public static final String TAG = SensorService.class.getSimpleName();

    private BiasUtils mBiasUtils;

    @Override
    public void onCreate() {
        super.onCreate();
        mBiasUtils = new BiasUtils(this);
        mBiasUtils.startListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets this same instance, so one client's requestListener replaces another's
        // listener.
        return mBiasUtils;
    }

    @Override
    public void onDestroy() {
        mBiasUtils.stopListener();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
