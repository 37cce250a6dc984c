package com.ibm.replication.util.json;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds an object from a JSON object: each member sets the field of the same name (in the class
 * or a superclass, final or not, as a stream sets it), converted to the field's type. Members with
 * no such field are ignored. As from a stream, the object built is the one its readResolve gives.
 */
public final class Json2Obj {

    private Json2Obj() {
    }

    /**
     * @param json a JSON object (a map)
     * @param type a class; built through its no-argument constructor, or else (as the session options,
     *            which take their values in their constructors) through the constructor with the
     *            fewest parameters, given 0, false and null, before the members set the fields
     * @throws IOException when the object cannot be built or a value does not fit its field
     */
    public static Object convert(Map<?, ?> json, Class<?> type) throws IOException {
        if (json == null) {
            return null;
        }
        try {
            Object obj = newInstance(type);
            for (Map.Entry<?, ?> e : json.entrySet()) {
                Field field = findField(type, String.valueOf(e.getKey()));
                if (field != null) {
                    field.setAccessible(true);
                    field.set(obj, value(e.getValue(), field.getType(), field.getGenericType()));
                }
            }
            return resolve(obj);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("Unable to build " + type.getName() + " from " + json + ": " + e, e);
        }
    }

    private static Object newInstance(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> ctor = null;
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (ctor == null || c.getParameterCount() < ctor.getParameterCount()) {
                ctor = c;
            }
        }
        if (ctor == null) {
            throw new NoSuchMethodException("no constructor of " + type.getName());
        }
        Object[] args = new Object[ctor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> p = ctor.getParameterTypes()[i];
            args[i] = p.isPrimitive() ? Array.get(Array.newInstance(p, 1), 0) : null;
        }
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /** @return what the readResolve of the object's class (its own, or an inherited one that is not private) gives, or the object */
    private static Object resolve(Object obj) throws ReflectiveOperationException {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("readResolve");
                if (c == obj.getClass() || !Modifier.isPrivate(m.getModifiers())) {
                    m.setAccessible(true);
                    return m.invoke(obj);
                }
                return obj;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return obj;
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers())) {
                    return f;
                }
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object value(Object v, Class<?> type, Type generic) throws IOException, ReflectiveOperationException {
        if (v == null) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("null for a " + type);
            }
            return null;
        }
        if (type.isInstance(v) && !(v instanceof Collection)) {
            return v;
        }
        if (type == String.class) {
            return v.toString();
        }
        if (type == int.class || type == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
        }
        if (type == long.class || type == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
        }
        if (type == double.class || type == Double.class) {
            return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString());
        }
        if (type == boolean.class || type == Boolean.class) {
            return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, v.toString());
        }
        if (type == Class.class) {
            return Class.forName(v.toString(), false, Json2Obj.class.getClassLoader());
        }
        if (v instanceof Collection) {
            Collection<?> items = (Collection<?>) v;
            if (type.isArray()) {
                Object array = Array.newInstance(type.getComponentType(), items.size());
                int i = 0;
                for (Object item : items) {
                    Array.set(array, i++, value(item, type.getComponentType(), type.getComponentType()));
                }
                return array;
            }
            if (type.isAssignableFrom(ArrayList.class)) {
                Class<?> element = Object.class;
                if (generic instanceof ParameterizedType
                        && ((ParameterizedType) generic).getActualTypeArguments()[0] instanceof Class) {
                    element = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
                }
                List list = new ArrayList();
                for (Object item : items) {
                    list.add(element == Object.class ? item : value(item, element, element));
                }
                return list;
            }
        }
        if (v instanceof Map && !Map.class.isAssignableFrom(type)) {
            return convert((Map<?, ?>) v, type);
        }
        throw new IllegalArgumentException("a " + v.getClass().getSimpleName() + " does not fit a " + type.getName());
    }
}
