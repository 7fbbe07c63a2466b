/*
 * Turns three Flutter method calls into calls on a single CloudStorageService that lives as long
 * as the plugin. init and setBucketName answer as soon as the service call returns. asyncPutObject
 * leaves the Result open and answers it later from the upload callback, posted through
 * mainHandler. Later calls use whatever credentials, path and bucket name were last set.
 */
package ai.nreal.nebula.flutterPlugin;

import ai.nreal.cloudstorage.CloudStorageService;
import ai.nreal.cloudstorage.DefalutOssCallback;
import ai.nreal.log.Log;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Flutter's way to CloudStorageService over "ai.nreal.nebula/cloud_storage": "init" with the
 * temporary credentials and the upload path, "setBucketName", and "asyncPutObject", which answers
 * with the uploaded path or with error "uploadFail" once the upload ends.
 */
public class CloudStoragePlugin extends BasePlugin {
    private static final String TAG = CloudStoragePlugin.class.getSimpleName();
    public static final String methodChannelName = "ai.nreal.nebula/cloud_storage";

    private final CloudStorageService mCloudStorageService = new CloudStorageService();

    public CloudStoragePlugin() {
        super(methodChannelName, "");
    }

    @Override
    protected void onBaseMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.d(TAG, "onBaseMethodCall: " + call.method);
        switch (call.method) {
            case "init":
                // A key missing from the arguments map gives null, which is passed on to the
                // service as it is.
                mCloudStorageService.init(mContext, call.argument("region"), call.argument("endpoint"),
                        call.argument("accessKeyId"), call.argument("accessKeySecret"),
                        call.argument("securityToken"), call.argument("uploadPath"));
                result.success(null);
                break;
            case "setBucketName":
                // Here the whole argument is the bucket name, not a map, and a non-String argument
                // fails the cast.
                mCloudStorageService.setBucketName((String) call.arguments);
                result.success(null);
                break;
            case "asyncPutObject":
                // The service calls back on its upload thread; the reply goes back on the main
                // thread.
                mCloudStorageService.asyncPutObject(call.argument("objectKey"), call.argument("localFile"),
                        new DefalutOssCallback() {
                            @Override
                            public void uploadComplete(String objectKey) {
                                // A Result may be answered only once. Flutter receives the key the
                                // service hands back, not necessarily the one it asked for.
                                mainHandler.post(() -> result.success(objectKey));
                            }

                            @Override
                            public void uploadFail(String msg) {
                                // Dart sees this as a PlatformException with code "uploadFail",
                                // the service's message, and no details.
                                mainHandler.post(() -> result.error("uploadFail", msg, null));
                            }
                        });
                break;
            default:
                // Unknown method names reach Dart as a MissingPluginException.
                result.notImplemented();
        }
    }

    @Override
    protected void onBaseListen(Object arguments, EventChannel.EventSink eventSink) {
    }

    @Override
    protected void onBaseCancel(Object arguments) {
    }
}
