/*
 * Declares an empty public class with no members.
 */
package com.ibm.sample.vdiskpooltree.beans;

public class TestMain {
}
