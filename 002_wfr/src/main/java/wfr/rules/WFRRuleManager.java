package wfr.rules;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

/**
 * Manages the rules of one system. Rules are generated as source under fileDir in filePackage,
 * compiled, and cached in rules under the rule name plus a debug or profile suffix.
 */
public class WFRRuleManager {

	private static Logger logger = Logger.getLogger(WFRRuleManager.class);

	private WFRSystem sys;
	/**
	 * The key is the rule name as requested plus the suffix. For example, rule "Total" in a debug
	 * session with id "7" is cached under "TotalDebug7".
	 */
	private Map<String, wfr.rules.Rule> rules = new HashMap<String, wfr.rules.Rule>();
	private String fileDir;
	private static final String wfrRuleName = "WebrunFunctions";
	/**
	 * Keyed by the rule's RID and touched only through the synchronized methods below.
	 */
	private Map<Integer, WFRRule> runningRules = new HashMap<Integer, WFRRule>();
	private WebServiceImporter wsImporter = new WebServiceImporter();
	private WebServiceImporter2 wsImporter2 = new WebServiceImporter2();
	private WebServiceImporter3 wsImporter3 = new WebServiceImporter3();
	private RulesClassLoader rulesClassLoader = new RulesClassLoader();

	private String filePackage;

	public static final String CODE_EXTENSION = Functions.isDotNetPlatform() ? ".cs" : ".java";

	/**
	 * Target codes compared with REG_DESTINO; checkTarget accepts only SERVER.
	 */
	public static final int DATABASE = 0;
	public static final int CLIENT = 1;
	public static final int SERVER = 2;

	public WFRRuleManager(WFRSystem sys) throws Exception {
		// For system code "ABC" this gives the folder "/wfr/com/systems/system_abc/rules/" and the
		// package "wfr.com.systems.system_abc.rules". Folder and package must stay in step,
		// because classes are looked up as filePackage plus the rule name.
		String rulesPath = "/wfr/com/systems/system_" + sys.getCode().toLowerCase() + "/rules/";
		fileDir = Functions.rulesSourceFolder() + rulesPath;
		filePackage = "wfr.com.systems.system_" + sys.getCode().toLowerCase() + ".rules";

		this.sys = sys;
	}

	/**
	 * getWebServiceImporter.
	 * 
	 * @return the wsImporter
	 */
	public WebServiceImporter getWebServiceImporter() {
		return this.wsImporter;
	}

	/**
	 * getWebServiceImporter2.
	 * 
	 * @return the wsImporter2
	 */
	public WebServiceImporter2 getWebServiceImporter2() {
		return this.wsImporter2;
	}

	/**
	 * getWebServiceImporter3.
	 * 
	 * @return the wsImporter3
	 */
	public WebServiceImporter3 getWebServiceImporter3() {
		return this.wsImporter3;
	}

