/*
 * Collects uncalibrated gyroscope, accelerometer and magnetometer readings, passes each to native
 * code that estimates sensor bias, and keeps the native estimate as text in bias.json under the
 * app's external files directory. startListener registers the sensors, restores any saved estimate
 * into native code, then schedules mSerializeTask on a single background thread, first at once and
 * then every ten seconds. That task writes the estimate only when it changed and tells the
 * registered remote listener to stop once the native state is good enough. The same object is the
 * ISensorService binder, answering with the saved file contents and storing the listener a client
 * registers.
 */
package ai.nreal.sensorcalib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Extending the stub makes each instance a binder itself; remote calls to getSensorBias and
 * requestListener arrive on binder threads, not on the sensor or executor threads.
 */
public class BiasUtils extends ISensorService.Stub {
    private final static String TAG = BiasUtils.class.getSimpleName();

    static {
        // Runs once when the class initializes; loadLibrary throws if the library is missing, so
        // the class cannot be used without it.
        System.loadLibrary("NRBiasService_jni");
    }

    private native int nativeOnSensorEvent(float[] values, long timestamp, int sensorType);

    private native String nativeSerialize();

    private native int nativeDeserialize(String content);

    private native int nativeGetState();

    /**
     * Sensor ids the native side expects; mapSensorType translates the platform constants to
     * these, and any other type becomes -1.
     */
    private static final int SENSOR_TYPE_GYROSCOPE_UNCALIBRATED = 1;
    private static final int SENSOR_TYPE_ACCELEROMETER_UNCALIBRATED = 2;
    private static final int SENSOR_TYPE_MAGNETIC_FIELD_UNCALIBRATED = 3;

    private static final String prefix = "/sys/class/thermal/thermal_zone";

    private Context mContext;
    private static final String DIR_SLAM = "slam";
    private static final String FILE_BIAS = "bias.json";
    private SensorManager mSensorManager = null;
    private ArrayList<Sensor> mSensorList;
    private boolean mMeasureStarted = false;
    private SerializeHandler mHandler;
    private ScheduledExecutorService mScheduleTask;
    private ISensorListener mServiceListener;
    /**
     * Last text written to or read from bias.json; the task compares each new estimate against it
     * to skip rewriting unchanged content.
     */
    private String mPreviousBiasData;

    private static final int MSG_SERIALIZE = 1;
    private static final int DEBUG_LEVEL = 1;
    private static final int DEFAULT_SERIALIZE_DELAY = 10000;

    /**
     * Native states ordered from best, 0, to worst, 5, so a smaller number means a better
     * estimate.
     */
    private static final int BIAS_SERVICE_STATE_EXCELLENT = 0;
    private static final int BIAS_SERVICE_STATE_VERY_GOOD = 1;
    private static final int BIAS_SERVICE_STATE_GOOD = 2;
    private static final int BIAS_SERVICE_STATE_FAIR = 3;
    private static final int BIAS_SERVICE_STATE_POOR = 4;
    private static final int BIAS_SERVICE_STATE_VERY_BAD = 5;

