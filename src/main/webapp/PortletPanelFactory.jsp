<%-- A panel of the replication manager shown inside another page; the same page and access check as PanelFactory.jsp. --%>
<%@ include file="PanelFactory.jsp" %>