	/**
	 * getRuleClass. Retorna objeto responsável da regra
	 * 
	 * @param ruleNameOriginal
	 *            Nome da regra que será executada
	 * @param client
	 *            Cliente conectado com o objeto remoto
	 * @param connection
	 *            Conexao com o banco
	 * @param data
	 *            Dados do formulário atribuídos à regra que será executada
	 * @param developmentRegister
	 *            Indica se a regra é gerada em modo de desenvolvimento
	 * @return wfr.rules.WFRRule Instância da classe da regra que será executada
	 * @throws Exception
	 */
	public WFRRule getRuleClass(String ruleNameOriginal, WFRRuleClient client, DBConnection connection, WFRFormData data, boolean developmentRegister) throws Exception {
		String ruleName = ruleNameOriginal;
		// Reloadable systems generate and compile rules on demand and cache them. Other systems
		// load the already compiled class directly.
		if (this.sys.isReloadable()) {
			boolean debugActive = false;
			boolean profileActive = false;
			String sufix = "";
			// Debug takes precedence over profiling. Either one forces developmentRegister, so a
			// cached variant is rechecked against the database hash on each call.
			if (client != null) {
				DebugManager debugManager = DebugManager.getDebugManager(client.getSessionID(), this.sys);
				ProfileManager profileManager = ProfileManager.getProfileManager(this.sys, client.getSessionID());
				if (debugManager.isActive()) {
					debugActive = true;
					sufix = "Debug" + debugManager.getSessionID();
					developmentRegister = true;
				}
				else if (profileManager.isActive()) {
					profileActive = true;
					sufix = "Profiler" + profileManager.getSessionID();
					developmentRegister = true;
				}
			}
			// create with returnNullIfSameVersion true rebuilds only when the stored hash differs
			// from the registered one.
			if (rules.containsKey(ruleName + sufix)) {
				/**
				 * Regra já registrada só é recriada em modo de desenvolvimento
				 */
				if (developmentRegister) {
					create(connection, ruleName, sufix, true, developmentRegister, debugActive, profileActive, true);
				}
			} else {
				create(connection, ruleName, sufix, false, developmentRegister, debugActive, profileActive, true);
			}
			WFRRule rule = null;
			// Any failure loading the suffixed variant falls back to the plain rule. A failure
			// there propagates to the caller.
			try {
				rule = getCompiledRuleClass(ruleName, sufix, client, connection, data);
			} catch (Exception e) {
				// Se não carregar uma regra com SUFIXO
				// busca a regra sem sufixo
				rule = getCompiledRuleClass(ruleName, "", client, connection, data);
			}
			rule.setDevelopmentMode(developmentRegister);
			return rule;
		} else {
			return getRuleInstance(ruleName, connection, client, data);
		}
	}

	/**
	 * Procura a regra e cria a função
	 * 
	 * @param connection
	 * @param ruleName
	 * @throws Exception
	 */
	public String createSourceFile(DBConnection connection, String ruleName) throws Exception {
		// registerRule is false, so the source is only written to disk. It is never compiled or
		// cached, and the hash check is skipped.
		String path = create(connection, ruleName, "", false, true, false, false, false);
		return path;
	}

	/**
	 * getCompiledRuleClass.
	 * 
	 * @param ruleName
	 *            a {@link java.lang.String} object.
	 * @param sufix
	 *            a {@link java.lang.String} object.
	 * @param client
	 *            a {@link wfr.rules.WFRRuleClient} object.
	 * @param connection
	 *            a {@link wfr.database.DBConnection} object.
	 * @param data
	 *            a {@link wfr.sys.WFRFormData} object.
	 * @return a {@link wfr.rules.WFRRule} object.
	 * @throws Exception
	 *             if any.
	 */
	public WFRRule getCompiledRuleClass(String ruleName, String sufix, WFRRuleClient client, DBConnection connection, WFRFormData data) throws Exception {
		// The rule must already be registered under ruleName + sufix; otherwise currentRule is
		// null and the next line throws.
		wfr.rules.Rule currentRule = rules.get(ruleName + sufix);
		// Pesquisa Classe
		Class c = this.rulesClassLoader.loadClass(filePackage + "." + currentRule.getNome(), currentRule.getHash());
		if (c == null) {
			throw new WFRException(ExceptionMessage.ERROR_RULE_CLASS_NOT_FOUND, "wfr.rules.repository.system_" + this.sys.getCode().toLowerCase() + "." + currentRule.getNome());
		}

		// Generated rule classes need a public no-argument constructor. create then binds the
		// manager, connection, client and form data.
		WFRRule rule = WFRRule.class.cast(c.newInstance());
		rule.create(this, connection, client, data);
		rule.setRuleName(ruleName);
		return rule;
	}

	/**
	 * Cria uma função java a partir do XML e faz a sua compilação no diretorio webrun
	 * 
	 * @param connection
	 *            Conexao do sistema
	 * @param el
	 *            JDOM element contendo o script e parametros da função
	 * @throws Exception
	 */
	public String createFromXML(DBConnection connection, Element el) throws Exception {
		return this.createFromXML(connection, el, "");
	}

