/*
 * Re-renders the form components that depend on a changed field and writes their HTML to the
 * response. processRequest picks the starting components in one of three ways: the sub-form
 * component named in codigo, the numeric code inside a WFRInput name, or a semicolon-separated
 * list of field names. Each component becomes an HTMLElement that receives the new value. When a
 * value changed, doDependences follows the component's other fields to further components
 * recursively. The HTMLInterface is read from the session under "WFR" plus sys, and GET and POST
 * share the same handling.
 */
package wfr.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLGrid;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Settings;

/**
 * Controla a lógica de depêndencia entre os campos do formulário.
 */
public class GetDependences extends HttpServlet {

	private static final long serialVersionUID = -5955398280814913761L;

	/**
	 * Cascades a change. For each field of originalComponent except the one that changed, every
	 * other component bound to that field receives the value, is re-rendered and is then recursed
	 * into with that field as the new origin. Once any setValue reports a change, _change stays
	 * true, so every later component in the loop is re-rendered and recursed into even when its
	 * own setValue returns false.
	 */
	private void doDependences(String originalField, String originalValue, HTMLInterface htmlInterface, ResultSet resultSet, WFRForm form, WFRComponent originalComponent, HTMLElement originalElement, PrintWriter out, HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean _change = false;
		for (String field : originalComponent.getFields()) {
			if(!field.equals(originalField)) {
				List componentList = form.getComponentsByField(field);	
				for(int i = 0; i < componentList.size(); i++) {
					// Reference comparison skips the component that started this step.
					if(componentList.get(i) != originalComponent) {
						WFRComponent _component = (WFRComponent) componentList.get(i);
						HTMLElement element = HTMLElementFactory.getInstance(htmlInterface, htmlInterface.getData(), _component, htmlInterface.getSystem() , resultSet, out);
						element.setHttpServletRequest(request);
						element.setHttpServletResponse(response);

						if (element.setValue(originalField, originalValue) || _change) {
							_change = true;
							element.innerHTML(new WFRPrintWriter(out), "");
							Object value = originalElement.getValue(); 
							doDependences(field, value == null ? "" : value.toString(), htmlInterface, resultSet, form, _component, element, out, request, response);
						}
					}
				}
			}
		}
	}	
	
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		HTMLInterface htmlInterface = null;
		try {
			response.setContentType("text/html; charset=" + Settings.CHARSET);
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
	        // All element HTML is written through this InnerPrintWriter wrapper around the
	        // response writer.
	        PrintWriter out = new InnerPrintWriter(response.getWriter());
	        HTMLElement element;
	        
	        String componentValue="";

	        // With UTF-8 the raw parameter is used; any other configured charset passes it through
	        // fromISOtoBASE first.
	        if(Settings.CHARSET.equals("UTF-8")) {
	        	componentValue = request.getParameter("componentValue");
	        } else {
	        	componentValue = Functions.fromISOtoBASE(request.getParameter("componentValue"));
	        }
	        String componentName = request.getParameter("componentName");
	        String formID = Functions.fromISOtoBASE(request.getParameter("formID"));
	        String sys = request.getParameter("sys");
	        String codigo = null;
	        boolean toGrid = "true".equalsIgnoreCase(request.getParameter("toGrid"));
	        // Any refreshSource value other than "false" turns the flag on, including an empty
	        // one.
	        boolean refreshSource = request.getParameter("refreshSource") != null && 
	        		!request.getParameter("refreshSource").equals("false"); 
	        int no = -1;
	        
	        // Empty and "undefined" are treated the same as a missing codigo.
	        if(request.getParameter("codigo") != null && 
	        		!request.getParameter("codigo").equals("") && 
	        		!request.getParameter("codigo").equals("undefined")) {
	        	codigo = request.getParameter("codigo");
	        }
	        
	        htmlInterface = (HTMLInterface) request.getSession().getAttribute("WFR"+sys);
	        WFRSystem system = htmlInterface.getSystem();
	        WFRForm subForm = null;

	        WFRData data = htmlInterface.getData();
			WFRForm form = system.getForm(formID, data.connection());
	        Set components = new HashSet();
	        
	        String name = "";
	        ResultSet resultSet = data.getFormResultSet(formID, request);
	        boolean execQuery = false;

	        // With codigo, the components come from the sub-form named in codFormComp and
	        // execQuery is set, so below no values are set and no cascade runs; the components are
	        // only rendered.
	        if (codigo != null) {
				String subFormId = Functions.fromISOtoBASE(request.getParameter("codFormComp"));
				WFRForm nextForm = system.getForm(subFormId, data.connection());

				execQuery = true;

				WFRComponent dependence = nextForm.getComponent(codigo);
				resultSet = data.getFormResultSet(subFormId, request);
				for (String field : dependence.getFields()) {
					components.addAll(dependence.getForm().getComponentsByField(field));
				}
	        } else if (componentName.indexOf("WFRInput") != -1) {
				// Strips the name decorations down to the component code, e.g. WFRInput12Show
				// becomes 12; a non-numeric remainder throws and ends as a ServletException. name
				// collects the component's fields joined by ';'.
				no = Integer.parseInt(componentName.replace("WFRInput", "").replace("Show", "").replace("CB", ""));
				WFRComponent dependence = form.getComponent(String.valueOf(no));
				
				for (String field : dependence.getFields()) {
					if(name.length() > 0) {
						name = name.concat(";").concat(field);
					} else {
						name = field;
					}
					components.addAll(dependence.getForm().getComponentsByField(field));
				}
			} else {
				// Otherwise componentName is itself one or more field names separated by ';'.
				String[] fields = componentName.split(";");
				for (String field : fields) {
					components.addAll(form.getComponentsByField(field));					
				}
				name = componentName; 
			}
			
			Iterator iterator = components.iterator();
			WFRComponent component;
			boolean _change = false;
			// Iteration order over the HashSet is not fixed, and _change accumulates across
			// elements, so once one element reports a change, every later element also cascades.
			while(iterator.hasNext()) {
				component = (WFRComponent) iterator.next();
				element = HTMLElementFactory.getInstance(htmlInterface, data, component, system, resultSet, out);
				
				element.setHttpServletRequest(request);				
				element.setHttpServletResponse(response);

				// In grid mode, elements that HTMLGrid.isAllowed rejects are skipped before any
				// value is set or any HTML is written.
				if (toGrid && !HTMLGrid.isAllowed(element)) {
					continue;
				}else if(!execQuery){
					
					// A composite name such as a;b takes its per-field values from componentValue
					// through extractCompositeValue; a field missing from that map receives null.
					if(name.indexOf(';') > 0){
						Map map = Functions.extractCompositeValue(componentValue);
						String fields[] = name.split(";");
						for (String field : fields) {
							_change = element.setValue(field, (String) map.get(field)) || _change;							
						}
					} else {
						_change = element.setValue(name, componentValue) || _change;
					}
				}							

				// no stays -1 outside the WFRInput branch, so this test holds for every component
				// whose code is not -1. In the WFRInput branch, the component the user edited is
				// not re-rendered unless refreshSource is set.
				if (component.getCode() != no || refreshSource) {
					element.innerHTML(new WFRPrintWriter(out), "");
				}

				if (!execQuery && _change) { 
					doDependences(name, componentValue, htmlInterface, resultSet, form, component, element, out, request, response);
				}
			}

	        out.close();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest (request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest (request, response);
	}
}
