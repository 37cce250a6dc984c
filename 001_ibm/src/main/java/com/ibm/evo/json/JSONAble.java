package com.ibm.evo.json;

import java.io.Serializable;
import java.lang.annotation.Annotation;

/**
 * Base of the beans that render themselves as JSON from their JSONSerializable properties.
 */
public abstract class JSONAble implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * @param annotationExclude properties annotated with it are left out; null leaves none out
   * @return the JSON of this object
   */
  public String toJSON(Class<? extends Annotation> annotationExclude) {
    return JSONConverter.toJSON(this, annotationExclude);
  }
}
