/*
 * Builds, keeps and renders the desktop shortcut icons of one user in one system, stored as an
 * XStream XML list in a per-user "shortcuts.xml" database file. Construction runs init under a
 * per-user lock; init reuses a list cached in static maps or reads the file, adds or refreshes the
 * built-in administrative shortcuts in a fixed order, and saves. Each built-in creator places a
 * new icon at the current top/left slot and then advances the slot. getHtml turns the list into
 * absolutely positioned div markup, dropping form and report shortcuts whose target is gone. put,
 * remove, set and save change and persist the same list.
 */
package wfr.sys.HTMLInterface;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

import wfr.com.WFRForm;
import wfr.com.WFRReport;
import wfr.com.WFRShortcut;
import wfr.com.WFRShortcutType;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Classe que controla todo o processo de atalhos de acesso
 * 
 */
public class HTMLShortcut implements Serializable {
	
	private static final long serialVersionUID = -2212093241368844083L;
	private static Logger logger = Logger.getLogger(HTMLShortcut.class);
        
	private HTMLInterface htmli;
	private File file;
	/**
	 * Path of the XML file, built in init; save always writes to this name.
	 */
	private String fileName;
	/**
	 * List shared through shortcutMap with every instance that has the same key, so a change made
	 * through one instance is seen by the others.
	 */
	private List<WFRShortcut> shortcutList;
	/**
	 * Pixel offsets of the first icon slot; setNextProperties goes back to initialTop each time it
	 * starts a new column.
	 */
	private final int initialTop = 65;
	private final int initialLeft = 5;
	private int top;
	private int left;
	/**
	 * One-based number of the next layout slot, used by setNextProperties to wrap into columns of
	 * seven.
	 */
	private int position;
	/**
	 * One lock object per key; the constructor creates it, and remove, set, getHtml, save and
	 * toString synchronize on it.
	 */
	protected static final Map<String, Object> semaphores = new HashMap<String, Object>();
	/**
	 * Code of the system plus "@" plus the user name; it keys the locks and all four static
	 * caches.
	 */
	protected String key;
	protected XStream stream;
	/**
	 * Static caches keyed by key. They let later instances skip the file read and the rebuild of
	 * the built-in shortcuts.
	 */
	private static Map<String, File> fileMap = new HashMap<String, File>();
	private static Map<String, XStream> streamMap = new HashMap<String, XStream>();
	private static Map<String, List<WFRShortcut>> shortcutMap = new HashMap<String, List<WFRShortcut>>();
	/**
	 * Locale in which the cached descriptions were built; a different locale forces init to
	 * rebuild so the labels are translated again.
	 */
	private static Map<String, Locale> localeMap = new HashMap<String, Locale>();
	private Resources resources;
	
	/**
	 * The lock object for key is created inside the lock on the whole map, so two threads for the
	 * same user can't put different lock objects; init then runs under that user's lock alone.
	 */
	public HTMLShortcut(HTMLInterface htmli) {
		this.htmli = htmli;
		this.resources = htmli.getResources();
		
		// define uma chave para o semaforo e garante que a mesma seja uma 
		// instancia unica para o par sistema codigo + usuario
		key = htmli.getSystem().getCode() + "@" + htmli.getUser();
		
		// controla o acesso via semaforo
		synchronized (semaphores) {
			if (!semaphores.containsKey(key)) {
				semaphores.put(key, new Object());
			}
			
			synchronized (semaphores.get(key)) {
				init();
			}
		}
	}
	
