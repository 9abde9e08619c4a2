<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<webrun:controller>
<!DOCTYPE html>
<html><head><title><webrun:message key="LABEL.SERIAL"/></title></head>
<body>
<form action="serial.do" method="post" target="wfrHidden">
<input type="hidden" name="sys" value="${webrun:toHTML(param.sys)}">
<label><webrun:message key="LABEL.CLIENT"/> <input name="entity"></label>
<label><webrun:message key="LABEL.SERIAL"/> <input name="s1" size="5" maxlength="5">-<input name="s2" size="5" maxlength="5">-<input name="s3" size="5" maxlength="5">-<input name="s4" size="5" maxlength="5">-<input name="s5" size="5" maxlength="5"></label>
<input type="submit" value="OK">
</form>
<iframe name="wfrHidden" style="display:none"></iframe>
</body></html>
</webrun:controller>
