/*
 * Loads translations into a three-level map keyed by source language, then target language, then
 * source text, and answers translate lookups from it. The constructor first fixes the base
 * language and checks that the three translation tables exist. It then calls create(), which
 * merges, in order, the static XML dictionary, the custom XML dictionary shared by all systems,
 * and then either database rows (reloadable systems) or the per-system translations.xml.
 * generateTranslationsFile rebuilds that per-system XML from the database, then writes a
 * JavaScript file from the base-language entries already in memory. A later load overwrites an
 * earlier entry with the same source, target and text.
 */
package wfr.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.jdom.Document;
import org.jdom.Element;
import org.owasp.encoder.Encode;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;

/**
 * Class that enables system globalization (internationalization):<br>
 * 1. Loads translations from DB and disk;<br>
 * 2. Generate "translations.xml" containing system's translations from DB.
 * 
 */
public class ApplicationResources implements Serializable {

	private static final long serialVersionUID = -7363217491942147645L;

	private static Logger logger = Logger.getLogger(ApplicationResources.class);

	/**
	 * Lists every language except the one bound to the parameter, which create() passes as the
	 * base language; each row is handed to createFromDB.
	 */
	private static final String LANGUAGES_QUERY = "SELECT IDI_CODIGO, IDI_NOME, IDI_SIGLA FROM FR_IDIOMA WHERE IDI_SIGLA <> ?";

	/**
	 * Pairs each source text with its translation for one language code; createFromDB binds
	 * IDI_CODIGO and strips carriage returns from both columns.
	 */
	private static final String TRANSLATIONS_QUERY = "SELECT FRT.TRA_TEXTO, FTI.TRI_TEXTO " +
															   "FROM FR_TRADUCAO FRT, FR_TRADUCAO_IDIOMA FTI " +
															  "WHERE FTI.TRA_CODIGO = FRT.TRA_CODIGO " +
															    "AND FTI.IDI_CODIGO = ? ";

	/**
	 * Set once by defineBaseLanguage; database translations are keyed under it as source, and
	 * translate falls back to it when no source language is given.
	 */
	private String BASE_LANGUAGE;

	private String translationsFilePath;

	private WFRSystem system;

	private DBConnection connection;

	/**
	 * The value is the translated text. Only the outer map is synchronized; the nested maps are
	 * plain HashMaps filled during construction.
	 */
	private Map<String, Map<String, Map<String, String>>> translationsLanguage = Collections.synchronizedMap(new HashMap<String, Map<String, Map<String, String>>>());

	/**
	 * True only when FR_IDIOMA, FR_TRADUCAO and FR_TRADUCAO_IDIOMA all exist; when false, create()
	 * runs no query and generateTranslationsFile returns at once.
	 */
	private boolean isDBTranslationActivated = true;

	/**
	 * Filled only for reloadable systems with the tables: distinct tags of non-base languages that
	 * have at least one translation row.
	 */
	private List<String> translatedLangList = new ArrayList<String>();

	/**
	 * Constructs a class that loads all translations from DB and disk.
	 * 
	 * @param system WFR System
	 * @param connection WFR Database connection
	 * @throws Exception
	 */
	public ApplicationResources(WFRSystem system, DBConnection connection) throws Exception {
		this.system = system;
		this.connection = connection;
		// Must run before create(), whose queries exclude the base language and key database
		// entries under it.
		this.defineBaseLanguage();
		this.isDBTranslationActivated = Functions.tableExists("FR_IDIOMA", connection) 
								     && Functions.tableExists("FR_TRADUCAO", connection) 
								     && Functions.tableExists("FR_TRADUCAO_IDIOMA", connection);
		this.create();
	}

	private void defineBaseLanguage() {
		// A blank property falls back to the default locale's string form.
		BASE_LANGUAGE = system.getProperty(ComponentProperty.IDIOMA_BASE);
		if (BASE_LANGUAGE.trim().length() == 0)
			BASE_LANGUAGE = Resources.DEFAULT_LOCALE.toString();
	}

