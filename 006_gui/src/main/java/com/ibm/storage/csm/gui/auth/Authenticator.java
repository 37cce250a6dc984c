/*
 * Authenticates GUI users against the CSM server from servlet requests and records the outcome in
 * HTTP session attributes. checkAccess reuses a session already flagged as authorized. Otherwise
 * it replaces the session and logs in with the posted username and password, or else with the LTPA
 * cookie value. On success it creates a server connection through ConnectionFactory, checks the HA
 * license and queues a session-type query. A lazily cached InternalClient, shared by every caller,
 * performs authentication and password changes. A failed attempt stores its query string so a
 * later password login can redirect back; logout clears state, expires the LTPA cookie and
 * invalidates the session.
 */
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
 * All members are static, so the class is used only through checkAccess and logout, with the
 * cached client as its only shared state.
 */
public final class Authenticator {

  /**
   * Shared by all requests; stays null until getClient finds a default connection, and nothing in
   * this class resets it afterwards.
   */
  private static InternalClient myClientRef = null;
  
  /**
   * Session flag that is Boolean.TRUE after a successful login, Boolean.FALSE after a failed one,
   * or absent; checkAccess reads it to decide whether to skip re-authentication.
   */
  public static final String AUTH_TOKEN_KEY = "csm_authorized";
  /**
   * Used both as the login form's request parameter name and as the session attribute holding the
   * user name returned by the server.
   */
  public static final String CSM_USER = "j_username";
  private static final String CSM_PASSWORD = "j_password";
  private static final String CSM_NEW_PASSWORD = "csm_new_password";                 
  private static final String CSM_CONFIRM_PASSWORD = "csm_confirm_password";
  /**
   * Together with the default password below, identifies a login that must set a new password
   * before the session is flagged as authorized.
   */
  private static final String CSM_DEFAULT_USERNAME = "csmadmin";
  private static final String CSM_DEFAULT_PASSWORD = "passw0rd";
  /**
   * Session attribute holding the query string of a refused request, replayed later as a
   * PanelFactory.jsp redirect.
   */
  private static final String PREVIOUS_REQUEST_INFO_KEY = "csm_previous_request_info";
  
  private final static Logger logger = LoggerFactory.getLogger( "ServletLogger", Authenticator.class );
  /**
   * Upper bound on the username and password length for password logins; longer values raise
   * SecurityException and become an invalid-login result.
   */
  private static final int MAX_INPUT_LENGTH = 250;
  /**
   * Extra session keys written on success alongside AUTH_TOKEN_KEY and CSM_USER; this class only
   * sets them.
   */
  private static final String AUTH_TOKEN = "tpcr_api_authorized"; 
  private static final String USER_TOKEN = "tpcr_api_user"; 
  private static final String USER_TOKEN_PRINCIPAL = "tpcr_api_user_principal"; 

  /**
   * Fetches the client from the default connection agent on first use. If there is no default
   * connection yet it returns null, and the login methods turn the resulting NullPointerException
   * into a CSMException.
   */
  private static InternalClient getClient(){
    
    if (myClientRef == null){
      CSMConnectionAgent agent;
      agent = (CSMConnectionAgent) ConnectionFactory.getDefaultConnection();
      if (agent != null){
        myClientRef = agent.getCSMClient();
      }
    }
    return myClientRef;
    
  }

