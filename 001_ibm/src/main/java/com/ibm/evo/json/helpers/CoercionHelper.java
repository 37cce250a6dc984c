package com.ibm.evo.json.helpers;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Converts the values the JSON parser gives (String, Long, Double, Boolean, Object[]) to the types
 * that setters and RPC methods take.
 */
public final class CoercionHelper {

  private CoercionHelper() {
  }

  /**
   * @param value parsed value, may be null
   * @param targetType type wanted
   * @return the value as targetType (null stays null)
   * @exception IllegalArgumentException if the value cannot be given that type
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static Object coerceObject(Object value, Class<?> targetType) {
    if (value == null) {
      if (targetType.isPrimitive()) {
        throw new IllegalArgumentException("null given for " + targetType.getName());
      }
      return null;
    }
    Class<?> type = wrap(targetType);
    if (type.isInstance(value)) {
      return value;
    }
    if (value instanceof Collection) {
      value = ((Collection<?>) value).toArray();
    }
    if (type.isArray() && value.getClass().isArray()) {
      int length = Array.getLength(value);
      Object array = Array.newInstance(type.getComponentType(), length);
      for (int i = 0; i < length; i++) {
        Array.set(array, i, coerceObject(Array.get(value, i), type.getComponentType()));
      }
      return array;
    }
    if (type == String.class) {
      return value.toString();
    }
    if (type.isEnum()) {
      return Enum.valueOf((Class<? extends Enum>) type, value.toString());
    }
    if (type == Boolean.class && value instanceof String) {
      return Boolean.valueOf((String) value);
    }
    if (Number.class.isAssignableFrom(type) && (value instanceof Number || value instanceof String)) {
      String s = value.toString();
      if (type == Double.class) {
        return Double.valueOf(s);
      } else if (type == Float.class) {
        return Float.valueOf(s);
      }
      // whole numbers: a JSON 3.0 is accepted, 3.5 is not
      long l = value instanceof Number && !(value instanceof Double || value instanceof Float)
        ? ((Number) value).longValue() : new java.math.BigDecimal(s).longValueExact();
      if (type == Long.class) {
        return l;
      } else if (type == Integer.class && l == (int) l) {
        return (int) l;
      } else if (type == Short.class && l == (short) l) {
        return (short) l;
      } else if (type == Byte.class && l == (byte) l) {
        return (byte) l;
      }
    }
    if (type == Character.class && value instanceof String && ((String) value).length() == 1) {
      return ((String) value).charAt(0);
    }
    throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + targetType.getName());
  }

  private static Class<?> wrap(Class<?> type) {
    if (!type.isPrimitive()) {
      return type;
    }
    return Array.get(Array.newInstance(type, 1), 0).getClass();
  }
}
