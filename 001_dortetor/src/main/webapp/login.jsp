<%@ page pageEncoding="UTF-8" contentType="text/html; charset=windows-1251" import="dortetor.IConstants, dortetor.HtmlUtils" %>
<html>
<head><title><%= IConstants.LOGIN_JSP_TITLE %></title>
<meta http-equiv="Content-Type" content="text/html; charset=windows-1251" />
<link type="text/css" rel="stylesheet" href="style1.css">
</head>
<body onLoad="document.getElementById('username').focus()">
<jsp:include page="/header.jsp" />
<center>
<form method="post" action="<%= IConstants.LOGIN_URL %>">
<table class="edtDetailContent" cellpadding="4">
<tr><td class="edtDetailCaption" colspan="2"><%= IConstants.LOGIN_JSP_TITLE %></td></tr>
<% String err = (String) session.getAttribute(IConstants.LAST_ERROR);
   if (err != null) { session.removeAttribute(IConstants.LAST_ERROR); %>
<tr><td colspan="2" class="errMsg"><%= HtmlUtils.htmlEscape(err) %></td></tr>
<% } %>
<tr><td class="ctrlLabelStyle"><%= IConstants.LOGIN_JSP_USER_NAME %></td>
    <td><input type="text" id="username" name="<%= IConstants.USER_PARAM %>" class="ctrlDataStyle"></td></tr>
<tr><td class="ctrlLabelStyle"><%= IConstants.LOGIN_JSP_PASSWORD %></td>
    <td><input type="password" name="<%= IConstants.PASSWORD_PARAM %>" class="ctrlDataStyle"></td></tr>
<tr><td colspan="2" align="right"><input type="submit" value="<%= IConstants.LOGIN_JSP_LOGIN_BTN_CAPTION %>"></td></tr>
</table>
</form>
</center>
</body>
</html>
