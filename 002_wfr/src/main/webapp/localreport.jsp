<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<webrun:controller requiresAuthentication="true">
<!DOCTYPE html>
<html><head><title><webrun:message key="LABEL.REPORT"/> ${webrun:toHTML(param.reportID)}</title></head>
<body><p><webrun:message key="LABEL.REPORT"/> ${webrun:toHTML(param.reportID)} (${webrun:toHTML(param.exe)})</p></body></html>
</webrun:controller>
