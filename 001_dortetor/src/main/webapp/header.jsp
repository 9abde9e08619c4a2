<%@ page pageEncoding="UTF-8" contentType="text/html; charset=windows-1251" import="dortetor.IConstants" %>
<div class="appHeader"><%= IConstants.HEADER_APP_NAME %></div>
