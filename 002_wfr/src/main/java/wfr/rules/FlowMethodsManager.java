/*
 * Collects flow functions from the system's rules.xml file and from the FR_REGRAS_FUNCOES table
 * into one keyed map, then writes them out as a generated Java class and a JavaScript file.
 * setWebrunFunctions must run first to fill the map, because compileJavaFunctions,
 * compileJavascriptFunctions and the hash used for getRulesFunctionsName all read that shared map.
 * Each output file starts with a hash of the sources it was built from, so a file is only
 * rewritten when that hash changes. C#-marked sources are turned into Java wrapper methods that
 * reach the .NET code by reflection.
 */
package wfr.rules;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.JDOMParseException;
import org.jdom.xpath.XPath;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.util.WebrunClassLoader;

/**
 * Holds the function map and the derived paths for one system; nothing is loaded or written until
 * setWebrunFunctions and the compile methods are called.
 */
public class FlowMethodsManager implements Serializable {

	private static final long serialVersionUID = -1647313469380720988L;

	private static Logger logger = Logger.getLogger(FlowMethodsManager.class);

	/**
	 * Keys are the call name followed by the parameter count, so "sum" with two parameters is
	 * stored as "sum2" and overloads by count coexist; the TreeMap keeps keys sorted, which fixes
	 * the order of generated methods and therefore the hashes.
	 */
	protected final Map<String, FlowMethod> methods = Collections.synchronizedMap((new TreeMap<String, FlowMethod>()));

	protected static final String wfrRuleName = "WebrunFunctions";
	private static final String JS_FILE_DIR = "jsRule";

	protected String fileDir;
	private String rulesJSFunctionsName;
	private int rulesJSFunctionsHash;
	public String filePackage;
	private String rulesXMLPath;

	protected WFRSystem sys;
	protected String fileToGenerate;

	/**
	 * Paths and package come from the lower-cased system code, so a code of "ABC" gives package
	 * wfr.com.systems.system_abc.rules and a WebrunFunctions.java inside the matching rules
	 * folder.
	 */
	public FlowMethodsManager(WFRSystem sys) {
		String rulesPath = "/wfr/com/systems/system_" + sys.getCode().toLowerCase() + "/rules/";
		this.fileDir = Functions.rulesSourceFolder() + rulesPath;
		this.fileToGenerate = this.fileDir + wfrRuleName + ".java";
		this.filePackage = "wfr.com.systems.system_" + sys.getCode().toLowerCase() + ".rules";
		this.rulesXMLPath = WFRConfig.dir() + "/WEB-INF/rules.xml";

		this.sys = sys;
	}

