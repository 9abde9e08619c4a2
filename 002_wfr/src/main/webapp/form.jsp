<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<webrun:controller allowsExternalAccess="true" checkFormAuthorization="true">
<!DOCTYPE html>
<html><head><title>${webrun:toHTML(requestScope.htmlInterface.system.description)}</title>
<webrun:errorMessage forceMethodCall="alert"/></head>
<body><iframe name="mainform" src="openform.do?${webrun:toHTML(pageContext.request.queryString)}" style="width:100%;height:100%;border:0"></iframe></body></html>
</webrun:controller>