	/**
	 * REG_NOME, REG_DESCRICAO and REG_SCRIPT must be present, or the matching getTextTrim/getText
	 * call throws. REG_HASH is read only for reloadable systems; otherwise the hash stays empty.
	 */
	public String createFromXML(DBConnection connection, Element el, String sufix) throws Exception {
		String path = null;
		XPath xpath = null;
		Element ele = null;
		xpath = XPath.newInstance("property[@name = 'REG_NOME']");
		ele = (Element) xpath.selectSingleNode(el);
		String desc = ele.getTextTrim();

		String target = null;
		xpath = XPath.newInstance("property[@name = 'REG_DESTINO']");
		ele = Element.class.cast(xpath.selectSingleNode(el));
		if (ele != null) {
			target = ele.getTextTrim();
			// Teste para garantir que o código será dado somente para regras
			// que serão
			// executadas no servidor
			if (target != null && target.length() > 0 && Functions.isNumeric(target)) {
				this.checkTarget(desc, new Integer(target).intValue());
			}
		}

		xpath = XPath.newInstance("property[@name = 'REG_HASH']");
		String hash = "";
		if (this.sys.isReloadable()) {
			ele = (Element) xpath.selectSingleNode(el);
			hash = ele.getTextTrim();
		}

		xpath = XPath.newInstance("property[@name = 'REG_DESCRICAO']");
		ele = (Element) xpath.selectSingleNode(el);
		String descricao = ele.getTextTrim();

		xpath = XPath.newInstance("property[@name = 'REG_SCRIPT']");
		ele = (Element) xpath.selectSingleNode(el);
		String xmlString = Functions.getStringFromBase64(ele.getText()).trim();

		wfr.rules.Rule rule = new wfr.rules.Rule();
		rule.setNomeOriginal(desc);
		rule.setHash(hash);
		rule.setDescricao(descricao);
		// The class name is reduced from name plus suffix, but the cache key at the end uses the
		// unreduced desc plus suffix.
		String ruleName = RulesFunctions.reduceVariable(rule.getNomeOriginal() + sufix);
		rule.setNome(ruleName);
		rule.setRoot(Functions.parseXMLString(xmlString, null, false).getRootElement());
		this.getRuleCompilerInstance(connection, true).getFunction(rule, this.filePackage, WFRRuleManager.wfrRuleName);
		path = this.fileDir + rule.getNome() + CODE_EXTENSION;
		rule.setPath(path);
		// Reloadable: compile only when no class file exists for this name and hash.
		// Code-generation systems still rewrite the source. Non-reloadable: write and compile only
		// when no class file exists at all, whatever its hash.
		if (this.sys.isReloadable()) {
			if (!this.rulesClassLoader.classFileExists(this.filePackage + "." + ruleName, hash)) {
				Functions.saveBytesToFile(rule.getFunction().getBytes(Settings.CHARSET), path);
				this.rulesClassLoader.compile(path, rule.getNomeOriginal(), rule.getHash());
			} else if (this.sys.isForCodeGeneration()) {
				Functions.saveBytesToFile(rule.getFunction().getBytes(Settings.CHARSET), path);
			}
		} else {
			if (!WebrunClassLoader.classFileExists(this.filePackage + "." + ruleName)) {
				Functions.saveBytesToFile(rule.getFunction().getBytes(Settings.CHARSET), path);
				if (Functions.isDotNetPlatform()) {
					this.rulesClassLoader.compile(path, rule.getNomeOriginal(), rule.getHash());
				} else {
					Functions.compileFile(path, ruleName);
				}
			}
		}
		// Drops the generated source and XML tree once compiled, so the cache keeps only metadata
		// and the path.
		cleanRule(rule);
		rules.put(desc + sufix, rule);
		return path;
	}

