/*
 * Writes one script element for a JavaScript file. The path comes from the trimmed src attribute,
 * resolved by JS.getPath. A missing or blank src throws a JspException whose text is localized
 * through the request's Resources.
 */
package wfr.tags;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import wfr.exceptions.ExceptionMessage;
import wfr.util.JS;
import wfr.util.Resources;

public class ImportTag extends SimpleTagSupport {

	// =====================================================================================================
	// IMPORT TAG
	// =====================================================================================================

	private String src;

	/**
	 * @return El atributo.
	 */
	public String getSrc() {
		return src;
	}

	/**
	 * @param value El atributo a establecer.
	 */
	public void setSrc(String value) {
		this.src = value; 
	}

	// =====================================================================================================
	// MÉTODOS HEREDADOS
	// =====================================================================================================

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.SimpleTagSupport#doTag()
	 */
	public void doTag() throws JspException, IOException {
		PageContext context	= (PageContext)getJspContext();
		JspWriter out		= context.getOut();
		// Resources is built from the request here so that the error text below can be localized
		// for this request.
		Resources resources = Resources.getInstance((HttpServletRequest)context.getRequest());
		// The check runs before anything is written, so a bad src produces no partial output.
		if (src == null || src.trim().length() == 0) // Parametros nulos JSP
			throw new JspException(resources.getString(ExceptionMessage.ERROR_UNDEFINED_FILE_PATH));
		// Surrounding whitespace in src is removed before the path is resolved.
		out.print("<script type=\"text/javascript\" src=\"" + JS.getPath(src.trim()) + "\"></script>");
	}

}
