/*
 * Bridges five Flutter method channels to native services: optional feature download, log zipping
 * and cleanup, firmware download setup, USB permission and glasses type, and glasses plug-in
 * events. Attaching creates every channel, points it at this one handler and stores it under its
 * channel name in mMethodChannelMap. Detaching drops the plug listener and clears that map. Each
 * incoming call is offered to all five handler methods, which match on the method name alone and
 * ignore which channel it came from. Replies that are not immediate travel back as new calls from
 * native to Dart through invokeMethod, which looks the channel up by name and sends on the main
 * thread.
 */
package ai.nreal.nebula.flutterPlugin;

import ai.nreal.firmwareDownloadManagerlib.sdk.FirmwareDownloadManager;
import ai.nreal.log.Log;
import ai.nreal.nebula.logCenter.LogCenter;
import ai.nreal.nebula.util.DbHelpUtil;
import ai.nreal.nebula.util.features.FeaturesManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.beltetec.glassesdisplayplugevent.GlassesInitSetting;
import com.beltetec.glassesdisplayplugevent.IGlassesEvent;
import com.beltetec.glassesdisplayplugevent.helper.GlassesTypeUtil;
import com.beltetec.nebula.controlmanager.control.helper.UsbPermissionHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FlutterConfig implements FlutterPlugin, MethodChannel.MethodCallHandler
{

    private static final String TAG = FlutterConfig.class.getSimpleName();

    /**
     * Application context taken from the binding on attach. The firmware and log handlers read
     * stored values through it, so they need attach to have run first.
     */
    private Context mContext;

    //================Special Channel Start================
    //Features Channel
    final String mFeaturesSdkMethodString = "ai.nreal.nebula/features_sdk";
    /**
     * Names Dart calls on the features channel. Dispatch ignores the channel, so these names must
     * not clash with names used on the other four channels.
     */
    final String _hasSdkFeature = "hasSdkFeature";
    final String _loadSdkFeature = "loadSdkFeature";

    /**
     * Method names this side sends to Dart on the features channel, plus the two keys of the
     * progress map.
     */
    static String _onCanceled = "onCanceled";
    static String _onDownloading = "onDownloading";
    static String _onDownloading_loadSize = "loadSize";
    static String _onDownloading_total = "total";
    static String _onInstalled = "onInstalled";

    /**
     * Forwards download events from FeaturesManager to Dart on the features channel. It is handed
     * to FeaturesManager on each loadSdkFeature call.
     */
    FeaturesManager.FeaturesDownloadListener mFeaturesDownloadListener = new FeaturesManager.FeaturesDownloadListener()
    {

        // One map instance is filled for every progress event and a copy of it is sent. It always
        // carries the keys "total" and "loadSize".
        final Map<String, Long> mMap = new HashMap<>();

        @Override
        public void onDownloading(long totalSize, long loadSize)
        {
            mMap.put(_onDownloading_total, totalSize);
            mMap.put(_onDownloading_loadSize, loadSize);

            MethodChannel methodChannel = mMethodChannelMap.get(mFeaturesSdkMethodString);
            // The copy matters because invokeMethod only posts the send, and a later progress
            // event would otherwise rewrite the map before the queued send reads it. For example,
            // total 1000 and loadSize 250 reach Dart as {total: 1000, loadSize: 250}.
            invokeMethod(methodChannel, _onDownloading, new HashMap<>(mMap));

        }

        @Override
        public void onCanceled()
        {
            MethodChannel methodChannel = mMethodChannelMap.get(mFeaturesSdkMethodString);
            invokeMethod(methodChannel, _onCanceled, null);
        }

        @Override
        public void onInstalled()
        {
            MethodChannel methodChannel = mMethodChannelMap.get(mFeaturesSdkMethodString);
            invokeMethod(methodChannel, _onInstalled, null);
        }
    };

    //LogCat Channel
    final String mLogcatMethodChannelString = "ai.nreal.nebula/ReportLogcat";
    /**
     * prepareZipFile and delete_all_file come from Dart; zip_file_callback is sent back to Dart
     * once the zip path is known.
     */
    final String _PREPARE_ZIP_FILE = "prepareZipFile";
    final String _DELETE_ALL_FILE = "delete_all_file";
    final String _ZIP_FILE_CALLBACK = "zip_file_callback";

    // Firmware Channel
    final String _FwNameMC = "ai.nreal.nebula/fw_cache";
    final String m_fwSetConfig = "fwSetConfig";
    final String m_getFwPath = "getFwPath";
    final String m_start = "start";

    // UsbStatus Channel
    final String _usbStatusMC = "ai.nreal.nebula/usb_status";
    /**
     * requestUsbPermission is both received from Dart and sent back to it later with the
     * permission outcome.
     */
    final String mHasPermission = "hasPermission";
    final String mGetGlassesType = "getGlassesType";
    final String mRequestUsbPermission = "requestUsbPermission";

    // UsbPlug Channel
    final String _UsbPlug = "ai.nreal.nebula/usb_plug";
    final String m_isOtherGlasses = "isOtherGlasses";
    final String m_callbackOtherGlasses = "callbackOtherGlasses";

    /**
     * Registered only by the isOtherGlasses handler, so plug-in events reach Dart only after Dart
     * has made that call at least once.
     */
    private final IGlassesEvent.IUsbPlugEvent myPlugEvent = new IGlassesEvent.IUsbPlugEvent()
    {
        @Override
        public void onPlugIn(int glassType)
        {
            boolean otherXREALGlasses =  GlassesTypeUtil.isOtherXREALGlasses();
            Log.d(TAG, "onPlugIn: otherXREALGlasses= " + otherXREALGlasses);
            // A plug-in is reported only when GlassesTypeUtil's check is true, not judged from the
            // passed glassType, so Dart only ever receives true here.
            if (otherXREALGlasses)
                invokeMethod(mMethodChannelMap.get(_UsbPlug), m_callbackOtherGlasses, otherXREALGlasses);
        }

        @Override
        public void onPlugOut()
        {

        }
    };
    //================Special Channel End================

    //================Tool Start================

    Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * MethodChannel sends must run on the platform main thread, so the send is posted there;
     * callers may be on download, permission or zip threads. A null channel, as after detach has
     * cleared the map, is logged and dropped instead of sent.
     */
    private void invokeMethod(final MethodChannel methodChannel, final String method, final Object arguments)
    {
        mMainHandler.post(() -> {
            if (methodChannel == null)
            {
                Log.d(TAG, "invokeMethod: methodChannel = null");
                return;
            }

            methodChannel.invokeMethod(method, arguments);
        });
    }

    //================Tool End================

    private Map<String, MethodChannel> mMethodChannelMap = new HashMap<>();

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding)
    {
        // The application context is kept rather than an activity, so the handlers below can use
        // it for stored values while the plugin stays attached.
        this.mContext = binding.getApplicationContext();

        addMethodChannel(binding.getBinaryMessenger(), mFeaturesSdkMethodString);
        addMethodChannel(binding.getBinaryMessenger(), mLogcatMethodChannelString);
        addMethodChannel(binding.getBinaryMessenger(), _FwNameMC);
        addMethodChannel(binding.getBinaryMessenger(), _usbStatusMC);
        addMethodChannel(binding.getBinaryMessenger(), _UsbPlug);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding)
    {
        // The plug listener is removed before the channels, so later plug-in events no longer
        // reach this object.
        GlassesInitSetting.getInstance().unregisterIUsbPlugEvent(myPlugEvent);
        removeAllMethodChannel();
    }

    //================Tool Start================
    private void addMethodChannel(BinaryMessenger binaryMessenger, String method)
    {
        // Each channel is keyed by its own name, which is how the listeners and callbacks find it
        // again.
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, method);
        methodChannel.setMethodCallHandler(this);
        mMethodChannelMap.put(method, methodChannel);
    }

    private void removeAllMethodChannel()
    {
        // Clearing the handler stops Flutter from delivering further calls to this object.
        // Emptying the map afterwards makes later invokeMethod lookups return null.
        for (MethodChannel methodChannel : mMethodChannelMap.values())
        {
            if (methodChannel != null)
                methodChannel.setMethodCallHandler(null);
        }
        mMethodChannelMap.clear();
    }
    //================Tool End================

    //================Deal Method Call Start================

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result)
    {
        Log.i(TAG, "method=" + call.method + ", args=" + call.arguments);
        try
        {
            // Every call passes through all five handlers in this order, and each switch answers
            // only its own names and does nothing for the rest. An exception in one handler, such
            // as a wrong argument type, is logged below and skips the handlers after it.
            _usbPlug(call, result);
            _usbStatus(call, result);
            _fwCache(call, result);
            _featureMethod(call, result);
            _mLogcatMethodChannel(call, result);
        } catch (Exception e)
        {
            Log.d(TAG, "onMethodCall: Name not found " + e.getMessage());
        }
    }

    // UsbPlug
    private void _usbPlug(MethodCall call, MethodChannel.Result result)
    {
        String method = call.method;
        switch (method)
        {
            case m_isOtherGlasses:
                boolean otherXREALGlasses = GlassesTypeUtil.isOtherXREALGlasses();
                Log.d(TAG, "_usbPlug: otherXREALGlasses= " + otherXREALGlasses);
                // The listener is removed and added again on every isOtherGlasses call. The reply
                // to this call is the synchronous check, not a plug event.
                GlassesInitSetting.getInstance().unregisterIUsbPlugEvent(myPlugEvent);
                GlassesInitSetting.getInstance().registerIUsbPlugEvent(true, myPlugEvent);
                result.success(otherXREALGlasses);
                break;
        }
    }


    // UsbStatus
    private void _usbStatus(MethodCall call, MethodChannel.Result result)
    {
        String method = call.method;
        switch (method)
        {
            case mHasPermission:
                result.success(UsbPermissionHelper.getInstance().hasPermission());
                break;

            case mGetGlassesType:
                result.success(GlassesInitSetting.getInstance().checkGlassesType());
                break;

            case mRequestUsbPermission:
                // There is no immediate reply. The outcome arrives later as a requestUsbPermission
                // call to Dart carrying only the boolean; the device is not forwarded.
                UsbPermissionHelper.getInstance().requestPermission((hasPermission, usbDevice) -> invokeMethod(mMethodChannelMap.get(_usbStatusMC), mRequestUsbPermission, hasPermission));
                break;
        }
    }

    // Firmware
    private void _fwCache(MethodCall call, MethodChannel.Result result)
    {
        String method = call.method;
        switch (method)
        {
            case m_fwSetConfig:
                // The arguments must be a bare String host URL; anything else throws
                // ClassCastException, which onMethodCall catches.
                String address = (String) call.arguments;
                // A new random UUID is built on every call and passed as the fallback for the
                // stored X_NR_DeviceID value.
                String uuid = DbHelpUtil.getString(mContext, "X_NR_DeviceID", UUID.randomUUID().toString());
                FirmwareDownloadManager.getInstance().setHostUrl(address);
                FirmwareDownloadManager.getInstance().setUUid(uuid);

                result.success(true);
                break;

            case m_getFwPath:
                String firmwarePath = FirmwareDownloadManager.getInstance().getFirmwarePath();
                // A null or empty path is sent as an empty string, so Dart always receives a
                // String.
                result.success(TextUtils.isEmpty(firmwarePath) ? "" : firmwarePath);
                break;

            case m_start:
                FirmwareDownloadManager.getInstance().start();

                result.success(true);
                break;
        }
    }

    private void _featureMethod(MethodCall call, MethodChannel.Result result)
    {
        String method = call.method;
        switch (method)
        {
            case _hasSdkFeature:
                result.success(FeaturesManager.getInstance().hasSdkFeature());
                break;

            case _loadSdkFeature:
                // The listener is set before the load starts. This call gets no reply; progress,
                // cancel and install come back as separate calls on the features channel.
                FeaturesManager.getInstance().setFeaturesDownloadListener(mFeaturesDownloadListener);
                FeaturesManager.getInstance().loadSdkFeature();
                break;


        }
    }

    private void _mLogcatMethodChannel(MethodCall call, MethodChannel.Result result)
    {
        String method = call.method;
        switch (method)
        {
            case _PREPARE_ZIP_FILE:
                // Zipping runs on its own thread because method calls arrive on the main thread.
                // The path is not a reply to this call but is sent as zip_file_callback, with a
                // null or empty path turned into an empty string.
                new Thread(() -> {
                    Log.d(TAG, "onBaseMethodCall:prepareZipFile start ");
                    String path = LogCenter.prepareZipFile(DbHelpUtil.getFirmwareVersion(mContext), DbHelpUtil.getGlassesSN(mContext));
                    Log.d(TAG, "onBaseMethodCall:prepareZipFile end  path = " + path);
                    invokeMethod(mMethodChannelMap.get(mLogcatMethodChannelString), _ZIP_FILE_CALLBACK, TextUtils.isEmpty(path) ? "" : path);
                }).start();

                break;
            case _DELETE_ALL_FILE:
                // Runs on the calling thread and sends no reply.
                LogCenter.handleDeleteSourceLogEvent();
                break;
        }
    }

    //================Deal Method Call End ================
}
