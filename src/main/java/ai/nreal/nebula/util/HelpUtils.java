/*
 * Groups static helpers that read device state (battery level, attached displays, USB devices, SDK
 * level, sensor-toggle support, install and battery-optimization permissions) and that open system
 * screens. The screens are started with FLAG_ACTIVITY_NEW_TASK so that a non-activity Context can
 * launch them. checkDisplayPortState is the only asynchronous path: it runs displayPort on a Timer
 * supplied by the caller and reports through the OnDisplayPortState callback.
 */
package ai.nreal.nebula.util;

import ai.nreal.log.Log;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorPrivacyManager;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class  HelpUtils {


    public static final String TAG = HelpUtils.class.getSimpleName();

    /**
     * Returns the charge level as a percentage, read from BATTERY_PROPERTY_CAPACITY.
     */
    public static int getBattery(Context context) {
        BatteryManager manager = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
        return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Callback for checkDisplayPortState; onResult runs on the Timer's background thread, not on
     * the main thread.
     */
    public interface OnDisplayPortState {
        void onResult(boolean state);
    }
    /**
     * Schedules two tasks on the caller's Timer: a displayPort poll every 500 ms starting at once,
     * and a timeout at 9100 ms. Whichever fires first cancels the whole Timer, which stops the
     * other task and leaves the Timer unable to accept new schedule calls, so each check needs a
     * fresh Timer. Example: polls run at 0, 500, 1000 and 1500 ms, so a display that appears at
     * 1.2 s is seen at 1500 ms and onResult(true) follows.
     */
    public static void checkDisplayPortState(Context context, Timer timer, OnDisplayPortState onDisplayPortState){
        Log.d(TAG, "checkDisplayPortState: start");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean isState = displayPort(context);
                if (isState) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    onDisplayPortState.onResult(isState);
                }
            }
        }, 0 , 500);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The 9100 ms delay lets the poll due at 9000 ms run before this task reports
                // false.
                Log.d(TAG, "checkDisplayPortState:  9s timeout ");
                if (timer != null) {
                    timer.cancel();
                }
                onDisplayPortState.onResult(false);
            }
        }, 9100);
    }

    /**
     * Scans every display DisplayManager currently knows and returns true at the first whose name
     * contains either substring; returns false when none matches.
     */
    public static boolean displayPort(Context context){
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays =  displayManager.getDisplays();
        Log.d(TAG,"displays " + displays.length);
        boolean displayPort = false;
        for(Display display:displays){
            if(display.getName().contains("HDMI") || display.getName().contains("内蔵スクリーン")){
                displayPort = true;
                break;
            }
        }
        return displayPort;
    }

    /**
     * True for API level 28 (P) and below, false from 29 up; the result is a boxed Boolean.
     */
    public static Boolean isSDkApi28(){
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Below API 31 (S) SensorPrivacyManager is absent, so the method returns false without
     * querying. From 31 it reports whether the device offers a camera privacy toggle, not whether
     * that toggle is on.
     */
    public static boolean checkCameraToggle(Context context){
        boolean supportsCameraToggle = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SensorPrivacyManager sensorPrivacyManager =  context.getApplicationContext().getSystemService(SensorPrivacyManager.class);
            supportsCameraToggle = sensorPrivacyManager.supportsSensorToggle(SensorPrivacyManager.Sensors.CAMERA);
            Log.d(TAG,"checkCameraAndroid12:supportsCameraToggle " + supportsCameraToggle);
        }
        return supportsCameraToggle;
    }

    /**
     * Works like checkCameraToggle, but asks about the microphone sensor.
     */
    public static boolean checkMicrophoneToggle(Context context){
        boolean supportsMicrophoneToggle = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SensorPrivacyManager sensorPrivacyManager =  context.getApplicationContext().getSystemService(SensorPrivacyManager.class);
            supportsMicrophoneToggle = sensorPrivacyManager.supportsSensorToggle(SensorPrivacyManager.Sensors.MICROPHONE);
            Log.d(TAG,"checkCameraAndroid12:supportsMicrophoneToggle " + supportsMicrophoneToggle);
        }
        return supportsMicrophoneToggle;
    }

    /**
     * Reports whether this app may request package installs; showSettingInstall leads the user to
     * the screen that grants it.
     */
    public static boolean canInstalls(Context context){
        PackageManager pm = context.getPackageManager();
        return pm.canRequestPackageInstalls();
    }

    /**
     * The package: URI limits the unknown-sources settings screen to this app.
     */
    public static void showSettingInstall(Context context){
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException unless a provider with the
     * authority built here exists and its paths cover the file. FLAG_GRANT_READ_URI_PERMISSION
     * lets the system installer read the resulting content URI.
     */
    public static void installApk(Context context, String path){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(context,context.getPackageName() +
                ".flutter_downloader.provider", new File(path));
        intent.setDataAndType(uri,
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Stays false when PowerManager is unavailable; otherwise it reports whether this package is
     * exempt from battery optimizations.
     */
    public static boolean hasIgnoringPower(Context context){
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        Log.e(TAG, "onCreate: isIgnoring= " + isIgnoring);
        return isIgnoring;
    }

    /**
     * Asks the user to exempt this package from battery optimizations. Any failure to start the
     * activity is printed and swallowed, so the caller gets no signal.
     */
    public static void showSettingPowerManager(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the draw-over-other-apps permission screen for this package and swallows failures the
     * same way as showSettingPowerManager.
     */
    public static void showSettingFloatWindow(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the user to the launcher by starting ACTION_MAIN with the HOME category.
     */
    public static void goHome(Context context) {
        Intent intentMsg = new Intent();
        intentMsg.setAction(Intent.ACTION_MAIN);
        intentMsg.addCategory(Intent.CATEGORY_HOME);
        intentMsg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentMsg);
    }

    /**
     * Counts the USB devices attached while the phone acts as USB host; an empty map gives 0.
     */
    public static int getUsbDeviceSize(Context context){
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Log.d(TAG, "usbDeviceSize: deviceList= " + deviceList.size());
        return deviceList.size();
    }


}
