package com.ibm.storage.csm.gui.filter;

/**
 * Filter for FlashCopy sessions: the devices, subsystems and volumes of each role come from
 * Filter's rules, which also apply the FlashCopy volume checks.
 */
public class FCFilter extends Filter {
}
