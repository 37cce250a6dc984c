<%-- The page a logged-in user of the replication manager is sent to: access is checked by
     Authenticator.checkAccess, whose redirect (the login page, or the panel first asked for) is followed. --%>
<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.storage.csm.gui.auth.*" %><%
	AuthResult access = Authenticator.checkAccess(request, session);
	if (access.getRedirectURL() != null) {
		response.sendRedirect(access.getRedirectURL());
		return;
	}
	String pageName = String.valueOf(request.getParameter("pagename")).replaceAll("[^A-Za-z0-9_]", "");
	String user = String.valueOf(request.getSession().getAttribute(Authenticator.CSM_USER)).replace("&", "&amp;").replace("<", "&lt;");
%><!DOCTYPE html>
<html>
<head><title>Replication manager: <%= pageName %></title></head>
<body>
<p>Logged in as <span id="user"><%= user %></span>. <a href="Logout.jsp">Log out</a></p>
<h1><%= pageName %></h1>
<ul>
<li><a href="CSMServlet?cmd=getSessions">Sessions</a></li>
<li><a href="CSMServlet?cmd=getAllStorageSystems">Storage systems</a></li>
<li><a href="CSMServlet?cmd=getPathOverview">Paths</a></li>
<li><a href="CSMServlet?cmd=getDefinedUsers">Users</a></li>
<li><a href="CSMServlet?cmd=managementServers">Management servers</a></li>
<li><a href="CSMServlet?cmd=getBackupList">Backups</a></li>
<li><a href="CSMServlet?cmd=getLogList">Log packages</a></li>
<li><a href="CSMServlet?cmd=getEmailRecipient">Alerts</a></li>
<li><a href="CSMServlet?cmd=scheduledTasks">Scheduled tasks</a></li>
<li><a href="CSMServlet?cmd=Console">Console</a></li>
</ul>
</body>
</html>
