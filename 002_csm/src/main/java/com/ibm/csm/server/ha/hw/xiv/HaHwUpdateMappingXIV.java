package com.ibm.csm.server.ha.hw.xiv;

import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.server.ha.hw.HaHwMapping;
import com.ibm.replication.hw.conn.Connection;
import com.ibm.replication.hw.conn.XIVDirectConnection;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;

/**
 * An XIV storage system had its connection changed on the active server to this one. The connection
 * travels as its address and credentials, since its password authentication does not serialize.
 */
public class HaHwUpdateMappingXIV extends HaHwMapping
{
	private static final long serialVersionUID = 1183305569240117L;

	private final InetSocketAddress address;

	private final String userName;

	private final char[] password;

	public HaHwUpdateMappingXIV(Connection connection)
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
