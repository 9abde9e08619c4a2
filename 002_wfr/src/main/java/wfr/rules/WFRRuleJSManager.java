/*
 * Builds the client-side JavaScript rule file for one form and decides which script name a page
 * should load. process runs the dependence-generating rule for the form inside a transaction. It
 * then loads the form's client rules through WFRRuleJSDependence and compiles each with
 * WFRRuleJSCompiler. The functions are written, wrapped in an HTML comment, to a file under the
 * jsRule directory if that file is absent. The two rule maps are filled by process and
 * generateFunction. getJsName picks between that file, a per-session debug copy and names held by
 * the system's JS manager.
 */
package wfr.rules;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRRuleJSManager {

	private static Logger logger = Logger.getLogger(WFRRuleJSManager.class);

	private WFRSystem sys;

	private WFRRuleJSCompiler ruleJSCompiler;

	/**
	 * Makes the rule reprocessing in debug mode happen only on the first getJsName call of this
	 * instance.
	 */
	private boolean firstGetJsName = true;

	private Map<String, Rule> rulesMapByNome = new HashMap<String, Rule>();

	private Map<Long, Rule> rulesMapByCodigo = new HashMap<Long, Rule>();

	/**
	 * Nome da regra responsável por processar todas as dependências de fluxo
	 * necessárias entre as regras cliente.
	 */
	public static final String RULE_DEP_NAME = "WFR - Gerar dependências";

	private static final String FILE_DIR = "jsRule"; //$NON-NLS-1$

	/**
	 * Null until process sets it; hasJsFile reports exactly that.
	 */
	private String jsName;

	private WFRForm form;

	public WFRRuleJSManager(final WFRSystem sys,final WFRForm form) throws Exception {
		this.sys = sys;
		this.form = form;
		ruleJSCompiler = new WFRRuleJSCompiler(sys);
	}

	public void process(final DBConnection con) throws Exception {
		// Without distinct JS support no file is generated; the system-wide name is used instead.
		if (sys.getJSManager().distinctJSSupport()) {
			try {
				// The rule's output goes to a discarded StringWriter. The rule runs with the form
				// code and is committed, so the dependence rows exist before WFRRuleJSDependence
				// reads them.
				WFRRule ruleClass = sys.getRuleManager().getRuleClass(RULE_DEP_NAME, new WFRRuleClient(sys,null,new PrintWriter(new StringWriter())), con, new WFRFormData(), false);
				con.startTransaction();
				ruleClass.start(new Variant(form.getCode()));
				con.commitTransaction();
				WFRRuleJSDependence ruleDep = new WFRRuleJSDependence(sys,form.getCode());
				ruleDep.process(con);
				// Verifica se possui hash setado, ou seja, se possui regras
				// dependentes com scripts válidos
				if (ruleDep.getHash() != 0) {
					// The name is built with File.separator and later normalised with '/'. For
					// example, jsRule\webrunRules.js becomes jsRule/webrunRules.js.
					String fileName = FILE_DIR + File.separator + ruleDep.getJSFileName();
					File file = new File(WFRConfig.dir()+File.separator+fileName);
					List<Rule> rules = ruleDep.getJSRules(con);
					StringBuilder functions = new StringBuilder();
					functions.append("<!--").append("\n"); //$NON-NLS-1$
					for (Rule rule : rules) {
						// generateFunction already puts unseen rules in rulesMapByCodigo. The put
						// below repeats it after the function text is set.
						if (generateFunction(rule,rulesMapByCodigo)) {
							// The compiler output carries a <%RULENAME%> placeholder, filled with
							// the reduced rule name.
							rule.setFunction(ruleJSCompiler.getJsFunction(rule).replace("<%RULENAME%>",rule.getNome()));
							rulesMapByCodigo.put(rule.getCodigo(),rule);
							rulesMapByNome.put(rule.getNome(),rule);
						}
					}
					functions.append(getJsFunctions(rulesMapByCodigo));
					functions.append("//-->"); //$NON-NLS-1$
					logger.info("SYSTEM",sys.getCode(),"Criando arquivo de regra para a camada cliente (Javascript).");
					// An existing file is left as is; only its name is recorded.
					if (!file.exists())
						saveFile(functions.toString(),fileName.replace('\\','/'));
					jsName = fileName.replace('\\','/');
				}
			} catch (Exception e) {
				// Failures are logged, not rethrown. jsName keeps its previous value, null on a
				// first run.
				con.rollbackTransaction();
				logger.error("SYSTEM",sys.getCode(),e.getMessage(),e);
			}
		} else {
			jsName = sys.getJSManager().getJsName();
		}
	}

	/**
	 * The jsRule directory is created first so the write does not fail on a fresh configuration
	 * directory.
	 */
	private void saveFile(final String functions,final String fileName) throws IOException {
		File dir = new File(WFRConfig.dir() + File.separator + FILE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Functions.saveBytesToFile(functions.getBytes(Settings.CHARSET),WFRConfig.dir()+File.separator+fileName);
	}

	private String getJsFunctions(final Map<Long, Rule> rulesMapCodigo) {
		StringBuilder functions = new StringBuilder();
		// The functions appear in HashMap iteration order, not in query order.
		for (Rule rule : rulesMapCodigo.values()) {
			functions.append(rule.getFunction());
		}
		return functions.toString();
	}

	/**
	 * Verifica se a regra pode ou não ter sua função gerada.
	 */
	private boolean generateFunction(final Rule rule,final Map<Long, Rule> rulesMapCodigo) {
		// Returns true for an unseen code, registering it. It also returns true for a known code
		// whose REG_HASH differs. A known code with an equal hash returns false, so the rule is
		// skipped.
		boolean genFunction = false;
		Rule currRule = rulesMapCodigo.get(rule.getCodigo());
		if (currRule == null) {
			rulesMapCodigo.put(rule.getCodigo(),rule);
			genFunction = true;
		} else {
			if (!currRule.getHash().equals(rule.getHash()))
				genFunction = true;
		}
		return genFunction;
	}

	public boolean isJSRule(final String ruleName) throws Exception {
		return sys.getJSManager().isJSRule(ruleName);
	}

	/**
	 * Needs a current request carrying an "htmlInterface" attribute.
	 */
	public String getJsName() {
		// Obtendo informações do usuário a partir do request do usuário
		return getJsName((HTMLInterface)HTMLInterface.CURRENT_REQUEST.get().getAttribute("htmlInterface"));
	}

	public String getJsName(final HTMLInterface htmlInterface) {
		// The debug branch applies only to a reloadable system with an active debug manager for
		// the session. There, jsRule/webrunRules.js with session ID 42 becomes
		// jsRule/webrunRulesDebug42.js.
		if (sys.isReloadable()) {
			DebugManager debugManager = DebugManager.getDebugManager(HTMLInterface.CURRENT_REQUEST.get().getSession().getId(),sys);
			if (debugManager.isActive()) {
				// Verifica se é a primeira vez que iremos obter o js no modo de
				// merge
				if (firstGetJsName) {
					// Verificando se o htmlInterface é null
					if (htmlInterface != null) {
						try {
							sys.getJSManager().processRules(htmlInterface.getData().connection());
						} catch (Exception e) {
							logger.error(htmlInterface.getUser(),sys.getCode(),e);
						}
					}
					firstGetJsName = false;
				}
				return jsName.replace(".js","Debug" + debugManager.getSessionID() + ".js");
			}
		}
		// Outside development mode, with dynamic import enabled, the reduced name from the system
		// JS manager wins.
		if (htmlInterface != null && !htmlInterface.isDevelopmentMode() && sys.isDynamicallyImportJSRule())
			return sys.getJSManager().getReducedJsName();
		else
			return jsName;
	}

	public boolean hasJsFile() {
		return jsName != null;
	}

	/**
	 * Delegates to the system's flow methods manager.
	 */
	public String getRulesFunctionsName() {
		return sys.getFlowMethodsManager().getRulesFunctionsName();
	}

}
