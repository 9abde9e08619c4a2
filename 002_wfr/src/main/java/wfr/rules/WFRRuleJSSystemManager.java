/*
 * Generates the browser-side JavaScript for a system's client rules and exposes the URLs pages use
 * to load it. processRules reads rule names from FR_REGRAS and calls compileRules, which
 * regenerates the files only when the combined hash of the client rules changes or debug mode is
 * on. generateJSRules and createFromXML each parse a rule's XML script, pass it to
 * WFRRuleJSCompiler, and write the results under jsRule/system_<code>. When dynamic import is
 * enabled, they also write one wrapper file per rule plus a small boot script listing the wrapper
 * names. processI18NJs is a separate static step that turns messages_*.properties files into
 * per-locale JavaScript resource files.
 */
package wfr.rules;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Gerenciador de compilação fonte das regras para Javascript.
 */
public class WFRRuleJSSystemManager {

	private static Logger logger = Logger.getLogger(WFRRuleJSSystemManager.class);
	private WFRSystem sys;
	/**
	 * Names that isJSRule accepts on reloadable systems, each rule stored under both its original
	 * and its reduced name, followed by the maker-flow rule names.
	 */
	private List<String> rules = new ArrayList<String>();
	/**
	 * Maker-flow component names, again in original and reduced form; processRules copies them
	 * into rules so they survive a reload of the database names.
	 */
	private List<String> makerFlowRules = new ArrayList<String>();
	/**
	 * Static and shared by every system: maps a locale such as pt_BR to its i18n script path with
	 * a content-hash query string.
	 */
	private static Map<String,String> i18nMap = new HashMap<String,String>();
	
	public static final int CLIENT_RULE = 1;

	public final static String FILE_DIR = "jsRule";
	public final static String FILE_NAME = "webrunRules";
	public final static String FILE_REDUCED_NAME = "reducedWebrunRules";
	public final static String FILE_MAKER_FLOW_COMPONENTS_NAME = "webrunMakerComponents";
	public final static String FILE_REDUCED_MAKER_FLOW_COMPONENTS_NAME = "reducedWebrunMakerComponents";

	private String jsName;
	private String reducedJsName;
	/**
	 * Hash appended to the rules URL; on reloadable systems it is the value computed by
	 * getJSRulesHash, and it is reset to null when generation fails.
	 */
	private String hash;
	private String hashMakerFlow;
	private String jsMakerFlowComponentsName;
	private String reducedJsMakerFlowComponentsName;

	/**
	 * Set by processRules when the dependency-generation rule exists; while true, processRules
	 * skips compilation.
	 */
	private boolean distinctJS = false;

	private WFRRuleJSCompiler ruleJSCompiler = null;

	public WFRRuleJSSystemManager(WFRSystem sys) throws Exception {
		this.sys = sys;
		this.ruleJSCompiler = new WFRRuleJSCompiler(this.sys);
		this.jsName = FILE_DIR + "/" + "system_" + this.sys.getCode().toLowerCase() + "/"
				+ FILE_NAME + ".js";
		this.reducedJsName = FILE_DIR + "/" + "system_" + this.sys.getCode().toLowerCase() + "/"
				+ FILE_REDUCED_NAME + ".js";
		this.jsMakerFlowComponentsName = FILE_DIR + "/" + "system_" + this.sys.getCode().toLowerCase()
				+ "/" + FILE_MAKER_FLOW_COMPONENTS_NAME + ".js";
		this.reducedJsMakerFlowComponentsName = FILE_DIR + "/" + "system_"
				+ this.sys.getCode().toLowerCase() + "/" + FILE_REDUCED_MAKER_FLOW_COMPONENTS_NAME + ".js";
		// em sistemas recarregáveis o hash é calculado na compilação das regras
		if (!sys.isReloadable()) {
			hash = Functions.hashCode(WFRConfig.dir() + File.separator + this.jsName);
			hashMakerFlow = Functions.hashCode(WFRConfig.dir() + File.separator
					+ this.jsMakerFlowComponentsName);
		}
	}

