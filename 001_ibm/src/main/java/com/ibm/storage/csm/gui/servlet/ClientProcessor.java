package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.client.InternalClient;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.system.CSMSystem;

import java.security.AccessController;
import java.security.Principal;
import java.util.Locale;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * One user of the GUI (see ClientRegistry): the principal the servlet runs each of the user's
 * requests as, with the user's locale and browser, and the way to the server for that user.
 */
public class ClientProcessor implements Principal {
	private final String username;
	private volatile Locale locale;
	private volatile String userAgent;

	public ClientProcessor(String username) {
		this.username = username;
	}

	/**
	 * @return the user the current request runs as, or null outside a request
	 */
	public static ClientProcessor getCurrentClient() {
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject == null) {
			return null;
		}
		Set<ClientProcessor> clients = subject.getPrincipals(ClientProcessor.class);
		return clients.isEmpty() ? null : clients.iterator().next();
	}

	@Override
	public String getName() {
		return username;
	}

	public String getUsername() {
		return username;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * @return the client of the user's connection to the server, made at login; null when the user
	 *         has none
	 */
	public InternalClient cmd() {
		return ConnectionFactory.getClient(username);
	}

	/**
	 * @return the tasks this user queued, as XML
	 */
	public String getTasksAsXML() {
		return CSMSystem.getTaskManager().getTasksAsXML(this);
	}
}
