/*
 * Turns the actions configured on a component for one event into JavaScript command strings for
 * the generated page. getAction sends each action, by its numeric code, to a builder for one of
 * these: opening a form, a stored procedure after submit, a report, digital capture or a rule
 * call. The simple object functions go through function and translateExpression and become calls
 * on d.c_<code> objects. Two pieces of state persist between calls: executeRuleType, which picks
 * synchronous or asynchronous Java rule calls, and hasRuleAction, which records that a rule action
 * was seen.
 */
package wfr.sys.HTMLInterface;

import com.oreilly.servlet.Base64Encoder;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wfr.com.ComponentInterface;
import wfr.com.WFRAction;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.rules.RulesFunctions;
import wfr.rules.WFRAvailableRuleType;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.LogicalExpression;
import wfr.util.Resources;

public class HTMLAction implements Serializable {

	private static final long serialVersionUID = 3958066271702799572L;
	private static Logger logger = Logger.getLogger(HTMLAction.class);
	public static final int SYNC_EXECUTE_RULE = 1;
	public static final int ASYNC_EXECUTE_RULE = 2;
	private WFRData data;
	private WFRSystem sys;
	private ComponentInterface com;
	private HTMLElement elem;
	private ResultSet rs;
	/**
	 * Code of the owning form as text, passed to component lookups; it stays null when the
	 * component has no form.
	 */
	private String formID;
	/**
	 * Affects Java rules only: ASYNC_EXECUTE_RULE emits executeRule, and any other value emits
	 * executeSyncRule.
	 */
	private int executeRuleType = ASYNC_EXECUTE_RULE;
	private Resources resources;
	/**
	 * Set as soon as a code 12 action is processed, even when executeRule then filters the rule
	 * out by type, and never cleared.
	 */
	private boolean hasRuleAction = false;

	public HTMLAction(WFRData data, WFRSystem sys, ComponentInterface com, ResultSet rs, HTMLElement elem) throws Exception {
		this.data = data;
		this.sys = sys;
		this.com = com;
		this.elem = elem;
		this.rs = rs;
		this.resources = sys.getResources();
		if (com != null && com.getForm() != null) {
			this.formID = String.valueOf(com.getForm().getCode());
		}
	}
	
	/**
	 * Extrai as ações de um componente, faz o parse das funções e retorna como comandos JavaScript.
	 * @throws Exception 
	 */
	public List<String> getAction(String event) throws Exception {
		return getAction(event, WFRAvailableRuleType.JAVA_AND_JS);
	}

