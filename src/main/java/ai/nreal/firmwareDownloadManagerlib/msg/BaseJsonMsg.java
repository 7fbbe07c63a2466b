/*
 * Maps a fixed-length array of field values to and from a JSON object, with one slot per class
 * listed in the subclass's JsonTypes annotation. The constructor sizes VALUES from that
 * annotation, and getters and setters reach slots by index. encodeToJson and decodeFromJson both
 * run processData, which pairs each index with a key from getKeys (or the index as a string) and
 * hands it to putToJson or getFromJson. Nested messages and their arrays recurse through the same
 * path, and each whole encode or decode is synchronized on the instance.
 */
package ai.nreal.firmwareDownloadManagerlib.msg;

import ai.nreal.firmwareDownloadManagerlib.Logger;

import android.text.TextUtils;
import android.util.Base64;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonMsg {

    /**
     * Slot types from the concrete class's JsonTypes annotation; TYPES[i] decides how VALUES[i] is
     * written and parsed.
     */
    public final Class<?>[] TYPES;

    /**
     * Current field values, one per entry of TYPES; a null slot is left out of the encoded JSON.
     */
    public final Object[] VALUES;

    private static final boolean DEBUG = true;

    /**
     * A subclass without a JsonTypes annotation, or with zero types, throws here; nested messages
     * are also built through newInstance, so they need a no-argument constructor.
     */
    public BaseJsonMsg() {
        JsonTypes type = this.getClass().getAnnotation(JsonTypes.class);
        if (type == null) {
            throw new RuntimeException("illegal define class");
        }
        TYPES = type.types();
        if (TYPES.length <= 0) {
            throw new RuntimeException("illegal define class");
        }
        VALUES = new Object[TYPES.length];
    }

    /**
     * A null return makes processData use "0", "1", ... as keys; an override must give one
     * non-empty key per slot, in slot order.
     */
    protected String[] getKeys() {
        return null;
    }

    /**
     * Because T is erased, a wrong type fails at the caller's assignment, not here; the catch only
     * turns an out-of-range index into null.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getValue(int i) {
        try {
            return (T) VALUES[i];
        } catch (Throwable throwable) {
            Logger.e("class type error", throwable);
            return null;
        }
    }

    /**
     * The value is not checked against TYPES[key]; an out-of-range index is logged and ignored.
     */
    public synchronized void setValue(int key, Object value) {
        try {
            VALUES[key] = value;
        } catch (Throwable throwable) {
            Logger.e("class type error", throwable);
        }
    }

    public String encodeToJsonString() {
        JSONObject jsonObject = encodeToJson();
        return (jsonObject == null) ? null : jsonObject.toString();
    }

    /**
     * A null or malformed string, or any decode failure, gives -1; success gives 0.
     */
    public int decodeFromJsonString(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return decodeFromJson(jsonObject);
        } catch (Throwable ex) {
            return -1;
        }
    }

    public JSONObject encodeToJson() {
        return processData(true, null);
    }

    public int decodeFromJson(JSONObject jsonObject) {
        return ((jsonObject != null) && (processData(false, jsonObject) != null)) ? 0 : -1;
    }

    /**
     * Encode must get a null object, which it creates; decode must be given one. Returns the
     * object, or null at the first bad key or exception, in which case earlier slots may already
     * be overwritten.
     */
    private synchronized JSONObject processData(boolean encode, JSONObject jsonObject) {
        if (encode) {
            if (jsonObject != null) {
                Logger.e("json is not null in encode");
                return null;
            }
            jsonObject = new JSONObject();
        } else {
            if (jsonObject == null) {
                Logger.e("json is null in decode");
                return null;
            }
        }

        final String[] strings = getKeys();
        if (strings != null && strings.length != VALUES.length) {
            Logger.e("length not equal");
            return null;
        }

        for (int i = 0, len = VALUES.length; i < len; ++i) {
            String key;
            if (strings == null) {
                // For a three-slot class without getKeys, the keys are "0", "1" and "2".
                key = String.valueOf(i);
            } else {
                key = strings[i];
                if (TextUtils.isEmpty(key)) {
                    Logger.e("ket is empty");
                    return null;
                }
            }
            try {
                if (encode) {
                    putToJson(jsonObject, key, i);
                } else {
                    getFromJson(jsonObject, key, i);
                }
            } catch (Throwable ex) {
                // An exception in any one slot, from JSON, reflection or a cast, aborts the whole
                // pass.
                return null;
            }
        }
        return jsonObject;
    }

    private JSONArray putJsonArray(Object object) {
        JSONArray jsonArray = new JSONArray();
        Object[] objects = (Object[]) object;
        for (Object o : objects) {
            if (o instanceof BaseJsonMsg) {
                final BaseJsonMsg baseJsonMsg = (BaseJsonMsg) o;
                o = baseJsonMsg.encodeToJson();
            }
            jsonArray.put(o);
        }
        return jsonArray;
    }

    /**
     * Types not handled below, such as int, long, boolean and String, are put as their boxed
     * value.
     */
    private void putToJson(JSONObject jsonObject, String key, int i) throws JSONException {
        final Object object = VALUES[i];
        if (object == null) {
            return;
        }

        final Class<?> type = TYPES[i];
        Object output = object;
        if (type == byte[].class) {
            // Bytes become one Base64 string without line breaks; getFromJson reads it back with
            // the same flag.
            output = Base64.encodeToString((byte[]) object, Base64.NO_WRAP);
        } else if (type == int[].class) {
            final JSONArray jsonArray = new JSONArray();
            for (Integer integer : (int[]) object) {
                jsonArray.put(integer.intValue());
            }
            output = jsonArray;
        } else if (Object[].class.isAssignableFrom(type)) {
            output = putJsonArray(object);
        } else if (BaseJsonMsg.class.isAssignableFrom(type)) {
            final BaseJsonMsg baseJsonMsg = (BaseJsonMsg) object;
            output = baseJsonMsg.encodeToJson();
        } else if (type == long[].class) {
            final JSONArray jsonArray = new JSONArray();
            for (Long longValue : (long[]) object) {
                jsonArray.put(longValue.longValue());
            }
            output = jsonArray;
        }

        jsonObject.put(key, output);
    }

    /**
     * Returns null when the key holds no array; otherwise an array of clazz's component type and
     * the same length, in which message elements are created and decoded, strings are copied, and
     * any other component type leaves the elements null.
     */
    private Object[] getJsonArray(JSONObject jsonObject, String key, Class<?> clazz) throws InstantiationException, IllegalAccessException {
        final JSONArray jsonArray = jsonObject.optJSONArray(key);
        if (jsonArray == null) {
            return null;
        }

        final Class<?> type = clazz.getComponentType();
        if (type == null) {
            return null;
        }

        final int length = jsonArray.length();
        final Object[] array = (Object[]) Array.newInstance(type, length);
        if (BaseJsonMsg[].class.isAssignableFrom(clazz)) {
            for (int i = 0; i < length; ++i) {
                final Object object = array[i] = type.newInstance();
                final BaseJsonMsg baseJsonMsg = (BaseJsonMsg) object;
                // A missing or non-object entry leaves that element with all-null values, since
                // decodeFromJson then returns -1 without filling it.
                baseJsonMsg.decodeFromJson(jsonArray.optJSONObject(i));
            }
        } else if (String[].class.isAssignableFrom(clazz)) {
            for (int i = 0; i < length; ++i) {
                array[i] = jsonArray.optString(i);
            }
        }

        return array;
    }

    /**
     * Missing keys give 0, 0L, false or "" for the scalar types and null for byte[], int[],
     * JSONObject, arrays and unsupported types; a nested message type always gets a new instance,
     * and the slot is overwritten in every case.
     */
    private void getFromJson(JSONObject jsonObject, String key, int i) throws IllegalAccessException, InstantiationException {
        Object object = null;
        final Class<?> type = TYPES[i];
        if (type == int.class) {
            object = jsonObject.optInt(key, 0);
        } else if (type == long.class) {
            object = jsonObject.optLong(key, 0L);
        } else if (type == boolean.class) {
            object = jsonObject.optBoolean(key, false);
        } else if (type == String.class) {
            object = jsonObject.optString(key, "");
        } else if (type == byte[].class) {
            String string = jsonObject.optString(key, "");
            // An empty string yields null, not a zero-length array.
            if (!TextUtils.isEmpty(string)) {
                object = Base64.decode(string, Base64.NO_WRAP);
            }
        } else if (type == int[].class) {
            JSONArray jsonArray = jsonObject.optJSONArray(key);
            if (jsonArray != null) {
                final int length = jsonArray.length();
                final int[] array = new int[length];
                for (int j = 0; j < length; ++j) {
                    array[j] = jsonArray.optInt(j);
                }
                object = array;
            }
        } else if (type == JSONObject.class) {
            object = jsonObject.optJSONObject(key);
        } else if (Object[].class.isAssignableFrom(type)) {
            object = getJsonArray(jsonObject, key, type);
        } else if (BaseJsonMsg.class.isAssignableFrom(type)) {
            // Reflection errors propagate to processData and fail the whole decode.
            object = type.newInstance();
            final BaseJsonMsg baseJsonMsg = (BaseJsonMsg) object;
            baseJsonMsg.decodeFromJson(jsonObject.optJSONObject(key));
        } else {
            Logger.e("not support type=" + type);
        }
        VALUES[i] = object;
    }

    @Override
    public boolean equals(Object o) {
        if ((o instanceof BaseJsonMsg) == false) {
            return false;
        }
        final BaseJsonMsg baseJsonMsg = (BaseJsonMsg) o;
        // Any two BaseJsonMsg instances, even of different subclasses, are equal when their VALUES
        // match element by element; hashCode uses the same array.
        return Arrays.equals(VALUES, baseJsonMsg.VALUES);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(VALUES);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Object o : VALUES) {
            if (o instanceof Object[]) {
                stringBuilder.append(Arrays.toString((Object[]) o));
            } else if (o != null) {
                stringBuilder.append(o.toString());
            } else {
                stringBuilder.append("null");
            }
            stringBuilder.append(", ");
        }
        // Drops the trailing ", "; the constructor rejects zero types, so at least one entry was
        // appended.
        stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
        return "values=" + stringBuilder.toString();
    }

    /**
     * Runtime retention lets the constructor read the annotation by reflection.
     */
    @Target(value = ElementType.TYPE)
    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface JsonTypes {
        /**
         * if types = Object[]
         * only allow support BaseJsonMsg or String
         */
        Class<?>[] types() default {
        };
    }
}
