package com.ibm.csm.server.api;

import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.results.TokenAuthenticateResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.CSMTrustedClientPrincipal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.user.UserMgr;
import com.ibm.misc.BASE64Decoder;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/*
 * This filter authenticates the user making the REST request, either by token
 * or by BASIC authentication.
 * 
 * This class will wrap the user's REST request with a Subject that carries
 * the identity of the user making the API call.
 * 
 */

public class AuthenticationFilter implements Filter {

	@Override
	public void init(FilterConfig config) throws ServletException {
		final String METHOD = "init";
		Log.entry(this, METHOD);
		Log.exit(this,  METHOD);
	}

	@Override
	public void destroy() {
		final String METHOD = "destroy";
		Log.entry(this, METHOD);
		Log.exit(this,  METHOD);
	}

	@Override
	public void doFilter(
			final ServletRequest servletRequest,
			final ServletResponse response,
			final FilterChain chain)
					throws IOException, ServletException {
		final String METHOD = "doFilter";
		Log.entry(this, METHOD);

		try {
			// The chain is never called for non-HTTP requests, and the response stays empty.
			if (!(servletRequest instanceof HttpServletRequest)) {
				Log.exit(this, METHOD, "Unknown request type");
				return;
			}
			final HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
			handleRequest(httpRequest, response, chain);
		} catch (final AuthenticationException ae) {
			// Only an HTTP response can carry the 401 status, but the message body is written
			// either way.
			if (response instanceof HttpServletResponse) {
				final HttpServletResponse httpResponse = (HttpServletResponse) response;
				httpResponse.setStatus(401);
			}
			response.getWriter().write(ae.getMessage());
			response.getWriter().flush();
		} catch (Throwable t) {
			// Any other failure is logged and passed on so the container sends an error response.
			Log.exception(this, METHOD, t);
			if (t instanceof ServletException) {
				throw (ServletException) t;
			}
			throw new ServletException(t);
		}
		Log.exit(this, METHOD);
	}

	private void handleRequest(
			final HttpServletRequest httpRequest,
			final ServletResponse response,
			final FilterChain chain) throws Exception {
		// first authenticate the user
		authenticate(httpRequest);

		// now read the authenticated user from the session
		CSMPrincipal principal = (CSMPrincipal)httpRequest.getSession().getAttribute(USER_TOKEN_PRINCIPAL);
		String user = (String)httpRequest.getSession().getAttribute(USER_TOKEN);
		Log.info(this, "handleRequest", "user = " + user);

		// now create the chain action action with the proper Subject credentials
		Set<CSMPrincipal> principals = new HashSet<CSMPrincipal>();
		Set<String> publicCredentials = new HashSet<String>();
		Set<String> privateCredentials = new HashSet<String>();
		// On the /v1/tokens path nothing is stored in the session, so the principal may be null,
		// and the chain then runs with an empty Subject.
		if (principal != null) {
			principals.add(principal);
			publicCredentials.add(principal.getName());
		}
		// The Subject is read-only, so code further down the chain cannot add principals or
		// credentials to it.
		Subject s = new Subject(true, principals, publicCredentials, privateCredentials);
		// A false result means the chain failed; ChainAction keeps that failure so it is passed on.
		ChainAction action = new ChainAction(httpRequest, response, chain);
		if (!Subject.doAs(s, action)) {
			throw new ServletException(action.failure);
		}

	}

	private class ChainAction implements PrivilegedAction<Boolean> {
		private final ServletRequest httpRequest;
		private final ServletResponse response;
		private final FilterChain chain;
		private Throwable failure;

		public ChainAction(
				final ServletRequest httpRequest,
				final ServletResponse response,
				final FilterChain chain) {
			this.httpRequest = httpRequest;
			this.response = response;
			this.chain = chain;
		}

		public Boolean run () {
			final String METHOD = "run";
			try {
				chain.doFilter(httpRequest, response);
				return true;
			} catch (Throwable t) {
				Log.exception(this, METHOD, t);
				failure = t;
				return false;
			}
		}
	}

	private class InitialAuthAction implements PrivilegedAction<AuthenticationResult> {
		final String username;
		final String password;

		public InitialAuthAction(
				final String username,
				final String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		public AuthenticationResult run() {
			return UserMgr.getUserMgr().authenticate(new AuthenticationParcel(username, password));
		}
	}

	/**
	 * These session keys link authenticate(), which writes them, to handleRequest(), which reads
	 * them.
	 */
	private final String AUTH_TOKEN = "tpcr_api_authorized";
	private final String USER_TOKEN = "tpcr_api_user";
	private final String USER_TOKEN_PRINCIPAL = "tpcr_api_user_principal";

