/*
 * Checks that JSONConverter.toObject builds the bean named by the clazz member of a parsed JSON
 * object, coerces each value to the type its setter takes, and builds a nested object that has its
 * own clazz as a nested bean.
 */
package com.ibm.evo.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.json.java.JSONObject;
import com.ibm.svc.gui.logic.DataRequestBean;

import org.junit.jupiter.api.Test;

/** Beans inflated from JSON: parsed values coerced to the setters' types, nested beans, refused classes. */
class JSONConverterTest {

  @Test
  void inflatesABeanWithArraysAndANestedBean() throws Exception {
    DataRequestBean d = (DataRequestBean) JSONConverter.toObject(JSONObject.parse("{\"clazz\":\""
      + DataRequestBean.class.getName() + "\",\"domain\":[1000,2000.0],\"objectIds\":[\"a\",7],\"granularity\":60,"
      + "\"objectType\":\"lss\",\"thresholds\":{\"clazz\":\"com.ibm.svc.gui.logic.Thresholds\",\"upperWarning\":80}}"));
    // The JSON holds 1000 and 2000.0, and both must come out as whole longs, so a double with no
    // fraction is accepted.
    assertArrayEquals(new long[] { 1000, 2000 }, d.getDomain());
    // The number 7 becomes the string "7" because the target array holds Strings.
    assertArrayEquals(new String[] { "a", "7" }, d.getObjectIds());
    assertEquals(60, d.getGranularity());
    assertEquals("lss", d.getObjectType());
    assertEquals(80, d.getThresholds().getUpperWarning());
  }

  @Test
  void refusesFractionsForWholeNumbersAndClassesNotSerializable() throws Exception {
    // 1.5 has a fraction, so it cannot become the whole-number granularity and the call throws
    // ArithmeticException.
    assertThrows(ArithmeticException.class, () -> JSONConverter.toObject(JSONObject.parse("{\"clazz\":\""
      + DataRequestBean.class.getName() + "\",\"granularity\":1.5}")));
    // java.lang.Thread does not implement Serializable, and naming it in clazz is refused with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
      () -> JSONConverter.toObject(JSONObject.parse("{\"clazz\":\"java.lang.Thread\"}")));
  }
}
