<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<webrun:controller requiresAuthentication="true">
<!DOCTYPE html>
<html><head><title>${webrun:toHTML(requestScope.htmlInterface.system.description)}</title></head>
<body>
<h1>${webrun:toHTML(requestScope.htmlInterface.system.description)}</h1>
<p><webrun:message key="LABEL.USER"/>: ${webrun:toHTML(requestScope.htmlInterface.user)}</p>
<a href="logon.jsp?sys=${webrun:toHTML(param.sys)}&amp;action=logout">logout</a>
</body></html>
</webrun:controller>
