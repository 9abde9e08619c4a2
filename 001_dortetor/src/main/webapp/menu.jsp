<%@ page pageEncoding="UTF-8" contentType="text/html; charset=windows-1251" import="dortetor.IConstants" %>
<table class="appMenu" cellpadding="3"><tr>
<td><a href="doViewOrderList"><%= IConstants.MENU_ORDERS %></a></td>
<td><%= IConstants.MENU_DELIVERIES %>:
  <a href="doViewDeliveryList?deltypeid=1"><%= IConstants.MENU_FREE_DELIVERIES %></a>,
  <a href="doViewDeliveryList?deltypeid=2"><%= IConstants.MENU_NZOK_DELIVERIES %></a></td>
<td><a href="doEditPayments?step_num=1"><%= IConstants.MENU_PAYMENTS %></a></td>
<td><a href="menu_reports.jsp"><%= IConstants.MENU_REPORTS %></a></td>
<td><a href="menu_noms.jsp"><%= IConstants.MENU_NOMENCLATURES %></a>:
  <a href="doViewArticleNom"><%= IConstants.ARTICLE_NOM_DISPLAY_NAME %></a>,
  <a href="doViewArticleGroupNom"><%= IConstants.ARTICLE_GROUP_NOM_DISPLAY_NAME %></a>,
  <a href="doViewSupplierNom"><%= IConstants.SUPPLIER_NOM_DISPLAY_NAME %></a>,
  <a href="doViewProducerNom"><%= IConstants.PRODUCER_NOM_DISPLAY_NAME %></a>,
  <a href="doViewMeasureNameNom"><%= IConstants.MEASURE_NAME_NOM_DISPLAY_NAME %></a>,
  <a href="doViewActionRequests"><%= IConstants.ACTION_REQUESTS_NAME %></a></td>
<td><%= IConstants.MENU_SETTINGS %>:
  <a href="doViewAppUserNom"><%= IConstants.MENU_APP_USERS %></a>,
  <a href="doViewPharmacyNom"><%= IConstants.MENU_PHARMACIES %></a></td>
<td><a href="<%= IConstants.LOGOUT_URL %>"><%= IConstants.MENU_LOGOUT %></a></td>
</tr></table>
