package com.ibm.csm.client;

/**
 * Is told when a client has connected again after its connection broke. The server no longer
 * knows the client's listeners then, so they have to be added again.
 */
public abstract class CSMClientReconnectListener {
	public abstract void reconnectEvent();
}
