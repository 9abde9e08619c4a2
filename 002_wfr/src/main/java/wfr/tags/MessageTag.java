package wfr.tags;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import wfr.util.Resources;

/**
 * Tag MessageTag;
 */
public class MessageTag extends SimpleTagSupport {

	// =====================================================================================================
	// MESSAGETAG FIELDS
	// =====================================================================================================

	/**
	 * Clave en el fichero de propiedades.
	 */
	private String key;

	/**
	 * Contiene el nombre del atributo al que se asigna el resultado de la etiqueta.
	 */
	private String var;

	/**
	 * Indica si usa las propiedades de la aplicación, o no.
	 */
	private boolean useProperties				= true;

	/**
	 * Indica la necesidad de la modificación del contenido para compatibilidad javascript.
	 */
	private boolean js							= false;

	/**
	 * Indica si se sustituyen las comillas dobles por comillas simples.
	 */
	private boolean useSingleQuotes				= false;

	/**
	 * Filled by nested param tags while the body runs. A LinkedList keeps insertion order, which
	 * sets the argument order.
	 */
	private List<String> parameters				= new LinkedList<String>();

	// =====================================================================================================
	// ACCESOR METHODS
	// =====================================================================================================

	/**
	 * @return El atributo.
	 */
	public String getKey() { return key; }

	/**
	 * @param key El atributo a establecer.
	 */
	public void setKey(String key) { this.key = key; }

	/**
	 * @return El atributo.
	 */
	public String getVar() { return var; }

	/**
	 * @param var El atributo a establecer.
	 */
	public void setVar(String var) { this.var = var; }

	/**
	 * @return El atributo.
	 */
	public boolean getUseProperties() { return this.useProperties; }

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
	public boolean getUseSingleQuotes() { return this.useSingleQuotes; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setUseSingleQuotes(boolean value) { this.useSingleQuotes = value; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setUseProperties(boolean value) { this.useProperties = value; }

	public void addList(String parameter) { this.parameters.add(parameter); }

	// =====================================================================================================
	// MÉTODOS HEREDADOS
	// =====================================================================================================

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.SimpleTagSupport#doTag()
	 */
	public void doTag() throws JspException, IOException {

		PageContext context						= (PageContext)getJspContext();
		JspWriter out							= context.getOut();
		Resources resources						= Resources.getInstance((HttpServletRequest)context.getRequest());

		// The body must run first so nested param tags can add their values. Any plain text in the
		// body is written straight to the output.
		if (getJspBody() != null)
			getJspBody().invoke(out);

		String Value							= null;

		// There are four cases: a properties lookup with or without arguments, or the key itself
		// used as a format pattern or as the literal text.
		if (this.useProperties)
			if (this.parameters.size() > 0)
				Value							= resources.getString(this.key, this.parameters.toArray());
			else
				Value							= resources.getString(this.key);
		else
			if (this.parameters.size() > 0)
				Value							= wfr.util.Functions.formatMessage(this.key, this.parameters.toArray());
			else
				Value							= this.key;

		// Quote replacement comes before JavaScript escaping, so the escaping step sees only
		// single quotes.
		if (useSingleQuotes)
			Value = Value.replace("\"", "'");

		if (this.js)
			Value = wfr.util.Functions.stringToJs(Value);

		// When var is set, the result is stored as a page-scope attribute and nothing is printed.
		if (this.var == null)
			out.print(Value);
		else
			context.setAttribute(this.var, Value);
	}
}
