/*
 * Pairs a field with its accessor: BeanBag.add invokes the method on a source and stores the value
 * under the field's name, keeping the field's annotations.
 */
package com.ibm.evo.json.helpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A JSONSerializable field with its getter (or setter).
 */
public class PropertyDescriptor {

  private final Field field;
  private final Method method;

  public PropertyDescriptor(Field field, Method method) {
    this.field = field;
    this.method = method;
  }

  public Field getField() {
    return field;
  }

  public Method getMethod() {
    return method;
  }
}