	/**
	 * Loads and parses a rule without generating, compiling, caching or checking its target.
	 * Throws when REG_NOME matches no row.
	 */
	public Rule getRuleDefinition(DBConnection connection, String ruleName) throws Exception {
		DBConnection frConnection = this.sys.getFRConnection(connection);
		ResultSet rsRegras = null;
		wfr.rules.Rule rule = null;

		try {
			StringBuilder sqlRegras = new StringBuilder();
			sqlRegras.append("SELECT REG_COD, REG_NOME, REG_DESCRICAO, REG_SCRIPT, REG_HASH, REG_DESTINO ");
			sqlRegras.append("FROM FR_REGRAS ");
			sqlRegras.append("WHERE REG_NOME = ?");
			PreparedStatement stmtRegras = frConnection.getPreparedStatement(sqlRegras.toString());
			stmtRegras.setString(1, ruleName);
			rsRegras = stmtRegras.executeQuery();
			if (rsRegras.next()) {
				String regra = rsRegras.getString("REG_NOME");
				String hash = rsRegras.getString("REG_HASH");
				String desc = rsRegras.getString("REG_DESCRICAO");
				String xmlScript = "";
				int scriptColumn = rsRegras.findColumn("REG_SCRIPT");
				// Binary columns may hold gzip data, which is detected and uncompressed. Otherwise
				// the bytes are decoded with Settings.CHARSET. Other column types are read as
				// text.
				switch (rsRegras.getMetaData().getColumnType(scriptColumn)) {
				case Types.BINARY:
				case Types.LONGVARBINARY:
				case Types.BLOB:
				case Types.VARBINARY: {
					byte[] b = rsRegras.getBytes(scriptColumn);
					if (Functions.isGZipCompressed(b)) {
						xmlScript = Functions.uncompressing(b);
					} else {
						xmlScript = new String(rsRegras.getBytes(scriptColumn), Settings.CHARSET);
					}
					break;
				}
				default:
					xmlScript = rsRegras.getString(scriptColumn);
				}
				rule = new wfr.rules.Rule();
				rule.setNomeOriginal(regra);
				rule.setHash(hash);
				rule.setDescricao(desc);
				rule.setNome(RulesFunctions.reduceVariable(rule.getNomeOriginal()));
				InputSource source = new InputSource();
				// Trimmed because whitespace before an XML declaration makes parsing fail.
				source.setCharacterStream(new StringReader(xmlScript.trim()));
				rule.setRoot((new SAXBuilder()).build(source).getRootElement());
			} else {
				throw new WFRRuleException(ExceptionMessage.ERROR_RULE_NOT_FOUND, ruleName);
			}
		} finally {
			DBConnection.close(rsRegras);
			this.sys.closeTempConnection(frConnection);
		}
		return rule;
	}

