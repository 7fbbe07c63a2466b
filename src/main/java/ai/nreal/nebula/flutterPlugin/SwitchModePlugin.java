/*
 * Bridges a Flutter method channel to the glasses SDK, so Dart can ask for a display-mode switch,
 * open the SDK home page or open the launcher. Switch requests are only dispatched here. Their
 * outcome comes back later through the shared glassesSwitchCallback, which answers the most
 * recently stored MethodChannel.Result on mainHandler. The callback is registered in onAttached
 * and handed to removeGlassesError in onDetached. Integer replies are 0 for a completed switch, 2
 * when the SDK is not started, 4 for a drained battery, and the SDK's error codes on failure.
 */
package ai.nreal.nebula.flutterPlugin;

import ai.nreal.log.Log;
import ai.nreal.nebula.sdk.GlassSdkManager;
import ai.nreal.nebula.sdk.callback.GlassesSwitchCallback;
import ai.nreal.nebula.sdk.config.GlassesErrorCode;
import ai.nreal.nebula.sdk.config.GlassesSwitchMode;
import ai.nreal.nebula.util.DebugSetting;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class SwitchModePlugin extends BasePlugin{
    /**
     * Result of the latest method call, kept so the asynchronous switch callback can answer it.
     * Each new call overwrites it, so an earlier result that has not been answered can no longer
     * be reached.
     */
    private MethodChannel.Result result;
    public static final String TAG = "SwitchModePlugin";
    public static final String methodChannelName = "ai.nreal.nebula/space";



    @Override
    protected void onAttached() {
        GlassSdkManager.getInstance().addGlassesSwitchCallback(glassesSwitchCallback);
    }

    @Override
    protected void onDetached() {
        GlassSdkManager.getInstance().removeGlassesError(glassesSwitchCallback);
    }

    public SwitchModePlugin() {
        super(methodChannelName, "");
    }


    private DebugSetting debugSetting;

    @Override
    protected void onBaseMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d(TAG, "onBaseMethodCall: " + call.method + " , arguments= " + call.arguments);
        // Created once, on the first call, from mContext. Its get3DMode supplies the target mode
        // for the 3D switch requests below.
        if (debugSetting == null) {
            debugSetting = new DebugSetting(mContext);
        }
        this.result = result;
        switch (call.method) {
            case "startSpace": {
                if(GlassSdkManager.getInstance().isSdkStarted()){
                    // call.arguments must be a Boolean here; a null argument fails on unboxing.
                    // true tags the switch as an automatic start, and false tags it as a button
                    // click.
                    boolean need3d = (Boolean) call.arguments;
                    GlassSdkManager.getInstance().switchMode(debugSetting.get3DMode(), need3d?"SETTING_AUTO_START":"button_click");
                }else{
                    // No switch is attempted, so 2 is answered at once and nothing from the
                    // callback corresponds to this call.
                    result.success(2);
                }

            }
            break;
            case "startBigScreen":{
                if(GlassSdkManager.getInstance().isSdkStarted()){
                    GlassSdkManager.getInstance().switchMode(GlassesSwitchMode.GLASSES_2D_1080, "button_click");
                }else{
                    result.success(2);
                }

            }break;
            case "startCloudXR":{
                // Checked before the SDK state, so with 0% battery the reply is 4 even if the SDK
                // is not started.
                if(isLowBattery()){
                    Log.w("SpacePlugin", "Can't start Space caused by low battery.");
                    result.success(4);
                    return;
                }
                if(GlassSdkManager.getInstance().isSdkStarted()){
                    GlassSdkManager.getInstance().switchMode(debugSetting.get3DMode(), "jump_to_3d_cloud_xr");
                }else{
                    result.success(2);
                }

            }
            break;
            case "startOtherMR":
                if(GlassSdkManager.getInstance().isSdkStarted()){
                    GlassSdkManager.getInstance().switchModeToOther(debugSetting.get3DMode(), "jump_to_other_3d");
                }else{
                    result.success(2);
                }
                break;
            case "showHomePage":
                GlassSdkManager.getInstance().showHomePage();
                result.success(null);
                break;
            case "goToHome":
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                result.success(null);
                break;
        }
    }

    /**
     * Reports low only when the reported capacity percent is zero or negative. For example, 0
     * gives true and 15 gives false.
     */
    private boolean isLowBattery(){
        BatteryManager bm = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
        int battery = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        if(battery <= 0) return true;

        return false;
    }

    @Override
    protected void onBaseListen(Object arguments, EventChannel.EventSink events) {

    }

    @Override
    protected void onBaseCancel(Object arguments) {

    }


    private final GlassesSwitchCallback glassesSwitchCallback = new GlassesSwitchCallback() {
        @Override
        public void onErrorMessage(int errorCode, int currentMode) {
            Log.e(TAG, "onErrorMessage onErrorMessage: errCode = " + errorCode + ", currentMode = " + currentMode);
            // The reply is posted to mainHandler instead of being sent from the thread that runs
            // the SDK callback. A null result means no method call has arrived yet.
            mainHandler.post(() -> {
                if (result == null) return;
                try {
                    // Only switchFastError is passed through unchanged; every other error code is
                    // collapsed into switchError.
                    if (errorCode == GlassesErrorCode.switchFastError) {
                        result.success(GlassesErrorCode.switchFastError);
                    } else {
                        result.success(GlassesErrorCode.switchError);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onErrorMessage: " + e.getMessage());
                }
            });
        }

        @Override
        public void onSuccessMode(int currentDisplayMode, int oldDisplayMode, String triggerType) {
            Log.d(TAG, "onSuccessMode onErrorMessage: currentDisplayMode = " + currentDisplayMode + ", oldDisplayMode = " + oldDisplayMode + ", triggerType = " + triggerType);
            mainHandler.post(() -> {
                if (result == null) return;
                if ("notification_click".equals(triggerType)) {// switches triggered by a notification click are not reported back
                    Log.e(TAG, "onSuccessMode: TriggerType = " + triggerType);
                    return;
                }
                // Every other trigger type, including those passed by onBaseMethodCall, is
                // answered with 0. The stored result is not cleared afterwards.
                try {
                    result.success(0);
                } catch (Exception e) {
                    Log.e(TAG, "onSuccessMode: " +e.getMessage() );
                }
            });
        }
    };

}
