package com.ibm.evo.msg;

/**
 * The message bundles of an application.
 */
public class Bundles {

  /**
   * A resource bundle, by its base name.
   */
  public static class Bundle {

    private final String name;

    public Bundle(String name) {
      this.name = name;
    }
  }
}
