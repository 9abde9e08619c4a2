<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<%@ page import="wfr.com.WFREFile, wfr.sys.WFRLoader, wfr.util.Functions" %>
<webrun:adminController/>
<!DOCTYPE html>
<html><head><title><webrun:message key="LABEL.ADMINISTRATION"/></title></head>
<body>
<% if (request.getParameter("message") != null) { %>
<p class="status${webrun:toHTML(param.status)}"><%= Functions.stringToHTMLString(WFRLoader.errorMessagesManager.get(request.getParameter("message"))) %></p>
<% } %>
<h2><webrun:message key="LABEL.SYSTEMS"/></h2>
<table id="systems">
<tr><th><webrun:message key="LABEL.CODE"/></th><th><webrun:message key="LABEL.NAME"/></th><th></th></tr>
<% for (WFREFile f : WFRLoader.systemsList()) { pageContext.setAttribute("f", f); %>
<tr><td>${webrun:toHTML(f.code)}</td><td>${webrun:toHTML(f.name)}</td>
<td><a href="AdminCore?action=reset&amp;sys=${webrun:toHTML(f.code)}">reset</a>
 <a href="AdminCore?action=loadAllConnections&amp;sys=${webrun:toHTML(f.code)}">advanced</a></td></tr>
<% } %>
</table>
<a href="AdminCore?action=hotdeploy">hotdeploy</a>
<h2><webrun:message key="LABEL.CONFIGURATION"/></h2>
<form action="AdminCore"><input type="hidden" name="action" value="searchConfig">
<input name="search"> <input type="submit" value="<webrun:message key="LABEL.SEARCH"/>"></form>
<form action="AdminCore"><input type="hidden" name="action" value="getConfigGroupParams">
<input name="group"> <input type="submit" value="<webrun:message key="LABEL.PARAMETER"/>"></form>
<form action="AdminCore" method="post"><input type="hidden" name="action" value="commitConfigChanges">
<textarea name="changes" rows="3" cols="60">[{"type":"value","action":"modify","group":"","param":"","valueIndex":0,"value":""}]</textarea>
<input type="submit" value="OK"></form>
<h2><webrun:message key="LABEL.PASSWORD"/></h2>
<form action="AdminCore" method="post"><input type="hidden" name="action" value="changeAdminPassword">
<input name="user"> <input type="password" name="password"> <input type="password" name="newPassword"> <input type="submit" value="OK"></form>
</body></html>
