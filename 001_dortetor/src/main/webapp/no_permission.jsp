<%@ page pageEncoding="UTF-8" contentType="text/html; charset=windows-1251" import="dortetor.IConstants, dortetor.data.DatabaseConnector, dortetor.myutils.SecurityUtils" %>
<html>
<head><title><%= IConstants.HEADER_APP_NAME %></title>
<meta http-equiv="Content-Type" content="text/html; charset=windows-1251" />
<link type="text/css" rel="stylesheet" href="style1.css">
</head>
<body>
<jsp:include page="/header.jsp" />
<jsp:include page="/menu.jsp" />
<center><br><img src="<%= IConstants.SECURITY_ICO_URL %>"><br>
<% String msgParam = request.getParameter(IConstants.MESSAGE_PARAM_NAME); %>
<%= msgParam == null ? IConstants.NO_PERMISSION_FOR_THIS_MODULE_ERROR
      : SecurityUtils.getPermissionName(msgParam, DatabaseConnector.getSessionConnection(session)) %>
</center>
<jsp:include page="/footer.jsp" />
</body>
</html>
