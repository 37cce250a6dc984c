<%-- The replication manager's login page: the form's fields go to Authenticator.checkAccess, whose redirect
     the page follows; a reason sent back by Authenticator is shown as its message. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.storage.csm.gui.auth.*,com.ibm.storage.csm.gui.messages.*" %><%!
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	if ("POST".equals(request.getMethod())) {
		// a posted form is a new login, also from a session already logged in (the default password's change)
		if (Boolean.TRUE.equals(session.getAttribute(Authenticator.AUTH_TOKEN_KEY))) {
			Authenticator.logout(request, session, response);
		}
		AuthResult result = Authenticator.checkAccess(request, request.getSession(true));
		String redirect = result.getRedirectURL();
		response.sendRedirect(redirect != null ? redirect : "PanelFactory.jsp?pagename=HealthOverview");
		return;
	}
	String reason = request.getParameter("reason");
	String key = "invalid".equals(reason) ? GUIMsg.INVALID_CREDENTIALS : "noContact".equals(reason) ? GUIMsg.NO_SERVER_CONTACT
			: "loggedOut".equals(reason) ? GUIMsg.LOGGED_OUT : "configError".equals(reason) ? GUIMsg.CLIENT_CONFIGURATION_ERROR : reason;
	boolean changePassword = "IWNG1001E".equals(reason);
%><!DOCTYPE html>
<html>
<head><title>Replication manager</title></head>
<body>
<h1>Replication manager</h1>
<% if (changePassword) { %>
<p id="message">The default password of csmadmin must be changed: log in with it and a new password.</p>
<% } else if (key != null && key.matches("[A-Z]{4}\\d{4}[IWE]")) { %>
<p id="message"><%= escape(MessageProvider.getMessage(key, new String[0], request.getLocale())) %></p>
<% } %>
<form method="post" action="WelcomePage.jsp">
<p><label>User name <input type="text" name="j_username"></label></p>
<p><label>Password <input type="password" name="j_password"></label></p>
<% if (changePassword) { %>
<p><label>New password <input type="password" name="csm_new_password"></label></p>
<p><label>Confirm the new password <input type="password" name="csm_confirm_password"></label></p>
<% } else { %>
<input type="hidden" name="csm_new_password" value=""><input type="hidden" name="csm_confirm_password" value="">
<% } %>
<p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
