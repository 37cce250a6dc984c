package com.ibm.storage.csm.gui.servlet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The GUI's users by user id, each with its ClientProcessor, made on the user's first request.
 */
public final class ClientRegistry {
	private static final ClientRegistry instance = new ClientRegistry();

	private final ConcurrentMap<String, ClientProcessor> clients = new ConcurrentHashMap<String, ClientProcessor>();

	private ClientRegistry() {
	}

	public static ClientRegistry getInstance() {
		return instance;
	}

	public ClientProcessor getClientProcessor(String userid) {
		ClientProcessor client = clients.get(userid);
		if (client == null) {
			ClientProcessor made = new ClientProcessor(userid);
			client = clients.putIfAbsent(userid, made);
			if (client == null) {
				client = made;
			}
		}
		return client;
	}
}
