/*
 * Flattens an object graph, by reflection, into a map from dotted field paths to leaf values.
 * deepToMap starts the recursive putValues with an identity set that holds the objects on the
 * current descent path. Leaves (null, enums, boxed primitives, String, bare Object) are stored;
 * any other field value is walked with its key as the new prefix. The LinkedHashMap keeps keys in
 * the order their fields were visited.
 */
package ai.nreal.nebula.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MapUtil {

    // These must match the exact runtime class, because the lookup uses getClass(), so subclasses
    // are not treated as leaves.
    private static final Set<Class<?>> VALUE_CLASSES = Collections.unmodifiableSet(new HashSet(Arrays.asList(
            Object.class, String.class, Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class)));

    private static boolean isValue(final Object value) {
        return value == null
                || value instanceof Enum
                || VALUE_CLASSES.contains(value.getClass());
    }

    // Example: an object whose field size is 3 and whose field owner holds name "a" gives {size=3,
    // owner.name=a}; Field.get boxes primitive fields. An access failure is rethrown as
    // IllegalArgumentException wrapping the cause.
    public static Map<String,Object> deepToMap(Object object){
        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        try {
            putValues(object, map, null);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    private static void putValues(final Object source, final Map<String, Object> target, final String prefix)
            throws IllegalAccessException {
        // Identity rather than equals is used, so distinct but equal objects are each walked.
        putValues(source, target, prefix, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    }

    // path holds the objects currently being walked; an object already on it is not walked again.
    private static void putValues(final Object source, final Map<String, Object> target, final String prefix,
            final Set<Object> path) throws IllegalAccessException {

        // A null source adds nothing. An object already on the path returns at once, which stops
        // cycles such as a field that points back to its owner.
        if (source == null || !path.add(source))
            return;
        // Only fields declared on the runtime class itself are read; inherited fields are not
        // included.
        final Field[] fields = source.getClass().getDeclaredFields();
        for (final Field field : fields) {
            // Static and compiler-generated fields, such as an inner class's outer reference, are
            // skipped.
            if (field.isSynthetic() || Modifier.isStatic(field.getModifiers()))
                continue;
            field.setAccessible(true);
            final Object value = field.get(source);
            final String key = (prefix == null) ? field.getName() : (prefix + "." + field.getName());
            if (isValue(value))
                target.put(key, value);
            else
                putValues(value, target, key, path);
        }
        // Removing the source on the way out means an object reached through two different fields
        // is flattened under both keys; only ancestors of the current field are blocked.
        path.remove(source);

    }
}