	public synchronized void processRules(DBConnection connection) throws Exception {
		ResultSet rs = null;
		try {
			// The first query only probes whether FR_REGRAS_DEPENDENCIA exists; its rows are
			// discarded, and any failure in this block leaves distinctJS false.
			connection = sys.getFRConnection(connection);
			rs = connection.getResultSet("SELECT REG_COD FROM FR_REGRAS_DEPENDENCIA");
			DBConnection.close(rs);
			rs = connection
					.getResultSet("SELECT REG_COD FROM FR_REGRAS WHERE REG_NOME = 'WFR - Gerar dependências'");
			if (rs.next()) {
				distinctJS = true;
			} else {
				distinctJS = false;
			}
		} catch (Exception e) {
			distinctJS = false;
		} finally {
			DBConnection.close(rs);
		}
		// A fresh list replaces the field only after every row has been read, so a failing query
		// leaves the previous names in place.
		List<String> rules = new ArrayList<String>();
		try {
			rs = connection.getResultSet("SELECT REG_NOME FROM FR_REGRAS WHERE REG_DESTINO = 1");
			while (rs.next()) {
				rules.add(rs.getString("REG_NOME"));
				// Both forms are stored so callers can look a rule up by its original or its
				// reduced name.
				rules.add(RulesFunctions.reduceVariable(rs.getString("REG_NOME")));
			}
			this.rules = rules;
			if (getMakerFlowRules().size() > 0) {
				for (String rule : getMakerFlowRules()) {
					this.rules.add(rule);
				}
			}
		} finally {
			DBConnection.close(rs);
		}
		if (!distinctJS)
			this.compileRules(connection);
	}
	
	/**
	 * Matches keys such as "JS.save" or "js.save" and captures the part after the prefix, here
	 * "save".
	 */
	private final static Pattern JS_PATTERN = Pattern.compile("^JS\\.(.+)$", Pattern.CASE_INSENSITIVE);
	
	public static void processI18NJs() throws Exception{
		File localPropertiesDir = new File(Functions.classFolder() + File.separator  + "i18n");
		localPropertiesDir.listFiles();
		// Only runs when a classes/i18n folder exists and the template i18n_template.js is present
		// in the config directory; otherwise nothing is written and the map stays unchanged.
		if(localPropertiesDir != null && localPropertiesDir.exists() && localPropertiesDir.isDirectory()){
			String outI18nDirPath = WFRConfig.dir() + File.separator  + "i18n";
			//transformando o arquivo messages_xx_YY.properties em um arquivo de javascript com o nome do idioma(pais): xx_YY.js
			File i18nTemplate = new File(WFRConfig.dir() + File.separator  + "i18n_template.js");
			if(i18nTemplate.exists()){
				StringBuilder templateContentBuilder = new StringBuilder();
				BufferedReader br = new BufferedReader(new FileReader(i18nTemplate));
				// Rebuilds the template line by line, joining with "\n" and adding no separator
				// after the last line.
				while(br.ready()){
					templateContentBuilder.append(br.readLine());
					if(br.ready()){
						templateContentBuilder.append("\n");
					}
				}
				br.close();
				for(File oFile : localPropertiesDir.listFiles()){
					if(oFile.getName().endsWith(".properties")){
						FileInputStream oStream = new FileInputStream(oFile);
						Properties localProperties = new Properties();
						try {
							localProperties.load(oStream);
						} finally {
							oStream.close();
						}
						// Empty property files produce no script and no map entry.
						if(localProperties.size() > 0){
							// For example, messages_pt_BR.properties gives the locale pt_BR and
							// the output file i18n/pt_BR.js.
							String locale = oFile.getName().replace("messages_", "").replace(".properties", "");
							StringBuilder contentBuilder = new StringBuilder();
							contentBuilder.append("var resources_locale = \"" + locale + "\";\n\n");
							Enumeration keys = localProperties.keys();
							while(keys.hasMoreElements()){
								String key = (String)keys.nextElement();
								Matcher m = JS_PATTERN.matcher(key);
								// Keys without the JS. prefix are left out, so only browser-facing
								// messages reach the script; "JS.save=Salvar" becomes
								// resources["save"] = "Salvar";.
								if(m.find()){
									String newKey = m.group(1);
									contentBuilder.append("resources[\"").append(newKey).append("\"] = ").append("\"");
									contentBuilder.append(Functions.stringToJs(localProperties.getProperty(key)).replace("&#39;", "'")).append("\";\n");
								}
							}
							// The generated assignments replace the //<%CONTENT%> marker in the
							// template, so the template must contain that exact text.
							String fileContent = templateContentBuilder.toString().replace("//<%CONTENT%>", contentBuilder.toString());
							File outI18nFile = new File(outI18nDirPath  + File.separator + locale + ".js");
							outI18nFile.getParentFile().mkdirs();
							//adiciona para o mapa, que seria acessado por fora pela aplicação
							i18nMap.put(locale, "i18n/" + locale + ".js?hash=" + Math.abs(fileContent.hashCode()));
							Functions.saveBytesToFile(fileContent.getBytes(Settings.CHARSET), outI18nFile);
						}
					}
				}
			}
		}
	}

