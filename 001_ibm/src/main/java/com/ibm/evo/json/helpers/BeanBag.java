package com.ibm.evo.json.helpers;

import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.JSONConverter;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.LinkedHashMap;

/**
 * The JSONSerializable property values of one or more objects, read once, serialized as a bean of
 * the given bean class (which may differ from the class the values came from).
 */
public class BeanBag extends JSONAble {

  private static final long serialVersionUID = 1L;

  /**
   * A property value with the field it was read from, whose annotations steer serialization.
   */
  public static class BeanPropertyInfo {
    private final Object value;
    private final AnnotatedElement field;

    public BeanPropertyInfo(Object value, AnnotatedElement field) {
      this.value = value;
      this.field = field;
    }

    public Object getValue() {
      return value;
    }

    public boolean isAnnotationPresent(Class<? extends Annotation> annotation) {
      return field.isAnnotationPresent(annotation);
    }

    public <T extends Annotation> T getAnnotation(Class<T> annotation) {
      return field.getAnnotation(annotation);
    }
  }

  /**
   * Properties by name, in the order they were added.
   */
  public static class BeanPropertyMap extends LinkedHashMap<String, BeanPropertyInfo> {
    private static final long serialVersionUID = 1L;
  }

  private final BeanPropertyMap map = new BeanPropertyMap();
  private final Class<?> beanClass;

  public BeanBag(Object bean) throws BeanUtils.BeanException {
    this(bean, bean.getClass());
  }

  public BeanBag(Object bean, Class<?> beanClass) throws BeanUtils.BeanException {
    this.beanClass = beanClass;
    add(bean);
  }

  /**
   * Adds (or replaces) the JSONSerializable properties of source that have a getter.
   */
  public void add(Object source) throws BeanUtils.BeanException {
    for (PropertyDescriptor descriptor : BeanUtils.getPropertyDescriptors(source.getClass(), true).values()) {
      try {
        map.put(descriptor.getField().getName(),
          new BeanPropertyInfo(descriptor.getMethod().invoke(source), descriptor.getField()));
      } catch (Exception e) {
        throw new BeanUtils.BeanException("Cannot read property " + descriptor.getField().getName(), e);
      }
    }
  }

  public Object getValue(String name) {
    BeanPropertyInfo info = map.get(name);
    return info == null ? null : info.getValue();
  }

  public Class<?> getBeanClass() {
    return beanClass;
  }

  public BeanPropertyMap getBeanPropertyMap() {
    return map;
  }

  @Override
  public String toJSON(Class<? extends Annotation> annotationExclude) {
    return JSONConverter.toJSON(this, annotationExclude);
  }
}
