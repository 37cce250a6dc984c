/*
 * Local base for grid data servlets: it overrides the framework handler's authentication check to
 * accept every request, so subclasses serve grid data without a login check.
 */
package com.ibm.svc.gui.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseGridDataHandler extends com.ibm.evo.servlets.BaseGridDataHandler {

	private static final long serialVersionUID = 1L;

	@Override
    protected boolean isAuthenticated(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // No additional authentication is performed for grid data requests.
		return true;
    }
}
