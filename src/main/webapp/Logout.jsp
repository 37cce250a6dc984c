<%-- Ends the replication manager's login through Authenticator.logout and follows its redirect to the login page. --%>
<%@ page import="com.ibm.storage.csm.gui.auth.*" %><%
	response.sendRedirect(Authenticator.logout(request, session, response).getRedirectURL());
%>
