package com.ibm.evo.json;

import com.ibm.evo.json.annotations.JSONSerializable;
import com.ibm.evo.json.annotations.JSONSerializableNoExclusions;
import com.ibm.evo.json.annotations.SuppressClazz;
import com.ibm.evo.json.helpers.BeanBag;
import com.ibm.evo.json.helpers.BeanUtils;
import com.ibm.evo.json.helpers.CoercionHelper;
import com.ibm.evo.json.helpers.PropertyDescriptor;
import com.ibm.evo.util.log.EvoLogger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class to convert from/to Object, primitive object arrays (and multi-dimensional object arrays) and beans from
 * JSONObject and JSONArray instances
 */
public class JSONConverter {

  /**
   * Creates a JSON representation of the Object, frequently used to marshal/serialize Beans
   * 
   * @param obj source object to JSON-ify
   * @param annotationExclude any property values annotated with such annotation will be ignored/excluded from
   *          generated JSON, if none is specified then it will be ignored
   * @return JSON representation of described object
   */
  public static String toJSON(Object obj, Class<? extends Annotation> annotationExclude) {
    StringBuffer sb = new StringBuffer();
    // A BeanBag serializes itself; a null obj throws NullPointerException at getClass below.
    if (obj instanceof BeanBag) {
      return ((BeanBag) obj).toJSON(annotationExclude);
    }
    boolean filterByAnnotation = annotationExclude != null;
    Class<?> clazz = obj.getClass();
    String clazzName = clazz.getName();
    Map<String, PropertyDescriptor> descriptors = BeanUtils.getPropertyDescriptors(clazz, true);
    Object value = "";
    String name = "";
    sb.append(JSON.OBJECT_BEGIN);
    // overrideIgnore names an exclusion annotation that this class's fields ignore: a field
    // carrying annotationExclude is still written when the two are the same.
    boolean suppressClazz = clazz.isAnnotationPresent(SuppressClazz.class);
    boolean addSeparator = false;
    Class<? extends Annotation> overrideExcludedAnnotation = null;
    if (clazz.isAnnotationPresent(JSONSerializable.class)) {
      JSONSerializable jsonAnnot = clazz.getAnnotation(JSONSerializable.class);
      overrideExcludedAnnotation = jsonAnnot.overrideIgnore();
    }
    // The class name goes first so toObject can read it back to pick the class to build. Once
    // written, every later pair needs a leading comma.
    if (!suppressClazz) {
      // Add CLAZZ
      addSeparator = true;
      sb.append(JSON.QUOTE).append(JSON.CLAZZ).append(JSON.QUOTE).append(JSON.VALUE_SEPARATOR).append(JSON.QUOTE)
        .append(clazzName).append(JSON.QUOTE);
    }
    for (PropertyDescriptor descriptor : descriptors.values()) {
      Field field = descriptor.getField();
      name = field.getName();
      // Reset per field, so a getter that throws writes an empty quoted string instead of the
      // previous field's value.
      value = "";
      if (filterByAnnotation && (field.isAnnotationPresent(annotationExclude)
        && annotationExclude != overrideExcludedAnnotation)) {
        continue;
      }
      Method getter = descriptor.getMethod();
      if (getter != null) {
        try {
          value = getter.invoke(obj, (Object[]) null);
        } catch (Exception e) {
          EvoLogger.getLogger().logException(e, "Problem getting the value of the field '" + name
            + "' using public getter method '" + getter.getName() + "'");
        }
        JSONSerializable propAnnot = field.getAnnotation(JSONSerializable.class);
        // The field's own ignore replaces the caller's exclusion for everything nested under it;
        // null or JSONSerializableNoExclusions means the caller's exclusion carries down.
        Class<? extends Annotation> exclusion = propAnnot.ignore();
        if (exclusion == null || exclusion == JSONSerializableNoExclusions.class) {
          exclusion = annotationExclude;
        }
        if (addSeparator) {
          sb.append(JSON.PAIR_SEPARATOR);
        } else {
          addSeparator = true;
        }
        sb.append(JSON.QUOTE).append(name).append(JSON.QUOTE).append(JSON.VALUE_SEPARATOR)
          .append(objectToJSON(value, exclusion));
      } else {
        // Fields without a getter are left out of the output and logged only at debug level.
        EvoLogger.getLogger().logDebug("Could not find a getter method for field '"
          + name + "' in class "
          + clazz.getName());
      }
    }
    sb.append(JSON.OBJECT_END);
    return sb.toString();
  }

