<%@ page contentType="text/html; charset=ISO-8859-1" pageEncoding="UTF-8" %><%@ taglib uri="webrun" prefix="webrun" %>
<webrun:controller>
<!DOCTYPE html>
<html><head><title>${webrun:toHTML(param.name)}</title></head>
<body><iframe src="download?id=${webrun:toHTML(param.id)}&amp;sys=${webrun:toHTML(param.sys)}&amp;name=${webrun:toHTML(param.name)}&amp;ext=${webrun:toHTML(param.type)}" style="width:100%;height:100%;border:0"></iframe></body></html>
</webrun:controller>
