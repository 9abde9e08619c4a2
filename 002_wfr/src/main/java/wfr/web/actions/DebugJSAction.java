/*
 * Drives step-by-step debugging of a JavaScript rule, choosing by actionType among start, debug
 * and stop. Replies are JavaScript object literals. A session-scoped DebugManager supplies the
 * breakpoints and current status. The running rule is shared between requests through the system's
 * rule manager under its RID, which startRule returns and later calls send back.
 */
package wfr.web.actions;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.WebrunException;
import wfr.rules.DebugManager;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRJSRule;
import wfr.rules.WFRRuleClient;
import wfr.util.Functions;
import wfr.util.JsonConverter;
import wfr.web.Action;

public class DebugJSAction extends Action {

	private static final long serialVersionUID = -1254033777422657559L;

	public DebugJSAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext context)
			throws Exception {
		super(request, response, context);
	}

	@Override
	protected void beforeExecute() throws Exception {
		isInnerPrintWriter = true;
		checkFormAuthorization = true;
	}

	@Override
	protected void execute() throws Exception {
		DebugManager debugManager = DebugManager.getDebugManager(session.getId(),system);
		String actionType = getParameter("actionType");
		if (actionType.equals("startRule")){
			WFRJSRule executed = new WFRJSRule(system.getRuleManager(),new WFRRuleClient(system,data,out,request),getParameter("ruleName"));
			executed.setDevelopmentMode(htmlInterface.isDevelopmentMode());
			
			JsonConverter jsonContextData = new JsonConverter(getParameter("contextData"));
			
			//inputs:
			Variant[] inputs = new Variant[executed.getInputNames().length];
			for (int i=0;i<executed.getInputNames().length;i++) {
				String inputName = executed.getInputNames()[i];
				// Inputs are typed by the rule's metadata at the same index; variables and
				// debug-time values are built without metadata.
				inputs[i] = new Variant(executed.getMetaData().get(i), jsonContextData.getValue(inputName));
			}
			
			if (getParameter("parentRID").length() > 0){
				// A bad or unknown parentRID is silently ignored, and the rule runs without a
				// parent.
				try{
					executed.addParentRunningRule(system.getRuleManager().getRunningRule(getIntegerParameter("parentRID")));
				} catch (Exception e){
				
				}
			}
			
			// Variables are seeded from contextData only after execute is called.
			executed.execute(inputs);
			
			//variables:
			for (int i=0;i<executed.getVariableNames().length;i++){
				String inputName = executed.getVariableNames()[i];
				executed.setVariableValue(inputName, new Variant(jsonContextData.getValue(inputName)));
			}
					
			out.println("({"+
					"RID: \""+executed.getRID()+"\", "+
					"breakPoints: "+debugManager.getJsonBreakPoints()+", "+
					"currentStatus: "+debugManager.getCurrentStatus()+
					"})");
		} else if (actionType.equals("debug")){
			WFRJSRule executed = null;
			try{ 
				// A failed lookup or cast leaves executed null, and then nothing at all is written
				// to the response.
				executed = (WFRJSRule)system.getRuleManager().getRunningRule(getIntegerParameter("RID"));
			} catch (Exception e) {

			}
			if (executed != null){
				JsonConverter jsonContextData = new JsonConverter(getParameter("contextData"));

				//inputs:
				for (int i=0;i<executed.getInputNames().length;i++) {
					String inputName = executed.getInputNames()[i];
					executed.setVariableValue(inputName, new Variant(jsonContextData.getValue(inputName)));
				}
				
				//variables:
				for (int i=0;i<executed.getVariableNames().length;i++){
					String inputName = executed.getVariableNames()[i];
					executed.setVariableValue(inputName, new Variant(jsonContextData.getValue(inputName)));
				}
				
				String errorMessage = null;
				try{
					// Any exception becomes an error text, WebrunException using its localized
					// message, and the reply reports status 4 with empty content and breakpoints.
					executed.debug(VariantPool.get(getParameter("flowExpressionID")), VariantPool.get(getParameter("flowExpressionDescription")));
				} catch (Exception e){
					if (e instanceof WebrunException){
						WebrunException ex = (WebrunException)e;
						errorMessage = ex.getShowMessage(resources);
					} else {
						errorMessage = e.getMessage();
					}
				}
				if (errorMessage != null){
					out.println("({"+
							"content: [], "+
							"breakPoints: [], "+
							"currentStatus: 4, "+ 
							"error: \""+Functions.stringToJs(errorMessage) +"\""+
							"})");
				} else {
					// Only values reported as changed are sent back. An input and a variable with
					// the same name share one map key, so the variable's value wins.
					Map<String,String> changedVars = new HashMap<String,String>();
					//inputs:
					for (int i=0;i<executed.getInputNames().length;i++) {
						String inputName = executed.getInputNames()[i];
						if (executed.hasChanged(inputName)){
							changedVars.put(inputName, executed.getVariableValueByName(inputName).getString());
						}
					}
					
					for (int i=0;i<executed.getVariableNames().length;i++) {
						String inputName = executed.getVariableNames()[i];
						if (executed.hasChanged(inputName)){
							changedVars.put(inputName, executed.getVariableValueByName(inputName).getString());
						}
					}
					
					out.println("({"+
							"content: ["+Functions.toJson(changedVars)+"], "+
							"breakPoints: "+debugManager.getJsonBreakPoints()+", "+
							"currentStatus: "+debugManager.getCurrentStatus()+
							"})");
					
				}
			}
		} else if (actionType.equals("stopRule")){
			WFRJSRule executed = null;
			try{ 
				// Stopping writes no reply, and any failure, including an unknown RID, is
				// swallowed.
				executed = (WFRJSRule)system.getRuleManager().getRunningRule(getIntegerParameter("RID"));
				executed.endExecution();
			} catch (Exception e) {}
		}
	}

}
