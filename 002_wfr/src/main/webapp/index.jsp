<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<webrun:adminController requiresAuthentication="false"/>
<!DOCTYPE html>
<html><head><title><webrun:message key="LABEL.ADMINISTRATION"/></title>
<webrun:errorMessage forceMethodCall="alert"/></head>
<body>
<h1><webrun:message key="LABEL.ADMINISTRATION"/> ${webrun:version()}</h1>
<form action="AdminCore" method="post">
<input type="hidden" name="action" value="logon">
<label><webrun:message key="LABEL.USER"/> <input name="user"></label>
<label><webrun:message key="LABEL.PASSWORD"/> <input type="password" name="password"></label>
<input type="submit" value="OK">
</form>
</body></html>
