package com.ibm.svc.gui.servlets;

import com.ibm.evo.util.ServletUtils;
import com.ibm.svc.util.log.LogLevel;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>PageEntrypoint</code> class serves as the application home servlet.
 * <p>
 * Authenticated requests are forwarded to the <code>master.jsp</code> file.
 * <p>
 * If user login validation (done in the <code>AuthenticationHandler</code> servlet) is not successful, the request is
 * forwarded to <code>redirectToLogin.html</code>.
 * <p>
 * The {@link #MainURL} field is set from the <code>MainURL</code> servlet init parameter.
 * 
 */
public class PageEntrypoint extends HttpServlet implements Servlet {
		
	static final long serialVersionUID = 1L;
	private static LogWriter logwriter =  LogWriterFactory.getDefaultLogger();
	
	protected static final String MASTER_JSP = "/master.jsp";
	
	
	static String MainURL = "";

	/**
	 * Initializes the servlet and reads the <code>MainURL</code> init parameter.
	 * 
	 * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig).
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		MainURL = config.getInitParameter("MainURL");
	}

	/**
	 * Invokes the <code>master.jsp</code> file upon user authentication success.
	 * <p>
	 * Upon user validation failure, a redirect to the application login page is forced instead.
	 * 
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		if (!AuthenticationHandler.isAuthenticated(request, response)) {
			AuthenticationHandler.redirectToLogin(this.getServletContext(), request, response, true);
			return;
		}
		
		logwriter.logEntry(LogLevel.DEBUG_MAX);
		ServletUtils.setDebug(this, request);

		
		// forward to master.jsp
		RequestDispatcher disp =  request.getRequestDispatcher(MASTER_JSP); 
		disp.forward(request, response);			
		logwriter.logExit(LogLevel.DEBUG_MAX);
	}
	

}
