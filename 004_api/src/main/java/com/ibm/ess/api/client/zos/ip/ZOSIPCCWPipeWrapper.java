/*
 * Sends a CCW command to a z/OS agent over an IP socket and returns the agent's reply. Each call
 * takes the current connection from the shared socket connection monitor, packs the caller's
 * buffer and the connection's user token into a request, sends it, then waits for the reply to
 * that token and function code. Reply data is written back into the caller's buffer, and a missing
 * connection or reply, or an IO or encoding error, comes back as return code 100.
 */
package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.tools.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * implements {@link IZOSCCWPipeWrapper} for the IP protocol, instead of native
 */
public class ZOSIPCCWPipeWrapper implements IZOSCCWPipeWrapper {


	/*
	 * members
	 */

	/**
	 * The manager of socket for this connection
	 */
	private final ZOSSocketConnectionMonitor socketConnectionMonitor;


	/**
	 * Constructor
	 * @param socketConnectionMonitor the socketConnectionMonitor
	 */
	public ZOSIPCCWPipeWrapper (ZOSSocketConnectionMonitor socketConnectionMonitor) {
		this.socketConnectionMonitor = socketConnectionMonitor;
	}

	@Override
	public int sendzOSCommand(int functionCode, int bufLen, byte[] zBuf) {
		// Passing bufLen twice makes the whole buffer count as input.
		return sendzOSCommand(functionCode,bufLen, bufLen, zBuf);
	}

	/**
	 * @return the socketConnectionMonitor
	 */
	public ZOSSocketConnectionMonitor getSocketConnectionMonitor() {
		return this.socketConnectionMonitor;
	}

	@Override
	public int sendzOSCommand(int functionCode, int bufLen, int inputLen, byte[] zBuf) {
		String METHOD = "sendzOSCommand";
		try {
			// The connection is looked up on every call rather than kept, so whichever connection
			// the monitor holds at that moment is used.
			ZOSSocketConnection connection = socketConnectionMonitor.getConnection();
			if ( connection == null ) {
				
				Logger.error(this, METHOD, "Connection is null");
				return 100;
			}
			
			UserToken userToken = connection.getUserToken();
			
			BHIMYTIH input = new BHIMYTIH(zBuf, functionCode, bufLen, inputLen, userToken.getByteArray());
			try {
				
				connection.sendPacket(input);
				
				BHIMYTOH output = connection.waitForResponse(userToken, functionCode);
				if ( output == null ) {
					
					Logger.error(this, METHOD, "Output Buffer is null");
					return 100;
				}
				
				if (output.hasData()) {
					byte[] buffer = output.getData();
					// The copy is cut to the shorter length: a 200-byte reply into a 128-byte zBuf
					// keeps only the first 128 bytes, and a shorter reply leaves the tail of zBuf
					// unchanged.
					System.arraycopy(buffer, 0, zBuf, 0,	Math.min(buffer.length, zBuf.length));
				}
				return output.getReturnCode();
			} catch (IOException e) {
				
				Logger.exception(this,METHOD,e);
				return 100; // generic failure
			}
		} catch (UnsupportedEncodingException e) {
			
			Logger.exception(this, METHOD, e);
			return 100; // generic failure
		}
	}

}