	public static String getI18NJs(String locale){
		return i18nMap.get(locale);
	}

	public boolean isJSRule(String ruleName) {
		// Reloadable systems answer from the names gathered by processRules and createFromXML, so
		// the result depends on those having run.
		if (sys.isReloadable()) {
			return rules.contains(ruleName);
		} else {
			// Se a regra não tem classe compilada, é uma regra Javascript
			if (sys.getRuleManager().getRuleClass(ruleName) == null)
				return true;
			else
				return false;
		}
	}

	/**
	 * Ensures the system_<code> folder exists before writing; relativeName is resolved against the
	 * config directory, and any existing file is replaced.
	 */
	private void saveFile(String content, String relativeName) throws IOException {
		String folderName = WFRConfig.dir() + File.separator + FILE_DIR + File.separator
				+ "system_" + sys.getCode().toLowerCase();
		File folder = new File(folderName);
		if (!folder.exists())
			folder.mkdirs();

		Functions.saveBytesToFile(content.getBytes(Settings.CHARSET), WFRConfig.dir() + File.separator
				+ relativeName);
	}

	private void appendFile(String content, String relativeName) throws IOException {
		// Adds content to the end of an existing file; generateJSRules and createFromXML first
		// truncate the target with saveFile("").
		Functions.appendBytesToFile(content, WFRConfig.dir() + File.separator + relativeName);
	}