	/**
	 * Procura a regra solicitada dentro do banco. Se existir, cria a função, compila e carrega a classe gerada
	 * 
	 * @param connection
	 * @param ruleName
	 *            nome da regra que será utilizado na função
	 * @return Nome do arquivo gerado
	 * @throws Exception
	 */
	public String create(DBConnection connection, String ruleName, final String sufix, boolean returnNullIfSameVersion, boolean developmentRegister, boolean parametrizeF, boolean parametrizeM, boolean registerRule) throws Exception {
		// Returns the generated source path. Returns null when the registered hash is unchanged.
		// If the rule is missing from the database, returns the path of an already registered
		// variant.
		DBConnection frConnection = this.sys.getFRConnection(connection);
		String path = null;
		ResultSet rsRegras = null;
		wfr.rules.Rule rule = null;

		try {
			StringBuilder sqlRegras = new StringBuilder();
			sqlRegras.append("SELECT REG_COD, REG_NOME, REG_DESCRICAO, REG_SCRIPT, REG_HASH, REG_DESTINO ");
			sqlRegras.append("FROM FR_REGRAS ");
			sqlRegras.append("WHERE REG_NOME = ?");
			PreparedStatement stmtRegras = frConnection.getPreparedStatement(sqlRegras.toString());
			stmtRegras.setString(1, ruleName);
			rsRegras = stmtRegras.executeQuery();
			if (rsRegras.next()) {
				// Rejects non-server rules before anything is generated.
				checkTarget(ruleName, rsRegras.getInt("REG_DESTINO"));
				String regra = rsRegras.getString("REG_NOME");
				String hash = rsRegras.getString("REG_HASH");
				String desc = rsRegras.getString("REG_DESCRICAO");

				String xmlScript = "";
				int scriptColumn = rsRegras.findColumn("REG_SCRIPT");
				switch (rsRegras.getMetaData().getColumnType(scriptColumn)) {
				case Types.BINARY:
				case Types.LONGVARBINARY:
				case Types.BLOB:
				case Types.VARBINARY: {
					byte[] b = rsRegras.getBytes(scriptColumn);
					if (Functions.isGZipCompressed(b)) {
						xmlScript = Functions.uncompressing(b);
					} else {
						xmlScript = new String(rsRegras.getBytes(scriptColumn), Settings.CHARSET);
					}
					break;
				}
				default:
					xmlScript = rsRegras.getString(scriptColumn);
				}

				rule = new wfr.rules.Rule();
				rule.setNomeOriginal(regra);
				rule.setHash(hash);
				rule.setDescricao(desc);
				rule.setDebugMode(parametrizeF);
				rule.setProfileMode(parametrizeM);

				if (returnNullIfSameVersion) {
					// Compara o hash com o da regra já registrada, se
					// igual não atualiza a regra existente
					wfr.rules.Rule ruleListed = rules.get(ruleName + sufix);
					if (ruleListed != null) {
						if (ruleListed.getHash().equals(rule.getHash())) {
							// return null pois não realizou a re-atualizacao da
							// regra
							// Nao precisa re-gerar a classe java do regra pois
							// nao houve alteracoes
							return null;
						}
					}
				}
				// No final deste if, existe uma nova versão da regra, então a
				// regra antiga (se existir) deve ser sobreposta
				desc = RulesFunctions.reduceVariable(rule.getNomeOriginal() + sufix);
				rule.setNome(desc);
				InputSource source = new InputSource();
				source.setCharacterStream(new StringReader(xmlScript.trim()));
				rule.setRoot((new SAXBuilder()).build(source).getRootElement());

				this.getRuleCompilerInstance(frConnection, developmentRegister).getFunction(rule, this.filePackage, WFRRuleManager.wfrRuleName);
				path = this.fileDir + rule.getNome() + CODE_EXTENSION;
				rule.setPath(path);
				// Only registered rules are compiled, and only when no class file exists for this
				// name and hash. Unregistered rules just have their source written.
				if (registerRule) {
					if (!this.rulesClassLoader.classFileExists(this.filePackage + "." + rule.getNome() + sufix, rule.getHash())) {
						Functions.saveBytesToFile(rule.getFunction().getBytes(Settings.CHARSET), path);
						this.rulesClassLoader.compile(path, rule.getNomeOriginal(), rule.getHash());
					}
					cleanRule(rule);
					rules.put(ruleName + sufix, rule);
				} else {
					Functions.saveBytesToFile(rule.getFunction().getBytes(Settings.CHARSET), path);
				}
			} else {
				/**
				 * Isso é feito para que se a regra desenvolvida e em modo debug não seja apagado
				 */
				if (rules.get(ruleName + sufix) != null) {
					path = rules.get(ruleName + sufix).getPath();
				} else if ((sufix.startsWith("Debug") || sufix.startsWith("Profile")) && rules.get(ruleName) != null) {
					path = rules.get(ruleName).getPath();
				} else {
					throw new WFRRuleException(ExceptionMessage.ERROR_RULE_NOT_FOUND, ruleName + sufix);
				}
			}
		} catch (SQLException ex) {
			WFRRuleManager.logger.error("SYSTEM", this.sys.getCode(), ex.getMessage(), ex);
			throw ex;
		} finally {
			// Runs on every exit, including the early null return, so the result set and the
			// temporary FR connection are always closed.
			DBConnection.close(rsRegras);
			this.sys.closeTempConnection(frConnection);
		}
		return path;
	}

	private void checkTarget(String ruleName, int target) throws WFRException {
		if (target != WFRRuleManager.SERVER) {
			throw new WFRException(ExceptionMessage.ERROR_SERVER_RULE_TYPE, ruleName);
		}
	}

	/**
	 * Libera apenas o script utilizado
	 * 
	 * @param rule
	 */
	private void cleanRule(Rule rule) {
		rule.setFunction(null);
		rule.setRoot(null);
	}

