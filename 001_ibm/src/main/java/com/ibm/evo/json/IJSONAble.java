package com.ibm.evo.json;

/**
 * Marks a class whose annotated properties JSONConverter serializes by reflection, like a class
 * annotated with JSONSerializable.
 */
public interface IJSONAble {
}
