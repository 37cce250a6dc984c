/*
 * When an HTTP session ends, removes the active-user entry kept under that session's ID; session
 * creation does nothing.
 */
package com.ibm.svc.gui.servlets.listeners;

import com.ibm.evo.util.security.ActiveUserManager;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Web application lifecycle listener.
 */
public class SessionListener implements HttpSessionListener 
{
	private static LogWriter logwriter = LogWriterFactory.getDefaultLogger();

	/**
	 * Nothing is recorded when a session starts.
	 */
	@Override
	public void sessionCreated(HttpSessionEvent event) 
	{
		
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) 
	{
		// Throw away the login user from memory
	    ActiveUserManager.remove(event.getSession().getId());
	}
}