	private void create() throws Exception {
		// Common folder under the class folder; the custom dictionary and each per-system
		// translations.xml sit beneath it.
		String SYSTEM_DATA_PATH = Functions.classFolder() + "/wfr/com/systems/";
		translationsFilePath = SYSTEM_DATA_PATH + "system_" + system.getCode().toLowerCase() + "/translations.xml";

		// Static translations
		Document staticTranslationsDoc = Functions.parseXML(Functions.classFolder() + "/i18n/static_translations.xml", null, false);
		// Each DICTIONARY's LANG becomes the outer source key, and each TRANSLATE child is
		// expanded by createFromXML; a null document skips this step.
		if (staticTranslationsDoc != null) {
			Element staticDictionaries = staticTranslationsDoc.getRootElement();
			for (Element dictionary : (List<Element>) staticDictionaries.getChildren("DICTIONARY")) {
				if (dictionary != null) {
					String lang = dictionary.getAttributeValue("LANG");
					// createFromXML dereferences this bucket without checking, so it must exist
					// first.
					if (!translationsLanguage.containsKey(lang))
						translationsLanguage.put(lang, new HashMap<String, Map<String, String>>());
					List<Element> translates = dictionary.getChildren("TRANSLATE");
					if (translates != null && translates.size() > 0)
						for (Element translate : translates)
							createFromXML(lang, translate);

				}
			}
		}

		// Custom Translations
		try {
			// Loaded after the static dictionary, so its entries replace static ones with the same
			// languages and text; a missing file is ignored without logging.
			staticTranslationsDoc = Functions.parseXML(SYSTEM_DATA_PATH + "translations.xml", null, false);
			if (staticTranslationsDoc != null) {
				Element staticDictionaries = staticTranslationsDoc.getRootElement();
				for (Element dictionary : (List<Element>) staticDictionaries.getChildren("DICTIONARY")) {
					if (dictionary != null) {
						String lang = dictionary.getAttributeValue("LANG");
						if (!translationsLanguage.containsKey(lang))
							translationsLanguage.put(lang, new HashMap<String, Map<String, String>>());
						List<Element> translates = dictionary.getChildren("TRANSLATE");
						if (translates != null && translates.size() > 0)
							for (Element translate : translates)
								createFromXML(lang, translate);

					}
				}
			}
		} catch (FileNotFoundException e) {
			;
		}

		// Reloadable systems read live database rows; the others read the per-system
		// translations.xml that generateTranslationsFile produces.
		if (system.isReloadable()) {
			if (isDBTranslationActivated) {
				ResultSet rs = null;
				try {
					StringBuilder sql = new StringBuilder();
					sql.append("SELECT FRI.IDI_SIGLA FROM FR_TRADUCAO_IDIOMA FTI, FR_IDIOMA FRI ");
					sql.append("WHERE FTI.IDI_CODIGO = FRI.IDI_CODIGO AND FRI.IDI_SIGLA <> ? ");
					sql.append("GROUP BY FRI.IDI_SIGLA ");
					rs = connection.getResultSetParameterized(sql.toString(), BASE_LANGUAGE);
					while (rs.next())
						translatedLangList.add(rs.getString("IDI_SIGLA"));
				} finally {
					DBConnection.close(rs);
				}
				
				rs = null;
				try {
					// Database entries always use the base language as source, so its bucket must
					// exist before the loop below adds target maps to it.
					if (!translationsLanguage.containsKey(BASE_LANGUAGE))
						translationsLanguage.put(BASE_LANGUAGE, new HashMap<String, Map<String, String>>());
					rs = connection.getResultSetParameterized(LANGUAGES_QUERY, BASE_LANGUAGE);
					while (rs.next()) {
						Long code = rs.getLong("IDI_CODIGO");
						String name = rs.getString("IDI_NOME");
						String lang = rs.getString("IDI_SIGLA");
						ApplicationResourcesLanguage language = new ApplicationResourcesLanguage(code, name, lang);
						// The target map is created even for a language with no rows, so translate
						// then finds an empty map and returns the input text.
						if (!translationsLanguage.get(BASE_LANGUAGE).containsKey(lang))
							translationsLanguage.get(BASE_LANGUAGE).put(lang, new HashMap<String, String>());
						createFromDB(language);
					}
				} finally {
					DBConnection.close(rs);
				}
			}
		} else {
			try {
				// A missing per-system file is only logged; the static and custom dictionaries
				// stay loaded.
				staticTranslationsDoc = Functions.parseXML(translationsFilePath, null, false);
				if (staticTranslationsDoc != null) {
					Element staticDictionaries = staticTranslationsDoc.getRootElement();
					for (Element dictionary : (List<Element>) staticDictionaries.getChildren("DICTIONARY")) {
						if (dictionary != null) {
							String lang = dictionary.getAttributeValue("LANG");
							if (!translationsLanguage.containsKey(lang))
								translationsLanguage.put(lang, new HashMap<String, Map<String, String>>());
							List<Element> translates = dictionary.getChildren("TRANSLATE");
							if (translates != null && translates.size() > 0)
								for (Element translate : translates)
									createFromXML(lang, translate);
		
						}
					}
				}
			} catch (FileNotFoundException e) {
				logger.info("SYSTEM", system.getCode(), "Translations file not found.", e);
			}
		}
	}

