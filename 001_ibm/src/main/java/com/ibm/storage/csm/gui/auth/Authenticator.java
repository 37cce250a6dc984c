package com.ibm.storage.csm.gui.auth;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.util.EncodingUtils;
import com.ibm.replication.ConfigurationError;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.tasks.QuerySessionTypes;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.HAStatusHandler;

import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Authentication object.
 */
public final class Authenticator {

	/**
	 * Filled lazily by getClient. It stays null until ConnectionFactory has a default connection,
	 * and each later call retries.
	 */
	private static InternalClient myClientRef = null;

	private static InternalClient getClient() {
		if (myClientRef == null) {
			CSMConnectionAgent agent = (CSMConnectionAgent)ConnectionFactory.getDefaultConnection();
			if (agent != null) {
				myClientRef = agent.getCSMClient();
			}
		}
		return myClientRef;
	}

	/** Session attribute key for authenticated true/false */
	public static final String AUTH_TOKEN_KEY = "csm_authorized";

	/** Session attribute key for the authenticated user name */
	public static final String CSM_USER = "j_username";
	
	private static final String CSM_PASSWORD = "j_password";
	private static final String CSM_NEW_PASSWORD = "csm_new_password";
	private static final String CSM_CONFIRM_PASSWORD = "csm_confirm_password";
	
	private static final String CSM_DEFAULT_USERNAME = "csmadmin";
	private static final String CSM_DEFAULT_PASSWORD = "passw0rd";
	
	private static final String PREVIOUS_REQUEST_INFO_KEY = "csm_previous_request_info";

	private static final Logger logger = LoggerFactory.
			getLogger("ServletLogger", Authenticator.class);
	
	/**
	 * Applies to username and password only; the LTPA token has no length limit.
	 */
	private static final int MAX_INPUT_LENGTH = 250;
	
	/**
	 * On success these keys are set alongside AUTH_TOKEN_KEY and CSM_USER. Logout removes only
	 * AUTH_TOKEN_KEY and the saved request before invalidating.
	 */
	private static final String AUTH_TOKEN = "tpcr_api_authorized";
	private static final String USER_TOKEN = "tpcr_api_user";
	private static final String USER_TOKEN_PRINCIPAL = "tpcr_api_user_principal";

	/**
	 * Check to see that user has permission to access the web console.
	 * <p>
	 * If username and password is given, then authenticate with them. Otherwise use the LTPA token.
	 * 
	 * @param request The servlet request 
	 * @param session The current active session
	 *
	 * @return A AuthResult object that encompasses that result of the authentication check.
	 *
	 */
	public static AuthResult checkAccess(HttpServletRequest request, HttpSession session) {

		// Order matters here. An already authenticated session returns early. Otherwise the
		// session is invalidated and replaced before any login, so the caller's session reference
		// is stale afterwards.
		final String METHOD = "checkAccess";
		
		//lock the session while this executes
		synchronized(session){

			//log some key parameters
			//don't do this for post requests
			if(!request.getMethod().equalsIgnoreCase("post")) {
				// Only parameter names are logged, never values, and POST requests are skipped.
				Enumeration<?> ps = request.getParameterNames();
				while (ps.hasMoreElements()) {
					logger.debug(METHOD, "AUTH - "+ps.nextElement());
				}
			}
			
			//get the parameters from the request
			String username = EncodingUtils.asciiToUnicode(request.getParameter(CSM_USER));
			String password = EncodingUtils.asciiToUnicode(request.getParameter(CSM_PASSWORD));
			String originalReqInfo = (String) session.getAttribute(PREVIOUS_REQUEST_INFO_KEY);
			String newPassword = EncodingUtils.asciiToUnicode(request.getParameter(CSM_NEW_PASSWORD));
			String confirmPass = EncodingUtils.asciiToUnicode(request.getParameter(CSM_CONFIRM_PASSWORD));
			
			String sessionToken = null;
			Cookie[] cookies = null;
			cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					if (cookies[i].getName().equals("LtpaToken2")) {
						sessionToken = cookies[i].getValue();
						logger.info(METHOD, "Found LTPA Token");
						break;
					}
				}
			}
			// TRUE means a login already succeeded in this session, and FALSE marks an earlier
			// failed attempt.
			Boolean authToken = (Boolean) session.getAttribute(AUTH_TOKEN_KEY);

			if(authToken!=null) {
				logger.debug(METHOD, "AUTH - authToken = "+authToken);
				if(authToken.booleanValue()){
					logger.debug(METHOD, "AUTH - user has already been authenticated");
					if(originalReqInfo!= null) {
						session.removeAttribute(PREVIOUS_REQUEST_INFO_KEY);
						String redirect = buildOriginalRequest(originalReqInfo);
						return new AuthResult("IWNG1000I",new String[]{},redirect);
					} else {
						return new AuthResult("IWNG1000I",new String[]{});
					}
				}
				else {
					// A FALSE flag plus new credentials clears the flag so this request gets
					// another attempt.
					if((!(username==null || password==null))){
						// still try to authenticate, but first remove this attribute so we don't loop forever potentially
						session.removeAttribute(AUTH_TOKEN_KEY);
					}
				}
			}