  /**
   * Creates a JSON representation of the Object, frequently used to marshal/serialize Beans
   * 
   * @param bag BeanBag to JSON-ify
   * @param annotationExclude any property values annotated with such annotation will be ignored/excluded from
   *          generated JSON
   * @return JSON representation of described object
   * @see JSONSerializable annotation
   */
  public static String toJSON(BeanBag bag, Class<? extends Annotation> annotationExclude) {
    boolean filterByAnnotation = annotationExclude != null;
    StringBuffer sb = new StringBuffer();
    Object value;
    BeanBag.BeanPropertyMap map = bag.getBeanPropertyMap();
    Class<?> clazz = bag.getBeanClass();
    sb.append(JSON.OBJECT_BEGIN);
    String name;
    BeanBag.BeanPropertyInfo field;
    // check if @SuppressClazz exists
    boolean suppressClazz = clazz.isAnnotationPresent(SuppressClazz.class);
    boolean addSeparator = false;
    Class<? extends Annotation> overrideExcludedAnnotation = null;
    if (clazz.isAnnotationPresent(JSONSerializable.class)) {
      JSONSerializable jsonAnnot = clazz.getAnnotation(JSONSerializable.class);
      overrideExcludedAnnotation = jsonAnnot.overrideIgnore();
    }
    if (!suppressClazz) {
      // Add CLAZZ
      addSeparator = true;
      sb.append(JSON.QUOTE).append(JSON.CLAZZ).append(JSON.QUOTE).append(JSON.VALUE_SEPARATOR).append(JSON.QUOTE)
        .append(clazz.getName()).append(JSON.QUOTE);
    }
    // process all
    for (Map.Entry<String, BeanBag.BeanPropertyInfo> entry : map.entrySet()) {
      field = entry.getValue();
      name = entry.getKey();
      value = field.getValue();
      // add if it is @JSONSerializable and is not excluded
      if (field.isAnnotationPresent(JSONSerializable.class) && (!(filterByAnnotation
        && field.isAnnotationPresent(annotationExclude)) || annotationExclude == overrideExcludedAnnotation)) {
        JSONSerializable propAnnot = field.getAnnotation(JSONSerializable.class);
        Class<? extends Annotation> exclusion = propAnnot.ignore();
        if (exclusion == null || exclusion == JSONSerializableNoExclusions.class) {
          exclusion = annotationExclude;
        }
        if (addSeparator) {
          sb.append(JSON.PAIR_SEPARATOR);
        } else {
          addSeparator = true;
        }
        sb.append(JSON.QUOTE).append(name).append(JSON.QUOTE).append(JSON.VALUE_SEPARATOR)
          .append(objectToJSON(value, exclusion));
      }

    }
    sb.append(JSON.OBJECT_END);
    return sb.toString();
  }

  /**
   * Creates the best JSON representation of any Object.
   * 
   * @param value source object to JSON-ify
   * @return JSON representation of described object
   */
  public static String objectToJSON(Object value) {
    return objectToJSON(value, null);
  }