	private WFRRuleCompilerAb getRuleCompilerInstance(DBConnection connection, boolean developmentRegister) throws Exception {
		Class c;
		try {
			// A driver-specific compiler "wfr.rules.WFRRuleCompiler" + driver name is preferred,
			// falling back to the generic one. Either must have a (WFRSystem, boolean)
			// constructor.
			c = Class.forName("wfr.rules.WFRRuleCompiler" + connection.getDriverName());
		} catch (ClassNotFoundException ex) {
			c = Class.forName("wfr.rules.WFRRuleCompiler");
		}
		Constructor constructor = c.getConstructor(new Class[] { WFRSystem.class, boolean.class });
		return WFRRuleCompilerAb.class.cast(constructor.newInstance(new Object[] { this.sys, developmentRegister }));

	}

	/**
	 * getRuleClass. Funcao responsavel em trazer a classe da regra para o caso da mesma ser executada via qualquer
	 * metodo que necessita mandar X parametros definido em sua funcao
	 * 
	 * @param ruleName
	 *            Nome da regra que sera executada
	 * @return A classe da respectiva regra, ou null se não for encontrada
	 */
	public Class<?> getRuleClass(String ruleName) {
		// The reduced name is tried first, then the name as given. Returns null if neither loads.
		try {
			return WebrunClassLoader.forName(this.filePackage + "." + RulesFunctions.reduceVariable(ruleName));
		} catch (Exception ex) {
			try {
				return WebrunClassLoader.forName(this.filePackage + "." + ruleName);
			} catch (Exception ex2) {
				return null;
			}
		}
	}

	/**
	 * getRuleInstance.
	 * 
	 * @param ruleNameOriginal
	 *            a {@link java.lang.String} object.
	 * @param connection
	 *            a {@link wfr.database.DBConnection} object.
	 * @param client
	 *            a {@link wfr.rules.WFRRuleClient} object.
	 * @param data
	 *            a {@link wfr.sys.WFRFormData} object.
	 * @return a {@link wfr.rules.WFRRule} object.
	 * @throws Exception
	 *             if any.
	 */
	@SuppressWarnings("unchecked")
	public WFRRule getRuleInstance(String ruleNameOriginal, DBConnection connection, WFRRuleClient client, WFRFormData data) throws Exception {
		String ruleName = RulesFunctions.reduceVariable(ruleNameOriginal);

		// Non-reloadable classes need this four-argument constructor. create is still called on
		// the new instance.
		Constructor constructor = WebrunClassLoader.forName(this.filePackage + "." + ruleName).getConstructor(new Class[] { WFRRuleManager.class, DBConnection.class, WFRRuleClient.class, WFRFormData.class });
		WFRRule rule = WFRRule.class.cast(constructor.newInstance(new Object[] { this, connection, client, data }));
		rule.create(this, connection, client, data);
		rule.setRuleName(ruleNameOriginal);
		return rule;
	}

	public synchronized void addRunningRule(WFRRule rule) {
		// A rule whose RID is already present replaces the earlier entry.
		this.runningRules.put(rule.getRID(), rule);
	}

	public synchronized void removeRunningRule(WFRRule rule) {
		this.runningRules.remove(rule.getRID());
	}

	public synchronized Object[] getRunningRules() {
		// Returns a snapshot, so callers may iterate while rules start or stop.
		return this.runningRules.values().toArray();
	}

	public synchronized WFRRule getRunningRule(int rid) throws Exception {
		// A RID not present is reported as a stopped execution.
		if (!this.runningRules.containsKey(rid)) {
			throw new WFRException(ExceptionMessage.ERROR_STOPPED_RULE_EXECUTION);
		}
		return this.runningRules.get(rid);
	}

	public void removeRules() {
		File path = new File(this.fileDir);
		if (path.exists()) {
			// Deletes only the files the filter accepts.
			File[] files = path.listFiles(new WFRSystemRulesFilenameFilter(this.sys));
			for (int i = 0; i < files.length; ++i) {
				files[i].delete();
			}
		}
	}

	public WFRSystem getSys() {
		return this.sys;
	}