	/**
	 * Extrai as ações do componente apenas com regras do tipo especificado por availableRules.
	 * 
	 * @param event
	 *            Nome do evento do componente.
	 * @param availableRules
	 *            Tipo de regra a ser processada.
	 * 
	 * @throws Exception 
	 */
	public List<String> getAction(String event, WFRAvailableRuleType availableRules) throws Exception {
		// Actions are handled in list order, so the commands keep the configured order. Codes not
		// handled below, such as 9 or 10, produce nothing.
		List<String> result = new ArrayList<String>();
		List<WFRAction> actions = com.getActions(event);
		if (actions != null) {
			for (int i = 0; i < actions.size(); i++) {
				WFRAction a = actions.get(i);
				switch (a.getCode()) {
				case 1: // abrir formulário
					String openForm = openForm(a);
					if (openForm.length() > 0) {
						result.add(openForm);
					}
					break;
				case 2: // procedure após gravar
					// The stored procedure command is emitted only when the current record has
					// data.
					if (data.hasData(rs)) {
						result.add(storedProcedureAfterSubmit(a));
					}
					break;
				case 3: // habilitar objetos
					// The flag tells translateExpression whether the condition itself becomes the
					// argument (enable, visible, focus) or an if guard around a call with an
					// explicit argument (color, value).
					result.addAll(function(a, "setEnabled", "Objetos", true));
					break;
				case 4: // tornar visível
					result.addAll(function(a, "setVisible", "Objetos", true));
					break;
				case 5: // foco no campo
					result.addAll(function(a, "focus", "Objetos", true));
					break;
				case 6: // cor do componente
					result.addAll(function(a, "setColor", "Objetos", false));
					break;
				case 7: // valor do campo
					result.addAll(function(a, "setValue", "Campos", false));
					break;
				case 8: // executar relatório
					result.add(report(a));
					break;
				case 11: // captura digital
					result.add(openDigitalCapture(a));
					break;
				case 12: // executar regra
					hasRuleAction = true;
					String rule = executeRule(event, a, availableRules);
					// A null result means the rule's kind is outside availableRules, so nothing is
					// added.
					if (rule != null) {
						result.add(rule);
					}
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Função que faz a chamada do relatório.
	 *
	 * @throws Exception 
	 */
	private String report(WFRAction a) throws Exception {
		String name = a.getParam("Nome do Relatório");
		// "-1" and "0" mean no report was chosen. A name that cannot be found yields an
		// interaction error message in place of the call.
		if ((name == null) || (name.equals("-1")) || (name.equals("0"))) {
			return "";
		}
		WFRReport r = sys.getReport(name, data.connection());
		if (r != null) {
			String reportID = r.getID();
			return "openWFRReport2('" + sys.getCode() + "', '" + reportID + "', " + this.com.getForm().getCode() + ", '')";
		} else {
			return Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_REPORT_NAME_NOT_FOUND, name));
		}
	}

	/**
	 * Função que faz a chamada de uma procedure após a gravação do registro.
	 *
	 * @throws Exception 
	 */
	private String storedProcedureAfterSubmit(WFRAction a) throws Exception {
		String params = "";
		if (a.getParam("Parâmetros") != null) {
			// Colons are stripped from the parameter text, so ":A;:B" becomes "A;B".
			params = a.getParam("Parâmetros").replaceAll(":", "");
		}
		return "executeStoredProcedureAfterSubmit('" + sys.getCode() + "', " + this.com.getForm().getCode() + ", '" + a.getParam("Nome de Stored Procedure") + "', '" + params + "')";
	}

	/**
	 * Função que realiza a transformação em statement as ações simples.
	 *
	 * @throws Exception 
	 */
	private String translateExpression(String functionName, String condition, boolean hasArgs) throws Exception {
		String resultExp = "";
		String argExp = "";
		String test = "";
		String result = "";
		WFRComponent comA = null;

		// A line reads Name=Argument<TAB>Test or Name=Test. The part before "=" names the target,
		// which is found by field for setValue and by component name otherwise. A line without "="
		// is just a component name, and its test is true.
		if (condition.indexOf("=") != -1) {
			test = condition.substring(condition.indexOf("=") + 1);
			String compName = condition.substring(0, condition.indexOf("="));
			if (!functionName.equals("setValue")) {
				comA = com.getForm().getComponentByName(compName, formID);
			} else {
				List<WFRComponent> comList = com.getForm().getComponentsByField2(compName);
				comA = comList.size() > 0 ? comList.get(0) : null;
			}
			if (test.indexOf("\t") != -1) {
				boolean hasQuote = true;
				result = test;
				test = result.substring(result.indexOf("\t") + 1);
				argExp = result.substring(0, result.indexOf("\t"));
				if (argExp.trim().length() > 0) {
					// For setValue, an argument written as SQL("...") or RTC("...") in any case
					// loses its first five and last two characters, so SQL("select 1") leaves
					// select 1. The text is then Base64-encoded, line breaks are removed, and it
					// goes unquoted into a getRuntimeContent call that also receives the current
					// element's value.
					if (functionName.equals("setValue") && (argExp.toUpperCase().startsWith("SQL(\"") || argExp.toUpperCase().startsWith("RTC(\""))) {

						String content = argExp.trim();
						content = content.substring(5, content.length() - 2);
						argExp = "getRuntimeContent('" + Base64Encoder.encode(content).replaceAll("\n", "") + "', d.c_" + this.elem.getComponent().getCode() + ".getValue())";
						hasQuote = false;

					} else if (functionName.equals("setColor")) {
						// Colors are converted through WFRAppearance first; after that, every
						// argument except getRuntimeContent calls is emitted as a quoted string.
						argExp = WFRAppearance.getColor(argExp);
					}
				}

				if (hasQuote) {
					argExp = "'" + argExp + "'";
				}
			}
		} else {
			comA = com.getForm().getComponentByName(condition, formID);
			test = "true";
		}

		if (comA != null) {
			/*
			 * 1º constrói o statement do JS para a função.
			 */
			String testWithoutBrackets = test.replaceAll("<>", "!=");
			// "<>" becomes "!=" before system parameters are substituted and LogicalExpression
			// extracts the variable names.
			testWithoutBrackets = data.parseSystemParams(testWithoutBrackets);
			LogicalExpression exp = new LogicalExpression(testWithoutBrackets);
			for (int i = 0; i < exp.variableNames().length; i++) {
				List<WFRComponent> compList = com.getForm().getComponentsByField(exp.variableNames()[i], formID);
				if (compList != null && compList.size() > 0) {
					WFRComponent c = compList.get(0);
					// Each variable bound to a form field is replaced only as a whole word, never
					// inside longer or dotted names, by "d.c_X & d.c_X.getValue()". The next line
					// turns this into an existence check followed by the value.
					testWithoutBrackets = testWithoutBrackets.replaceAll("(?<![\\p{L}\\p{N}_.])" + Pattern.quote(exp.variableNames()[i]) + "(?![\\p{L}\\p{N}_.])", "d.c_" + c.getCode() + " & d.c_" + c.getCode() + ".getValue()");
				}
			}
			// "!=" is turned back into "<>" first because the single "=" rewrite excludes only
			// "<", ">" and "=" before it, so "!=" would otherwise become "!==". "<>" is restored
			// to "!=" last. For example, VALOR=1 with VALOR bound to component 42 ends as d.c_42
			// && d.c_42.getValue()==1.
			testWithoutBrackets = testWithoutBrackets.replaceAll("!=", "<>").replaceAll(" IS ", " == ").replaceAll("NULL", "\"\"").replaceAll("(?<![<>=])=(?!=)", "==").replaceAll("\\|", "||").replaceAll("\\&", "&&").replaceAll("\\\"", "'").replaceAll("<>", "!=");
			if (hasArgs) {
				// With arguments, for example d.c_7.setVisible(condition); without, if (condition)
				// d.c_7.setColor('color').
				resultExp = "d.c_" + comA.getCode() + "." + functionName + "(" + testWithoutBrackets + ")";
			} else {
				resultExp = "if (" + testWithoutBrackets + ") d.c_" + comA.getCode() + "." + functionName + "(" + argExp + ")";
			}
		}

		// Value assignments run only while the form is in insert or edit mode.
		if (functionName.equals("setValue")) {
			return "if (d.n.insertMode || d.n.editMode) { " + resultExp + " }";
		} else {
			return resultExp;
		}
	}

	/**
	 * Realiza a análise de cada Action do componente.
	 *
	 * @param a objeto a ser analisado
	 * @param function nome da função
	 * @param type tipo de parâmetro a ser buscado
	 * @throws Exception 
	 */
	private List<String> function(WFRAction a, String function, String type, boolean hasArgs) throws Exception {
		List<String> result = new ArrayList<String>();
		String list = a.getParam("Lista de " + type);

		if (list != null) {
			// Every line ending, whether "\n\r", "\r" or "\n", is mapped to one placeholder and
			// then to "\n\r", so the split below sees a single separator. "\n\r" is replaced first
			// so that it is not counted as two breaks.
			list = list.replaceAll("\n\r", "\u0011").replaceAll("\r", "\u0011").replaceAll("\n", "\u0011").replaceAll("\u0011", "\n\r");
		}

		List<String> allList = Functions.stringToList(list, "\n\r");
		for (int i = 0; i < allList.size(); i++) {
			String exp = translateExpression(function, allList.get(i), hasArgs);
			if (exp.length() > 0) {
				result.add(exp);
			}
		}

		return result;
	}

	/**
	 * Monta o comando de abertura do formulário da Action.
	 *
	 * @throws Exception 
	 */
	private String openForm(WFRAction a) throws Exception {
		String form = a.getParam("Código de Formulário");
		// "-1" and "0" mean no form was chosen. Open mode "1" or "2" passes through, while null,
		// "0" or any other value gives -1.
		if ((form == null) || (form.equals("-1")) || (form.equals("0"))) {
			return "";
		}
		String mode = a.getParam("Modo de Abertura");
		Integer tipoForm = -1;
		if (mode == null || mode.equals("0")) {
			tipoForm = -1;
		} else if (mode.equals("1")) {
			tipoForm = 1;
		} else if (mode.equals("2")) {
			tipoForm = 2;
		}
		if (form.length() > 0 && !form.equals("0")) {
			WFRForm f = sys.getForm(form, this.data.connection());
			return HTMLForm.getFormOpenCommand(f, null, tipoForm);
		}
		return "";
	}
	
	private String openDigitalCapture(WFRAction a) throws Exception {
		String stored = a.getParam("Nome de Stored Procedure");
		String type = a.getParam("Tipo de Captura");
		String timeout = a.getParam("Tempo de Espera");
		String form = a.getParam("Apresentar Formulário");
		String message = a.getParam("Mensagem");

		return "openActionDigitalCapture('" + sys.getCode() + "', '" + stored + "', '" + type + "', '" + timeout + "', '" + form + "', '" + message + "')";
	}
	
	/**
	 * Input entries are tried in this order. name='text' becomes a JS string, name={Name} becomes
	 * the code of the component with that name, and name=Field becomes the code of the first
	 * component bound to that field.
	 */
	private static final Pattern literalPattern = Pattern.compile("^.+='(.*)'$");
	private static final Pattern fieldPattern = Pattern.compile("^.+=(.*)$");
	private static final Pattern fieldNoDBAwarePattern = Pattern.compile("^.+=\\{(.+)\\}$");
	
	private String executeRule(String event, WFRAction a, WFRAvailableRuleType availableRules) throws Exception {
		String ruleName = a.getParam("Nome");

		boolean isJSRule = false;
		// "Destino" equal to "1" marks a JS rule; without that parameter, the JS manager decides
		// from the rule name.
		if (a.getParam("Destino") != null) {
			isJSRule = a.getParam("Destino").equals("1");
		} else {
			isJSRule = sys.getJSManager().isJSRule(ruleName);
		}

		// JAVA_AND_JS lets both kinds through, JS drops Java rules, and JAVA drops JS rules.
		if (! isJSRule && availableRules == WFRAvailableRuleType.JS || isJSRule && availableRules == WFRAvailableRuleType.JAVA) {
			return null;
		}
		
		String result;
		try {
			// For example, Entrada "a='x';b={Nome};c=CAMPO" gives ['x', 12, 34] when Nome is
			// component 12 and CAMPO is bound to component 34; names that cannot be resolved give
			// null.
			List<String> inputParams = Functions.stringToList(a.getParam("Entrada"), ";");
			StringBuilder input = new StringBuilder();
			input.append("[");
			for (Iterator<String> iterator = inputParams.iterator(); iterator.hasNext();) {
				String param = iterator.next();
				Matcher matcherLiteral = literalPattern.matcher(param);
				// The literal check must come first because x='a' also matches the plain field
				// pattern; likewise the braced check precedes the plain one, which would read {F}
				// as a field name.
				if (matcherLiteral.find()) {
					input.append("'").append(Functions.stringToJs(matcherLiteral.group(1))).append("'");
				} else {
					Matcher matcherField = fieldNoDBAwarePattern.matcher(param);
					if (matcherField.find()) {
						String field = matcherField.group(1);
						WFRComponent comp = com.getForm().getComponentByName(field);
						if (comp != null) {
							input.append(comp.getCode());
						} else {
							input.append("null");
						}
					} else {
						matcherField = fieldPattern.matcher(param);
						if (matcherField.find()) {
							String field = matcherField.group(1);
							if (field.length() > 0) {
								List<WFRComponent> components = this.com.getForm().getComponentsByField2(field);
								if (components != null && !components.isEmpty() && components.get(0) != null) {
									input.append(components.get(0).getCode());
								} else {
									input.append("null");
								}
							} else {
								input.append("null");
							}
						}
					}
				}
				if (iterator.hasNext()) {
					input.append(", ");
				}
			}
			input.append("]");
			
			boolean hasForm = this.com.getForm() != null;
			StringBuilder formComponents = new StringBuilder();
			formComponents.append("[");
			if (hasForm) {
				for (WFRComponent component : this.com.getForm().getAllComponents()) {
					if (formComponents.length() > 1) {
						formComponents.append(", ");
					}
					formComponents.append(component.getCode());
				}
			}
			formComponents.append("]");
			
			// JS rules get the reduced rule name and no component list, while Java rules get the
			// escaped name plus every component code of the form; both pass the page's JS
			// arguments object through.
			if (isJSRule) {
				result = "executeJSRule('" + sys.getCode() + "', " + (hasForm ? this.com.getForm().getCode() : "null") + ", '" + RulesFunctions.reduceVariable(ruleName, false) + "', " + input + ", false" + ", arguments)";
			} else {
				String executeRule;
				if (executeRuleType == ASYNC_EXECUTE_RULE) {
					executeRule = "executeRule";
				} else {
					executeRule = "executeSyncRule";
				}
				result = executeRule + "('" + sys.getCode() + "', " + (hasForm ? this.com.getForm().getCode() : "null") + ", '" + Functions.stringToJs(ruleName) + "', " + input + ", " + formComponents + ", arguments)";
			}
		} catch (Exception e) {
			// Any failure while building the call is logged, and an error message command is
			// returned in its place.
			logger.error("SYSTEM", sys.getCode(), "Erro ao executar regra de negócio " + ruleName + ".", e);
			result = Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_RULE_EXECUTION_FAILED, ruleName), e, resources, false);
		}
		return result;
	}
	
	public void setExecuteRuleType(int executeRuleType) {
		this.executeRuleType = executeRuleType;
	}
	
	public void setExecuteRuleTypeAsDefault() {
		this.executeRuleType = ASYNC_EXECUTE_RULE;
	}
	
	public boolean hasRuleAction() {
		return hasRuleAction;
	}
}
