/*
 * Ties the shared application manager's lifetime to the web application's: on context start it
 * installs the behavior object and starts the manager, and on context end it shuts the manager
 * down. setBehavior is called before startup.
 */
package com.ibm.svc.gui.servlets.listeners;

import com.ibm.evo.app.TheApplicationManager;
import com.ibm.svc.cache.TBirdApplicationManagerBehavior;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * On context creation, configures and starts the application manager;
 * on context destruction, shuts it down.
 */
public class ContextListener implements ServletContextListener 
{
	@Override
	public void contextDestroyed(ServletContextEvent event) 
	{
		TheApplicationManager.getTheManager().shutdown();
	}

	@Override
	public void contextInitialized(ServletContextEvent event) 
	{
		TheApplicationManager.getTheManager().setBehavior(TBirdApplicationManagerBehavior.getTheManager());
		TheApplicationManager.getTheManager().startup();
	}
	
	/**
	 * Runs one start and shutdown cycle outside a container; null events work here because neither
	 * callback reads its event.
	 */
	public static void main(String[] args)
	{
		ContextListener listener = new ContextListener();
		
		listener.contextInitialized(null);
		listener.contextDestroyed(null);
	}
}
