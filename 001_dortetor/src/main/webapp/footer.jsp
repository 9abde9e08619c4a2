<%@ page pageEncoding="UTF-8" contentType="text/html; charset=windows-1251" import="dortetor.IConstants, dortetor.HtmlUtils, dortetor.data.UserUtils" %>
<div class="appFooter"><%= IConstants.FOOTER_JSP_USER %>: <%= HtmlUtils.htmlEscape(UserUtils.getCurrentUser(session)) %>
 | <a href="<%= IConstants.LOGOUT_URL %>"><%= IConstants.FOOTER_JSP_LOGOUT %></a></div>
