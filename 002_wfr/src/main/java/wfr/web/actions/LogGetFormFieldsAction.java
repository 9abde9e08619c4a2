/*
 * Writes JavaScript that refills the componentID select of document.frm. It empties the list and
 * puts a localized "-- select --" placeholder with an empty value at index 0. Then, when a form
 * code is present, it appends one option for each database-aware component with a non-blank
 * description, using that description as both text and value.
 */
package wfr.web.actions;

import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

/**
 * <P>
 * Class representing the action.
 * </P>
 */
public class LogGetFormFieldsAction extends Action {

	/**
	 * The class version identifier.
	 */
	private static final long serialVersionUID = -6409464684452691519L;

	/**
	 * Constructor.
	 * @param request  HTTP request.
	 * @param response HTTP response.
	 * @param context  Servlet context.
	 */	 
	public LogGetFormFieldsAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception{
		super(request, response, context);
	}
	
	@Override
	protected void beforeExecute() throws Exception {
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
	}

	@Override
	protected void execute() throws Exception {
        out.println("document.frm.componentID.options.length = 0;");
        // The placeholder takes index 0, so component options start at index 1.
        out.println("document.frm.componentID.options[0] = " +
                "new Option('-- " + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_SELECT)) + " --', '')");
        // With an empty form code, only the placeholder is written.
        if(!"".equals(this.form)) {
        	WFRForm frm = this.system.getForm(this.form, data.connection());
        	int options = 1;
        	WFRComponent component = null;
        	// Options follow the iteration order of the components map's values.
        	for (Iterator<WFRComponent> iterComponents = frm.getComponents().values().iterator(); iterComponents.hasNext();){
        		component = iterComponents.next();
        		// Components that are not database-aware, or whose description is null or only
        		// spaces, are skipped.
        		if(component.isDBAware() && component.getDescription() != null && !component.getDescription().trim().equals("")) {
        			// The post-increment numbers the options 1, 2, 3 with no gaps for skipped
        			// components. Each description goes through Functions.stringToJs before it is
        			// placed inside the quoted literals.
        			out.println("document.frm.componentID.options[" + options++ +
        					"] = new Option('" 
        					+ Functions.stringToJs(component.getDescription()) 
        					+ "', '" 
        					+ Functions.stringToJs(component.getDescription()) + "');");
        		}
        	}
        }
	}

}
