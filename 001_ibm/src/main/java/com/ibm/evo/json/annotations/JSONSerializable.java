package com.ibm.evo.json.annotations;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class, a property field or an RPC method for JSON serialization by JSONConverter.
 * ignore names an annotation whose fields are left out of the JSON below this point; overrideIgnore,
 * on a class, names an exclusion annotation that the class's own fields do not obey.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD })
public @interface JSONSerializable {

  Class<? extends Annotation> ignore() default JSONSerializableNoExclusions.class;

  Class<? extends Annotation> overrideIgnore() default JSONSerializableNoExclusions.class;
}