	/**
	 * Resets the layout slot and either takes the cached stream, file and list, or builds them
	 * from the stored file and caches them. The slot only matters when the built-in shortcuts are
	 * rebuilt, so a cache hit leaves it at the first slot.
	 */
	protected void init() {
		this.top = initialTop;
		this.left = initialLeft;
		this.position = 1;
		// A backslash in the user name becomes '_', so a user "DOM\joe" is stored under
		// "user_DOM_joe" and the name doesn't add a folder level.
		this.fileName = WFRConfig.configDir() + "/saved/" + WFRConfig.getServletContextName() + "/" + htmli.getSystem().getFolderSettingsCode() + "/user_" + htmli.getUser().replace('\\', '_') + "/" + "shortcuts.xml";

		// fileMap and localeMap are filled together at the end of this method, so a key found in
		// fileMap also has a locale to compare.
		if (fileMap.containsKey(key) && localeMap.get(key).equals(resources.getLocale())) {
			stream = streamMap.get(key);
			file = fileMap.get(key);
			shortcutList = shortcutMap.get(key);
		} else {
			// The aliases give the XML element names "display-list", "shortcut" and "type" that
			// readXmlShortcut looks for when it reads the file back.
			stream = new XStream();
			stream.alias("display-list", ArrayList.class);
			stream.alias("shortcut", WFRShortcut.class);
			stream.alias("type", WFRShortcutType.class);
			
			file = Functions.getDBFile(htmli.getSystem(), htmli.getData().connection(), fileName, htmli
					.isExternalUserOrForm());

			// A readable file is parsed and then merged with the built-in shortcuts; the merged
			// list is written back so changes to the built-in set are persisted.
			if ((file != null) && (file.exists())) {
				try {
					shortcutList = readXmlShortcut(file);
					createSystemShortcuts();
					save();
				} catch (IOException ioe) {
					// On an I/O failure the list starts empty and isn't saved, so the stored file
					// stays as it was.
					logger.error(htmli.getUser(), htmli.getSystem().getCode(), ioe.getMessage(), ioe);
					shortcutList = Collections
							.synchronizedList(new ArrayList<WFRShortcut>());
					createSystemShortcuts();
				} catch (Exception e) {
					// Any other failure, such as a shortcut element with a required child missing,
					// replaces the stored file with just the built-in shortcuts.
					logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
					shortcutList = Collections
							.synchronizedList(new ArrayList<WFRShortcut>());
					createSystemShortcuts();
					save();
				}
			} else {
				// With no stored file the list holds only the built-in shortcuts; after saving
				// them the file handle is looked up again so the cache holds the file that was
				// just written.
				shortcutList = Collections
						.synchronizedList(new ArrayList<WFRShortcut>());
				createSystemShortcuts();
				save();
				file = Functions.getDBFile(htmli.getSystem(), htmli.getData().connection(), fileName, htmli
						.isExternalUserOrForm());
			}
			
			// The list is cached as an object, so later instances for the same key work on this
			// same list.
			fileMap.put(key, file);
			streamMap.put(key, stream);
			shortcutMap.put(key, shortcutList);
			localeMap.put(key, resources.getLocale());
		}
	}

	/**
	 * Le o xml de atalhos e retorna como uma lista
	 */
	@SuppressWarnings("unchecked")
	public List<WFRShortcut> readXmlShortcut(File file) throws Exception {
		// Parses the file with JDOM and maps each shortcut element to a WFRShortcut, field by
		// field, instead of going through XStream.
		InputSource is = new InputSource();
		FileReader reader = new FileReader(file);
		is.setCharacterStream(reader);
		is.setEncoding(Settings.CHARSET); // Todos os arquivos .xml sao
											// utilizados nessa
											// codificacao(Settings.CHARSET)
		SAXBuilder builder = new SAXBuilder();
		// nao aceita DOCTYPE para evitar entidades externas
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc;
		try {
			// The reader is closed in the finally block, so it is released even when parsing
			// fails.
			doc = builder.build(is);
		} finally {
			reader.close();
		}
		Element rootElement = doc.getRootElement();

		// "//shortcut" finds shortcut elements at any depth, not only direct children of the root.
		XPath cp = XPath.newInstance("//shortcut");
		List<Element> nodes = cp.selectNodes(rootElement);

		List<WFRShortcut> passagem = new ArrayList<WFRShortcut>();
		for (Element element : nodes) {
			WFRShortcut curShortcut = new WFRShortcut();
			// forManager, id, description, imageSource, link, positionLeft and positionTop must
			// all be present: getChild returns null for a missing one and the call throws, which
			// init handles by rebuilding the list. parseBoolean treats anything but "true"
			// (ignoring case) as false.
			curShortcut.setForManager(Boolean.parseBoolean(element.getChild(
					"forManager").getValue()));
			curShortcut.setId(element.getChild("id").getValue());
			curShortcut.setDescription(element.getChild("description")
					.getValue());
			curShortcut.setImageSource(element.getChild("imageSource")
					.getValue());
			curShortcut.setLink(element.getChild("link").getValue());
			curShortcut.setPositionLeft(element.getChild("positionLeft")
					.getValue());
			curShortcut.setPositionTop(element.getChild("positionTop")
					.getValue());
			// code is optional; it is only read by getHtml, for FORM and RELATORIO shortcuts.
			if (element.getChild("code") != null)
				curShortcut.setCode(element.getChild("code")
						.getValue());
            
			// caso o xml esteja sem o type, o atalho e tratado como SISTEMA
			
			String type = null;
			
			if (element.getChild("type") != null) {
				type = element.getChild("type").getValue();
			} 
			
			// A missing or empty type becomes SISTEMA. A non-empty value other than the three
			// known names isn't mapped, so this method sets no type for it.
			if (type != null && type.length() > 0) {
				if (type.equals("SISTEMA")) {
					curShortcut.setType(WFRShortcutType.SISTEMA);
				} else if (type.equals("FORM")) {
					curShortcut.setType(WFRShortcutType.FORM);
				} else if (type.equals("RELATORIO")) {
					curShortcut.setType(WFRShortcutType.RELATORIO);
				}
			} else {
				curShortcut.setType(WFRShortcutType.SISTEMA);
			}
			
			passagem.add(curShortcut);
		}

		return passagem;
	}

