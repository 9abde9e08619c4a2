<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<%@ page import="java.util.Map, wfr.sys.WFRLoader, wfr.util.Functions" %>
<webrun:adminController/>
<!DOCTYPE html>
<html><head><title><webrun:message key="LABEL.ADMINISTRATION"/> ${webrun:toHTML(param.sys)}</title></head>
<body>
<% if (request.getParameter("message") != null) { %>
<p class="status${webrun:toHTML(param.status)}"><%= Functions.stringToHTMLString(WFRLoader.errorMessagesManager.get(request.getParameter("message"))) %></p>
<% }
   Map<?, ?> connections = (Map<?, ?>) request.getAttribute("connections");
   if (connections == null) connections = (Map<?, ?>) session.getAttribute(request.getParameter("sys") + "_connections");
   if (connections != null) for (Map.Entry<?, ?> e : connections.entrySet()) { pageContext.setAttribute("e", e); %>
<p><a href="AdminCore?action=changeActiveConnection&amp;sys=${webrun:toHTML(param.sys)}&amp;conCode=${e.key}">${webrun:toHTML(e.value.name)}</a></p>
<% } %>
</body></html>
