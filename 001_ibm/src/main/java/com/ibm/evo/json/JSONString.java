package com.ibm.evo.json;

/**
 * A value that is already JSON text; JSONConverter writes it as it is.
 */
public class JSONString {

  private final String value;

  public JSONString(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
