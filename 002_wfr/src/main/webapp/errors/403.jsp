<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<% response.setStatus(403); %>
<!DOCTYPE html>
<html><head><title>403</title></head>
<body><h1>403</h1><p><webrun:message key="INFO.FORBIDDEN_ACCESS"/></p></body></html>