    public BiasUtils(Context serviceContext) {
        this.mContext = serviceContext;
        mSensorManager = (SensorManager) serviceContext.getSystemService(Context.SENSOR_SERVICE);
        mHandler = new SerializeHandler();
        // A single thread means task runs never overlap, so mPreviousBiasData is only touched by
        // one run at a time.
        mScheduleTask = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Resolves the path again on each call; getExternalFilesDir returns null when external storage
     * is unavailable, and then both reading and saving report failure.
     */
    private File getBiasFile() {
        File saveFile = null;
        //无法判断当前外部存储是否为虚拟的，请注意
        File appExternalFileDir = mContext.getExternalFilesDir("");
        if (appExternalFileDir != null) {
            saveFile = new File(appExternalFileDir.getAbsolutePath() + "/" + FILE_BIAS);
        }

        return saveFile;
    }

    /**
     * Joins the lines without their line breaks, so multi-line content comes back as one line; an
     * existing empty file yields an empty string, while no storage, no file or a read error yields
     * null.
     */
    public String readBias() {
        File biasFile = getBiasFile();
        if (biasFile != null && biasFile.exists()) {
            String lineStr;
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(biasFile)));
                StringBuffer content = new StringBuffer();
                lineStr = bufferedReader.readLine();
                while (lineStr != null) {
                    content.append(lineStr);
                    lineStr = bufferedReader.readLine();
                }
                bufferedReader.close();
                lineStr = content.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return lineStr;
        }
        return null;
    }

    /**
     * Overwrites the whole file each time; false means no storage or an I/O error.
     */
    public boolean saveBias(String content) {
        //无法判断当前外部存储是否为虚拟的，请注意
        File saveFile = getBiasFile();
        if (saveFile == null) {
            Log.w(TAG, "saveBias: generate bias file failed.");
            return false;
        }
        try {
            OutputStreamWriter outStream = new OutputStreamWriter(new FileOutputStream(saveFile));
            try {
                outStream.write(content);
            } finally {
                outStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private final SensorEventListener mListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The platform type is mapped first because native code takes its own ids, for example
            // TYPE_GYROSCOPE_UNCALIBRATED becomes 1.
            int sensor_type = mapSensorType(event.sensor.getType());
            nativeOnSensorEvent(event.values, event.timestamp, sensor_type);
            nativeGetState();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i(TAG, "onAccuracyChanged: " + sensor + " accuracy:" + accuracy);
        }

        private int mapSensorType(int fw_sensor_type) {
            switch (fw_sensor_type) {
                case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED:
                    return SENSOR_TYPE_ACCELEROMETER_UNCALIBRATED;
                case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                    return SENSOR_TYPE_GYROSCOPE_UNCALIBRATED;
                case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                    return SENSOR_TYPE_MAGNETIC_FIELD_UNCALIBRATED;
                default:
                    return -1;
            }
        }
    };

    final private Runnable mSerializeTask = new Runnable() {
        @Override
        public void run() {
            // An empty or null result skips both the write and the listener check for this run.
            String content = nativeSerialize();
            if (TextUtils.isEmpty(content)) {
                Log.w(TAG, "SerializeTask: serialize fail.");
                return;
            }

            // Both must hold: identical content skips the write, and a failed write leaves
            // mPreviousBiasData unchanged so the same content is tried again on the next run.
            if (!content.equals(mPreviousBiasData) && saveBias(content)) {
                mPreviousBiasData = content;
                if (DEBUG_LEVEL > 0) {
                    Log.i(TAG, "save to file: " + content);
                }
            }

            // calibration is good enough once the state reaches VERY_GOOD or better
            if (nativeGetState() <= BIAS_SERVICE_STATE_VERY_GOOD && mServiceListener != null) {
                // Sent on every run while the state stays at 1 or 0 (a state of 2 sends nothing),
                // not just the first time; a RemoteException, such as from a client that has died,
                // is only printed and the listener is kept.
                try {
                    mServiceListener.needToStop();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Only the sensor registration is guarded by mMeasureStarted; the reload and the scheduling
     * after it run on each call.
     */
    public void startListener() {
        if (!mMeasureStarted) {
            // A rate of 0 equals SensorManager.SENSOR_DELAY_FASTEST, the highest rate the platform
            // delivers.
            int sensorRateUs = 0;
            mSensorList = new ArrayList<>();
            mSensorList.add(mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED));
            mSensorList.add(mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED));
            mSensorList.add(mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED));
            for (Sensor sensor : mSensorList) {
                // Registering without a Handler delivers events on the main looper, a different
                // thread from the scheduled task.
                mSensorManager.registerListener(mListener, sensor, sensorRateUs);
            }
            mMeasureStarted = true;
        }
        //load bias data
        mPreviousBiasData = readBias();
        if (!TextUtils.isEmpty(mPreviousBiasData)) {
            nativeDeserialize(mPreviousBiasData);
        }
        //限制最多只有一个在执行
        //每十秒检查一次
        mScheduleTask.scheduleWithFixedDelay(mSerializeTask, 0, 10000, TimeUnit.MILLISECONDS);
    }

    /**
     * Unregisters the listener from all three sensors in one call; shutdown lets a run in progress
     * finish but cancels the periodic repeat.
     */
    public void stopListener() {
        if (mMeasureStarted) {
            mSensorManager.unregisterListener(mListener);
            mMeasureStarted = false;
        }

        if (mScheduleTask != null) {
            mScheduleTask.shutdown();
        }
    }

    private class SerializeHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (DEBUG_LEVEL > 0) {
                Log.i(TAG, "handleMessage: " + msg);
            }
            switch (msg.what) {
                case MSG_SERIALIZE:
                    //post a message
                    sendMessageDelayed(Message.obtain(msg), DEFAULT_SERIALIZE_DELAY);
                    break;
            }
        }
    }

    private String readLine(String filename) {
        String line = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
            line = reader.readLine();
            reader.close();
        } catch (IOException ioe) {
            return line;
        }
        return line;
    }

    private void sensorEventLog(SensorEvent event) {
        StringBuffer sensorFmt = new StringBuffer();
        sensorFmt.append("values=[");
        for (float value : event.values) {
            sensorFmt.append(value);
            sensorFmt.append(",");
        }
        sensorFmt.append("] timestamp=");
        sensorFmt.append(event.timestamp);
        sensorFmt.append(" sensor=");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            sensorFmt.append(event.sensor.getStringType());
        }
        sensorFmt.append(" accuracy=").append(event.accuracy);

        Log.i(TAG, "sensorEventLog: " + sensorFmt.toString());
    }

    @Override
    public String getSensorBias() throws RemoteException {
        return readBias();
    }

    @Override
    public void requestListener(ISensorListener listener) throws RemoteException {
        // Keeps only the latest listener, replacing any earlier one; passing null stops the task
        // from sending needToStop.
        mServiceListener = listener;
    }
}
