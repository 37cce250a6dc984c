package com.ibm.svc.gui.servlets;

import com.ibm.svc.util.log.LogLevel;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LaunchInContext extends HttpServlet implements Servlet {
	static final long serialVersionUID = 1L;
	private static LogWriter logwriter = LogWriterFactory.getDefaultLogger();
	
	public void init() throws ServletException {
		super.init();
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, 
			IOException {
		logwriter.logEntry(LogLevel.DEBUG_MAX);
		
		// Base IP Contextual Servlet
		// The main intention of this servlet is to support navigation to a specific wormhole page 
		// (either by supplying a specific wormhole only, or a wormhole along with a tab)
		// This servlet expects to be invoked by a URL formatted as follows:
		// http://server:port/<context root>/<servlet path>/<wormhole>
		// and
		// http://server:port/<context root>/<servlet path>/<wormhole>/<tab>
		// <wormhole> is the URI name of the requested wormhole/page
		// <tab> is the name of the requested tab within the specified wormhole/page

		String contextPath = request.getContextPath();	// <context root>
		String pathInfo = request.getPathInfo();		// /<wormhole> or /<wormhole>/<tab>
		
		
		String[] parts = pathInfo == null ? null : pathInfo.split("/");
		
		if (parts != null && (parts.length == 2 || parts.length == 3)) {
		
			
			if (parts.length == 2) {
				// the pathInfo returned only the wormhole
				response.sendRedirect(contextPath + "/" + parts[1]);
			} else if (parts.length == 3) {
				// the pathInfo returned the wormhole and a tab
				response.sendRedirect(contextPath + "/" + parts[1] + "#" + parts[2]);
			}
		} else {
			// invalid URL input: just return to root context
			response.sendRedirect(contextPath);
		}
		logwriter.logExit(LogLevel.DEBUG_MAX);
	}
}
