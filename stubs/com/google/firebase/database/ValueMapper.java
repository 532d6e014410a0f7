// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): maps
// objects to tree values and back through public fields (getters are not used), leaving out @Exclude
// fields and null values; numbers are stored as Long, as the app's mapped fields are whole numbers.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {
    private ValueMapper() {
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            // A fraction is cut here, so 1.9 is stored as 1; Firebase stores it as a Double.
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> map = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (value instanceof Collection) {
            int index = 0;
            for (Object element : (Collection<?>) value) {
                put(map, String.valueOf(index++), toTree(element));
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Any key is turned into its String.valueOf here; Firebase refuses maps whose keys
                // are not strings.
                put(map, String.valueOf(entry.getKey()), toTree(entry.getValue()));
            }
        } else {
            // An enum gives null here, as its constants are static fields; Firebase writes the
            // constant's name.
            for (Field field : value.getClass().getFields()) {
                if (mapped(field)) {
                    try {
                        put(map, field.getName(), toTree(field.get(value)));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static boolean mapped(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isAnnotationPresent(Exclude.class);
    }

    static Object fromTree(Object value, Type type) {
        if (value == null) {
            return null;
        }
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (raw == Object.class) {
            return value instanceof Map ? plain((Map<?, ?>) value) : value;
        }
        if (raw == String.class && value instanceof String) {
            return value;
        }
        if ((raw == Boolean.class || raw == boolean.class) && value instanceof Boolean) {
            return value;
        }
        // Only long and int take numbers here; double or float throws, where Firebase converts.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (raw == Long.class || raw == long.class) {
                return number.longValue();
            }
            if (raw == Integer.class || raw == int.class) {
                // A long beyond the int range wraps here, so 2147483648 reads as -2147483648;
                // Firebase throws instead.
                return number.intValue();
            }
        }
        // An enum target throws here, where Firebase reads a stored name as the constant.
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type);
        }
        Map<?, ?> map = (Map<?, ?>) value;
        Type[] arguments = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (List.class.isAssignableFrom(raw) || raw == Collection.class) {
            List<Object> list = new ArrayList<>();
            for (Object element : indexed(map)) {
                list.add(element == null ? null : fromTree(element, arguments != null ? arguments[0] : Object.class));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                result.put((String) entry.getKey(), fromTree(entry.getValue(), arguments != null ? arguments[1] : Object.class));
            }
            return result;
        }
        try {
            Object object = raw.getConstructor().newInstance();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Field field;
                try {
                    field = raw.getField((String) entry.getKey());
                } catch (NoSuchFieldException e) {
                    continue;
                }
                if (mapped(field)) {
                    field.set(object, fromTree(entry.getValue(), field.getGenericType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make a " + raw.getName() + " from a stored value", e);
        }
    }

    /** Children keyed "0".."n" come back as a list, other maps as maps. */
    private static Object plain(Map<?, ?> map) {
        boolean list = true;
        for (Object key : map.keySet()) {
            Integer index = FirebaseDatabase.asIndex((String) key);
            list &= index != null && index >= 0 && index < 2 * map.size();
        }
        if (list) {
            List<Object> result = new ArrayList<>();
            for (Object element : indexed(map)) {
                result.add(element instanceof Map ? plain((Map<?, ?>) element) : element);
            }
            return result;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object element = entry.getValue();
            result.put((String) entry.getKey(), element instanceof Map ? plain((Map<?, ?>) element) : element);
        }
        return result;
    }

    /** The values placed at their integer keys (gaps hold null); other keys follow in key order. */
    private static List<Object> indexed(Map<?, ?> map) {
        List<Object> result = new ArrayList<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Integer index = FirebaseDatabase.asIndex((String) entry.getKey());
            if (index != null && index >= result.size()) {
                while (result.size() < index) {
                    result.add(null);
                }
            }
            result.add(entry.getValue());
        }
        return result;
    }
}
