<%@ page pageEncoding="UTF-8" contentType="text/html; charset=windows-1251" import="dortetor.IConstants" %>
<%! static final String[][] REPORTS = {
      {IConstants.RPT_AVAILABILITY_BY_ARTICLES, IConstants.RPT_AVAIL_BY_ARTS_DISPL_NAME},
      {IConstants.RPT_AVAILABILITY_BY_PARCELS, IConstants.RPT_AVAIL_BY_PARCELS_DISPL_NAME},
      {IConstants.RPT_SALE_STAT_BY_ARTICLES, IConstants.RPT_SALE_STAT_BY_ARTICLES_DISPL_NAME},
      {IConstants.RPT_REAL_BY_DAYS, IConstants.RPT_REAL_BY_DAYS_DISPL_NAME},
      {IConstants.RPT_REAL_BY_ARTICLES, IConstants.RPT_REAL_BY_ARTICLES_DISPL_NAME},
      {IConstants.RPT_DNEVNIK_NA_POKUPKITE, IConstants.RPT_DNEVNIK_NA_POKUPKITE_DISPL_NAME},
      {IConstants.RPT_SUPPLIER_PAYMENTS, IConstants.RPT_SUPPLIER_PAYMENTS_DISPL_NAME},
      {IConstants.RPT_RECAPITULACIA, IConstants.RPT_RECAPITULACIA_DISPL_NAME},
      {IConstants.RPT_EXPIRYING_ARTICLES, IConstants.RPT_EXPIRYING_ARTICLES_DISPL_NAME},
      {IConstants.RPT_DISCHARGES_STATS, IConstants.RPT_DISCHARGES_STATS_DISPL_NAME},
      {IConstants.RPT_SALE_INVOICES_LIST_GENERAL, IConstants.RPT_SALE_INVOICES_LIST_GENERAL_DISPL_NAME},
      {IConstants.RPT_PRICE_LIST, IConstants.RPT_PRICE_LIST_DISPL_NAME},
      {IConstants.RPT_TRANSFER_TOTALS, IConstants.RPT_TRANSFER_TOTALS_DISPL_NAME},
      {IConstants.RPT_TRANSFER_BY_ARTICLES, IConstants.RPT_TRANSFER_BY_ARTICLES_DISPL_NAME}}; %>
<html>
<head><title><%= IConstants.MENU_REPORTS %></title>
<meta http-equiv="Content-Type" content="text/html; charset=windows-1251" />
<link type="text/css" rel="stylesheet" href="style1.css">
</head>
<body>
<jsp:include page="/header.jsp" />
<jsp:include page="/menu.jsp" />
<center><br><%= IConstants.MENU_REPORTS %><br><br>
<table class="edtDetailContent" cellpadding="4" style="width:<%= IConstants.MENU_DEFAULT_BLOCKS_WIDTH %>">
<% for (String[] r : REPORTS) { %>
<tr><td><a href="doReport?<%= IConstants.REPORT_NAME_PARAM %>=<%= r[0] %>&setRptParams=1"><%= r[1] %></a></td></tr>
<% } %>
</table>
</center>
<jsp:include page="/footer.jsp" />
</body>
</html>
