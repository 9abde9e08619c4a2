<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<%@ page import="java.util.List" %>
<webrun:controller>
<!DOCTYPE html>
<html><head><title><webrun:message key="LABEL.IMPORT"/></title></head>
<body>
<pre>${webrun:toHTML(requestScope.log)}</pre>
<form action="InsertDataFileImport" method="post">
<input type="hidden" name="sys" value="${webrun:toHTML(requestScope.sys)}">
<input type="hidden" name="formID" value="${webrun:toHTML(requestScope.formID)}">
<input type="hidden" name="tableName" value="${webrun:toHTML(requestScope.tableName)}">
<input type="hidden" name="fileName" value="${webrun:toHTML(requestScope.fileName)}">
<table>
<tr><th><webrun:message key="LABEL.NAME"/></th><th>posicaoInicial</th><th>posicaoFinal</th><th>tipo</th><th>mascara</th></tr>
<% List<?> campos = (List<?>) request.getAttribute("campos");
   if (campos != null) for (Object c : campos) { pageContext.setAttribute("c", c); %>
<tr><td><input name="name" value="${webrun:toHTML(c.name)}"></td><td><input name="posicaoInicial" value="${webrun:toHTML(c.inicio)}"></td>
<td><input name="posicaoFinal" value="${webrun:toHTML(c.fim)}"></td><td><input name="tipo" value="${webrun:toHTML(c.tipo)}"></td>
<td><input name="mascara" value="${webrun:toHTML(c.mascara)}"></td></tr>
<% } %>
</table>
<pre>${webrun:toHTML(requestScope.textFile)}</pre>
<input type="submit" value="<webrun:message key="LABEL.IMPORT"/>">
</form>
</body></html>
</webrun:controller>
