package com.ibm.csm.common.connections;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.ConnectionResult;

import java.util.Collection;

/**
 * Manages the server's connections to host systems.
 */
public interface ConnectionService {
	ConnectionResult add(ConnectionDescriptor descriptor) throws CSMException;

	/** The connection with the descriptor's id, or else its address. */
	ConnectionResult get(ConnectionDescriptor descriptor) throws CSMException;

	Collection<ConnectionResult> getAll() throws CSMException;

	ConnectionResult update(ConnectionDescriptor descriptor) throws CSMException;

	ConnectionResult remove(ConnectionDescriptor descriptor) throws CSMException;

	ConnectionResult removeSession(ConnectionDescriptor descriptor, String sessionName) throws CSMException;

	CheckCmdResult checkRemoveSession(ConnectionDescriptor descriptor, String sessionName) throws CSMException;

	/** The z/OS sysplexes and systems the connections reach. */
	ConnectionResult getAllZosIdentifiers() throws CSMException;

	void addConnectionStatusListener(ConnectionStatusListener listener) throws CSMException;

	void removeConnectionStatusListener(ConnectionStatusListener listener) throws CSMException;
}
