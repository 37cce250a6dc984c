package com.ibm.storage.csm.gui.filter;

/**
 * Filter for Metro Mirror (and the other mirror copy types without a filter of their own): the
 * devices, subsystems and volumes of each role come from Filter's rules, by the compatible
 * hardware types of the session.
 */
public class MMFilter extends Filter {
}
