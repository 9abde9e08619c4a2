<%@ page pageEncoding="UTF-8" contentType="text/html; charset=windows-1251" import="dortetor.IConstants" %>
<html>
<head><title><%= IConstants.HEADER_APP_NAME %></title>
<meta http-equiv="Content-Type" content="text/html; charset=windows-1251" />
<link type="text/css" rel="stylesheet" href="style1.css">
</head>
<body>
<jsp:include page="/header.jsp" />
<jsp:include page="/menu.jsp" />
<jsp:include page="/footer.jsp" />
</body>
</html>