  /**
   * Creates the best JSON representation of any Object.
   * 
   * @param value source object to JSON-ify
   * @param annotationFilter any property values annotated with such annotation will be ignored/excluded from generated
   *          JSON
   * @return JSON representation of described object
   */
  private static String objectToJSON(Object value, Class<? extends Annotation> annotationFilter) {
    if (value == null) {
      return JSON.NULL;
    }
    // Checked before JSONAble, so a class that qualifies here and is also a JSONAble is serialized
    // by reflection, not by its own toJSON.
    boolean isSerializable = (value.getClass().getAnnotation(JSONSerializable.class) != null
      || value instanceof IJSONAble);
    if (isSerializable) {
      return toJSON(value, annotationFilter);
    } else if (value instanceof JSONAble) {
      return ((JSONAble) value).toJSON(annotationFilter);

    } else if (value instanceof Number || value instanceof Boolean) {
      // render numbers & booleans as-is rather than wrapping them in quotes
      // to treat them as string/text
      return value.toString();

    } else if (value.getClass().isArray()) {
      return arrayToJSON(value, annotationFilter);

    } else if (value instanceof Collection) {
      return toJSON((Collection) value, annotationFilter);

    } else if (value instanceof Map) {
      return toJSON((Map) value, annotationFilter);

    } else if (value instanceof JSONString) {
      // The value is inserted raw, without escaping or quotes, so it must already be valid JSON.
      return ((JSONString) value).getValue();

    } else {
      // anything else should be treated as text and quoted
      return JSON.escape(value);
    }

  }

  /**
   * JSON-ifies a generic Object array, handles any array (object or primitive arrays)
   * 
   * @param value Object to render into JSON array representation
   * @param annotationFilter any property values annotated with such annotation will be ignored/excluded from generated
   *          JSON
   * @return JSON representation of described object
   */
  private static String arrayToJSON(Object value, Class<? extends Annotation> annotationFilter) {
    // check for primitive types
    if (value.getClass().getComponentType().isPrimitive()) {
      // Only the outermost component type is checked. An int[][] has component int[], so it takes
      // the Object[] path, and each row then comes back here.
      return primitiveArrayToJSON(value);
    }
    return toJSON((Object[]) value, annotationFilter);
  }

  /**
   * JSON-ifies an Object array
   * 
   * @param array Object array
   * @return JSON representation of described object
   */
  public static String toJSON(Object[] array) {
    return toJSON(array, null);
  }

  /**
   * JSON-ifies an Object array
   * 
   * @param array Object array
   * @param annotationFilter any property values annotated with such annotation will be ignored/excluded from generated
   *          JSON
   * @return JSON representation of described object
   */
  private static String toJSON(Object[] array, Class<? extends Annotation> annotationFilter) {
    return toJSON(Arrays.asList(array), annotationFilter);
  }

  /**
   * JSON-ifies a Collection (any type)
   * 
   * @param list Object that implements the Collection interface
   * @return JSON representation of described object
   */
  public static String toJSON(Collection list) {
    return toJSON(list, null);
  }

  /**
   * JSON-ifies a Collection (any type)
   * 
   * @param list Object that implements the Collection interface
   * @param annotationFilter any property values annotated with such annotation will be ignored/excluded from generated
   *          JSON
   * @return JSON representation of described object
   */
  public static String toJSON(Collection list, Class<? extends Annotation> annotationFilter) {
    // Iteration holds the collection's monitor, so writers locking the same object, such as a
    // Collections.synchronizedList, cannot change it mid-walk.
    synchronized (list) {
      return toJSON(list.iterator(), annotationFilter);
    }
  }

  /**
   * JSON-ifies an Iterator (any type)
   * 
   * @param iter Object that implements the Iterator interface
   * @return JSON representation of described object
   */
  public static String toJSON(Iterator iter) {
    return toJSON(iter, null);
  }

  /**
   * JSON-ifies an Iterator (any type)
   * 
   * @param iter Object that implements the Iterator interface
   * @param annotationFilter any property values annotated with such annotation will be ignored/excluded from generated
   *          JSON
   * @return JSON representation of described object
   */
  private static String toJSON(Iterator iter, Class<? extends Annotation> annotationFilter) {
    StringBuffer sb = new StringBuffer();
    sb.append(JSON.ARRAY_BEGIN);
    while (iter.hasNext()) {
      Object value = iter.next();
      sb.append(objectToJSON(value, annotationFilter));
      // Commas go only between elements; an empty iterator yields "[]".
      if (iter.hasNext())
        sb.append(JSON.PAIR_SEPARATOR);
    }
    sb.append(JSON.ARRAY_END);
    return sb.toString();
  }

