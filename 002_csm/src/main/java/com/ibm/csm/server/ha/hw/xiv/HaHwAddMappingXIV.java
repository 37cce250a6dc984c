package com.ibm.csm.server.ha.hw.xiv;

import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.server.ha.hw.HaHwMapping;
import com.ibm.replication.hw.conn.Connection;
import com.ibm.replication.hw.conn.XIVDirectConnection;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;

/**
 * An XIV storage system was added on the active server through this connection. The connection
 * travels as its address and credentials, since its password authentication does not serialize.
 */
public class HaHwAddMappingXIV extends HaHwMapping
{
	private static final long serialVersionUID = 6604417721093358L;

	private final InetSocketAddress address;

	private final String userName;

	private final char[] password;

	public HaHwAddMappingXIV(Connection connection)
	{
		super(XIVECConstants.deviceTypeConstant());
		XIVDirectConnection xivConnection = (XIVDirectConnection) connection;
		this.address = xivConnection.getSocketAddress();
		this.userName = xivConnection.getAuthentication().getUserName();
		this.password = xivConnection.getAuthentication().getPassword();
	}

	public final Connection getConnection()
	{
		return new XIVDirectConnection(address, new PasswordAuthentication(userName, password));
	}

	public String toString()
	{
		return super.toString() + "[" + address + "]";
	}
}