	/**
	 * Concatenates the REG_HASH of every client rule in the order the query returns them and
	 * reduces the result to the absolute value of its String hash code, so changing any single
	 * rule hash normally changes the result.
	 */
	private String getJSRulesHash(DBConnection connection) throws Exception {
		ResultSet rs = null;
		PreparedStatement pstm = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT REG_HASH ");
			sql.append("FROM FR_REGRAS ");
			sql.append("WHERE REG_DESTINO = ?");

			pstm = connection.getPreparedStatement(sql.toString());
			pstm.setInt(1, CLIENT_RULE);
			rs = pstm.executeQuery();

			StringBuilder hash = new StringBuilder();
			while (rs.next()) {
				hash.append(rs.getString("REG_HASH"));
			}
			return String.valueOf(Math.abs(hash.toString().hashCode()));
		} catch (Exception e) {
			throw new WFRException(e, ExceptionMessage.ERROR_CATCH_HASH_CLIENT_RULES);
		} finally {
			DBConnection.close(pstm);
			DBConnection.close(rs);
		}
	}

	/**
	 * Rebuilds the main rules file from the database, plus wrapper files and a boot script when
	 * dynamic import is on and debug is off.
	 */
	private void generateJSRules(DBConnection connection) throws Exception {
		ResultSet rs = null;
		PreparedStatement pstm = null;
		String rulName = "";
		DebugManager debugManager = DebugManager.getDebugManager(HTMLInterface.CURRENT_REQUEST.get()
				.getSession().getId(), this.sys);
		boolean isDebugModeActive = debugManager.isActive();
		final String jsRulesFolderRelativePath = FILE_DIR + "/" + "system_"
				+ sys.getCode().toLowerCase();
		final String jsRulesFolderAbsolutePath = WFRConfig.dir() + "/" + jsRulesFolderRelativePath;
		// In debug mode the file names carry the session ID, so one session's debug output does
		// not overwrite the shared files.
		final String currentJsName = resolveDebugJsName(jsName, isDebugModeActive,
				debugManager.getSessionID());
		final String currentReducedJsName = resolveDebugJsName(reducedJsName, isDebugModeActive,
				debugManager.getSessionID());
		StringBuilder bootScript = new StringBuilder();
		try {
			logger.info("SYSTEM", sys.getCode(),
					"Criando arquivo de regra para a camada cliente (Javascript).");
			saveFile("", currentJsName);
			// The boot script sets the root path and hash, then opens a linkWrapperRules( call
			// that is closed in the finally block.
			if (sys.isDynamicallyImportJSRule() && !isDebugModeActive) {
				bootScript
						.append("var webrunRulesRootPath = \"")
						.append(Functions.stringToJs(jsRulesFolderRelativePath)).append("\";\n");
				bootScript.append("var webrunRulesHash = \"").append(hash).append("\";\n");
				bootScript.append("linkWrapperRules(");
			}
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT REG_COD, REG_NOME, REG_DESCRICAO, REG_SCRIPT, REG_HASH ");
			sql.append("FROM FR_REGRAS ");
			sql.append("WHERE REG_DESTINO = ?");

			pstm = connection.getPreparedStatement(sql.toString());
			pstm.setInt(1, CLIENT_RULE);
			rs = pstm.executeQuery();

			StringBuilder script = new StringBuilder();
			int counter = 0;
			boolean next = rs.next();
			while (next) {
				Rule wfrRule = new Rule();
				wfrRule.setCodigo(rs.getLong("REG_COD"));
				wfrRule.setHash(rs.getString("REG_HASH"));
				rulName = rs.getString("REG_NOME");
				wfrRule.setNome(RulesFunctions.reduceVariable(rulName));
				wfrRule.setNomeOriginal(rulName);
				wfrRule.setDescricao(rs.getString("REG_DESCRICAO"));
				String rulesScript = null;

				// REG_SCRIPT may be a binary column, which is gunzipped when compressed and
				// otherwise decoded with Settings.CHARSET, or a text column read directly.
				int colScript = rs.findColumn("REG_SCRIPT");
				switch (rs.getMetaData().getColumnType(colScript)) {
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
				case Types.BLOB:
					byte[] b = rs.getBytes(colScript);
					if (Functions.isGZipCompressed(b))
						rulesScript = Functions.uncompressing(b);
					else
						rulesScript = new String(rs.getBytes(colScript), Settings.CHARSET);
					break;
				default:
					rulesScript = rs.getString(colScript);
				}

				// An empty script does not stop the build; the rule is flagged and still handed to
				// the compiler.
				if (rulesScript == null || rulesScript.trim().equals("")) {
					wfrRule.setCompressedError(true);
				} else {
					SAXBuilder sqlReader = new SAXBuilder();
					// The XML text is parsed from its ISO-8859-1 bytes.
					Element regra = sqlReader.build(new ByteArrayInputStream(rulesScript.trim()
							.getBytes("ISO-8859-1"))).getRootElement();
					wfrRule.setRoot(regra);
				}

				// Reads one row ahead so the loop knows whether the current rule is the last one;
				// that decides the trailing comma and the final flush.
				next = rs.next();
				final boolean isFinalScriptParsed = !next;
				final String parsedJL = ruleJSCompiler.getJsFunction(wfrRule);
				if (sys.isDynamicallyImportJSRule() && !isDebugModeActive) {
					// Each wrapper file is named after the reduced rule name, and its class is
					// renamed to <name>WRAPPER so it cannot clash with the same function in the
					// main file.
					final String ruleFilePath = jsRulesFolderAbsolutePath + "/" + wfrRule.getNome()
							+ ".js";
					Functions.saveBytesToFile(
							parsedJL.replace("<%RULENAME%>", wfrRule.getNome() + "WRAPPER"),
							ruleFilePath);
					// With rules A and B, the boot script ends as linkWrapperRules("A", "B");.
					bootScript.append("\"").append(wfrRule.getNome()).append("\"")
							.append(isFinalScriptParsed ? "" : ", ");
				}
				script.append(parsedJL.replace("<%RULENAME%>", wfrRule.getNome())
						+ getRuleRunScript(wfrRule));

				counter++;
				// Output is flushed every 20 rules and after the last one, which keeps the buffer
				// small; with 45 rules, writes happen after rules 20, 40 and 45.
				if (counter % 20 == 0 || isFinalScriptParsed) {
					appendFile(script.toString(), currentJsName);
					if (next)
						script = new StringBuilder();
					else
						script = null;
				}
			}
		} catch (Exception e) {
			throw new WFRException(e, ExceptionMessage.ERROR_BUILDING_CLIENT_RULE, rulName);
		} finally {
			// The boot script is closed and written even when building fails, so the reduced file
			// always holds a complete call; with no rules it is linkWrapperRules();.
			if (sys.isDynamicallyImportJSRule() && !isDebugModeActive) {
				bootScript.append(");\n");
				saveFile(bootScript.toString(), currentReducedJsName);
			}
			DBConnection.close(pstm);
			DBConnection.close(rs);
		}
	}

	/**
	 * For a reduced name R this produces function runR(parent, sys, formID, params) { var rule =
	 * new R(parent, sys, formID); rule.run.apply(rule, params); }.
	 */
	private String getRuleRunScript(Rule rule) {
		StringBuilder runScript = new StringBuilder();
		runScript.append("\nfunction run").append(rule.getNome())
				.append("(parent, sys, formID, params) {\n");
		runScript.append("  ").append("var rule = new ").append(rule.getNome())
				.append("(parent, sys, formID);\n");
		runScript.append("  ").append("rule.run.apply(rule, params);\n");
		runScript.append("}\n");
		return runScript.toString();
	}

	public void compileRules(DBConnection connection) throws Exception {
		// Only reloadable systems compile here; non-reloadable systems use the files that already
		// exist.
		if (sys.isReloadable()) {
			try {
				final boolean isDebugMode = DebugManager.getDebugManager(
						HTMLInterface.CURRENT_REQUEST.get().getSession().getId(), this.sys)
						.isActive();
				String branchHash = getJSRulesHash(connection);
				// Debug mode always regenerates, because the debug files are per session and the
				// compiler's debug flag must be applied.
				if (!branchHash.equals(hash) || isDebugMode) {
					hash = branchHash;
					this.ruleJSCompiler.setDebugMode(isDebugMode);
					try {
						generateJSRules(connection);
					} catch (Exception e) {
						// Clearing the hash makes the next call see a mismatch and retry
						// generation instead of trusting a partly written file.
						hash = null;
						throw e;
					}
				}
			} catch (Exception e) {
				logger.error("SYSTEM", sys.getCode(), e.getMessage(), e);
				throw e;
			}
		}
	}

	/**
	 * Builds the maker-flow components file from exported rule elements, whose properties are
	 * child elements looked up by their name attribute.
	 */
	public void createFromXML(List<Element> regrasXML) throws Exception {
		String rulName = "";
		DebugManager debugManager = DebugManager.getDebugManager(HTMLInterface.CURRENT_REQUEST.get()
				.getSession().getId(), this.sys);
		boolean isDebugModeActive = debugManager.isActive();
		final String jsRulesFolderRelativePath = FILE_DIR + "/" + "system_"
				+ sys.getCode().toLowerCase();
		final String jsRulesFolderAbsolutePath = WFRConfig.dir() + "/" + jsRulesFolderRelativePath;
		final String currentJsName = resolveDebugJsName(jsMakerFlowComponentsName,
				isDebugModeActive, debugManager.getSessionID());
		final String currentReducedJsName = resolveDebugJsName(reducedJsMakerFlowComponentsName,
				isDebugModeActive, debugManager.getSessionID());
		StringBuilder bootScript = new StringBuilder();
		try {
			logger.info("SYSTEM", sys.getCode(),
					"Criando arquivo de regras dos componentes em maker para a camada cliente (Javascript).");
			saveFile("", currentJsName);
			if (sys.isDynamicallyImportJSRule() && !isDebugModeActive) {
				bootScript.append("var webrunMakerComponentsRootPath = \"")
						.append(Functions.stringToJs(jsRulesFolderRelativePath)).append("\";\n");
				bootScript.append("var mfcwebrunMakerComponentsHash = \"")
						.append(hashMakerFlow).append("\";\n");
				bootScript.append("linkWrapperRules(");
			}
			StringBuilder script = new StringBuilder();
			// Every name is registered before any rule is compiled, so isJSRule already recognises
			// all maker-flow components while the scripts are being generated.
			for (Element regraXML : regrasXML) {
				XPath cod = XPath.newInstance("property[@name = 'REG_NOME']");
				rulName = Element.class.cast(cod.selectSingleNode(regraXML))
						.getTextTrim();
				this.rules.add(rulName);
				this.rules.add(Functions.reduceVariable(rulName));
				this.getMakerFlowRules().add(rulName);
				this.getMakerFlowRules().add(Functions.reduceVariable(rulName));
			}
			for (int i = 0; i < regrasXML.size(); i++) {
				Element regraXML = regrasXML.get(i);
				Rule wfrRule = new Rule();
				XPath cod = XPath.newInstance("property[@name = 'REG_COD']");
				wfrRule.setCodigo(Long
						.parseLong(Element.class.cast(cod.selectSingleNode(regraXML))
								.getTextTrim()));
				cod = XPath.newInstance("property[@name = 'REG_HASH']");
				wfrRule.setHash(Element.class.cast(cod.selectSingleNode(regraXML))
						.getTextTrim());
				cod = XPath.newInstance("property[@name = 'REG_NOME']");
				rulName = Element.class.cast(cod.selectSingleNode(regraXML))
						.getTextTrim();
				wfrRule.setNome(RulesFunctions.reduceVariable(rulName));
				wfrRule.setNomeOriginal(rulName);
				cod = XPath.newInstance("property[@name = 'REG_DESCRICAO']");
				wfrRule.setDescricao(Element.class.cast(cod.selectSingleNode(regraXML))
						.getTextTrim());
				String rulesScript = null;
				cod = XPath.newInstance("property[@name = 'REG_SCRIPT']");
				Element scriptRaw = Element.class.cast(cod.selectSingleNode(regraXML));
				// REG_SCRIPT holds Base64 text; on Windows it is decoded through
				// Functions.getStringFromBase64, elsewhere through commons-codec using
				// Settings.CHARSET.
				if (Functions.isWindows()) {
					rulesScript = Functions.getStringFromBase64(scriptRaw.getText());
				} else {
					rulesScript = new String(Base64.decodeBase64(scriptRaw.getText().getBytes(
							Settings.CHARSET)), Settings.CHARSET);
				}
				if (rulesScript == null || rulesScript.trim().equals("")) {
					wfrRule.setCompressedError(true);
				} else {
					SAXBuilder sqlReader = new SAXBuilder();
					Element regra = sqlReader.build(
							new ByteArrayInputStream(rulesScript.trim().getBytes("ISO-8859-1")))
							.getRootElement();
					wfrRule.setRoot(regra);
				}
				// The position in the list marks the last rule here, whereas generateJSRules uses
				// a look-ahead on the result set.
				final boolean isFinalScriptParsed = (i + 1) == regrasXML.size();
				final String parsedJL = this.ruleJSCompiler.getJsFunction(wfrRule);
				if (sys.isDynamicallyImportJSRule() && !isDebugModeActive) {
					final String ruleFilePath = jsRulesFolderAbsolutePath + "/" + wfrRule.getNome()
							+ ".js";
					Functions.saveBytesToFile(
							parsedJL.replace("<%RULENAME%>", wfrRule.getNome() + "WRAPPER"),
							ruleFilePath);
					bootScript.append("\"").append(wfrRule.getNome()).append("\"")
							.append(isFinalScriptParsed ? "" : ", ");
				}
				script.append(parsedJL.replace("<%RULENAME%>", wfrRule.getNome())
						+ getRuleRunScript(wfrRule));
				// Because i + 1 is at least 1, the buffer is written to the file once, after the
				// last rule has been processed.
				if ((i + 1) == 0 || isFinalScriptParsed) {
					this.appendFile(script.toString(), currentJsName);
					if (isFinalScriptParsed)
						script = null;
					else
						script = new StringBuilder();
				}
			}
		} catch (Exception e) {
			// Only the rule that was being processed when the error occurred is unregistered, in
			// both its name forms; names registered earlier by the first loop remain in both
			// lists.
			this.rules.remove(rulName);
			this.rules.remove(Functions.reduceVariable(rulName));
			this.getMakerFlowRules().remove(rulName);
			this.getMakerFlowRules().remove(Functions.reduceVariable(rulName));
			throw new WFRException(e, ExceptionMessage.ERROR_BUILDING_CLIENT_RULE, rulName);
		} finally {
			// The hash is recomputed from the file on disk even when building fails, so the
			// components URL tracks whatever was actually written.
			hashMakerFlow = Functions.hashCode(WFRConfig.dir() + File.separator + currentJsName);
			if (sys.isDynamicallyImportJSRule() && !isDebugModeActive) {
				bootScript.append(");\n");
				saveFile(bootScript.toString(), currentReducedJsName);
			}
		}
	}

	private String resolveDebugJsName(String name, boolean isDebugModeActive, String sessionID) {
		return resolveDebugJsName(name, isDebugModeActive, sessionID, true);
	}

	/**
	 * For example, with session S1 in debug mode, jsRule/system_abc/webrunRules.js becomes
	 * jsRule/system_abc/webrunRulesDebugS1.js; without the extension the result is just DebugS1.
	 */
	private String resolveDebugJsName(String name, boolean isDebugModeActive, String sessionID,
			boolean useExtension) {
		if (isDebugModeActive)
			return useExtension ? name.replace(".js", "Debug" + sessionID + ".js") : "Debug"
					+ sessionID;
		return name;
	}

	public String getJsName() {
		// The hash query string makes browsers fetch the file again after each regeneration.
		if (this.jsName != null)
			return this.jsName + "?hash=" + hash;
		else
			return FILE_DIR + "/" + "system_" + this.sys.getCode().toLowerCase() + "/"
					+ FILE_NAME + ".js";
	}

	public String getJsMakerFlowComponentsName() {
		if (this.jsMakerFlowComponentsName != null)
			return this.jsMakerFlowComponentsName + "?hash=" + this.hashMakerFlow;
		else
			return FILE_DIR + "/" + "system_" + this.sys.getCode().toLowerCase() + "/"
					+ FILE_MAKER_FLOW_COMPONENTS_NAME + ".js";
	}

	public Boolean hasMakerFlowComponents() {
		// Existence of the components file on disk is the only test, so a file left from an
		// earlier run also counts.
		return new File(WFRConfig.dir() + File.separatorChar + this.jsMakerFlowComponentsName)
				.exists();
	}

	public String getReducedJsName() {
		String reducedName = this.reducedJsName;
		// The hash is appended only when it is non-empty, so before a successful compile the bare
		// path is returned.
		if (this.hash != null && this.hash.length() > 0)
			reducedName = reducedName + "?hash=" + this.hash;
		return reducedName;
	}

	public boolean distinctJSSupport() {
		return distinctJS;
	}

	public List<String> getMakerFlowRules() {
		// Returns the live list; createFromXML and processRules read and change it through this
		// getter.
		return makerFlowRules;
	}

	public void setMakerFlowRules(List<String> makerFlowRules) {
		this.makerFlowRules = makerFlowRules;
	}
}
