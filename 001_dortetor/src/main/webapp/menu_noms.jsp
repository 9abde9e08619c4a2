<%@ page pageEncoding="UTF-8" contentType="text/html; charset=windows-1251" import="dortetor.IConstants" %>
<html>
<head><title><%= IConstants.MENU_NOMENCLATURES %></title>
<meta http-equiv="Content-Type" content="text/html; charset=windows-1251" />
<link type="text/css" rel="stylesheet" href="style1.css">
</head>
<body>
<jsp:include page="/header.jsp" />
<jsp:include page="/menu.jsp" />
<center><br><%= IConstants.MENU_NOMENCLATURES %><br><br>
<table class="edtDetailContent" cellpadding="4" style="width:<%= IConstants.MENU_DEFAULT_BLOCKS_WIDTH %>">
<tr><td><a href="doViewArticleNom"><%= IConstants.ARTICLE_NOM_DISPLAY_NAME %></a></td></tr>
<tr><td><a href="doViewArticleGroupNom"><%= IConstants.ARTICLE_GROUP_NOM_DISPLAY_NAME %></a></td></tr>
<tr><td><a href="doViewSupplierNom"><%= IConstants.SUPPLIER_NOM_DISPLAY_NAME %></a></td></tr>
<tr><td><a href="doViewProducerNom"><%= IConstants.PRODUCER_NOM_DISPLAY_NAME %></a></td></tr>
<tr><td><a href="doViewMeasureNameNom"><%= IConstants.MEASURE_NAME_NOM_DISPLAY_NAME %></a></td></tr>
<tr><td><a href="doViewActionRequests"><%= IConstants.ACTION_REQUESTS_NAME %></a></td></tr>
</table>
</center>
<jsp:include page="/footer.jsp" />
</body>
</html>