			logger.debug(METHOD, "AUTH - username = "+username);
			// originalReqInfo was read above, before the old session is discarded here.
			if (!session.isNew()) {
				session.invalidate();
			}
			logger.debug(METHOD, "get Session");
			session = request.getSession(true);

			try {
				AuthenticationResult authResult = null;
				// Username and password take precedence over the LTPA cookie. An empty cookie
				// value counts as no token.
				if(username != null && password != null) {
					logger.info(METHOD,"calling login");
					authResult = login(username, password);
				}
				else if (sessionToken != null && !sessionToken.equals("")){
					logger.info(METHOD,"authenticating with token");
					authResult = login(sessionToken);
				}
				else{
					logger.error(METHOD, "AUTH - Failed authentication: no user name or token provided");
					session.setAttribute(AUTH_TOKEN_KEY, Boolean.FALSE);
					// Store query string.
					String originalQueryString = request.getQueryString();
					// The query string is saved in the new session so a later successful login can
					// return to the requested panel.
					if(originalQueryString!= null) {
						session.setAttribute(PREVIOUS_REQUEST_INFO_KEY, originalQueryString);
					}
					return new AuthResult("IWNG1001E",new String[]{},"WelcomePage.jsp?reason=invalid");
				}
				if(authResult.isSuccessful()) {
					logger.info(METHOD,
							"AUTH - Authentication successful: "+
									MessageProvider.getMessage(authResult.getMsgKey(),
											authResult.getInserts(),
											request.getLocale()));
					String returnedUsername = authResult.getPrincipal().getName();
					// With token login the user name comes only from the returned principal.
					if(username == null){
						username = returnedUsername;
					}
					session.setAttribute(CSM_USER, returnedUsername);
					session.setAttribute(USER_TOKEN, returnedUsername);
					session.setAttribute(USER_TOKEN_PRINCIPAL, authResult.getPrincipal());
					logger.info(METHOD, "username = " + username + " returnedUsername =" + returnedUsername);
					AuthenticationParcel authParcel;
					// The connection uses the same kind of credential that just authenticated.
					if(password != null) {
						 authParcel = new AuthenticationParcel(username, password);
					}
					else {
						authParcel = new AuthenticationParcel(sessionToken);
					}

					ConnectionFactory.createConnection(authParcel, returnedUsername, authResult);

					//look up the HA status
					HAStatusHandler.checkForHALicense();
					
					//start task to query the session types
					QuerySessionTypes sessionTypesTask = new QuerySessionTypes();
					CSMSystem.getTaskManager().addTask(sessionTypesTask);

					//TODO: need to remove hardcoded csmadmin/passw0rd
					if((username != null && username.equals(CSM_DEFAULT_USERNAME))&&
							(password != null && password.equals(CSM_DEFAULT_PASSWORD))){
						logger.info(METHOD,"GUI System have default credentials");
						if(newPassword != null && newPassword.equals(confirmPass)&&!confirmPass.equals("")&&!newPassword.equals(CSM_DEFAULT_PASSWORD)){ //just another check
							CmdResult changePassResult = getClient().getUserMgr().changePassword(CSM_DEFAULT_USERNAME,CSM_DEFAULT_PASSWORD,newPassword);
							if(changePassResult.isError())
								return new AuthResult(authResult,"WelcomePage.jsp?reason="+changePassResult.getMsgKey());
						}
						else
							return new AuthResult(authResult,"WelcomePage.jsp?reason=IWNG1001E");
					}
					session.setAttribute(AUTH_TOKEN_KEY, Boolean.TRUE);
					session.setAttribute(AUTH_TOKEN, Boolean.TRUE);

					//determine which panel to redirect to
					AuthResult finalResult = null;
					// The original request is replayed only for credential logins, also when a stale
					// LTPA cookie is still sent.
					if(originalReqInfo != null && password != null){
						session.removeAttribute(PREVIOUS_REQUEST_INFO_KEY);
						String redirect = buildOriginalRequest(originalReqInfo);
						finalResult = new AuthResult(authResult, redirect);
					}
					else{
						finalResult = new AuthResult(authResult, null);
					}
					return finalResult;
					
				}
				else {
					logger.error(METHOD,
							"AUTH - Failed authentication: "+
									MessageProvider.getMessage(authResult.getMsgKey(),
											authResult.getInserts(),
											request.getLocale()));
					session.setAttribute(AUTH_TOKEN_KEY, Boolean.FALSE);
					// Store query string.
					String originalQueryString = request.getQueryString();
					if(originalQueryString!= null) {
						session.setAttribute(PREVIOUS_REQUEST_INFO_KEY, originalQueryString);
					}
					return new AuthResult(authResult,"WelcomePage.jsp?reason="+authResult.getMsgKey());
				}
			} catch (CSMClientException cce) {
				logger.error(METHOD, "Problem with the client connection setup", cce);
				// type 2 is an invalid login
				if(cce.getType()== CSMClientException.AUTHENTICATION_FAILED) {
					return new AuthResult("IWNG1001E",new String[]{},"WelcomePage.jsp?reason=invalid");
				}else {
					return new AuthResult("IWNG9998E",new String[]{},"WelcomePage.jsp?reason=noContact");
				}
			} catch (CSMException csme) {
				logger.error(METHOD, "AUTH - Communication failed with server ", csme);
				return new AuthResult("IWNG9998E",new String[]{},"WelcomePage.jsp?reason=noContact");
			} catch (SecurityException se) {
				logger.error(METHOD, "AUTH - username or password is null ", se);
				return new AuthResult("IWNG1001E",new String[]{},"WelcomePage.jsp?reason=invalid");
			} catch (ConfigurationError ce) {
				logger.error(METHOD, "AUTH - configuration error for communication", ce);
				return new AuthResult("IWNG2005E",new String[]{},"WelcomePage.jsp?reason=configError");
			} catch (Throwable t) {
				logger.error(METHOD, "AUTH - error occurred during authentication ", t);
				return new AuthResult("IWNG9998E",new String[]{},"WelcomePage.jsp?reason=noContact");
			}
		}
	}


	/**
	 * Generate the URL for the panel originally requested.
	 */
	private static String buildOriginalRequest(String originalRequest){
		// Null or empty yields null, meaning no redirect. For example, "panel=x" becomes
		// "PanelFactory.jsp?panel=x".
		if(originalRequest != null && !originalRequest.isEmpty()){
			return "PanelFactory.jsp?" +originalRequest;
		}
		else {
			return null;
		}
	}


	/**
	 * Login to CSM server.
	 *
	 * @param username - The username.
	 * @param password - The password.
	 * 
	 * @throws SecurityException An Exception with bad username or password.
	 * @throws CSMException An Exception from the CSM server.
	 * 
	 * @return The result of the authentication.
	 *
	 */
	private static AuthenticationResult login(String username, String password) throws SecurityException, CSMException {
		final String METHOD = "login";
		// Empty or longer-than-250-character input is rejected before contacting the server.
		if (username == null || username.equals("") || username.length() > MAX_INPUT_LENGTH) {
			throw new SecurityException("Username cannot be null, empty string, or too long");
		}
		if (password == null || password.equals("")|| password.length() > MAX_INPUT_LENGTH){
			throw new SecurityException("Password cannot be null, empty string, or too long");
		}
		try {
			logger.debug(METHOD,"login with username: " + username);
			return getClient().authenticateUser(username, password);
		}
		catch(CSMException csme){
			throw csme;
		}
		catch(NullPointerException npe) {
			throw new CSMException("Not yet connected to server??: "+npe.getMessage());
		}
	}

	/**
	 * Login to CSM server with ltpa2 token
	 *
	 * @param token - The cached ltpa2 token to use to authenticate.
	 * 
	 * @throws SecurityException An Exception with a bad token.
	 * @throws CSMException An Exception from the CSM server.
	 * 
	 * @return The result of the authentication.
	 *
	 */
	private static AuthenticationResult login(String token) throws SecurityException, CSMException {
		if (token == null || token.equals("")){
			throw new SecurityException("Token cannot be null or empty string");
		}
		try {
			return getClient().authenticateUser(token);
		}
		catch(CSMException csme){
			throw csme;
		}
		catch(NullPointerException npe) {
			throw new CSMException("Not yet connected to server??: "+npe.getMessage());
		}
	}

	/**
	 * Logout from CSM server.
	 */
	public static AuthResult logout(HttpServletRequest request, HttpSession session, HttpServletResponse response) {
		logger.debug("logout","Logging out user " + session.getAttribute(CSM_USER));
		session.removeAttribute(AUTH_TOKEN_KEY);
		session.removeAttribute(PREVIOUS_REQUEST_INFO_KEY);

		// An empty cookie with the same name and max age 0 expires the LTPA token, so the next
		// checkAccess cannot fall back to token login.
		Cookie lptaToken2 = new Cookie("LtpaToken2", "");
		lptaToken2.setMaxAge(0);
		lptaToken2.setPath("/");
		response.addCookie(lptaToken2);

		session.invalidate();
		
		return new AuthResult("IWNG1002I", new String[]{}, "WelcomePage.jsp?reason=loggedOut");
	}
	
	
}