	/**
	 * Row holder for one language: code is bound as IDI_CODIGO in queries and lang is the tag used
	 * as a map key.
	 */
	private class ApplicationResourcesLanguage {

		Long code;
		String name;
		String lang;

		ApplicationResourcesLanguage(Long code, String name, String lang) {
			this.code = code;
			this.name = name;
			this.lang = lang;
		}

		/**
		 * Used where a query selects only the code and tag; name stays null.
		 */
		ApplicationResourcesLanguage(Long code, String lang) {
			this(code, null, lang);
		}

	}

	@SuppressWarnings("unchecked")
	private void createFromXML(String baseLang, Element translate) throws Exception {
		if (translate != null) {
			String baseText = translate.getAttributeValue("TEXT").replace("\r", "");
			List<Element> translations = translate.getChildren("TRANSLATION");
			if (translations != null && translations.size() > 0) {
				for (Element repository : translations) {
					String lang = repository.getAttributeValue("LANG");
					String translatedText = repository.getValue().replace("\r", "");
					if (!translationsLanguage.get(baseLang).containsKey(lang))
						translationsLanguage.get(baseLang).put(lang, new HashMap<String, String>());
					translationsLanguage.get(baseLang).get(lang).put(baseText, translatedText);
				}
			}
		}
	}

