<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<%@ page import="wfr.web.test.AutoTest, wfr.web.test.AutoTestResult, wfr.util.Functions" %>
<!DOCTYPE html>
<html><head><title>${webrun:version()}</title></head>
<body>
<% if (request.getAttribute("msg") != null) { %><script type="text/javascript">alert('<%= request.getAttribute("msg") %>');</script><% } %>
<form method="post"><button name="action" value="restart">restart</button> <button name="action" value="reconfig">reconfig</button></form>
<% for (String name : new String[] {"webrunInfo", "webrunHome", "configResult", "folderWritingResult", "enviromentVariableResult", "memoryResult"}) {
     AutoTestResult result = (AutoTestResult) request.getAttribute(name);
     if (result == null) continue; %>
<table id="<%= name %>">
<% for (AutoTest test : result.getResult().values()) { %>
<tr class="<%= test.isError() ? "error" : "ok" %>"><td><%= Functions.stringToHTMLString(test.getKey()) %></td><td><%= Functions.stringToHTMLString(test.getValue()) %></td><td><%= Functions.stringToHTMLString(test.getObs()) %></td></tr>
<% } %>
</table>
<% } %>
</body></html>
