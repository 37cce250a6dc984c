package com.ibm.csm.common.communication;

/**
 * Is told of {@link CommandStatusEvent}s.
 */
public interface CommandStatusListener extends CSMListener {
	void commandStatusEvent(CommandStatusEvent event);
}
