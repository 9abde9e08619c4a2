/*
 * Writes, for each message kind, an inline script that shows a message when the page loads. doTag
 * visits the enum constants in declaration order, so the error message comes before the info
 * message. For each one, checkMessage reads the request parameter named by the constant's key and
 * turns it into text through WFRLoader.errorMessagesManager. It then writes a script that calls
 * the constant's JavaScript function, or forceMethodCall when that is set, and chains that call
 * onto any existing window.onload. When focusElement is set, the call also gets a focus callback
 * as its last argument.
 */
package wfr.tags;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import wfr.util.Functions;

public class ErrorMessageTag extends SimpleTagSupport {

	// ====================================================================================================
	// TYPES
	// ====================================================================================================

	enum ErrorMessageType {

		/**
		 * Each constant pairs a request parameter name with the JavaScript function called on
		 * load, and declaration order sets the order of the emitted scripts.
		 */
		ERROR("msgKey",		"interactionError"),
		INFO("infoMsgKey",	"interactionInfo");

		String key;
		String method;

		private ErrorMessageType(String key, String method) {
			this.key		= key;
			this.method 	= method;
		}
	}

	// =====================================================================================================
	// ERROR MESSAGE TAG
	// =====================================================================================================

	private String focusElement;

	/**
	 * When non-blank, this replaces the function of every constant, so if both parameters are
	 * present both scripts call this same function.
	 */
	private String forceMethodCall;

	// =====================================================================================================
	// MÉTODOS HEREDADOS
	// =====================================================================================================

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.SimpleTagSupport#doTag()
	 */
	public void doTag() throws JspException, IOException {
		// Each type writes at most one script block, and none when its parameter is missing or
		// blank or its text is not found.
		ErrorMessageType[] types = ErrorMessageType.values();
		for (ErrorMessageType type : types)
			checkMessage(type);
	}

	// =====================================================================================================
	// MÉTODOS PROPIOS
	// =====================================================================================================

	/**
	 * Escribe el script que muestra el mensaje del tipo indicado al cargar la página.
	 */
	void checkMessage(ErrorMessageType type) throws IOException {
		// The JSP context must be a PageContext and its request an HttpServletRequest, or the cast
		// throws ClassCastException.
		PageContext context		= PageContext.class.cast(this.getJspContext());
		HttpServletRequest req	= HttpServletRequest.class.cast(context.getRequest());
		JspWriter out			= context.getOut();
        String messageId		= req.getParameter(type.key);
		// An absent or whitespace-only message id writes nothing for this type.
		if (messageId != null && messageId.trim().length() > 0) {
			String message = wfr.sys.WFRLoader.errorMessagesManager.get(messageId);
			// An id with no text, or with blank text, is skipped without any output or error.
			if (message != null && message.trim().length() > 0) {
				String onLoadMethod = type.method;
				if (forceMethodCall != null && forceMethodCall.trim().length() > 0) {
					onLoadMethod = forceMethodCall;
				}
				out.println("<script type=\"text/javascript\">");
				// Any function name containing "error." gets a new HTMLMessage bound to the
				// variable error first, so a call like error.showErrorMessage has an object to
				// call on.
				if (onLoadMethod.contains("error.")) {
					out.println("var error = new HTMLMessage();");
				}
				// The anonymous wrapper keeps WebrunMessageOnLoad and WebrunCurrentOnLoad local,
				// so the error and info blocks on one page do not overwrite each other's names.
				out.println("(function() {");
				out.println("function WebrunMessageOnLoad() {");
				if(onLoadMethod.equals("error.showWarningMessage")) {
					out.print(onLoadMethod + "(null, \"" + Functions.stringToJs(message) + "\"");
				} else if (onLoadMethod.equals("error.showErrorMessage")) {
					out.print(onLoadMethod + "(null, \"" + Functions.stringToJs(message) + "\"");
				} else {
					out.print(onLoadMethod + "(\"" + Functions.stringToJs(message) + " \"");
				}
				// The callback focuses the first field through parent.$controller when that
				// function exists, and otherwise focuses the element found by MM_findObj under
				// this name.
				if (focusElement != null && focusElement.trim().length() > 0) {
					out.println(", ");
					out.print("function() { ");
					out.print("if (parent && typeof parent.$controller == 'function')");
					out.print(" parent.$controller().focusFirst(); ");
					out.print("else");
					out.print(" MM_findObj(\"" + focusElement + "\").focus(); ");
					out.print("}");
				}
				out.println(");");
				out.println("}");
				out.println();
				// The current handler is saved and run before the message. Without this, the info
				// block would replace the handler the error block installed, and only one message
				// would appear.
				out.println("var WebrunCurrentOnLoad = window.onload;");
				out.println("if (WebrunCurrentOnLoad) {");
				out.println("window.onload = function() {");
				out.println("WebrunCurrentOnLoad();");
				out.println("WebrunMessageOnLoad();");
				out.println("};");
				out.println("} else {");
				out.println("window.onload = function() { WebrunMessageOnLoad(); };");
				out.println("}");
				out.println("})();");
				out.println("</script>");
			}
		}
	}

	// =====================================================================================================
	// ACCESOR METHODS
	// =====================================================================================================

	/**
	 * @return El atributo.
	 */
	public String getFocusElement() { return this.focusElement; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setFocusElement(String value) { this.focusElement = value; }

	/**
	 * @return El atributo.
	 */
	public String getForceMethodCall() { return this.forceMethodCall; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setForceMethodCall(String value) { this.forceMethodCall = value; }
}
