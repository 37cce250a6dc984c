<%-- After the evo sample's login: back to the page first asked for (the referrer AuthenticationHandler
     read from the _redirect cookie), a path on this server. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLDecoder" %><%
	String referrer = URLDecoder.decode(String.valueOf(request.getAttribute("referrer")), "UTF-8");
	if (!referrer.startsWith("/") || referrer.startsWith("//")) {
		referrer = "gui";
	}
	referrer = referrer.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
%><!DOCTYPE html>
<html>
<head><title>Login</title><meta http-equiv="refresh" content="0; url=<%= referrer %>"></head>
<body><p><a href="<%= referrer %>">Continue</a></p></body>
</html>
