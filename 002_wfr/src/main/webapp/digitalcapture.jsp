<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<webrun:controller>
<!DOCTYPE html>
<html><head><title>${webrun:toHTML(param.message)}</title></head>
<body>
<form action="actiondigitalcapture.do" method="post">
<input type="hidden" name="sys" value="${webrun:toHTML(param.sys)}">
<input type="hidden" name="procedure" value="${webrun:toHTML(param.procedure)}">
<input type="hidden" name="type" value="${webrun:toHTML(param.type)}">
<input type="hidden" name="timeout" value="${webrun:toHTML(param.timeout)}">
<input type="hidden" name="showwindow" value="${webrun:toHTML(param.showwindow)}">
<input type="hidden" name="message" value="${webrun:toHTML(param.message)}">
<input type="hidden" name="fir" value="">
<p>${webrun:toHTML(param.message)}</p>
</form>
</body></html>
</webrun:controller>
