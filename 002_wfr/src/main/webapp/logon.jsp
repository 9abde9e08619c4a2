<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<webrun:controller>
<!DOCTYPE html>
<html><head><title><webrun:message key="LABEL.SYSTEM"/> ${webrun:toHTML(param.sys)}</title>
<webrun:errorMessage forceMethodCall="alert"/></head>
<body>
<form action="logon.do" method="post" target="wfrHidden">
<input type="hidden" name="sys" value="${webrun:toHTML(param.sys)}">
<label><webrun:message key="LABEL.USER"/> <input name="user"></label>
<label><webrun:message key="LABEL.PASSWORD"/> <input type="password" name="password"></label>
<input type="submit" value="OK">
</form>
<iframe name="wfrHidden" style="display:none"></iframe>
</body></html>
</webrun:controller>
