/*
 * Converts float arrays and controller state into `org.json` values. A `JSONException` is printed,
 * and the value built up to that point is returned.
 */
package ai.nreal.webframe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * Android's `JSONArray.put(double)` rejects NaN and infinite values, so the array ends before
     * the first such element.
     */
    public static JSONArray arrayToJson(float[] array) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (float f : array) {
                jsonArray.put(f);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    public static String arrayToString(final float[] array) {
        return arrayToJson(array).toString();
    }

    /**
     * `"data"` is one flat array: a hand flag (0 if left, 1 otherwise), then position, orientation
     * and axes in that order. A reader has to know each part's length to split it. Buttons go into
     * a separate array.
     */
    public static JSONObject controllerToJson(final WebXRController controller,
                                              boolean rotateController) {
        JSONObject controllerData = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put(controller.isLeft ? 0 : 1);
            for (float f : controller.position) {
                jsonArray.put(f);
            }
            for (float f : controller.orientation) {
                jsonArray.put(f);
            }
            for (float f : controller.axes) {
                jsonArray.put(f);
            }
            controllerData.put("data", jsonArray);

            JSONArray buttons = new JSONArray();
            for (float f : controller.buttons) {
                buttons.put(f);
            }
            controllerData.put("buttons", buttons);

            controllerData.put("RotateController", rotateController);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return controllerData;
    }
}
