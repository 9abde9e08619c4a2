package wfr.tags;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Resources;

/**
 * Tag inserted in MessageTag;
 */
public class MessageParamTag extends SimpleTagSupport {

	// =====================================================================================================
	// MESSAGETAG FIELDS
	// =====================================================================================================

	/** 
	 * Contiene el valor del par&aacute;metro o el valor de replaceSet.
	 */
	private String value;

	/** 
	 * Indica la necesidad de la modificación del contenido para compatibilidad javascript.
	 */
	private boolean js							= false;

	/** 
	 * Usa las propiedades de la aplicación para obtener las cadenas localizadas.
	 */
	private boolean useProperties				= false;

	// =====================================================================================================
	// ACCESOR METHODS
	// =====================================================================================================

	/**
	 * @return El atributo.
	 */
	public String getValue() { return value; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setValue(String value) { this.value = value; }

	/**
	 * @return El atributo.
	 */
	public boolean getJs() { return js; }

	/**
	 * @param js El atributo a establecer.
	 */
	public void setJs(boolean js) { this.js = js; }

	/**
	 * @return El atributo.
	 */
	public boolean getUseProperties() { return this.useProperties; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setUseProperties(boolean value) { this.useProperties = value; }

	// =====================================================================================================
	// MÉTODOS HEREADOS
	// =====================================================================================================

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.SimpleTagSupport#doTag()
	 */
	public void doTag() throws JspException, IOException {
		PageContext context		= (PageContext)getJspContext();
		Resources resources		= Resources.getInstance((HttpServletRequest)context.getRequest());
		// Must be nested inside a message tag, otherwise the page fails with a localized error.
		// The resulting value is appended to that tag's parameter list.
		MessageTag messageTag	= (MessageTag)findAncestorWithClass(this, MessageTag.class);

		if (messageTag == null)
			throw new JspException(resources.getString(ExceptionMessage.ERROR_UNDEFINED_MESSAGE_TAG));

		String Value			= this.value;

		// A non-blank body overrides the value attribute and is trimmed. A blank body keeps the
		// attribute value.
		if (getJspBody() != null) {
			StringWriter writer = new StringWriter();
			getJspBody().invoke(writer);
			if (writer.toString().trim().length() > 0)
				Value = writer.toString().trim();
		}
		// The lookup runs before JavaScript escaping, so the translated text is what gets escaped.
		if (this.useProperties)
			Value = resources.getString(Value);

		if (js)
			Value = wfr.util.Functions.stringToJs(Value);

		// Parameters accumulate in the order the nested tags run, and they become the message
		// arguments in that order.
		messageTag.addList(Value);
	}
}
