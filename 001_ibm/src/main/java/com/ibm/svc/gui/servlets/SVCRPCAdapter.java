/*
 * RPC entry point that admits calls only for sessions AuthenticationHandler.isAuthenticated
 * accepts, answering other callers with HTTP 401, and adds no cookies of its own to RPC responses.
 */
package com.ibm.svc.gui.servlets;

import com.ibm.evo.servlets.RPCAdapter;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SVCRPCAdapter extends RPCAdapter {
	private static final long serialVersionUID = 1L;
	private static LogWriter logwriter = LogWriterFactory.getDefaultLogger();
	
	@Override
	protected boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// only a user logged in through the login servlet may invoke RPC methods
		if (!AuthenticationHandler.isAuthenticated(request, response)) {
			// The status is set here before returning false, so a rejected caller receives 401
			// rather than a default status.
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return false;
		}
		return true;
	}
	
	/**
	 * The empty body means no cookies are written on RPC responses by this adapter.
	 */
	@Override
	protected void setCookies(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {

		// intentionally sets no cookies
		return;
	}
	

}
