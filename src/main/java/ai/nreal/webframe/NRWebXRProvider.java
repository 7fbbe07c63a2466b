/*
 * Supplies per-frame pose data for WebXR content. Head pose, eye offsets and fields of view come
 * from a pluggable data source, with an identity pose and a fixed frustum as fallbacks for eye
 * data. getFrameData samples the head pose at the source's recommended time, decodes packed
 * controller records and serializes everything to JSON with a rolling pose index. It then notifies
 * the draw listener with the same time and index. A data source must be set before getHeadPose or
 * getFrameData is called.
 */
package ai.nreal.webframe;

import android.opengl.Matrix;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NRWebXRProvider {
    private static final String TAG = "NRWebXRProvider";
    private static final boolean DEBUG = false;

    private IDataSource dataSource;
    private IDrawListener drawListener;
    /**
     * Shared identity matrix, reset at each construction and returned for eye poses when no data
     * source is set.
     */
    private static float[] ideneityPose = new float[16];
    public static int LEFT_EYE;
    public static int RIGHT_EYE;

    private int mPoseIndex = 1;
    /**
     * The pose index runs from 1 to 65025 (255 * 255) and then wraps back to 1.
     */
    private final int POSE_INDEX_COUNT = 255 * 255;
    
    private long lastTimeNanos = 0;
    private boolean mRotateController = false;

    public NRWebXRProvider() {
        Matrix.setIdentityM(ideneityPose, 0);
    }

    /**
     * 确定是否旋转手柄
     * @param rotate 是否旋转
     */
    public void setRotateController(boolean rotate) {
        mRotateController = rotate;
    }

    public void setDataSource(IDataSource source) {
        dataSource = source;
    }

    public void setDrawListener(IDrawListener listener) {
        drawListener = listener;
    }

    /**
     * Stores the sample time so that getFrameData passes the same time to the draw listener.
     */
    public synchronized float[] getHeadPose() {
        lastTimeNanos = dataSource.getRecommendedTimeNanos();
        return dataSource.getHeadPose(lastTimeNanos);
    }

    public float[] getEyePoseFromHead(int whichEye) {
        return dataSource != null ? dataSource.getEyePoseFromHead(whichEye) : ideneityPose;
    }

    /**
     * The fallback frustum is given as tangents: tan(±40°) ≈ ±0.839 and tan(±20°) ≈ ±0.364, with a
     * new array on each call.
     */
    public float[] getEyeFov(int whichEye) {
        return dataSource != null
                ? dataSource.getEyeFov(whichEye)
                : new float[]{
                (float) Math.tan(Math.toRadians(-40.0)),
                (float) Math.tan(Math.toRadians(40.0)),
                (float) Math.tan(Math.toRadians(-20.0)),
                (float) Math.tan(Math.toRadians(20.0))};
    }

    public String getFrameData() {
        float[] headPose = getHeadPose();

        JSONObject object = new JSONObject();
        try {
            object.put("headpose", JsonUtil.arrayToJson(headPose));
            byte[] controllersData = dataSource.getControllerData();
            // Each record is WebXRController.DataSize bytes, so 116 bytes give 2 controllers and
            // trailing bytes short of a full record are ignored; tmp can be reused because
            // fromBytes copies it into its own buffer.
            int len = controllersData.length / WebXRController.DataSize;
            byte[] tmp = new byte[WebXRController.DataSize];
            ArrayList<WebXRController> controllers = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                System.arraycopy(controllersData, i * WebXRController.DataSize, tmp, 0, WebXRController.DataSize);
                controllers.add(WebXRController.fromBytes(tmp));
            }
            JSONArray cons = new JSONArray();
            for (WebXRController controller : controllers) {
                cons.put(JsonUtil.controllerToJson(controller, mRotateController));
            }
            object.put("controllers", cons);
            object.put("posetime", mPoseIndex);

            if (drawListener != null) {
                drawListener.onDrawBegin(lastTimeNanos);
                // The listener sees the pose index written into this frame's JSON, before the
                // index advances.
                drawListener.onPreparePose(lastTimeNanos, mPoseIndex);
                drawListener.onDrawEnd(lastTimeNanos);
            }
            mPoseIndex++;
            if (mPoseIndex > POSE_INDEX_COUNT) {
                mPoseIndex = 1;
            }
        } catch (JSONException e) {
            // On a JSON failure, the object built so far is still returned.
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * The cleared time is overwritten by the next getHeadPose.
     */
    public void reset() {
        lastTimeNanos = 0;
    }
}
