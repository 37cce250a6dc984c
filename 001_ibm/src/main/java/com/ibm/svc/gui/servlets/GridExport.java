package com.ibm.svc.gui.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Grid export servlet of the application.
 * <p>
 * All export requests are secured as authentication is verified via the <code>isAuthenticated</code> method,
 * which delegates to <code>AuthenticationHandler.isAuthenticated</code>.
 * 
 */
public class GridExport extends com.ibm.evo.servlets.GridExport {
	private static final long serialVersionUID = 1L;
	
	protected boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return AuthenticationHandler.isAuthenticated(request, response);
	}
}
