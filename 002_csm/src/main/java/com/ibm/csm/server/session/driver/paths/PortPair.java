package com.ibm.csm.server.session.driver.paths;

import java.io.Serializable;

/**
 * A path port pair: a port of the first box and the port of the second box it connects to.
 */
public class PortPair implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int portOne;

	private final int portTwo;

	public PortPair(int portOne, int portTwo) {
		this.portOne = portOne;
		this.portTwo = portTwo;
	}

	/**
	 * @param mapping "portOne:portTwo", each port decimal or "0x" hex (Integer.decode), for
	 *            example "0x0010:0x0101"
	 * @throws IllegalArgumentException if the mapping is not two ports
	 */
	public PortPair(String mapping) {
		String[] ports = mapping.trim().split(":");
		if (ports.length != 2) {
			throw new IllegalArgumentException("A port pair must be portOne:portTwo: " + mapping);
		}
		try {
			portOne = Integer.decode(ports[0].trim());
			portTwo = Integer.decode(ports[1].trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("A port pair must be portOne:portTwo: " + mapping);
		}
	}

	public int getPortOne() {
		return portOne;
	}

	public int getPortTwo() {
		return portTwo;
	}

	@Override
	public String toString() {
		return "0x" + Integer.toHexString(portOne) + ":0x" + Integer.toHexString(portTwo);
	}
}