	public void setWebrunFunctions(DBConnection con) throws Exception {
		// Non-reloadable systems keep whatever the map already holds and skip both the XML and the
		// database load.
		if (!sys.isReloadable()) {
			return;
		}

		logger.info("Obtendo funções embutidas...");

		// XML functions are loaded before database rows, so a database row with the same call name
		// and parameter count replaces the XML entry in the map.
		File rulesFile = new File(this.rulesXMLPath);
		if (rulesFile != null && rulesFile.exists()) {
			Document doc = null;
			try {
				String schemaPath = WFRConfig.schemasDir() + File.separatorChar + "functions.xsd";
				// The file is checked against functions.xsd; a parse error is rethrown as an
				// invalid-XML WFRException.
				doc = Functions.parseXML(this.rulesXMLPath, schemaPath, true);
			} catch (JDOMParseException e) {
				throw new WFRException(e, ExceptionMessage.ERROR_INVALID_XML);
			}

			@SuppressWarnings("unchecked")
			List<Element> categories = XPath.newInstance("FLOW/CATEGORIES/CATEGORY").selectNodes(doc.getRootElement());

			// Categories are flattened into this map by ID, nested ones included, so methods can
			// look them up without walking the tree.
			final Map<Long, FlowMethodCategory> categoriesMap = new HashMap<Long, FlowMethodCategory>();
			if (categories != null && !categories.isEmpty()) {
				for (Element cat : categories) {
					this.putXMLFlowCategory(cat, null, categoriesMap);
				}
			}

			@SuppressWarnings("unchecked")
			List<Element> methods = XPath.newInstance("FLOW/METHODS/METHOD").selectNodes(doc.getRootElement());
			for (Element elMeth : methods) {
				FlowMethod method = new FlowMethod();
				// Each METHOD needs CODE and ID values that parse as longs, plus PARAMS and LABELS
				// children, or parsing stops with an exception.
				method.setCode(Long.parseLong(elMeth.getChildTextTrim("CODE")));
				method.setCallName(elMeth.getChildTextTrim("CALL-NAME"));
				method.setVariantReturn(elMeth.getChildTextTrim("RETURN"));
				// The category is looked up with the method element's own ID attribute; when no
				// category has that ID the method gets a null category.
				method.setCategory(categoriesMap.get(Long.parseLong(elMeth.getAttributeValue("ID"))));

				@SuppressWarnings("unchecked")
				List<Element> params = elMeth.getChild("PARAMS").getChildren();
				if (params != null && !params.isEmpty()) {
					// Parameters are sorted by their numeric ORDER attribute, so ORDER 2 comes
					// before ORDER 10; a repeated ORDER keeps only the last parameter read.
					final TreeMap<Integer, String> parameters = new TreeMap<Integer, String>();
					for (Element elParam : params) {
						parameters.put(Integer.valueOf(elParam.getAttributeValue("ORDER")), elParam.getValue());
					}
					method.setParams(Arrays.asList(parameters.values().toArray(new String[parameters.size()])));
				}

				Element labels = elMeth.getChild("LABELS");
				method.setName(labels.getChildTextTrim("NAME"));
				method.setDescription(labels.getChildTextTrim("DESCRIPTION"));
				method.setSummary(labels.getChildTextTrim("SUMMARY"));

				// A JAVA source goes through handleSource, which may turn it into a .NET wrapper,
				// while a JAVASCRIPT source is stored as written.
				Element elMethSource = (Element) XPath.newInstance("SOURCES/SOURCE[@LANGUAGE = 'JAVA']").selectSingleNode(elMeth);
				if (elMethSource != null) {
					this.handleSource(method, elMethSource.getValue());
				}

				Element elMethSourceJS = (Element) XPath.newInstance("SOURCES/SOURCE[@LANGUAGE = 'JAVASCRIPT']").selectSingleNode(elMeth);
				if (elMethSourceJS != null) {
					method.setJavascriptSource(elMethSourceJS.getValue());
				}

				int paramsSize = 0;
				if (method.getParams() != null && !method.getParams().isEmpty()) {
					paramsSize = method.getParams().size();
				}

				this.methods.put(method.getCallName() + paramsSize, method);
			}
		}

		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append("   RF.FUN_COD, ");
			sql.append("   RF.FUN_NOME, ");
			sql.append("   RF.FUN_DESCRICAO, ");
			sql.append("   RF.FUN_NOME_REAL, ");
			sql.append("   RF.FUN_PARAMS, ");
			sql.append("   RF.FUN_RETORNO, ");
			sql.append("   RF.FUN_RESUMO, ");
			sql.append("   RF.FUN_CONTEUDO_SERVIDOR, ");
			sql.append("   RF.FUN_CONTEUDO_CLIENTE, ");
			sql.append("   RFT.FTP_COD, ");
			sql.append("   RFT.FTP_NOME ");
			sql.append(" FROM FR_REGRAS_FUNCOES RF ");
			sql.append(" INNER JOIN FR_REGRAS_FUNCOES_TIPOS RFT ");
			sql.append("   ON (RFT.FTP_COD = RF.FUN_TIPO) ");

			rs = con.getResultSet(sql.toString());

			// Tracks call names already read so that only the first row for a real name is used;
			// the name is recorded before the empty-source check, so a later row with that name is
			// ignored even when the first one had no code.
			final List<String> methodNames = new ArrayList<String>();

			while (rs.next()) {
				String realName = rs.getString("FUN_NOME_REAL");
				if (realName == null) {
					continue;
				}

				realName = realName.trim();

				if (realName.length() == 0) {
					continue;
				}

				if (methodNames.contains(realName)) {
					continue;
				}
				methodNames.add(realName);

				FlowMethod method = new FlowMethod();
				method.setCode(+rs.getLong("FUN_COD"));
				method.setName(rs.getString("FUN_NOME"));
				method.setDescription(rs.getString("FUN_DESCRICAO"));
				method.setCallName(realName);
				method.setVariantReturn(rs.getString("FUN_RETORNO"));
				method.setSummary(rs.getString("FUN_RESUMO"));

				String source = "";
				int columnIndex = rs.findColumn("FUN_CONTEUDO_SERVIDOR");
				// Binary column types are read as bytes and gunzipped when compressed, otherwise
				// decoded with Settings.CHARSET; a null binary value leaves the source empty,
				// while text types are read directly.
				switch (rs.getMetaData().getColumnType(columnIndex)) {
				case Types.BLOB: // 2004
				case Types.BINARY: // -2
				case Types.VARBINARY: // -3
				case Types.LONGVARBINARY: //-4
					final byte[] bytes = rs.getBytes(columnIndex);
					if (Functions.isGZipCompressed(bytes)) {
						source = Functions.uncompressing(bytes);
					} else {
						if (bytes != null) {
							source = new String(bytes, Settings.CHARSET);
						}
					}
					break;
				default:
					source = rs.getString(columnIndex);
					break;
				}

				this.handleSource(method, source);

				// The client-side column is read the same way and stored as the JavaScript source
				// without further handling.
				source = "";
				columnIndex = rs.findColumn("FUN_CONTEUDO_CLIENTE");
				switch (rs.getMetaData().getColumnType(columnIndex)) {
				case Types.BLOB: // 2004
				case Types.BINARY: // -2
				case Types.VARBINARY: // -3
				case Types.LONGVARBINARY: //-4
					final byte[] bytes = rs.getBytes(columnIndex);
					if (Functions.isGZipCompressed(bytes)) {
						source = Functions.uncompressing(bytes);
					} else {
						if (bytes != null) {
							source = new String(bytes, Settings.CHARSET);
						}
					}
					break;
				default:
					source = rs.getString(columnIndex);
					break;
				}

				method.setJavascriptSource(source);

				// Rows that yield neither Java nor JavaScript code are skipped, for example a C#
				// source on a non-.NET platform with no client code.
				if ((method.getJavaSource() == null || method.getJavaSource().trim().length() == 0) && (method.getJavascriptSource() == null || method.getJavascriptSource().trim().length() == 0)) {
					continue;
				}

				final FlowMethodCategory category = new FlowMethodCategory();
				category.setCode(rs.getLong("FTP_COD"));
				category.setDescription(rs.getString("FTP_NOME"));
				method.setCategory(category);

				final String paramsStr = rs.getString("FUN_PARAMS");
				if (paramsStr != null && paramsStr.trim().length() > 0) {
					// Parameters are a semicolon-separated list, so "a;b" gives two parameters and
					// the key "name2"; trailing empty items from "a;b;" are dropped by split.
					method.setParams(Arrays.asList(paramsStr.trim().split(";")));
				}

				int paramsSize = 0;
				if (method.getParams() != null && !method.getParams().isEmpty()) {
					paramsSize = method.getParams().size();
				}

				this.methods.put(method.getCallName() + paramsSize, method);
			}

		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Empties the shared map, so later generation sees no functions until setWebrunFunctions runs
	 * again.
	 */
	public void removeFromSession() {
		this.methods.clear();
	}

	public String compileJavaFunctions() throws Exception {
		return this.compileJavaFunctions(true);
	}

	/**
	 * Returns the generated file path in every case; the compile flag only controls whether the
	 * compiler is invoked after the file is written.
	 */
	public String compileJavaFunctions(final boolean compile) throws Exception {
		if (!this.sys.isReloadable()) {
			return this.fileToGenerate;
		}

		File backupFile = null;

		// The current file is copied to a .tmp backup before it may be overwritten, so a failed
		// compile can put the last version back.
		if (new File(this.fileToGenerate).exists()) {
			backupFile = new File(this.fileToGenerate + ".tmp");
			Functions.copyFileTo(new File(this.fileToGenerate), backupFile);
		}

		this.checkCompatibilityVersions();

		final int hash = FlowMethodsManager.extractJavaHash(this.methods);

		// Compares the hash of all current Java sources with the one stored in the file header; if
		// they match and the class file exists, nothing is written or compiled, and if they match
		// but the class is missing, the existing file is compiled again.
		boolean ruleHasChanged = hash != this.getHashInFileComment();
		boolean classExists = WebrunClassLoader.classFileExists(this.filePackage + "." + FlowMethodsManager.wfrRuleName);

		if (ruleHasChanged) {
			this.beforeMethodsCreation();

			Functions.saveBytesToFile(this.getJavaSource(this.methods, hash).getBytes(Settings.CHARSET), this.fileToGenerate);

			this.afterMethodsCreation(hash);
		} else if (classExists) {
			return this.fileToGenerate;
		}

		if (compile) {
			// compile the file
			try {
				Functions.compileFile(this.fileToGenerate, FlowMethodsManager.wfrRuleName);
			} catch (Exception e) {
				// On compile failure the previous file is restored and its backup deleted before
				// the exception is passed on.
				if (backupFile != null) {
					Functions.copyFileTo(backupFile, new File(this.fileToGenerate));
					backupFile.delete();
				}
				throw e;
			}
		}

		return this.fileToGenerate;
	}

	/**
	 * Throws when the API version is below Settings.MIN_SDK, or when the version number pulled
	 * from the SDK label is lower than the Webrun version stored Base64-encoded in the system
	 * properties; an empty stored value counts as 0.0.0.0.
	 */
	protected final void checkCompatibilityVersions() throws WFRException {
		if (!"1.2.0.88 .NET".equalsIgnoreCase("@VERSION@")) {
			String webrunVersion = sys.getProperty(ComponentProperty.CURRENT_WEBRUN_VERSION).equals("") ? "0.0.0.0" : Base64Decoder.decode(sys.getProperty(ComponentProperty.CURRENT_WEBRUN_VERSION));
			String sdkVersion = "1.2.0.88 .NET";
			String apiVersion = sys.getProperty(ComponentProperty.CURRENT_API_VERSION);
			String newSdkVersion = "";
			String newWebrunVersion = "";

			Pattern pat = Pattern.compile("\\d+(\\.\\d+)+");
			Matcher m = pat.matcher(sdkVersion);
			while (m.find()) {
				newSdkVersion += m.group();
			}

			Matcher m1 = pat.matcher(webrunVersion);
			while ((m1.find())) {
				newWebrunVersion += m1.group();
			}

			if(compareVersions(apiVersion, Settings.MIN_SDK) < 0) {
				WFRException e = new WFRException(ExceptionMessage.ERROR_MIN_API_VERSION, "Webrun Studio - " + sdkVersion , Settings.MIN_SDK, apiVersion);
				logger.error(e);
				throw e;
			}
			
			if (compareVersions(newSdkVersion, newWebrunVersion) < 0) {
				WFRException e = new WFRException(ExceptionMessage.ERROR_MIN_WEBRUN_VERSION, apiVersion, "Webrun " + webrunVersion);
				logger.error(e);
				throw e;
			}
		}
	}

	/**
	 * Compares dot-separated numbers part by part, treating missing parts as zero: "1.2.10"
	 * against "1.2.9" returns 1 at the third part, and "1.2" against "1.2.0" returns 0. A part
	 * that is not a number makes Integer.parseInt throw.
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
			int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	protected int getHashInFileComment() {
		return Functions.getHashInFileComment(this.fileToGenerate);
	}

	/*
	 * Common Methods
	 */

	protected void beforeMethodsCreation() throws Exception {

	}

	protected void afterMethodsCreation(int hash) throws Exception {

	}

	/**
	 * Joins every Java source in map order and hashes the result; a null source adds the text
	 * "null", so adding, removing or reordering functions changes the hash.
	 */
	protected static int extractJavaHash(final Map<String, FlowMethod> functions) {
		final StringBuilder builder = new StringBuilder();
		if (functions != null && !functions.isEmpty()) {
			for (FlowMethod meth : functions.values()) {
				builder.append(meth.getJavaSource());
			}
		}
		return Math.abs(builder.toString().hashCode());
	}

	/**
	 * Sets the file name that getRulesFunctionsName returns, so it must run before that method;
	 * reloadable systems rewrite the file only when the hash of the JavaScript sources differs
	 * from the one in the current file header.
	 */
	public void compileJavascriptFunctions() throws Exception {
		rulesJSFunctionsName = FlowMethodsManager.JS_FILE_DIR + "/system_" + sys.getCode().toLowerCase() + "/webrunFunctions.js";

		// get the current hash from the file
		int hashJS = Functions.getHashInFileComment(WFRConfig.dir() + File.separator + rulesJSFunctionsName);

		// if load from database
		if (this.sys.isReloadable()) {
			// set the hash
			this.rulesJSFunctionsHash = FlowMethodsManager.extractJavascriptHash(this.methods);

			if (this.rulesJSFunctionsHash == hashJS) {
				return;
			}

			final String content = this.getJavascriptSource(this.methods, this.rulesJSFunctionsHash);

			// save file
			this.saveFile(content, rulesJSFunctionsName);
		} else {
			// Non-reloadable systems keep the existing file and reuse its header hash as the cache
			// key.
			this.rulesJSFunctionsHash = hashJS;
		}
	}

	/**
	 * The hash is appended as a query string so that a changed file gets a new URL; a hash of zero
	 * or less returns the bare path.
	 */
	public String getRulesFunctionsName() {
		if (this.rulesJSFunctionsHash > 0) {
			return this.rulesJSFunctionsName + "?hash=" + this.rulesJSFunctionsHash;
		}
		return this.rulesJSFunctionsName;
	}

	private static int extractJavascriptHash(final Map<String, FlowMethod> functions) {
		final StringBuilder builder = new StringBuilder();
		if (functions != null && !functions.isEmpty()) {
			for (FlowMethod meth : functions.values()) {
				builder.append(meth.getJavascriptSource());
			}
		}
		return Math.abs(builder.toString().hashCode());
	}

	/**
	 * Creates the system's jsRule folder when needed, then writes the content under the web root
	 * at the given relative path.
	 */
	private void saveFile(final String content, final String path) throws IOException {
		// create jsRule
		File dir = new File(WFRConfig.dir() + File.separator + FlowMethodsManager.JS_FILE_DIR + File.separator + "system_" + sys.getCode().toLowerCase());
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// ok. generate the file
		Functions.saveBytesToFile(content.getBytes(Settings.CHARSET), WFRConfig.dir() + File.separator + path);
	}

	/*
	 * Java File methods
	 */

	private String getJavaSource(Map<String, FlowMethod> methods, int hash) {

		// Builds one abstract class extending WFRRule that holds every non-empty Java source as a
		// member, in map key order.
		final StringBuilder builder = new StringBuilder();

		builder.append("/*").append("\n");
		// The header carries the same hash that compileJavaFunctions compares against
		// getHashInFileComment on its next run.
		builder.append(" * ").append("@@hash=").append(hash).append("\n");
		builder.append(" */").append("\n");

		builder.append("package ").append(this.filePackage).append(";\n\n");

		builder.append("import static wfr.rules.WFRRuleType.*;\n");
		builder.append("import java.io.*;\n");
		builder.append("import java.sql.PreparedStatement;\n");
		builder.append("import java.sql.ResultSet;\n");
		builder.append("import java.sql.Savepoint;\n");
		builder.append("import java.sql.Statement;\n");
		builder.append("import java.sql.Timestamp;\n");
		builder.append("import java.sql.Types;\n");
		builder.append("import java.text.*;\n");
		builder.append("import java.util.*;\n");
		builder.append("import wfr.com.*;\n");
		builder.append("import wfr.database.*;\n");
		builder.append("import wfr.exceptions.*;\n");
		builder.append("import wfr.sys.*;\n");
		builder.append("import wfr.util.*;\n");
		builder.append("import wfr.rules.*;\n");
		builder.append("import com.oreilly.servlet.*;\n");
		builder.append("import org.jdom.*;\n");
		builder.append("import org.jdom.xpath.*;\n");
		builder.append("import org.jdom.output.*;\n");
		builder.append("import org.jdom.input.*;\n\n");

		builder.append("public abstract class ").append(FlowMethodsManager.wfrRuleName).append(" extends WFRRule {\n\n");

		builder.append("  public ").append(FlowMethodsManager.wfrRuleName).append("(WFRRuleManager manager, DBConnection data, WFRRuleClient client, WFRFormData fields) {\n");
		builder.append("    super(manager, data, client, fields);\n");
		builder.append("  }\n\n");

		builder.append("  public ").append(FlowMethodsManager.wfrRuleName).append("() {\n");
		builder.append("    super();\n");
		builder.append("  }\n\n");

		builder.append("  private static Logger logger = Logger.getLogger(").append(FlowMethodsManager.wfrRuleName).append(".class);\n\n");

		builder.append("  public String getAPIVersion() throws Exception {\n");
		// The API version is copied from the system properties into the generated code when it is
		// written, not read at run time.
		builder.append("    return \"").append(sys.getProperty(ComponentProperty.CURRENT_API_VERSION)).append("\";\n");
		builder.append("  }\n\n");

		builder.append("  public abstract Variant run(Variant... INPUT) throws Exception;\n");

		// Each function's description is written as a Javadoc block directly above its trimmed
		// source; functions without Java code are left out.
		for (FlowMethod meth : methods.values()) {
			String source = meth.getJavaSource();
			String methodComment = meth.getDescription();

			if (source == null || source.trim().length() <= 0) {
				continue;
			}
			builder.append("\n");
			this.insertJavaComment(builder, methodComment);
			builder.append("  ").append(source.trim());
			builder.append("\n");
		}

		builder.append("}");

		return builder.toString();
	}

	/**
	 * Turns a multi-line description into an indented Javadoc block, ending every line but the
	 * last with a break tag: "a\r\nb" becomes " * a<br/>" and " * b"; null or blank descriptions
	 * add nothing.
	 */
	protected void insertJavaComment(StringBuilder builder, String methodComment) {
		if (methodComment == null || methodComment.trim().length() == 0) {
			return;
		}

		int i = 1;

		final String comments[] = methodComment.trim().replaceAll("\r", "").split("\n");
		builder.append("  ").append("/**");
		builder.append("\n");
		for (String c : comments) {
			builder.append("  ").append(" * ").append(c);
			if (i++ < comments.length) {
				builder.append("<br/>");
			}
			builder.append("\n");
		}
		builder.append("  ").append(" */");
		builder.append("\n");
	}

	/*
	 * Javascript methods
	 */

	public String getJavascriptSource(final Map<String, FlowMethod> methods, final int hash) {
		// Same layout as the Java file without the package, imports or class wrapper: a hash
		// header followed by each non-empty JavaScript source with its description comment.
		final StringBuilder builder = new StringBuilder();

		builder.append("/*").append("\n");
		builder.append(" * ").append("@@hash=").append(hash).append("\n");
		builder.append(" */").append("\n");

		for (FlowMethod meth : methods.values()) {
			String source = meth.getJavascriptSource();
			String methodComment = meth.getDescription();

			if (source == null || source.trim().length() <= 0) {
				continue;
			}
			builder.append("\n");
			this.insertJavascriptComment(builder, methodComment);
			builder.append(source.trim());
			builder.append("\n");
		}

		return builder.toString();
	}

	/**
	 * Same as insertJavaComment but without the two-space indent, since JavaScript functions sit
	 * at top level.
	 */
	private void insertJavascriptComment(StringBuilder builder, String methodComment) {
		if (methodComment == null || methodComment.trim().length() == 0) {
			return;
		}

		int i = 1;

		final String comments[] = methodComment.trim().replaceAll("\r", "").split("\n");
		builder.append("/**");
		builder.append("\n");
		for (String c : comments) {
			builder.append(" * ").append(c);
			if (i++ < comments.length) {
				builder.append("<br/>");
			}
			builder.append("\n");
		}
		builder.append(" */");
		builder.append("\n");
	}

	/**
	 * XML Flow Methods
	 */

	private void putXMLFlowCategory(final Element el, final FlowMethodCategory parent, final Map<Long, FlowMethodCategory> categories) {
		// Adds this category and then its nested CATEGORY children recursively, each linked to its
		// parent; a repeated ID replaces the earlier entry in the map.
		Long categoryId = Long.parseLong(el.getAttributeValue("ID"));
		FlowMethodCategory category = new FlowMethodCategory();

		category.setCode(categoryId);
		category.setDescription(el.getChildTextTrim("DESCRIPTION"));
		category.setParent(parent);

		categories.put(categoryId, category);

		Element categoriesElement = el.getChild("CATEGORIES");
		if (categoriesElement != null) {
			@SuppressWarnings("unchecked")
			List<Element> categoriesList = categoriesElement.getChildren("CATEGORY");
			if (categoriesList != null && !categoriesList.isEmpty()) {
				for (Element subEl : categoriesList) {
					this.putXMLFlowCategory(subEl, category, categories);
				}
			}
		}
	}

	/**
	 * Source Methods
	 */

	private void handleSource(FlowMethod method, String content) throws Exception {
		// Blank content leaves the method's Java source unset.
		if (content == null || content.trim().length() == 0) {
			return;
		}

		// C# sources are used only on a .NET platform; elsewhere the method gets no Java source at
		// all.
		if (Functions.isDotNetSource(content)) {
			if (Functions.isDotNetPlatform()) {
				method.setDotNetFunction(true);

				// deleta a informacao no inicio
				content = content.replaceFirst("(?i)\\s*@LANG=\"C#\"", "").trim();
				// The Java side gets a reflective wrapper, while the C# text itself is rewritten
				// below as the .NET source.
				method.setJavaSource(FlowMethodsManager.createJavaWrapperFunction(content));

				// Only the first parenthesised list is changed, so "Variant Foo(Variant a)"
				// becomes "Variant Foo(HttpServletRequest request, HttpServletResponse response,
				// Variant a)" and "Foo()" becomes "Foo(HttpServletRequest request,
				// HttpServletResponse response)".
				Pattern p = Pattern.compile("\\(([^\\)]*)\\)");
				Matcher m = p.matcher(content);

				StringBuffer buffer = new StringBuffer();
				if (m.find()) {
					String rep = "(HttpServletRequest request, HttpServletResponse response";
					String parameterList = m.group(1);

					if (parameterList.trim().length() > 0) {
						rep += ", $1";
					}

					rep += ")";

					m.appendReplacement(buffer, rep);
				}
				m.appendTail(buffer);

				method.setDotNetSource(buffer.toString());
			}
		} else {
			method.setJavaSource(content);
		}
	}

	/**
	 * Builds a Java method with the same name and parameters as the first signature found in the
	 * content, whose body looks up the .NET method and invokes it with request and response in
	 * front of the arguments.
	 */
	public static String createJavaWrapperFunction(String content) throws Exception {
		// Group 1 captures the method name and group 2 the text between the parentheses; content
		// with no match throws a compile-fail WFRException.
		Pattern p = Pattern.compile("(?:public|protected|private|static|\\s)+[\\w\\<\\>\\[\\]]+\\s+(\\w+)*\\(([^\\)]*)\\)*");
		Matcher m = p.matcher(content);

		String method = null;
		ArrayList<String> paramList = new ArrayList<String>();

		if (m.find()) {
			method = m.group(1);
			String params = m.group(2);

			if (params.trim().length() > 0) {
				// Parameters are split on commas and trimmed, so "Variant a, Variant b" gives two
				// declarations.
				String[] paramsArr = params.split(",");
				for (String param : paramsArr) {
					paramList.add(param.trim());
				}
			}
		} else {
			throw new WFRException(ExceptionMessage.ERROR_COMPILE_FAIL);
		}

		StringBuilder sb = new StringBuilder();

		sb.append("protected final Variant ").append(method).append("(");
		boolean first = true;

		for (String param : paramList) {
			if (first) {
				first = false;
			} else {
				sb.append(", ");
			}
			sb.append(param);
		}

		sb.append(") throws Exception");
		sb.append(" {\n");

		// The generated body throws a WFRRuleException when getDotNetMethod finds no method with
		// this name.
		sb.append("\t").append("java.lang.reflect.Method method = getDotNetMethod(\"").append(method).append("\");\n");
		sb.append("\t").append("if(method == null) {\n");
		sb.append("\t\t").append("throw new WFRRuleException(ExceptionMessage.ERROR_DOTNET_METHOD_NOT_FOUND, this.ruleName, \"").append(method).append("\");\n");
		sb.append("\t").append("}\n");
		sb.append("\t").append("return (Variant) method.invoke(WFRRule.DOTNET_WRAPPER_CLASS, request, response");

		for (String param : paramList) {
			// Strips the leading Variant type so that only argument names are passed: "Variant a"
			// becomes "a".
			sb.append(", ").append(param.replaceFirst("\\s*Variant\\s+", ""));
		}

		sb.append(");\n");
		sb.append("}");

		return sb.toString();
	}

}
