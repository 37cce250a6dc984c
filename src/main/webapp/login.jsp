<%-- The evo sample's login page (AuthenticationHandler forwards here): posts login and password to /login. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.svc.gui.servlets.AuthenticationHandler" %><%!
	private static String escape(Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<h1>Login</h1>
<% for (String level : new String[] { "info", "minor", "major", "error" }) {
	if (request.getAttribute(level) != null) { %>
<p class="<%= level %>"><%= escape(request.getAttribute(level)) %></p>
<% } }
	String bad = AuthenticationHandler.trimBadLoginMessage((String) request.getAttribute("badLoginMessage"));
	if (!bad.isEmpty()) { %>
<p class="error"><%= escape(bad) %></p>
<% } %>
<form method="post" action="login">
<p><label>User name <input type="text" name="login"></label></p>
<p><label>Password <input type="password" name="password"></label></p>
<p><label><input type="checkbox" name="lofi" value="1"> Low graphics</label></p>
<p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
