/*
 * Parses the position, rotation and scale arrays of a JSON object into floats and packs them into
 * the nine-float layout that AppManager.loadModel passes to the helper. A null or empty string, or
 * an absent key, leaves three zeros, and other keys are ignored.
 */
package ai.nreal.mrview;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transform {
    private float[] mPosition;
    private float[] mRotation;
    private float[] mScale;

    private Transform() {
        mPosition = new float[3];
        mRotation = new float[3];
        mScale = new float[3];
    }

    public static Transform create(String json) {
        Transform t = new Transform();
        if(TextUtils.isEmpty(json)){
            return t;
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject(json);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (key.equals("position")) {
                    t.mPosition = JsonArrayToArray(obj.getJSONArray(key));
                }else if(key.equals("rotation")){
                    t.mRotation = JsonArrayToArray(obj.getJSONArray(key));
                }else if(key.equals("scale")){
                    t.mScale = JsonArrayToArray(obj.getJSONArray(key));
                }
            }
        } catch (JSONException e) {
            // A malformed document keeps the keys read before the error, and the object is still
            // returned.
            e.printStackTrace();
        }
        return t;
    }

    private static float[] JsonArrayToArray(JSONArray jsonArray) {
        int len = jsonArray.length();
        float[] arr = new float[len];
        try {
            for (int i = 0; i < len; i++ ) {
                // Each element is parsed from its text, so 2 and "2.5" both work. A non-numeric
                // entry throws NumberFormatException, which neither this method nor create
                // catches.
                arr[i] = Float.valueOf(jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arr;
    }

    public float[] toArray() {
        float[] arr = new float[9];
        int p = 0;

        // Each part copies at most three values, and the next part starts where it ended. A
        // two-value position [1,2] therefore puts rotation at index 2 and leaves the last slot 0.
        int n = Math.min(mPosition.length, 3);
        System.arraycopy(mPosition, 0, arr, p, n);
        p += n;

        n = Math.min(mRotation.length, 3);
        System.arraycopy(mRotation, 0, arr, p, n);
        p += n;

        n = Math.min(mScale.length, 3);
        System.arraycopy(mScale, 0, arr, p, n);
        return arr;
    }
}
