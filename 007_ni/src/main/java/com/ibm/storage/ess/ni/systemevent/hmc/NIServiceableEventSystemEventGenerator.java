package com.ibm.storage.ess.ni.systemevent.hmc;

import com.ibm.storage.ess.ni.application.resource.hardware.NIServiceableEvent;
import com.ibm.storage.ess.ni.identifiers.NIESSID;

import java.util.List;

/**
 * Turns the hardware service's serviceable-event notifications (new, closed, call home complete)
 * into system events for NIHardwareEventListener. The files name no system event type for a
 * serviceable event, so each answer is null: no system event, which the listener skips.
 */
public class NIServiceableEventSystemEventGenerator {

	public static List generateCallHomeCompleteSystemEvent(NIServiceableEvent serviceableEvent) {
		return null;
	}

	public static List handleServiceableEvent(NIServiceableEvent serviceableEvent, NIESSID essID) {
		return null;
	}

	public static List handleServiceableEvent(int eventNum, NIESSID essID) {
		return null;
	}
}