	/**
	 * Called with a probe that carries only an id, so whether it matches depends on how
	 * WFRShortcut compares instances.
	 */
	private boolean exists(WFRShortcut elem) {
		return shortcutList.contains(elem);
	}

	/**
	 * Gets the label in the current locale and escapes it for HTML, since getHtml writes
	 * descriptions into the markup unchanged.
	 */
	private String getDescription(ExceptionMessage e) {
		return Functions.stringToHTMLString(resources.getString(e));
	}

	/**
	 * The order sets the icon layout: each creator that keeps its shortcut advances the slot, so
	 * changing the order moves the icons that are created new. Shortcuts already in the list keep
	 * their stored positions and only get a new description.
	 */
	private void createSystemShortcuts() {
		createGroupsShortcut();
		createUsersShortcut();
		createSerialDefineShortcut();
		createLogShortcut();
		createChangePasswordShortcut();
		removeDebugShortcut();
		createImportShortcut();
		createSQLScriptExecuteShortcut();
		createReloadSystemShortcut();
		createConfigureSubconnectionsShortcut();
	}

	/**
	 * For a manager with authentication control on, adds the groups shortcut or refreshes its
	 * label. It removes the shortcut for non-managers, and also for managers when authentication
	 * control is off.
	 */
	private void createGroupsShortcut() {
		try {
			WFRShortcut shortcut = new WFRShortcut();
			shortcut.setId("iconeLOCK_1");

			if (htmli.isManager()) {
				if (!htmli.getSystem().isAuthControlEnabled()) {
					remove(shortcut);
				} else if (!exists(shortcut)) {
					shortcut.setPositionTop(top + "px");
					shortcut.setPositionLeft(left + "px");
					shortcut.setImageSource("ico_groups_sc.gif");
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_GROUPS));
					
					// Fallback form id, used when neither setting below gives one.
					String idGrupo = "{4D559289-EBAD-4F64-8D15-BD2DAFD05901}";
					
					// The component property wins over the advanced property, and an empty value
					// or "0" counts as not set.
					if (htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_GRUPOS).length() > 0
							&& !htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_GRUPOS).equals("0")) {
						idGrupo = htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_GRUPOS);
					} else if (htmli.getSystem().getAdvancedProperty("FormularioDeGrupos").length() > 0
							&& !htmli.getSystem().getAdvancedProperty("FormularioDeGrupos").equals("0")) {
						idGrupo = htmli.getSystem().getAdvancedProperty("FormularioDeGrupos");
					}
					
					WFRForm frm = htmli.getSystem().getForm(idGrupo, htmli.getData().connection());
					shortcut.setLink(HTMLForm.getFormOpenCommand(frm, ""));
					
					shortcut.setType(WFRShortcutType.SISTEMA);
					put(shortcut);
				} else {
					get(shortcut.getId())
							.setDescription(getDescription(ExceptionMessage.LABEL_GROUPS));
				}
				// Reached for every manager, including when the shortcut was just removed, so the
				// slot advances in all three branches.
				setNextProperties();
			} else {
				remove(shortcut);
			}
		} catch (Exception e) {
			logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
		}
	}

	/**
	 * Same rules as createGroupsShortcut, for the users form and its own properties and fallback
	 * id.
	 */
	private void createUsersShortcut() {
		try {
			WFRShortcut shortcut = new WFRShortcut();
			shortcut.setId("iconeLOCK_2");

			if (htmli.isManager()) {
				if (!htmli.getSystem().isAuthControlEnabled()) {
					remove(shortcut);
				} else if (!exists(shortcut)) {
					shortcut.setPositionTop(top + "px");
					shortcut.setPositionLeft(left + "px");
					shortcut.setImageSource("ico_users_sc.gif");
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_USERS));

					String idUsuario = "{E670B962-BBE6-4A56-A8AA-C404EC84250A}";
					
					if (htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_USUARIOS).length() > 0
							&& !htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_USUARIOS).equals("0")) {
						idUsuario = htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_USUARIOS);
					} else if (htmli.getSystem().getAdvancedProperty("FormularioDeUsuarios").length() > 0
							&& !htmli.getSystem().getAdvancedProperty("FormularioDeUsuarios").equals("0")) {
						idUsuario = htmli.getSystem().getAdvancedProperty("FormularioDeUsuarios");
					}
					
					WFRForm frm = htmli.getSystem().getForm(idUsuario, htmli.getData().connection());
					shortcut.setLink(HTMLForm.getFormOpenCommand(frm, ""));
					
					shortcut.setType(WFRShortcutType.SISTEMA);
					put(shortcut);
				} else {
					get(shortcut.getId())
							.setDescription(getDescription(ExceptionMessage.LABEL_USERS));
				}
				setNextProperties();
			} else {
				remove(shortcut);
			}
		} catch (Exception e) {
			logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
		}
	}

	/**
	 * The serial shortcut is shown only to managers when serial checking is on and there is no
	 * free passport; it links to the serial page of the system.
	 */
	private void createSerialDefineShortcut() {
		WFRShortcut shortcut = new WFRShortcut();
		shortcut.setId("iconeLOCK_3");

		if (htmli.isManager()) {
			// The remove branch doesn't advance the slot, unlike createGroupsShortcut.
			if (!htmli.getSystem().serialVerify
					|| htmli.getSystem().getFreePassport()) {
				remove(shortcut);
			} else if (!exists(shortcut)) {
				shortcut.setPositionTop(top + "px");
				shortcut.setPositionLeft(left + "px");
				shortcut.setImageSource("ico_serial_define_sc.gif");
				shortcut.setDescription(getDescription(ExceptionMessage.LABEL_SERIAL_DEFINE));
				
				shortcut.setLink("document.location = 'serial" + Settings.PAGES_EXTENSION + "?sys="
						+ htmli.getSystem().getCode() + "'");
				shortcut.setType(WFRShortcutType.SISTEMA);
				put(shortcut);
				setNextProperties();
			} else {
				get(shortcut.getId())
						.setDescription(getDescription(ExceptionMessage.LABEL_SERIAL_DEFINE));
				setNextProperties();
			}
		} else {
			remove(shortcut);
		}
	}

	/**
	 * Requires a manager and a log table; in any other case the shortcut is removed and the slot
	 * isn't advanced.
	 */
	private void createLogShortcut() {
		try {
			WFRShortcut shortcut = new WFRShortcut();
			shortcut.setId("iconeLOCK_4");

			if (htmli.isManager() && htmli.getSystem().getAccess().hasLogTable()) {
				if (!exists(shortcut)) {
					shortcut.setPositionTop(top + "px");
					shortcut.setPositionLeft(left + "px");
					shortcut.setImageSource("ico_log_sc.gif");
					shortcut.setDescription(getDescription(ExceptionMessage.LABEL_LOG_LABEL));
					
					String idFormularioLog = "";
					
					if (htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_LOG).length() > 0
							&& !htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_LOG).equals("0")) {
						idFormularioLog = htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_LOG);
					} else if (htmli.getSystem().getAdvancedProperty("FormularioDeLog").length() > 0
							&& !htmli.getSystem().getAdvancedProperty("FormularioDeLog").equals("0")) {
						idFormularioLog = htmli.getSystem().getAdvancedProperty("FormularioDeLog");
					}
					
					// With no form configured the link calls openFormLog with the system code,
					// empty strings and 'Log' instead of opening a form.
					if (idFormularioLog.length() == 0) {
						shortcut.setLink("openFormLog('"
								+ htmli.getSystem().getCode() + "', '"
								+ "" + "', 'Log', '" + "" + "')");
					} else {
						WFRForm frm = htmli.getSystem().getForm(idFormularioLog, htmli.getData().connection());
						shortcut.setLink(HTMLForm.getFormOpenCommand(frm, ""));
					}
					
					shortcut.setType(WFRShortcutType.SISTEMA);
					put(shortcut);
				} else {
					get(shortcut.getId())
							.setDescription(
									getDescription(ExceptionMessage.LABEL_LOG_LABEL));
				}
				setNextProperties();
			} else {
				remove(shortcut);
			}
		} catch (Exception e) {
			logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
		}
	}

	/**
	 * Open to any user, and marked not forManager so getHtml shows it to non-managers too.
	 */
	private void createChangePasswordShortcut() {
		try {
			WFRShortcut shortcut = new WFRShortcut();
			shortcut.setId("iconeLOCK_5");
			// Removed when password change is off, when the database does the authentication, or
			// when the user name contains a backslash.
			if (!htmli.getSystem().isAuthChangePasswordEnabled() || htmli.getSystem().isDbAuthentication() || htmli.getUser().contains("\\")) {
				remove(shortcut);
			} else if (!exists(shortcut)) {
				shortcut.setForManager(false);
				shortcut.setPositionTop(top + "px");
				shortcut.setPositionLeft(left + "px");
				shortcut.setImageSource("ico_change_password_sc.gif");
				shortcut.setDescription(getDescription(ExceptionMessage.LABEL_CHANGE_PASSWORD));
				
				String idFormularioSenha = "";
				
				if (htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_SENHA).length() > 0
						&& !htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_SENHA).equals("0")) {
					idFormularioSenha = htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_SENHA);
				} else if (htmli.getSystem().getAdvancedProperty("FormularioDeSenha").length() > 0
						&& !htmli.getSystem().getAdvancedProperty("FormularioDeSenha").equals("0")) {
					idFormularioSenha = htmli.getSystem().getAdvancedProperty("FormularioDeSenha");
				}
				
				if (idFormularioSenha.length() == 0) {
					shortcut.setLink("openWFRPassword('"
							+ htmli.getSystem().getCode() + "')");
				} else {
					WFRForm frm = htmli.getSystem().getForm(idFormularioSenha, htmli.getData().connection());
					shortcut.setLink(HTMLForm.getFormOpenCommand(frm, ""));
				}

				shortcut.setType(WFRShortcutType.SISTEMA);
				put(shortcut);
			} else {
				get(shortcut.getId())
						.setDescription(getDescription(ExceptionMessage.LABEL_CHANGE_PASSWORD));
			}
			// Runs after the if/else chain, so the slot advances even when the shortcut was
			// removed.
			setNextProperties();
		} catch (Exception e) {
			logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
		}
	}

	/**
	 * iconeLOCK_7 is removed from every list on each rebuild, so an old stored file loses it.
	 */
	private void removeDebugShortcut() {
		WFRShortcut shortcut = new WFRShortcut();
		shortcut.setId("iconeLOCK_7");
		remove(shortcut);
	}
	
	/**
	 * Manager-only and only for a reloadable system; a configured import form takes precedence
	 * over the built-in openWFRImport call.
	 */
	private void createImportShortcut() {
		try {
			WFRShortcut shortcut = new WFRShortcut();
			shortcut.setId("iconeLOCK_8");
			if (!htmli.isManager() || !htmli.getSystem().isReloadable()) {
				remove(shortcut);
			} else if (!exists(shortcut)) {
				shortcut.setPositionTop(top + "px");
				shortcut.setPositionLeft(left + "px");
				shortcut.setImageSource("ico_import_sc.gif");
				shortcut.setDescription(getDescription(ExceptionMessage.LABEL_REPORT_IMPORT));
				
				String idFormularioImportacao = "";
				
				if (htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_IMPORTACAO).length() > 0
						&& !htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_IMPORTACAO).equals("0")) {
					idFormularioImportacao = htmli.getSystem().getProperty(ComponentProperty.FORMULARIO_DE_IMPORTACAO);
				} else if (htmli.getSystem().getAdvancedProperty("FormularioDeImportacao").length() > 0
						&& !htmli.getSystem().getAdvancedProperty("FormularioDeImportacao").equals("0")) {
					idFormularioImportacao = htmli.getSystem().getAdvancedProperty("FormularioDeImportacao");
				}
				
				if (idFormularioImportacao.length() == 0) {
					shortcut.setLink("openWFRImport('"
							+ htmli.getSystem().getCode() + "')");
				} else {
					WFRForm frm = htmli.getSystem().getForm(idFormularioImportacao, htmli.getData().connection());
					shortcut.setLink(HTMLForm.getFormOpenCommand(frm, ""));
				}
				
				shortcut.setType(WFRShortcutType.SISTEMA);
				put(shortcut);
				setNextProperties();
			} else {
				get(shortcut.getId())
						.setDescription(getDescription(ExceptionMessage.LABEL_REPORT_IMPORT));
				setNextProperties();
			}
		} catch (Exception e) {
			logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
		}
	}
	
	/**
	 * Manager-only; the link calls a client-side function with the system code and there is no
	 * form setting.
	 */
	private void createSQLScriptExecuteShortcut() {
		WFRShortcut shortcut = new WFRShortcut();
		shortcut.setId("iconeLOCK_9");
		
		if (!htmli.isManager()) {
			remove(shortcut);
		} else if (!exists(shortcut)) {
			shortcut.setPositionTop(top + "px");
			shortcut.setPositionLeft(left + "px");
			shortcut.setImageSource("ico_sql_script_execute_sc.gif");
			shortcut.setDescription(getDescription(ExceptionMessage.LABEL_EXECUTE_SQL_QUERY));
			shortcut.setLink("openWFRSQLScriptExecute('" + htmli.getSystem().getCode() + "')");
			shortcut.setType(WFRShortcutType.SISTEMA);
			put(shortcut);
			setNextProperties();
		} else {
			get(shortcut.getId())
					.setDescription(getDescription(ExceptionMessage.LABEL_EXECUTE_SQL_QUERY));
			setNextProperties();
		}
	}
	
	/**
	 * Same pattern as the SQL script shortcut, for reloading the system.
	 */
	private void createReloadSystemShortcut() {
		WFRShortcut shortcut = new WFRShortcut();
		shortcut.setId("iconeLOCK_10");
		
		if (!htmli.isManager()) {
			remove(shortcut);
		} else if (!exists(shortcut)) {
			shortcut.setPositionTop(top + "px");
			shortcut.setPositionLeft(left + "px");
			shortcut.setImageSource("ico_reload_system_sc.gif");
			shortcut.setDescription(getDescription(ExceptionMessage.LABEL_RELOAD_SYSTEM));
			shortcut.setLink("shortcutReloadSystem('" + htmli.getSystem().getCode() + "')");
			shortcut.setType(WFRShortcutType.SISTEMA);
			put(shortcut);
			setNextProperties();
		} else {
			get(shortcut.getId())
					.setDescription(getDescription(ExceptionMessage.LABEL_RELOAD_SYSTEM));
			setNextProperties();
		}
	}
	
	/**
	 * Same pattern again, for configuring sub-connections; this is the last slot used by the
	 * built-in set.
	 */
	private void createConfigureSubconnectionsShortcut() {
		WFRShortcut shortcut = new WFRShortcut();
		shortcut.setId("iconeLOCK_11");
		
		if (!htmli.isManager()) {
			remove(shortcut);
		} else if (!exists(shortcut)) {
			shortcut.setPositionTop(top + "px");
			shortcut.setPositionLeft(left + "px");
			shortcut.setImageSource("ico_configure_subconnections_sc.gif");
			shortcut.setDescription(getDescription(ExceptionMessage.LABEL_CONFIGURE_SUBCONNECTIONS));
			shortcut.setLink("openWFRConfigureSubconnections('" + htmli.getSystem().getCode() + "')");
			shortcut.setType(WFRShortcutType.SISTEMA);
			put(shortcut);
			setNextProperties();
		} else {
			get(shortcut.getId())
					.setDescription(getDescription(ExceptionMessage.LABEL_CONFIGURE_SUBCONNECTIONS));
			setNextProperties();
		}
	}

	/**
	 * Moves down 70px and starts a new column 100px to the right after every seventh slot.
	 * Starting at top 65, left 5: slots 1 to 7 get tops 65, 135 … 485; the call at position 7
	 * resets top to 65 and sets left to 105, so slot 8 is at 105/65.
	 */
	private void setNextProperties() {
		top += 70;
		if (position % 7 == 0) {
			top = initialTop;
			left += 100;
		}
		position++;
	}

	/**
	 * Linear search by id that returns the first match, or null when there is none; id must not be
	 * null.
	 */
	public WFRShortcut get(String id) {
		for (WFRShortcut shortcut : shortcutList) {
			if (id.equals(shortcut.getId())) {
				return shortcut;
			}
		}
		return null;
	}

	public void put(WFRShortcut e) {
		this.put(e, false);
	}
	
	/**
	 * Appends without a duplicate check and without taking the lock; imediate writes the whole
	 * list at once.
	 */
	public void put(WFRShortcut e, boolean imediate) {
		shortcutList.add(e);
		
		if (imediate) {
			save();
		}
	}

	public void remove(WFRShortcut e) {
		this.remove(e, false);
	}
	
	/**
	 * Removes the first element equal to e under the user lock; imediate saves straight away.
	 */
	public void remove(WFRShortcut e, boolean imediate) {
		synchronized (semaphores.get(key)) {
			shortcutList.remove(e);
			
			if (imediate) {
				save();
			}
		}
	}

	/**
	 * Replaces an entry by removing and appending it, so the entry moves to the end of the list,
	 * then saves. Both steps run under one lock so another thread can't see the entry missing.
	 */
	public void set(WFRShortcut e) {
		synchronized (semaphores.get(key)) {
			this.remove(e);
			this.put(e);
			this.save();
		}
	}

	/**
	 * Builds the markup under the user lock. Form and report shortcuts are checked against the
	 * system before they are shown, and any that can't be resolved are dropped from the list and
	 * saved.
	 */
	public String getHtml() throws Exception {
		synchronized (semaphores.get(key)) {
			StringBuffer sb = new StringBuffer();

			if (shortcutList != null && !shortcutList.isEmpty()) {
				// lista de atalhos que nao estao mais definidos e serao
				// removidos
				List<WFRShortcut> toRemove = new ArrayList<WFRShortcut>();
				for (WFRShortcut shortcut : shortcutList) {
					// Shortcuts marked forManager are skipped for non-managers but stay in the
					// list.
					if (!shortcut.isForManager() || htmli.isManager()) {
						String link = "";

						// checa a partir do tipo
						if (shortcut.getType().ordinal() == WFRShortcutType.SISTEMA
								.ordinal()) {
							link = shortcut.getLink();
						} else if (shortcut.getType().ordinal() == WFRShortcutType.FORM
								.ordinal()) {
							try {
								WFRForm frm = htmli.getSystem().getForm(shortcut.getCode(), htmli.getData().connection());

								// checa tambem o guid do formulario
								if (frm != null && frm.getGuid() != null) {
									link = shortcut.getLinkByForm(
											htmli.getSystem().getCode(), frm);
								} else {
									// XXX sinaliza o form como invalido e
									// continua a leitura
									// nao existe mais ou nao pode ser usado
									toRemove.add(shortcut);
									continue;
								}
							} catch (WFRException e) {
								logger.error(e);
								// Only the not-found error drops the shortcut; any other
								// WFRException stops the rendering and reaches the caller.
								if (e.getLabelMessage() == ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND) {
									toRemove.add(shortcut);
									continue;
								} else {
									throw e;
								}
							}
						} else if (shortcut.getType().ordinal() == WFRShortcutType.RELATORIO
								.ordinal()) {
							try {
								WFRReport rlp = htmli.getSystem().getReport(shortcut.getCode(), htmli.getData().connection());

								if (rlp != null && rlp.getID() != null) {
									link = shortcut.getLinkByReport(
											htmli.getSystem().getCode(), rlp);
								} else {
									// XXX sinaliza o relatorio como invalido e
									// continua a leitura
									// nao existe mais ou nao pode ser usado
									toRemove.add(shortcut);
									continue;
								}
							} catch (WFRException e) {
								logger.error(e);
								if (e.getLabelMessage() == ExceptionMessage.ERROR_REPORT_CODE_NOT_FOUND) {
									toRemove.add(shortcut);
									continue;
								} else {
									throw e;
								}
							}
						}

						// Position comes from the stored strings such as "65px"; the double-click
						// runs the link and the image path is the skin folder plus the image name.
						sb.append(
								"<div id=\"" + shortcut.getId() + "\" type=\"dragagain\" ")
								.append("shortcutType=\""
										+ shortcut.getType().toString()
										+ "\" ")
								.append("forManager=\""
										+ shortcut.isForManager() + "\" ")
								.append("marcado=" + "\"off\" ")
								.append(
										"onclick=" + "\"return marcar(this);\" ")
								.append("ondblclick=" + "\"" + link + "\" ")
								.append("style=\"").append(
										"left: " + shortcut.getPositionLeft()
												+ "; ").append(
										"top: " + shortcut.getPositionTop()
												+ "; ").append(
										"width: 100px; text-align: center;"
												+ " position: absolute;"
												+ " font-family: Verdana, Courier;"
												+ " font-size: 70%;"
												+ " cursor: pointer;")
								.append("\">\n").append("<br>\n").append(
										"<img id=\"imagem\" type=\"dragagain\"" + " src=\"")
								.append(htmli.getSkin().getDir()).append(
										shortcut.getImageSource()).append(
										"\">\n").append("<br>\n").append(
										"<span id=\"texto\" style=\""
												+ "background-color: gray;"
												+ " color: #FFFFFF;\" "
												+ "onmousedown=" + "\"return false;\" ")
								.append("onselectstart=" + "\"return false;\" ")
								.append(">")
								.append(shortcut.getDescription()).append(
										"</span>\n").append("<br>\n").append(
										"</div>\n");
					}
				}

				// remover os atalhos com erro
				if (!toRemove.isEmpty()) {
					// Removal waits until after the loop because taking elements out of the list
					// during the for-each would break the iteration; one save follows.
					for (WFRShortcut e1 : toRemove) {
						this.remove(e1);
					}
					this.save();
				}
			}
			return sb.toString();
		}
	}
	
	/**
	 * Serializes the whole list with the XStream aliases from init and stores the bytes under
	 * fileName. Failures are logged and not thrown, so callers can't tell whether the write
	 * succeeded.
	 */
	public void save() {
		synchronized (semaphores.get(key)) {
			ByteArrayOutputStream out = null;
			try {
				out = new ByteArrayOutputStream();
				this.stream.toXML(shortcutList, out);
				Functions
						.saveDBFile(htmli.getSystem(), htmli.getData().connection(),
								fileName, out.toByteArray(), htmli
										.isExternalUserOrForm());
			} catch (Exception e) {
				logger.error(htmli.getUser(), htmli.getSystem().getCode(), e.getMessage(), e);
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	@Override
	public String toString() {
		synchronized (semaphores.get(key)) {
			StringBuilder sb = new StringBuilder();
			if (shortcutList != null) {
				for (WFRShortcut e : shortcutList) {
					sb.append(e.toString()).append("\n");
				}
			}
			return sb.toString();
		}
	}
}