	private void createFromDB(ApplicationResourcesLanguage language) throws Exception {
		// Relies on create() having already put a map for language.lang under the base language;
		// rows overwrite any XML entry with the same text.
		Map<String, String> translations = translationsLanguage.get(BASE_LANGUAGE).get(language.lang);
		ResultSet rs = null;
		try {
			rs = connection.getResultSetParameterized(TRANSLATIONS_QUERY, language.code);
			while (rs.next())
				translations.put(rs.getString("TRA_TEXTO").replace("\r", ""), rs.getString("TRI_TEXTO").replace("\r", ""));
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Builds two spaces per level; for example, ident(3) returns six spaces, and a zero or
	 * negative count returns an empty string.
	 */
	private String ident(int count) {
		int qnt = count * 2;
		String ident = "";
		while (qnt-- > 0)
			ident = ident + " ";
		return ident;
	}

	/**
	 * Creates XML DOM for system translations.<br>
	 * 
	 * @see #generateTranslationsFile(String, DBConnection)
	 */
	public void generateTranslationsFile() throws Exception {
		// The XML step is a no-op for non-reloadable systems or when the tables are missing, but
		// the JavaScript file is still written, from memory rather than from the new XML.
		generateTranslationsFile(null, null);
		generateTranslationsBaseJsFile();
	}

	private void generateTranslationsBaseJsFile() {
		String fileContent = "";
		// Only the base-language source bucket is emitted, as one array per non-empty target map;
		// for example, a target en with two texts yields "var resources_en = new Array();"
		// followed by two assignment lines.
		for (Entry<String, Map<String, Map<String, String>>> entry1 : translationsLanguage.entrySet()) {
			if (entry1.getKey().equals(getBaseLanguage())) { 			
				for (Entry<String, Map<String, String>> entry2 : entry1.getValue().entrySet()) {
					if (!entry2.getValue().isEmpty()) {
						fileContent += 	"var resources_" + entry2.getKey() + " = new Array();\n";
						for (Entry<String, String> entry3 : entry2.getValue().entrySet()) {
							// Key and value are escaped for a JavaScript string literal, so quotes
							// or newlines in a translation stay inside the string.
							fileContent += 	"resources_" + entry2.getKey() + "[\"" + Encode.forJavaScriptSource(entry3.getKey()) + "\"] = \"" 
											+ Encode.forJavaScriptSource(entry3.getValue()) + "\";\n";
						}
					}
				}
			}
		}
		try {
			// The file goes into the i18n folder, named after the base language; an I/O failure is
			// logged rather than thrown.
			Functions.saveBytesToFile(fileContent, 
									  Functions.getAbsoluteFolder("i18n") + File.separatorChar + "translations_" + getBaseLanguage() + ".js");
		} catch (IOException e) {
			logger.error("SYSTEM", system.getCode(), e);
		}
	}

	/**
	 * Creates DOM for system custom translations.<br>
	 * Creates a file containing system translations loaded from database into
	 * folder wfr/com/systems/system_&lt;SYSTEM_X&gt; of the rules source folder and
	 * of the class folder (or of savePath, when given).
	 * 
	 * @param savePath Alternative base folder used instead of the class folder
	 * @param pConnection DBConnection
	 * 
	 * @see Functions#saveBytesToFile(String, String)
	 * @see Functions#stringToXMLString(String)
	 */
	@SuppressWarnings("unchecked")
	public void generateTranslationsFile(String savePath, DBConnection pConnection) throws Exception {
		// Same conditions under which create() reads the database; otherwise there is nothing to
		// export.
		if (!system.isReloadable() || !isDBTranslationActivated)
			return;

		// A supplied connection replaces the stored one for this call and for any later queries.
		if (pConnection != null)
			this.connection = pConnection;

		// Distinct non-base languages with translations; every TRANSLATE element gets one lookup
		// per entry here.
		List<ApplicationResourcesLanguage> langRepository = new ArrayList<ApplicationResourcesLanguage>();
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT FRI.IDI_CODIGO, FRI.IDI_SIGLA FROM FR_TRADUCAO_IDIOMA FTI, FR_IDIOMA FRI ");
			sql.append("WHERE FTI.IDI_CODIGO = FRI.IDI_CODIGO AND FRI.IDI_SIGLA <> ? ");
			sql.append("GROUP BY FRI.IDI_CODIGO, FRI.IDI_SIGLA ");
			rs = connection.getResultSetParameterized(sql.toString(), BASE_LANGUAGE);
			while (rs.next()) {
				long code = rs.getLong("IDI_CODIGO");
				String lang = rs.getString("IDI_SIGLA");
				langRepository.add(new ApplicationResourcesLanguage(code, lang));
			}
		} finally {
			DBConnection.close(rs);
		}

		StringBuffer translationsBuffer = new StringBuffer();
		// Output has one DICTIONARY for the base language, with one TRANSLATE per FR_TRADUCAO row
		// and TRANSLATION children per target, the same shape create() reads back.
		translationsBuffer.append("<?xml version=\"1.0\" encoding=\"").append(Settings.CHARSET)
				.append("\"?>\n\n");
		translationsBuffer.append("<DICTIONARIES>\n");
		translationsBuffer.append(ident(1)).append("<DICTIONARY LANG=\"").append(BASE_LANGUAGE)
				.append("\">\n");

		rs = null;
		try {
			rs = connection.getResultSetParameterized("SELECT TRA_CODIGO, TRA_TEXTO FROM FR_TRADUCAO");
			while (rs.next()) {
				long code = rs.getLong("TRA_CODIGO");
				// Escaped for XML because it is placed inside an attribute value.
				String baseText = Functions.stringToXMLString(rs.getString("TRA_TEXTO"));
				translationsBuffer.append(ident(2)).append("<TRANSLATE TEXT=\"")
						.append(baseText).append("\">\n");
				// One query per text per language, so the query count is texts times languages; a
				// text with no translations yields an empty TRANSLATE.
				for (ApplicationResourcesLanguage language : langRepository) {
					ResultSet rsAux = null;
					try {
						StringBuilder sql = new StringBuilder();
						sql.append("SELECT FTI.TRI_TEXTO FROM FR_TRADUCAO FRT, FR_TRADUCAO_IDIOMA FTI ");
						sql.append("WHERE FTI.TRA_CODIGO = FRT.TRA_CODIGO AND FRT.TRA_CODIGO = ? AND FTI.IDI_CODIGO = ? ");
						rsAux = connection.getResultSetParameterized(sql.toString(), code, language.code);
						while (rsAux.next()) {
							String translateText = Functions.stringToXMLString(rsAux.getString("TRI_TEXTO"));
							translationsBuffer.append(ident(3)).append("<TRANSLATION LANG=\"").append(language.lang)
									.append("\">").append(translateText).append("</TRANSLATION>\n");
						}
					} finally {
						DBConnection.close(rsAux);
					}
				}
				translationsBuffer.append(ident(2)).append("</TRANSLATE>\n");
			}
		} finally {
			DBConnection.close(rs);
		}

		translationsBuffer.append(ident(1)).append("</DICTIONARY>\n");
		translationsBuffer.append("</DICTIONARIES>");

		String sep = File.separator;
		// The buffer is written twice: to the rules source folder and to the class folder, or to
		// the savePath base when it is non-blank. Without savePath, the second copy is the file
		// create() reads through translationsFilePath.
		String filePath = "wfr" + sep + "com" + sep + "systems" + sep + "system_" + system.getCode().toLowerCase() + sep;
		filePath = Functions.rulesSourceFolder() + sep + filePath;

		String classPath = Functions.classFolder() + sep + "wfr" + sep + "com" + sep + "systems" + sep + "system_" + system.getCode().toLowerCase() + sep;
		if (savePath != null && savePath.trim().length() > 0)
			classPath = savePath + sep + "wfr" + sep + "com" + sep + "systems" + sep + "system_" + system.getCode().toLowerCase() + sep;

		Functions.saveBytesToFile(translationsBuffer, filePath + "translations.xml");
		Functions.saveBytesToFile(translationsBuffer, classPath + "translations.xml");
	}

	/**
	 * Returns the equivalent string relative to the 'dstLang' parameter.
	 * 
	 * @param text The base text
	 * @param srcLang The source language (of input text)
	 * @param dstLang The destination language
	 * @return String
	 */
	public String translate(String text, String srcLang, String dstLang) {

		// A null or empty source falls back to the base language.
		if (srcLang == null || srcLang.length() == 0)
			srcLang = getBaseLanguage();

		// Equal source and target return the text without any lookup.
		if (srcLang.equals(dstLang))
			return text;

		String out = text;
		// Any missing level, or a null or empty stored translation, returns the original text; for
		// example, translate("Save", "pt", "en") with no en map under pt returns "Save".
		if (translationsLanguage.containsKey(srcLang) && translationsLanguage.get(srcLang).containsKey(dstLang) && translationsLanguage.get(srcLang).get(dstLang).containsKey(text)) {
			out = translationsLanguage.get(srcLang).get(dstLang).get(text);
			if (out == null || out.length() == 0)
				out = text;
		}

		return out;
	}

	/**
	 * @return The base language
	 */
	public String getBaseLanguage() {
		return BASE_LANGUAGE;
	}

	/**
	 * @return The keyed structure
	 */
	public Map<String, Map<String, Map<String, String>>> getTranslationsLanguage() {
		// Returns the live field itself, so callers see, and can change, the loaded translations.
		return translationsLanguage;
	}

	public List<String> getTranslatedLangList() {
		return translatedLangList;
	}

	public boolean isDBTranslationActivated() {
		return isDBTranslationActivated;
	}

	/**
	 * Set in create(); non-reloadable systems load their translations from this path.
	 */
	public String getTranslationsFilePath() {
		return translationsFilePath;
	}

}
