/*
 * Runs a named server-side rule from an HTTP request and writes JavaScript that hands its result
 * back to the calling page. It first collects the rule arguments from P_n parameters. When a form
 * is bound, it also loads that form's F_n_code field parameters into a WFRFormData that the rule
 * can read and change. The rule then runs inside a transaction that is committed on success and
 * rolled back on failure. Components the rule changed are re-rendered into a command block that
 * the parent page evaluates. getListValuesJsonArray splits the JSON payload of an ArrayInstance
 * argument for the P_0 handling.
 */
package wfr.web.actions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRComponent;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.database.WFRResultSet;
import wfr.exceptions.WFRRuleStopException;
import wfr.rules.Variant;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleManager;
import wfr.rules.WFRRuleMetaData;
import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.web.Action;

public class ExecuteRuleAction extends Action {

	private static final long serialVersionUID = 7223487945493127699L;

	private static final Logger logger = Logger.getLogger(ExecuteRuleAction.class);

	public ExecuteRuleAction(final HttpServletRequest request,
			final HttpServletResponse response, final ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute() throws Exception {
		searchURLMethodType();

		// A GET request writes through the inner print writer and is never cached; every later
		// check of out against InnerPrintWriter decides whether script tags and the wfr.js include
		// are emitted.
		if(isGetMethod()){
			isInnerPrintWriter = true;
			isCacheable = false; 
		}

		allowsExternalAccess = true;
		checkFormAuthorization = true;
		checkRuleAuthorization = true;
		callErrorsOnParent = true;
	}

	@Override
	protected void execute() throws Exception {

		// A non-empty form code switches on the whole form path: field loading, re-rendering of
		// changed components and the parent doEval call.
		boolean formFromFlow = this.form.length() > 0;

		WFRFormData formRules = null;

		try{

			final String ruleName;

			// Only when formRulePost is "true" is the name read through the action's getParameter;
			// otherwise the raw servlet parameter is used.
			if (request.getParameter("formRulePost") != null && request.getParameter("formRulePost").equalsIgnoreCase("true")){
				ruleName = getParameter("ruleName");
			}
			else{
				ruleName = request.getParameter("ruleName");
			}
			
			WFRResultSet formRS = null;
			
			// collects the P_N parameters ordered by their index
			final Map<Integer, String> variantParameters = new TreeMap<Integer, String>();

			// Captures the argument index, so "P_2" gives 2; names such as "P_2x" or "XP_2" do not
			// match because of the anchors.
			final Pattern paramP = Pattern.compile("^P_(\\d+)$");

			//initialize form data
			if (formFromFlow){
				WFRForm form = system.getForm(this.form, data.connection());
				formRS = (WFRResultSet) data.getFormResultSet(this.form, this.request);
				formRules = new WFRFormData(formRS, request, form, data, out);

				// Initialize the data
				final Pattern fieldP = Pattern.compile("^F_(\\d+)_(.+)$");
				final Enumeration<String> names = request.getParameterNames();
				while (names.hasMoreElements()) {
					String strName = names.nextElement();

					Matcher paramM = paramP.matcher(strName);
					Matcher fldM = fieldP.matcher(strName);

					if (paramM.find()) {
						int variantNumber = Integer.parseInt(paramM.group(1));
						String variantValue = this.getParameter(strName);
						
						// Only argument 0 may carry a download GUID, either on its own or inside
						// an ArrayInstance literal.
						if (variantNumber == 0) {
							if (Functions.isGUID(variantValue)) {
								String htmlRequest = HTMLDownload.getRequest(variantValue);
								// If no request is stored under the GUID, the GUID itself stays as
								// the value.
								if (htmlRequest != null) {
									HTMLDownload.removeRequest(variantValue);
									variantValue = htmlRequest;
								}
							}
							else if (variantValue.startsWith("ArrayInstance([") && variantValue.endsWith("])")) {
								
								boolean isNewFormat = true;

								String valueAux = null;
								String valueConvert = "";
								// "ArrayInstance(" is 14 characters long, so this keeps the
								// "[...]" part and drops the closing parenthesis, e.g.
								// ArrayInstance(["a|b"]) gives ["a|b"].
								String jsonListValue = variantValue.substring(14, variantValue.length()-1);
								JsonParser parser = new JsonParser();

								List<String> jsonList = getListValuesJsonArray(parser.parse(jsonListValue));
								
								boolean firstItem = true;
								for (String item : jsonList) {
									
									valueAux = item;

									// Every item must be a GUID; the first non-GUID stops the loop
									// and leaves variantValue unchanged.
									if (Functions.isGUID(valueAux)) {
										if (firstItem) {
											firstItem = false;
											valueConvert = HTMLDownload.getRequest(valueAux);
											if (valueConvert == null) {
												valueConvert = valueAux;
											}	
											HTMLDownload.removeRequest(valueAux);
									    }else{
									    	valueAux = HTMLDownload.getRequest(valueAux);
											if (valueAux == null) {
												valueAux = item;
											}
											// Joins the resolved items with '|', e.g. items g1 and
											// g2 that resolve to v1 and v2 give "v1|v2", which
											// then becomes ArrayInstance(['v1|v2']).
											valueConvert = valueConvert + '|' + valueAux;
											HTMLDownload.removeRequest(item);
									    }
									}else {
										isNewFormat = false;
										break;
									}

								}
								
								if (isNewFormat) {
									variantValue = "ArrayInstance(['" + valueConvert + "'])";
								}
						    }
						}

						variantParameters.put(variantNumber, variantValue);				
					}else if (fldM.find()) {
						String fldCode = fldM.group(2);
						String value = this.getParameter(strName);

						// Group 2 is the component code after the second underscore; unknown or
						// non-database components are skipped.
						WFRComponent inst = form.getComponent(fldCode);

						if (inst == null || !inst.isDBAware())
							continue;

						if (inst.isMultipleField()){
							// A multi-field component sends all its columns in one composite
							// value, which is split back per data field here.
							Map<String,String> values = Functions.extractCompositeValue(value);
							WFRField fields[] = inst.getDataFields();

							for(WFRField fld:fields){
								String fld_value = values.get(fld.getField());

								Object objFieldValue = fld.getDataType().getUpdateObjectValue(fld_value);
								// Marking the loaded value as unchanged means that
								// updateResultSetWithChanged later reports only the fields the
								// rule itself modified.
								formRules.add(fld.getField(), objFieldValue, inst, false).changed = false;
							}
						}else{
							WFRField fld = inst.getDataField();
							if (fld != null){
								Object objFieldValue = fld.getDataType().getUpdateObjectValue(value);
								formRules.add(fld.getField(), objFieldValue, inst, false).changed = false;
							}
						}
					}
				}
			}else{

				// Without a form, only P_n arguments are read and any F_ parameters are ignored.
				formRules = new WFRFormData();

				// Initialize the data
				final Enumeration<String> names = request.getParameterNames();
				while (names.hasMoreElements()) {
					String strName = names.nextElement();

					Matcher paramM = paramP.matcher(strName);
					if (paramM.find()) {
						int variantNumber = Integer.parseInt(paramM.group(1));

						String variantValue = this.getParameter(strName);
						variantParameters.put(variantNumber, variantValue);
					}
				}
			}

			//Creates a rule manager client to handle transactions, etc
			WFRRuleClient client = new WFRRuleClient(system, data, out, request);
			WFRRuleManager ruleManager = system.getRuleManager();

			final WFRRule wfrRule = ruleManager.getRuleClass(ruleName, client, data.connection(), formRules, htmlInterface.isDevelopmentMode());

			final WFRRuleMetaData rmd = wfrRule.getMetaData();

			final Variant[] variants = new Variant[rmd.size()];

			// Arguments are matched by position from 0 up to the number collected, so P_0 and P_1
			// sent to a three-parameter rule give VARIANT_NULL for the third; the literal text
			// "NULL" also becomes VARIANT_NULL.
			for (int i = 0; i < rmd.size(); i++) {

				if (i < variantParameters.size()){
					String variantValue = variantParameters.get(i);

					if ("NULL".equals(variantValue)){
						variants[i] = Variant.VARIANT_NULL;						
					}else{
						variants[i] = new Variant(rmd.get(i), variantValue);
					}
				}else{
					variants[i] = Variant.VARIANT_NULL;						
				}
			}

			// The transaction has to be open before the rule runs so that its database work can be
			// committed or rolled back as a unit below.
			data.connection().startTransactionIfNecessary();

			//link rule if parent !
			if (getParameter("parentRID").length() > 0){
				try{					
					// Any failure to find or link the parent running rule is swallowed, and the
					// rule then runs unlinked.
					wfrRule.addParentRunningRule(ruleManager.getRunningRule((getIntegerParameter("parentRID"))));
				}catch(Exception e){}
			}

			final Variant returnVariant = wfrRule.execute(variants);

			data.connection().commitTransaction();
			
			// start by updating changed fields of the object
			if (formFromFlow) {
				// Writes the rule's field changes back to the form result set and returns the
				// components to redraw.
				List<WFRComponent> formChanged = formRules.updateResultSetWithChanged(data);

				if (!(out instanceof InnerPrintWriter)){
					out.println("<script type=\"text/javascript\" src=\"" +  JS.getPath("wfr.js") + "\"></script>");
					// The redraw markup is collected in a textarea that the parent page later runs
					// via parent.doEval.
					out.println("<textarea id=\"commands\">"); 
				}
				
				//update input element by rule
				for (int i=0; i<formChanged.size(); i++){
				
					final HTMLElement element = HTMLElementFactory.getInstance(htmlInterface, data,
							formChanged.get(i), system, formRS, out);
					
					element.setHttpServletRequest(request);
					element.setHttpServletResponse(response);
									
					element.innerHTML(new WFRPrintWriter(out), "");
				}
				
				if (!(out instanceof InnerPrintWriter)){
					out.println("</textarea>");
				}
			}
			
			if (!(out instanceof InnerPrintWriter)){
				out.println("<script type=\"text/javascript\">");
				
				if (formFromFlow)
					out.println("parent.doEval(MM_findObj('commands').value);");
			}
			
			// The rule's return value is published on the main form as _ruleReturn before the wait
			// indicator is hidden.
			out.println("$mainform().document._ruleReturn = " + returnVariant.toJS() +";");
			out.println("$mainform().hideWait();");
			out.println("var messagesAsAlert = " + Functions.stringToBoolean(system.getAdvancedProperty("MostrarMensagemComoAlert")) + ";");
			
			if (!(out instanceof InnerPrintWriter))
				out.println("</script>");

		}catch(WFRRuleStopException rst){

			// A rule stop still answers with status 500, after rolling back everything done since
			// the transaction started.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			if (data != null)
				data.connection().rollbackTransaction();

			String showMessage = rst.getShowMessage(resources);
			if (showMessage != null && showMessage.length() > 0){
				if (!(out instanceof InnerPrintWriter)){
					out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("wfr.js") + "\"></script>");
					out.println("<script type=\"text/javascript\">");
				}
				out.println("alert('" + Functions.stringToJs(showMessage) + "');");
				if (!(out instanceof InnerPrintWriter))
					out.println("</script>");
			}

		}catch(Exception e){

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			logger.error(htmlInterface.getUser(), system.getCode(), e);

			// When the advanced property Fluxo:TratarErroSQL is set, SQL errors are rethrown
			// without the rollback and formatted output below.
			if (e instanceof SQLException && system.getAdvancedProperty("Fluxo:TratarErroSQL").trim().length() > 0){

				throw e;

			}else{

				if (data != null)
					data.connection().rollbackTransaction();

				//format the exception
				Functions.formatFinalException(e, out, response, resources, formRules == null ? null : formRules.getForm(), system.getApplicationResources(), true);

				if (!(out instanceof InnerPrintWriter)){
					out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("wfr.js") + "\"></script>");
					out.println("<script type=\"text/javascript\">");
				}

				if (formFromFlow)
					out.println("if (parent.mainform) parent.mainform.hideWait();");

				if (!(out instanceof InnerPrintWriter))
					out.println("</script>");
			}

		}
	}
	
	/**
	 * Turns a parsed JSON array into strings: null gives an empty list, a single element is split
	 * on '|', and several elements are taken one string each. For example, ["a|b"] gives [a, b],
	 * and ["a","b"] gives the same. A non-array element makes getAsJsonArray throw.
	 */
	private List<String> getListValuesJsonArray(JsonElement jsonIn) throws Exception {
		
		if (jsonIn != null) {
			JsonArray jsonArray = jsonIn.getAsJsonArray();

			if (jsonArray.size() == 1) {
				return Arrays.asList(jsonArray.get(0).getAsString().split(Pattern.quote("|")));
			} else {
				List<String> jsonAuxReturn = new ArrayList<String>(jsonArray.size());
				for (int a = 0; a < jsonArray.size(); a++) {
					jsonAuxReturn.add(jsonArray.get(a).getAsString());
				}
				return jsonAuxReturn;
			}
		} 
			
		return new ArrayList<String>();
	}

}
