/*
 * Serves one Flutter call, getLocation, from Android's LocationManager. Attach registers the
 * channel and, when fine or coarse permission is already granted, starts GPS updates into a shared
 * listener. Each getLocation first takes the most accurate last known fix of the enabled
 * providers, then a network fix, and then whatever the listener last heard. The listener, the
 * three fields it writes and the locationManager field tie these steps together. Detach removes
 * the handler and every update request of that listener.
 */
package ai.nreal.nebula.flutterPlugin;

import ai.nreal.log.Log;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers "getLocation" with the last known position as a map of "longitude" and "latitude"
 * doubles, or null while no position is known.
 */
public class LocationManagerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private MethodChannel methodChannel;
    private Context applicationContext;
    // 声明LocationManager
    private LocationManager locationManager;

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.e("Android Firebase Analytics", "LocationManagerPlugin onMethodCall ---> " + call.method);
        if (call.method.equals("getLocation")) {
            // With neither fine nor coarse permission granted, the reply is notImplemented, which
            // Dart sees as a MissingPluginException rather than a null location.
            if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                result.notImplemented();
                return;
            }
            // Stays null when permission was missing at attach time, so it is fetched here.
            if (locationManager == null) {
                locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
            }
            if (locationManager != null) {
                // Only enabled providers are asked, and each keeps its own last fix, which may be
                // null.
                List<String> providers = locationManager.getProviders(true);
                Location bestLocation = null;
                for (String s : providers) {
                    Location lastKnownLocation = locationManager.getLastKnownLocation(s);
                    if (lastKnownLocation == null) {
                        continue;
                    }
                    // A smaller getAccuracy means a tighter radius in meters, so the lowest wins.
                    // For example, GPS at 8 m beats network at 40 m.
                    if (bestLocation == null || lastKnownLocation.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = lastKnownLocation;
                    }
                }
                if (bestLocation != null) {
                    Map<String, Double> data = new HashMap<>();
                    data.put("longitude", bestLocation.getLongitude());
                    data.put("latitude", bestLocation.getLatitude());
                    result.success(data);
                } else {
                    // Asking the network provider also registers the shared listener for network
                    // updates, so a later call can fall back to what it hears.
                    Location locationByNetwork = getLocationByNetwork();
                    if (locationByNetwork == null && !mLocationHeard) {
                        // No position is known yet: null instead of a made-up 0,0.
                        result.success(null);
                        return;
                    }
                    Map<String, Double> data = new HashMap<>();
                    // With no network fix either, the last position the listener heard is sent.
                    data.put("longitude", locationByNetwork != null ? locationByNetwork.getLongitude() : mLongitude);
                    data.put("latitude", locationByNetwork != null ? locationByNetwork.getLatitude() : mLatitude);
                    result.success(data);
                }
            }

        } else {
            result.notImplemented();
        }
    }

    /**
     * Last coordinates from the listener, read only when no last known fix exists. mLocationHeard
     * tells a real fix at 0,0 apart from having none at all.
     */
    private double mLongitude;
    private double mLatitude;
    private boolean mLocationHeard;

    private Location getLocationByNetwork() {
        //获取LocationManager对象
        LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            //从LocationManager对象中获取Location
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {//判断是否有网络定位
                // 监听位置改变事件
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);

                // 获取网络定位到的位置
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
            // Errors such as a missing permission are printed, and the method returns null, which
            // the caller treats like having no network fix.
            e.printStackTrace();
        }
        return location;
    }

    /**
     * Shared by the GPS request from attach and the network request from getLocationByNetwork.
     * With no Looper given, callbacks arrive on the registering thread, here the main thread, so
     * the fields are written and read there.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            if (location != null) {
                double locationLong = location.getLongitude();
                double locationLat = location.getLatitude();

                mLongitude = locationLong;
                mLatitude = locationLat;
                // Set once and never cleared here, so after the first fix the fallback always has
                // coordinates.
                mLocationHeard = true;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数

        }

        @Override
        public void onProviderEnabled(String provider) {
            //provider被用户打开时触发此函数
        }

        @Override
        public void onProviderDisabled(String provider) {
            //provider被用户关闭时触发此函数
        }
    };


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        applicationContext = binding.getApplicationContext();
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "ai.nreal.nebula/locationManager");
        methodChannel.setMethodCallHandler(this);
        // Without permission, no GPS updates are registered and locationManager stays null until getLocation.
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // GPS updates, at most once a second and after 10 m of movement, feed the same listener
        // that the fallback reads.
        locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        //requestLocationUpdates(provider, minTime, minDistance, listener) ：开始位置请求。
        //minTime 参数表示对位置更新监听的最小时间差，单位为毫秒，
        //minDistance参数表示对位置更新监听的最小距离差，单位为米。
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, locationListener);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        methodChannel = null;
        if (locationManager != null) {
            // removeUpdates drops every request made with this listener: the GPS one from attach
            // and any network ones from getLocation.
            locationManager.removeUpdates(locationListener);
        }
        locationManager = null;
    }
}
