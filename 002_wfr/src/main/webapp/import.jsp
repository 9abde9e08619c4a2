<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<webrun:controller requiresAuthentication="true" requiresManagerUser="true">
<!DOCTYPE html>
<html><head><title><webrun:message key="LABEL.IMPORT"/></title></head>
<body>
<form action="InsertImport" method="post">
<input type="hidden" name="sys" value="${webrun:toHTML(param.sys)}">
<label>parent <input name="parent"></label> <label>position <input name="position"></label>
<label>order <input name="order"></label> <label>size <input name="size"></label>
<label><webrun:message key="LABEL.REPORT"/> <input name="report0"></label>
<input type="submit" value="<webrun:message key="LABEL.IMPORT"/>">
</form>
</body></html>
</webrun:controller>
