package wfr.web.actions;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLLookup;
import wfr.sys.HTMLInterface.HTMLMakerFlowComponent;
import wfr.util.Settings;
import wfr.web.Action;

public class ComponentDataAction extends Action {

	private static final long serialVersionUID = 7351753989884473380L;

	private WFRForm formInstance;

	public ComponentDataAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
	{
		super(request, response, context);
	}

	/**
	 * Invoked by action execute method before executing the action in derived classes
	 * @throws Exception Throws if any error occurs
	 */
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		requiresManagerUser = false;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
		isCacheable = false;
		isInnerPrintWriter = false;
		outputType = 1;

		super.beforeExecute();
	}

	/**
	 * Write specified string to response output stream using default charset.
	 * @param str String to be written
	 */
	public void writeOutput(String str) throws IOException {
		writeOutput(null, str.getBytes());
	}

	public void writeOutput(String contentType, String str) throws IOException {
		writeOutput(contentType, str.getBytes(Charset.forName(Settings.CHARSET)));
	}

	/**
	 * Write a sequence of bytes to the output stream of the response.
	 * @param bytes Bytes to be written
	 */
	public void writeOutput(byte[] bytes) throws IOException {
		writeOutput(null, bytes);
	}

	public void writeOutput(String contentType, byte[] bytes) throws IOException {
		if(contentType != null && !contentType.isEmpty()){
			response.setContentType(contentType);
		}

		outputStream.write(bytes);
	}

	public WFRForm getFormInstance() {
		return formInstance;
	}

	/**
	 * Delegates the data request to the requested component of the form
	 * @throws Exception Throws if any exception is detected
	 */
	protected void execute() throws Exception {
		this.formInstance = system.getForm(form, htmlInterface.getData().connection());
		WFRComponent component = formInstance.getComponent(getParameter("comID"));
		HTMLElement instance = HTMLElementFactory.getInstance(htmlInterface, data, component, system, data.getFormResultSet(form), out);

		if (instance instanceof HTMLMakerFlowComponent) {
			((HTMLMakerFlowComponent)instance).handleDataRequest(this);
		}
		else if(instance instanceof HTMLLookup) {
			((HTMLLookup)instance).handleDataRequest(this);
		}
	}
}
