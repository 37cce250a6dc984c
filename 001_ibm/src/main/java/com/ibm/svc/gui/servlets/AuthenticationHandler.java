package com.ibm.svc.gui.servlets;

import com.ibm.evo.util.IUserAuthInfo;
import com.ibm.evo.util.ServletUtils;
import com.ibm.evo.util.StringUtils;
import com.ibm.evo.util.UserSession;
import com.ibm.evo.util.security.AuthenticationCookie;
import com.ibm.svc.gui.util.UserAuthInfo;
import com.ibm.svc.util.log.LogLevel;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**  
 * The <code>AuthenticationHandler</code> class is the application login authenticator used by the Basic IBM Evolve Framework Application.
 * <p>
 * NOTE: The application's login URL is defined in the {@link #LOGIN_URL} constant field.
 * <p>
 * Upon authentication, the end-user's credentials are stored in the user session {@link UserSession.Key#UserAuth} 
 * attribute and passed via the _auth cookie, which is created by the AuthenticationCookie.create method.
 * 
 */
public class AuthenticationHandler extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;
	
	// local ref to svc logwriter
	private static LogWriter log = LogWriterFactory.getDefaultLogger();
	
	private static final String LOGIN_URL = "login";
	private static final String LOGOUT_REDIRECTOR_URL = "redirect.html";
	private static final String REDIRECT_TO_LOGIN_FILE = "/redirectToLogin.html";
	private static final String REDIRECT_FROM_LOGIN_FILE = "/redirectFromLogin.jsp";
	private static final String REDIRECT_COOKIE_NAME = "_redirect";
	private static final String LOGIN_JSP = "/login.jsp";
	private static final String DEFAULT_HOME = "gui";
	static final String BAD_LOGIN_MESSAGE = "badLoginMessage";
	static final String NOT_CURRENT_FLAG = "notCurrent";
	private static final String AUTH_COOKIE_NAME = "_auth";
	private static final int AUTH_TICKET_VALIDITY_PERIOD = 1440;
	static final String ERRORCODE_PREFIX = "CMMVC";
	
	// Demo user names that trigger the sample login messages
	private static final String MINOR_USER_NAME = "minor";
	private static final String MAJOR_USER_NAME = "major";
	private static final String ERROR_USER_NAME = "error";
	private static final String INFO_USER_NAME = "info";
	
	private static final String MINOR_MSG = "This is a sample minor warning message.  Notice that a tooltip automatically appears when the message is too long.  You can achieve this by applying the 'truncate' class to your message container.";
	private static final String MAJOR_MSG = "This is a sample major warning message.  Notice that a tooltip automatically appears when the message is too long.  You can achieve this by applying the 'truncate' class to your message container.";
	private static final String ERROR_MSG = "This is a sample error message message.  Notice that a tooltip automatically appears when the message is too long.  You can achieve this by applying the 'truncate' class to your message container.";
	private static final String INFO_MSG = "This is a sample information message.  Notice that a tooltip automatically appears when the message is too long.  You can achieve this by applying the 'truncate' class to your message container.";

	public void init() throws ServletException {
		super.init();
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.logEntry(LogLevel.DEBUG_MAX);
		if (isLogoutRequest(request)) {
			request.getSession().invalidate();
			ServletUtils.removeCookie(response, AUTH_COOKIE_NAME);
			
			// invoke the log off by redirecting to the logout redirector page
			response.sendRedirect(LOGOUT_REDIRECTOR_URL);
		} else {
			if (isAuthenticated(request, response)) {
				redirectFromLogin(request, response);
			} else {
				forwardToLogin(request, response);
			}
		}
		log.logExit(LogLevel.DEBUG_MAX);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.logEntry(LogLevel.DEBUG_MAX);

    	UserSession session = UserSession.getInstance();
		
		String username = StringUtils.sanitizeString(request.getParameter("login"));
		String password = StringUtils.sanitizeString(request.getParameter("password"));
		String lofi = request.getParameter("lofi")==null?null:"1";
		session.attr("lofi", lofi);
    	
		// Create a new UserAuthInfo and add in any other fields for the user you want.
		UserAuthInfo ua = new UserAuthInfo();
		ua.setIp(ServletUtils.getIpAddress(request));
		ua.setUsername(username);
		ua.setPassword(password);
		
		boolean authenticated = authenticate(request, ua);
		if (authenticated) {
			// Finally store our user info in the user session
			session.attr(UserSession.Key.UserAuth, ua);
			createAuthCookie(request, response, ua);
			redirectFromLogin(request, response);
		} else {
			session.attr(UserSession.Key.UserAuth, null);
			forwardToLogin(request, response);
		}

		log.logExit(LogLevel.DEBUG_MAX);
	}
	
	protected static void createAuthCookie(HttpServletRequest request, HttpServletResponse response, IUserAuthInfo ua) throws UnsupportedEncodingException {
		AuthenticationCookie.create(request, response, ua, AUTH_TICKET_VALIDITY_PERIOD, new File(System.getProperty("user.dir")));
	}
	
	private static boolean authenticate(HttpServletRequest request, UserAuthInfo authInfo) {
		UserSession session = UserSession.getInstance();
		session.attr(UserSession.Key.UserAuth, authInfo);
		
		// ToDo - actual authentication business goes here - the following conditions are for demo purposes only
		boolean success = true;
		String userName = authInfo.getUsername();
		if (INFO_USER_NAME.equals(userName)) {
			request.setAttribute(INFO_USER_NAME, INFO_MSG);
			success = false;
		} else if (MINOR_USER_NAME.equals(userName)){
			request.setAttribute(MINOR_USER_NAME, MINOR_MSG);
			success = false;
		} else if (MAJOR_USER_NAME.equals(userName)){
			request.setAttribute(MAJOR_USER_NAME, MAJOR_MSG);
			success = false;
		} else if (ERROR_USER_NAME.equals(userName)){
			request.setAttribute(ERROR_USER_NAME, ERROR_MSG);
			success = false;
		}

// TODO would be determined by the authenticated user.		
		authInfo.setRole(authInfo.getUsername().equals("superuser") ? "SecurityAdmin" : "Monitor");
		return success;
	}
	
	public static boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		UserSession session = UserSession.getInstance();

		boolean authenticated = false;

		// check the user session
		String ipAddress = ServletUtils.getIpAddress(request);
		IUserAuthInfo uai = session.getUserAuthInfo();
		if (uai != null) {
			authenticated = true;
			if (authenticated && uai.isPwdChanged()) {
				createAuthCookie(request, response, uai);
				uai.setPwdChanged(false);
			}
		}
		IUserAuthInfo authInfo = session.getUserAuthInfo();
		if (authInfo != null) {
			authenticated = ipAddress.equals(authInfo.getIp());
		}
		session.attr("lofi", "true".equals(getCookie(request, "lofi"))?"1":null);
		return authenticated;
	}
	
	/**
	 * Redirects the user from the specified HTTP or Servlet request to a login page/URL.
	 * <p>
	 * If the trackReferrer parameter was specified as <code>true</code>, then the <code>REDIRECT_TO_LOGIN_FILE</code> file is
	 * forwarded to <code>response</code> with caching disabled.  Otherwise, <code>response</code> is redirected to the standard
	 * login page URL (the <code>forwardToLogin</code> method renders the login page as a JSP file).
	 * 
	 * @param runtimeContext - the Servlet context from which a redirect is requested.
	 * @param request - the request from who's login status needs to be verified.
	 * @param response - the response in which to log the user in.
	 * @param trackReferrer - the flag controlling the current implementation (i.e. specify <code>true</code> for the above to occur, or <code>false</code> to otherwise).
	 * @throws ServletException.
	 * @throws IOException.
	 */
	public static void redirectToLogin(ServletContext runtimeContext, HttpServletRequest request, HttpServletResponse response, boolean trackReferrer) 
			throws ServletException, IOException {
		if (trackReferrer) {
			response.setHeader("Cache-Control", "no-cache, must-revalidate");
			response.addHeader("Cache-Control", "post-check=0, pre-check=0");
			response.setHeader("Pragma", "no-cache");
			runtimeContext.getRequestDispatcher(REDIRECT_TO_LOGIN_FILE).forward(request, response);
		} else {
			response.sendRedirect(LOGIN_URL);
		}
	}
	
	/**
	 * Redirects the user to the originator (referrer) URL if user authentication was successful.
	 * <p>
	 * Retrieves the _redirect cookie, and in case it's <code>null</code> redirects the user to the <code>DEFAULT_HOME</code> URL;
	 * otherwise, stores the referrer as a request attribute and forwards to the redirector JSP (defined by the
	 * <code>REDIRECT_FROM_LOGIN_FILE</code> field).
	 * <p>
	 * Further to the redirection, this method also removes the current _redirect cookie from the <code>response</code>.
	 * 
	 * @param request - the originating request.
	 * @param response - the redirect response.
	 * @throws IOException.
	 * @throws ServletException.
	 */
	private void redirectFromLogin(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String referrer = getCookie(request, REDIRECT_COOKIE_NAME);
		if (referrer == null) {
			response.sendRedirect(DEFAULT_HOME);
		} else {
			ServletUtils.removeCookie(response, REDIRECT_COOKIE_NAME);
			request.setAttribute("referrer", referrer);
			getServletContext().getRequestDispatcher(REDIRECT_FROM_LOGIN_FILE).forward(request, response);
		}
	}
	
	/**
	 * Completes current request by invoking the user login JSP file.
	 * 
	 * @param request - as per the doGet and doPost methods.
	 * @param response - as per the doGet and doPost methods.
	 */
	private void forwardToLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletUtils.setDebug(this, request);
		getServletContext().getRequestDispatcher(LOGIN_JSP).forward(request, response);
	}

	/**
	 * Checks whether the specified <code>request</code> targets the logout URL.
	 * 
	 * @param request - the request to be checked.
	 * @return - the outcome of the evaluation, which based on the servlet path of <code>request</code>.
	 */
	private boolean isLogoutRequest(HttpServletRequest request) {
		return request.getServletPath().equals("/logout");
	}
	
	/**
	 * Retrieves a specified cookie from <code>request</code>, returning its string value.
	 * 
	 * @param request - the request in question.
	 * @param name - the name of the cookie.
	 * @return - The String value of the retrieved cookie, or <code>null</code> if the cookie is not found.
	 */
	private static String getCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Trims a bad login message so that it starts at its error code.
	 * 
	 * @param badLoginMessage - the bad login message to be trimmed.
	 * @return - the trimmed down form of the specified <code>badLoginMessage</code>.
	 */
	public static String trimBadLoginMessage(String badLoginMessage) {
		if (badLoginMessage != null) {
			int indexOfcmmvc = badLoginMessage.indexOf(ERRORCODE_PREFIX);
            if (indexOfcmmvc>-1){
            badLoginMessage = badLoginMessage.substring(indexOfcmmvc);
            }
        } else {
			badLoginMessage = "";
        }
		return badLoginMessage;
	}
}