	/**
	 * Maps the function body text to its generated class name, so identical bodies reuse one
	 * class.
	 */
	private HashMap<String, String> javaFunctions = new HashMap<String, String>();

	/**
	 * getJavaFunction.
	 * 
	 * @param functionContent
	 *            a {@link java.lang.String} object.
	 * @param connection
	 *            a {@link wfr.database.DBConnection} object.
	 * @param client
	 *            a {@link wfr.rules.WFRRuleClient} object.
	 * @param data
	 *            a {@link wfr.sys.WFRFormData} object.
	 * @return a {@link wfr.rules.WFRRule} object.
	 * @throws Exception
	 *             if any.
	 */
	@SuppressWarnings("unchecked")
	public WFRRule getJavaFunction(String functionContent, DBConnection connection, WFRRuleClient client, WFRFormData data) throws Exception {
		Class<?> c;
		String ruleName = javaFunctions.get(functionContent);
		if (ruleName != null) {
			c = WebrunClassLoader.forName(ruleName);
		} else {
			// The class name comes from the body's hash code, e.g. "ExecuteJava_" plus its
			// absolute value. An existing class file with that name is reused without recompiling.
			String functionClassName = "ExecuteJava_" + Math.abs(functionContent.hashCode());
			ruleName = this.filePackage + "." + functionClassName;
			if (!WebrunClassLoader.classFileExists(ruleName)) {
				StringBuilder function = getRuleCompilerInstance(connection, false).compileJavaFunction(functionContent, this.filePackage, functionClassName, WFRRuleManager.wfrRuleName);
				Functions.saveBytesToFile(function.toString().getBytes(Settings.CHARSET), this.fileDir + functionClassName + CODE_EXTENSION);
				Functions.compileFile(this.fileDir + functionClassName + CODE_EXTENSION, "Executar Java [" + ruleName + "]");
			}
			this.javaFunctions.put(functionContent, ruleName);
			c = WebrunClassLoader.forName(ruleName);
		}
		WFRRule rule = WFRRule.class.cast(c.newInstance());
		rule.create(this, connection, client, data);
		return rule;
	}

	public List<String> getRulesNameList() {
		// A copy of the cache keys, suffixed debug and profile variants included.
		List<String> rulesName = new ArrayList<String>();
		for (String name : this.rules.keySet()) {
			rulesName.add(name);
		}
		return rulesName;
	}

	public boolean ruleExists(String ruleName, String hash) throws Exception {
		return WebrunClassLoader.classFileExists(this.filePackage + "." + Functions.reduceVariable(ruleName), hash);
	}

	public String rulePath(String ruleName, String extension) {
		if (!Functions.isDotNetPlatform()) {
			// For rule "Total" and extension "x" on Java this yields
			// ".../wfr/com/systems/system_abc/rules/Total.class.webrun.x". On .NET it yields
			// ".../wfr.com.systems.system_abc.rules.Total$x.dll".
			return Functions.classFolder() + File.separator + this.filePackage.replace(".", File.separator) + File.separator + Functions.reduceVariable(ruleName) + ".class.webrun." + extension;
		}
		/**
		 * Implementação para .Net
		 */
		return Functions.classFolder() + File.separator + this.filePackage.replace(".", File.separator) + File.separator + this.filePackage + "." + Functions.reduceVariable(ruleName) + "$" + extension + ".dll";
	}

	public void copyCompiledClass(String ruleName, String extension, String destinationFolder) throws Exception {
		File source = new File(this.sys.getRuleManager().rulePath(ruleName, extension));
		if (!Functions.isDotNetPlatform()) {
			Functions.copyFileTo(source, new File(destinationFolder + this.filePackage.replace(".", File.separator) + File.separator + Functions.reduceVariable(ruleName) + ".class"));
		} else {
			/**
			 * Implementação para .Net
			 */
			Functions.copyFileTo(source, new File(destinationFolder + this.filePackage.replace(".", File.separator) + File.separator + this.filePackage + "." + Functions.reduceVariable(ruleName) + ".dll"));
		}
	}

}
