<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<webrun:controller requiresAuthentication="true">
<!DOCTYPE html>
<html><head><title>${webrun:toHTML(requestScope.htmlInterface.system.description)}</title></head>
<body><iframe name="mainsystem" src="system.jsp?sys=${webrun:toHTML(requestScope.htmlInterface.system.code)}" style="width:100%;height:100%;border:0"></iframe></body></html>
</webrun:controller>
