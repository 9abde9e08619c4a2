<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<webrun:adminController/>
<!DOCTYPE html>
<html><head><title><webrun:message key="LABEL.SYSTEM"/> ${webrun:toHTML(param.sys)}</title></head>
<body>
<form action="AdminCore" method="post"><input type="hidden" name="action" value="compile">
<input type="hidden" name="sys" value="${webrun:toHTML(param.sys)}">
<label><input type="checkbox" name="compileClasses" value="true"> compileClasses</label>
<label><input type="checkbox" name="generateReports" value="true"> generateReports</label>
<label><input type="checkbox" name="generateAllRules" value="true"> generateAllRules</label>
<label><input type="checkbox" name="downloadFiles" value="true"> downloadFiles</label>
<input type="submit" value="OK"></form>
</body></html>
