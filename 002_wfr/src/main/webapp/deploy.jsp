<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<webrun:adminController/>
<!DOCTYPE html>
<html><head><title><webrun:message key="LABEL.SYSTEM"/> ${webrun:toHTML(param.sys)}</title></head>
<body>
<form action="AdminCore" method="post"><input type="hidden" name="action" value="deploy">
<input type="hidden" name="sys" value="${webrun:toHTML(param.sys)}">
<label><input type="checkbox" name="generateEnvironment" value="true"> generateEnvironment</label>
<label><input type="checkbox" name="generateReports" value="true"> generateReports</label>
<label><input type="checkbox" name="generateAllRules" value="true"> generateAllRules</label>
<input type="submit" value="OK"></form>
</body></html>