	/**
	 * Authenticate the user by token or by BASIC authentication and store the
	 * user info in the session; throws if the user cannot be authenticated
	 * 
	 * @param request
	 */
	private void authenticate(final HttpServletRequest request) throws AuthenticationException {
		final String METHOD = "authenticate";
		Log.entry(this, METHOD);

		HttpSession session = request.getSession();
		String uri = request.getServletPath();
		if (request.getPathInfo() != null) {
			uri = (uri == null ? "" : uri) + request.getPathInfo();
		}
	
		// Requests whose path ends in /v1/tokens pass with no check and no session change, so a
		// caller can reach that endpoint without a token or Basic credentials.
		if(uri != null && uri.endsWith("/v1/tokens")){
			return;
		}

		String tokenHeader = request.getHeader("X-Auth-Token");

        // The token header is checked before any earlier session login, so a bad token gets a 401
        // even when the session is already authenticated, and a good one replaces the stored user.
        if(tokenHeader != null) {
			//If token was sent instead, authenticate token, then save the user info in the session
			String [] split = tokenHeader.split(" ");
			// Only the text before the first space is used as the token.
			String token = split[0];

			TokenAuthenticateResult tokenAuthResult = UserMgr.getUserMgr().authenticateToken(token);
			// now check the result
		    if (tokenAuthResult.isSuccessful()) {
			   // All is fine
			   session.setAttribute(AUTH_TOKEN, Boolean.TRUE);
			   session.setAttribute(USER_TOKEN, tokenAuthResult.getPrincipal().getName());
			   session.setAttribute(USER_TOKEN_PRINCIPAL, tokenAuthResult.getPrincipal());
			   Log.exit(this, METHOD, "authenticated user!");
			   return;
		     }
		     else {
		       // Not ok. Send back a 401 authentication error
		       throw new AuthenticationException("Token not valid or has expired");
		     }
		}

		// First check if the user is already authenticated
		if (session != null) {
			final Object isAuthenticated = session.getAttribute(AUTH_TOKEN);
			if (isAuthenticated != null) {
				Log.trace(this, METHOD, "isAuth object = " + isAuthenticated);
				String user = (String)session.getAttribute(USER_TOKEN);
				// This cast holds because this filter only ever stores Boolean.TRUE under this
				// key.
				if ((Boolean)isAuthenticated) {
					Log.exit(this, METHOD, "user " + user + " is already authenticated");
					return;
				}
			}
		}

		// If it is not, then try to authenticate the user again
		String username = null;
		String password = null;
		String authorizationHeader = request.getHeader("Authorization");
		if (authorizationHeader == null) {
			Log.error(this, METHOD, "Must set Authorization header");
			throw new AuthenticationException("Must set Authorization header");
		}
		String [] split = authorizationHeader.split(" ");
		if (split.length < 2) {
			throw new AuthenticationException("Invalid Authorization header");
		}
		final String type = split[0];
		final String encoded = split[1];

		if (type != null && type.equals("Basic")) {
			try {
				byte[] decode = new BASE64Decoder().decodeBuffer(encoded);
				String decodedStr = new String(decode); 
				// only the first colon separates user name and password
				String[] info = decodedStr.split(":", 2);
				if (info.length < 2) {
					throw new AuthenticationException("Cannot authenticate user");
				}
				username = info[0];
				password = info[1];
			} catch(IOException e) {
				Log.exception(this,  METHOD,  e);
			}

			// Each password character is logged as "x", so only its length shows.
			Log.trace(this, METHOD, "user = " + username + " / " + ((password == null) ? password : password.replaceAll(".", "x")));

			// before authenticating the user, we need to set the callers security context using
			// the doAs call
			Set<CSMPrincipal> principals = new HashSet<CSMPrincipal>();
			Set<String> publicCredentials = new HashSet<String>();
			Set<String> privateCredentials = new HashSet<String>();
			// The caller has no identity yet, so the password check runs as the trusted client
			// "csmgui".
			CSMPrincipal principal = new CSMTrustedClientPrincipal("csmgui");
			principals.add(principal);
			publicCredentials.add(principal.getName());
			Subject subject = new Subject(true, principals, publicCredentials, privateCredentials);
			final AuthenticationResult result = Subject.doAs(subject, new InitialAuthAction(username, password));

			// now check the result
			if (result.isSuccessful()) {
				// All is fine
				session.setAttribute(AUTH_TOKEN, Boolean.TRUE);
				session.setAttribute(USER_TOKEN, username);
				session.setAttribute(USER_TOKEN_PRINCIPAL, result.getPrincipal());
				Log.exit(this, METHOD, "authenticated user!");
				return;
			}
			else {
				// Not ok. Send back a 401 authentication error
				Log.exit(this, METHOD);
				throw new AuthenticationException("Cannot authenticate user");
			}
		}
		else {
			Log.error(this, METHOD, "Unsupported Authorization Method.");
			throw new AuthenticationException("Unsupported Authorization Method");
		}
	}

	/**
	 * The message given to the constructor is kept in the reason field, and getMessage() returns
	 * it as the response body.
	 */
	private class AuthenticationException extends Exception {
		private static final long serialVersionUID = 1L;
		final String reason;
		public AuthenticationException(final String reason) {
			this.reason = reason;
		}
		
		@Override
		public String getMessage() {
			return reason;
		}
	}
}