  /**
   * Using the java servlet request, authenticate to the CSM server. If the session is already
   * authenticated then use that session, else create a new one. If something
   * is invalid or misconfigured, then send back to login page. 
   * 
   * @param request
   * @param session
   * @return AuthResult
   */
  public static AuthResult checkAccess(HttpServletRequest request, HttpSession session) {

    final String METHOD = "checkAccess";
    
    // Locking on the session stops concurrent requests from one browser session from
    // authenticating or invalidating it at the same time; requests from different sessions are not
    // serialized.
    synchronized(session){
      
      // For non-POST requests only the parameter names are logged, not their values.
      if (!request.getMethod().equalsIgnoreCase("post")) {
        Enumeration<?> paramNames = request.getParameterNames();
        while(paramNames.hasMoreElements()){
          logger.debug(METHOD, "AUTH - " + paramNames.nextElement());
        }
      }

      //Decode parameters that may be passed in ASCII-encoded form
      String username = EncodingUtils.asciiToUnicode(request.getParameter(CSM_USER));
      String password = EncodingUtils.asciiToUnicode(request.getParameter(CSM_PASSWORD));
      // Read before the session is invalidated below, so a query string saved by an earlier
      // refused request can still drive the redirect after a new login.
      String originalReqInfo = (String) session.getAttribute(PREVIOUS_REQUEST_INFO_KEY);
      String newPassword =  EncodingUtils.asciiToUnicode(request.getParameter(CSM_NEW_PASSWORD));          
      String confirmPass =  EncodingUtils.asciiToUnicode(request.getParameter(CSM_CONFIRM_PASSWORD)); 
      
      /* Retrieving LTPA cookie from the request */
      Cookie[] cookies = null;
      String sessionToken = null;
      
      //Get cookies
      cookies = request.getCookies();
      
      //Get token from cookie
      if (cookies != null) {
        // Takes the first cookie named LtpaToken2; its value is used only when no username and
        // password were posted.
        for (int i = 0; i < cookies.length; i++) {
          if (cookies[i].getName().equals("LtpaToken2")) {
            sessionToken = cookies[i].getValue();
            logger.info(METHOD, "Found LTPA Token");
            break;
          }
        }
      }
      
      Boolean authToken = (Boolean) session.getAttribute(AUTH_TOKEN_KEY);

      // TRUE returns at once without contacting the server. FALSE with posted credentials drops
      // the stale flag. FALSE without credentials, or a missing flag, falls through to a new login
      // attempt.
      if( authToken!=null ){
        logger.debug( METHOD, "AUTH - authToken = " + authToken);

        if (authToken){
          logger.debug( METHOD, "AUTH - user has already been authenticated");
          // Example: a saved query string panel=sessions becomes a redirect to
          // PanelFactory.jsp?panel=sessions; removing the key first makes the redirect happen only
          // once.
          if (originalReqInfo != null) {
            session.removeAttribute(PREVIOUS_REQUEST_INFO_KEY );
            String redirect = buildOriginalRequest(originalReqInfo);
            return new AuthResult( "IWNG1000I", new String[] {}, redirect);
          }
          return new AuthResult( "IWNG1000I", new String[] {});
        } 
        else if (username!=null && password!=null) {
          //auth was not valid, remove any old invalid tokens
          session.removeAttribute(AUTH_TOKEN_KEY);
        }


      }

      logger.debug( METHOD, "AUTH - username = " + username);

      //remove old session
      if (!session.isNew()) session.invalidate();

      //get new session
      logger.debug( METHOD, "get Session");
      session = request.getSession(true);


      try {
        AuthenticationResult authResult = null;

        //Password authentication, else LTPA cookie authentication
        if (username!=null && password!=null) {
          logger.info( METHOD, "calling login");
          authResult = login( username, password );
        } 
        else if (sessionToken!=null && !sessionToken.equals("")){
          logger.info( METHOD, "authenticating with token");
          authResult = login( sessionToken );
        }
        else{
          logger.error( METHOD, "AUTH - Failed authentication: no user name or token provided");

          // Flags the session as failed and keeps the current query string, so a later successful
          // password login can return the user to this page.
          session.setAttribute(AUTH_TOKEN_KEY, Boolean.FALSE);
          String originalQueryString = request.getQueryString();
          if (originalQueryString != null)
            session.setAttribute(PREVIOUS_REQUEST_INFO_KEY, originalQueryString);
          return new AuthResult("IWNG1001E", new String[] {}, 
              "WelcomePage.jsp?reason=invalid");
        }

        if ( authResult.isSuccessful() ) {   

          logger.info( METHOD, "AUTH - Authentication successful: " + 
              MessageProvider.getMessage( authResult.getMsgKey(),
                  authResult.getInserts(),
                  request.getLocale()) );

          // For token logins the posted username is null, so the name returned by the server is
          // used for the default-credentials check and the log line.
          String returnedUsername = authResult.getPrincipal().getName();
          if (username ==null) username = returnedUsername;
          session.setAttribute(CSM_USER, returnedUsername);
          session.setAttribute( USER_TOKEN, returnedUsername);
          session.setAttribute( USER_TOKEN_PRINCIPAL, authResult.getPrincipal());
          logger.info(METHOD, "username = "+username+" returnedUsername ="+returnedUsername);

          //Set up a connection
          AuthenticationParcel authParcel;
          // The connection uses the same credential type that just succeeded: the password pair if
          // one was posted, otherwise the LTPA token.
          if ( password != null) {
            authParcel  = new AuthenticationParcel( username, password);
          } else {
            authParcel = new AuthenticationParcel( sessionToken);
          }
          
          ConnectionFactory.createConnection(authParcel, returnedUsername, authResult);
          HAStatusHandler.checkForHALicense();
          
          //Queue task to query session types
          CSMSystem.getTaskManager().addTask( new QuerySessionTypes());
          
          // A login with the default account is flagged as authorized only if the request also
          // carries a new password that matches its confirmation, is not empty and differs from
          // the default. In that case the password is changed through the shared client. Either
          // failure returns the user to the welcome page with a reason code, even though the
          // connection has already been created.
          if ( username != null && username.equals(CSM_DEFAULT_USERNAME) && password!=null 
              && password.equals(CSM_DEFAULT_PASSWORD)){
            logger.info( METHOD, "GUI System have default credentials");
            // If confirmPass is null, the equals check returns false, so confirmPass.equals is
            // never reached with null.
            if (newPassword != null && newPassword.equals(confirmPass) && !confirmPass.equals("") && !newPassword.equals(CSM_DEFAULT_PASSWORD) ) {
              CmdResult changePassResult = getClient().getUserMgr().changePassword(CSM_DEFAULT_USERNAME, CSM_DEFAULT_PASSWORD, newPassword);
              if ( changePassResult.isError() ) {
                return new AuthResult(authResult, "WelcomePage.jsp?reason="+changePassResult.getMsgKey());
              }
            }
            else{
              return new AuthResult(authResult, "WelcomePage.jsp?reason=IWNG1001E");
            }                  
          }
          
          // Set only after any required password change, so a session that logged in with default
          // credentials never receives the authorized flag.
          session.setAttribute(AUTH_TOKEN_KEY, Boolean.TRUE);
          session.setAttribute( AUTH_TOKEN, Boolean.TRUE);

          //redirect to original request
          AuthResult finalResult = null;
          // Only password logins replay the saved request; token logins get a result with a null
          // redirect.
          if (originalReqInfo !=null && password != null){
            session.removeAttribute(PREVIOUS_REQUEST_INFO_KEY );
            String redirect = buildOriginalRequest(originalReqInfo);
            finalResult = new AuthResult(authResult, redirect);
            return finalResult;
          } 
          else {
            finalResult = new AuthResult(authResult, null);
            return finalResult;
          }

        } else {

          logger.error( METHOD, "AUTH - Failed authentication: " +
              MessageProvider.getMessage( authResult.getMsgKey(),
                  authResult.getInserts(),
                  request.getLocale()) );          

          session.setAttribute(AUTH_TOKEN_KEY, Boolean.FALSE);
          String originalQueryString = request.getQueryString();
          if (originalQueryString != null)
            session.setAttribute(PREVIOUS_REQUEST_INFO_KEY, originalQueryString);
          // Example: a server message key K produces the redirect WelcomePage.jsp?reason=K.
          return new AuthResult(authResult, "WelcomePage.jsp?reason="+
              authResult.getMsgKey());


        }

      } catch( CSMClientException cce){

        // A client exception of the failed-login type gives the invalid reason; any other type is
        // reported as the server being unreachable.
        logger.error( METHOD, "Problem with the client connection setup", cce );
        //type 2 indicates a failed login
        if (cce.getType() == 2) {
          return new AuthResult("IWNG1001E", new String[] {}, 
              "WelcomePage.jsp?reason=invalid");
        } else {
          return new AuthResult("IWNG9998E", new String[] {}, 
              "WelcomePage.jsp?reason=noContact");
        }
        
      } catch( CSMException csme ) {

        logger.error( METHOD, "AUTH - Communication failed with server ", csme );
        return new AuthResult("IWNG9998E", new String[] {}, 
            "WelcomePage.jsp?reason=noContact");

      } catch (SecurityException se) {

        // Thrown by the login overloads when a credential or token is null, empty, or (for
        // passwords) longer than MAX_INPUT_LENGTH; it is reported as invalid credentials.
        logger.error( METHOD, "AUTH - username or password is null ", se );
        return new AuthResult("IWNG1001E", new String[] {}, 
            "WelcomePage.jsp?reason=invalid");

      } catch (ConfigurationError ce) {

        logger.error( METHOD, "AUTH - configuration error for communication", ce );

        return new AuthResult("IWNG2005E", new String[] {}, 
            "WelcomePage.jsp?reason=configError");

      } catch (Throwable t) {
        // Any other error, including runtime failures during connection setup or task queuing, is
        // shown to the user as lost contact with the server.
        logger.error( METHOD, "AUTH - error occurred during authentication ", t );
        return new AuthResult("IWNG9998E", new String[] {}, 
            "WelcomePage.jsp?reason=noContact");

      }
    }
  }
  
