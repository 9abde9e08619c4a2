<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html><head><title>Web services</title></head>
<body>
<ul>
<li><a href="../services/WFRWebService?wsdl">WFRWebService</a></li>
<li><a href="../services/WFRAdminWebService?wsdl">WFRAdminWebService</a></li>
</ul>
</body></html>