  /**
   * JSON-ifies an Enumeration (any type)
   * 
   * @param enumeration Object that implements the Enumeration interface
   * @return JSON representation of described object
   */
  public static String toJSON(Enumeration enumeration) {
    return toJSON(enumeration, null);
  }

  /**
   * JSON-ifies an Enumeration (any type)
   * 
   * @param enumeration Object that implements the Enumeration interface
   * @param annotationFilter any property values annotated with such annotation will be ignored/excluded from generated
   *          JSON
   * @return JSON representation of described object
   */
  private static String toJSON(Enumeration enumeration, Class<? extends Annotation> annotationFilter) {
    StringBuffer sb = new StringBuffer();
    sb.append(JSON.ARRAY_BEGIN);
    while (enumeration.hasMoreElements()) {
      Object value = enumeration.nextElement();
      sb.append(objectToJSON(value, annotationFilter));
      if (enumeration.hasMoreElements())
        sb.append(JSON.PAIR_SEPARATOR);
    }
    sb.append(JSON.ARRAY_END);
    return sb.toString();
  }

  /**
   * JSON-ifies a Map (any type)
   * 
   * @param map Object that implements the Map interface
   * @return JSON representation of described object
   */
  public static String toJSON(Map map) {
    return toJSON(map, null);
  }