  /**
   * An empty saved query string yields null, so the AuthResult built from it carries no redirect.
   */
  private static String buildOriginalRequest( String originalRequest ) {
    if ( originalRequest!=null && !originalRequest.isEmpty() )
      return "PanelFactory.jsp?"+originalRequest;    
    else return null;
  }

  /**
   * Checks the credentials locally before any server call, so empty or oversized input never
   * reaches the client. A null client produces a NullPointerException, which is rethrown as
   * CSMException so checkAccess reports noContact.
   */
  private static AuthenticationResult login(String username, String password) throws SecurityException, CSMException{
    
    final String METHOD = "login";

    if (username == null || username.equals("") || username.length() > MAX_INPUT_LENGTH) {
      throw new SecurityException ("Username cannot be null, empty string, or too long");
    }
    else if (password == null || password.equals("") || password.length() > MAX_INPUT_LENGTH){
      throw new SecurityException ("Password cannot be null, empty string, or too long");
    }

    try {
      logger.debug(METHOD, "login with username: "  + username);
      return getClient().authenticateUser(username, password);
    } catch( CSMException csme ) {
      throw csme;
    } catch(NullPointerException npe){
      throw new CSMException("Not yet connected to server??: " + npe.getMessage());
    }

  }
  
  
  /**
   * Token version of the password login: it applies no length limit and likewise rethrows a
   * NullPointerException from a missing client as CSMException.
   */
  private static AuthenticationResult login(String token ) throws SecurityException, CSMException {
    
    if (token == null || token.equals("")) {
      throw new SecurityException ("Token cannot be null or empty string");
    }
    
    try {
      return getClient().authenticateUser(token);

    } catch( CSMException csme ) {
      throw csme;
    } catch(NullPointerException npe){
      throw new CSMException("Not yet connected to server??: " + npe.getMessage());
    }
  }

  /**
   * Removes the authorization attributes, deletes the LTPA cookie and invalidates the session,
   * then returns a result that sends the browser to the welcome page with the loggedOut reason.
   */
  public static AuthResult logout(HttpServletRequest request, HttpSession session, HttpServletResponse response){

    final String METHOD = "logout";
    logger.debug(METHOD, "Logging out user "+ session.getAttribute(CSM_USER));
    
    session.removeAttribute(AUTH_TOKEN_KEY);
    session.removeAttribute(PREVIOUS_REQUEST_INFO_KEY);
    
    // Sending an empty LTPA cookie with max age 0 on path / tells the browser to delete it, so the
    // next checkAccess cannot silently log in again with the old token.
    Cookie lptaToken2 =  new Cookie("LtpaToken2", "");
    lptaToken2.setMaxAge(0);
    lptaToken2.setPath("/");
    response.addCookie( lptaToken2 );
    session.invalidate();

    return new AuthResult( "IWNG1002I", new String[] {}, 
        "WelcomePage.jsp?reason=loggedOut");
    
  }
}
