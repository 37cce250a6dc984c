<%-- The evo sample's main page (PageEntrypoint forwards a logged-in user here from /gui). --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.evo.util.*" %><%
	IUserAuthInfo user = UserSession.getInstance().getUserAuthInfo();
%><!DOCTYPE html>
<html>
<head><title>Sample application</title></head>
<body>
<p>Logged in as <span id="user"><%= String.valueOf(user.getUsername()).replace("&", "&amp;").replace("<", "&lt;") %></span>
(<%= user.getRole() %>). <a href="logout">Log out</a></p>
</body>
</html>