  /**
   * JSON-ifies a Map (any type)
   * 
   * @param map Object that implements the Map interface
   * @param annotationFilter any property values annotated with such annotation will be ignored/excluded from generated
   *          JSON
   * @return JSON representation of described object
   */
  private static String toJSON(Map map, Class<? extends Annotation> annotationFilter) {
    StringBuffer sb = new StringBuffer();
    sb.append(JSON.OBJECT_BEGIN);
    synchronized (map) {
      for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
        Object key = iter.next();
        Object value = map.get(key);
        // Keys always become quoted strings: key 5 gives "5", and a null key gives "null" in
        // quotes.
        sb.append(JSON.escape(String.valueOf(key))).append(JSON.VALUE_SEPARATOR)
          .append(objectToJSON(value, annotationFilter));
        if (iter.hasNext())
          sb.append(JSON.PAIR_SEPARATOR);
      }
    }
    sb.append(JSON.OBJECT_END);
    return sb.toString();
  }

  /**
   * JSON-ifies a primitive Object array, returns a JSON representation of an array
   * 
   * @param array Object array to convert
   * @return JSON representation of primitive array
   */
  public static String primitiveArrayToJSON(Object array) {
    StringBuffer sb = new StringBuffer();
    sb.append(JSON.ARRAY_BEGIN);
    synchronized (array) {
      int length = Array.getLength(array);
      // The index is advanced in the comma test, so no comma follows the last value; {1,2,3} gives
      // [1,2,3]. Boxed values are written unquoted.
      for (int i = 0; i < length;) {
        Object value = Array.get(array, i);
        sb.append(value);
        if (++i < length)
          sb.append(JSON.PAIR_SEPARATOR);
      }
    }
    sb.append(JSON.ARRAY_END);
    return sb.toString();
  }

  /**
   * Bean inflator, converts from JSONObject into a corresponding Bean instance (uses JSON.CLAZZ to find the Class and
   * inflate its fields from the corresponding JSON attributes)
   * 
   * @param json JSONObject object generated by the JSON parser, it should be annotated with the JSON.CLAZZ attribute
   * @return Object instance from previously serialized Bean
   * @exception Exception in case of problems
   */
  public static Object toObject(JSONObject json) throws Exception {
    Object o = null;
    if (json == null)
      return null;
    try {
      // Removing the class attribute mutates the caller's JSONObject, and keeps the attribute out
      // of the property loop below. The class needs an accessible no-argument constructor.
      Class<?> clazz = resolveBeanClass((String) json.remove(JSON.CLAZZ));
      Class<?> c = clazz;
      o = clazz.newInstance();
      // Should reflect all super classes up till Object/JSONAble
      Map<String, Field> fields = new HashMap<>();
      // Declared fields are collected up the hierarchy, stopping before Object or JSONAble. The
      // map serves only to check that a property exists; values are set through setters.
      do {
        Field fieldsArr[] = c.getDeclaredFields();
        for (Field f : fieldsArr) {
          fields.put(f.getName(), f);
        }
        c = c.getSuperclass();
      } while (c != null && c != Object.class && c != JSONAble.class);

      Iterator iter = json.keySet().iterator();
      while (iter.hasNext()) {
        String name = (String) iter.next();
        Object value = json.get(name);

        Field field = fields.get(name);
        if (field == null) {
          EvoLogger.getLogger().logDebug("Could not find a matching field for property '"
            + name + "' in class "
            + clazz.getName());
          continue;
        }
        Method setter = BeanUtils.getPropertySetter(clazz, name);
        if (setter == null) {
          EvoLogger.getLogger().logDebug("Could not find a setter method for field '"
            + name + "' in class "
            + clazz.getName());
          continue;
        }
        Class<?>[] setterTypes = setter.getParameterTypes();
        // A setter without exactly one parameter aborts the whole conversion, not just this
        // property.
        if (setterTypes.length != 1) {
          throw new NoSuchMethodException("Setter method for field '"
            + name + "' in class "
            + clazz.getName()
            + " takes in " + setterTypes.length + " parameters, expected 1");
        }
        Class<?> targetType = setter.getParameterTypes()[0];
        Object coercedValue = null;
        if (value instanceof JSONObject) {
          // invoke inner bean
          coercedValue = toObject((JSONObject) value);
        } else if (value instanceof JSONArray) {
          // array values need a setter that takes an array
          if (!targetType.isArray())
            throw new NoSuchMethodException("Invalid parameter type on setter " + name
              + ": expected array, found " + targetType.getName());
          Object[] objectArray = toArray((JSONArray) value);
          coercedValue = CoercionHelper.coerceObject(objectArray, targetType);
        } else {
          // field value to check for other types and convert them
          coercedValue = CoercionHelper.coerceObject(value, targetType);
        }
        setter.invoke(o, new Object[] { coercedValue });
      }
      return o;
    } catch (Exception e) {
      // Each level of recursion logs before rethrowing, so one nested failure is logged once per
      // enclosing object.
      EvoLogger.getLogger().logException(e, "Error parsing JSONObject");
      // rethrow
      throw e;
    }
  }

  /**
   * Resolves the class named by the JSON.CLAZZ attribute, accepting only classes that this converter serializes
   * 
   * @param name fully qualified class name
   * @return resolved class
   * @exception ClassNotFoundException if the class cannot be found
   */
  private static Class<?> resolveBeanClass(String name) throws ClassNotFoundException {
    // Loaded without initialization, so a class rejected below never runs its static initializer.
    // Only classes marked @JSONSerializable, IJSONAble or JSONAble are accepted.
    Class<?> clazz = Class.forName(name, false, JSONConverter.class.getClassLoader());
    if (!clazz.isAnnotationPresent(JSONSerializable.class) && !IJSONAble.class.isAssignableFrom(clazz)
      && !JSONAble.class.isAssignableFrom(clazz)) {
      throw new IllegalArgumentException("Class " + name + " is not JSON serializable");
    }
    return clazz;
  }

  /**
   * JSONArray unpacker, unpacks the content of a JSONArray into an object array
   * 
   * @param json JSONArray generated out of the JSON (string) deserialization process
   * @return array of the unpacked values
   * @exception Exception in case of problems
   */
  public static Object[] toArray(JSONArray json) throws Exception {
    List<Object> o = new ArrayList<Object>(json.size());
    Iterator<?> iter = json.iterator();
    while (iter.hasNext()) {
      Object value = iter.next();
      // Nested arrays become nested Object[] values, and nested objects are inflated as beans; an
      // empty array gives a zero-length result.
      if (value instanceof JSONObject) {
        // invoke inner bean
        o.add(toObject((JSONObject) value));
      } else if (value instanceof JSONArray) {
        // recursively call this method
        o.add(toArray((JSONArray) value));
      } else {
        // add any other object
        o.add(value);
      }
    }
    return o.toArray();
  }
}
