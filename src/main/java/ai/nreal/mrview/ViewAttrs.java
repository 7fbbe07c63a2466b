/*
 * Parses a view layout from JSON, reading integer width and height and float position and rotation
 * arrays, and flattens it for the openView and changeView calls of IUnityWebHelper. A null or
 * empty string, or missing keys, give zero size and three-zero arrays, and unrecognised keys are
 * ignored.
 */
package ai.nreal.mrview;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewAttrs {
    private int mWidth;
    private int mHeight;
    private float[] mPosition;
    private float[] mRotation;
    private float[] mScale;

    private ViewAttrs() {
        mPosition = new float[3];
        mRotation = new float[3];
        mScale = new float[3];
    }

    public static ViewAttrs create(String json) {
        ViewAttrs viewAttrs = new ViewAttrs();
        if(TextUtils.isEmpty(json)){
            return viewAttrs;
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject(json);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (key.equals("width")) {
                    // getInt also accepts numeric strings and truncates fractions, so 1.9 becomes
                    // 1.
                    viewAttrs.mWidth = obj.getInt(key);
                } else if (key.equals("height")) {
                    viewAttrs.mHeight = obj.getInt(key);
                }else if (key.equals("position")) {
                    viewAttrs.mPosition = JsonArrayToArray(obj.getJSONArray(key));
                }else if(key.equals("rotation")){
                    viewAttrs.mRotation = JsonArrayToArray(obj.getJSONArray(key));
                }
            }
        } catch (JSONException e) {
            // Keys read before a malformed value are kept, and the object is still returned.
            e.printStackTrace();
        }
        return viewAttrs;
    }

    public static float[] JsonArrayToArray(JSONArray jsonArray) {
        int len = jsonArray.length();
        float[] arr = new float[len];
        try {
            for (int i = 0; i < len; i++ ) {
                arr[i] = Float.valueOf(jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arr;
    }

    /**
     * Width sits at 0, height at 1, position from 2 and rotation from 5, each array capped at
     * three values. Slot 8 and any unfilled slots stay 0, so {"width":800} gives 800 followed by
     * zeros.
     */
    public float[] toArray() {
        float[] arr = new float[9];
        arr[0] = mWidth;
        arr[1] = mHeight;
        int p = 2;

        System.arraycopy(mPosition, 0, arr, p, Math.min(mPosition.length, 3));

        System.arraycopy(mRotation, 0, arr, 5, Math.min(mRotation.length, 3));

        return arr;
    }

}
