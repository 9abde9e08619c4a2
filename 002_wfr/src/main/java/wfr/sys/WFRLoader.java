/*
 * Keeps the process-wide catalogue of system packages (.wfre files in the systems directory) and
 * the systems loaded from them, all in static state. The first call to getWFR, systemsList or
 * addWFRE starts the report-cleanup scheduler and the hot-deploy timer, then scans the directory
 * into the code map wfre and the name-sorted systemsList. A system is built on its first request
 * and cached in loadedSystems. The timer calls hotDeploy, which compares the directory against the
 * catalogue and removes or re-adds changed entries, so the next request loads them afresh.
 * Component dependences are read from an XML file when the class loads and served separately.
 */
package wfr.sys;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.rules.DebugManager;
import wfr.rules.ProfileManager;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRLoader {
	private static Logger logger = Logger.getLogger(WFRLoader.class);
	/**
	 * sync1 guards creating the scheduler; sync2 guards wfre and systemsList while they are built
	 * or edited.
	 */
	private static Object sync1 = new Object(), sync2 = new Object();
	/**
	 * Catalogue in name order, one entry per file; the alias keys of wfre are not in it.
	 */
	private static List<WFREFile> systemsList = null;
	/**
	 * Systems already built, keyed by the same codes as wfre; it is concurrent so getWFR can read
	 * it without a lock.
	 */
	private static Map<String, WFR> loadedSystems = null;
	/**
	 * Null until the first scan of the systems directory and again after reloadAll, which makes
	 * the next access rescan.
	 */
	private static Map<String, WFREFile> wfre = null;
	private static WFRScheduler scheduler = null;
	/**
	 * Counts alias clashes so each clashing alias gets a distinct numeric suffix; reloadAll resets
	 * it.
	 */
	private static int collisions = 0;
	private static java.util.Timer hotDeployTimer = new java.util.Timer();
	/**
	 * Fingerprint of the last directory listing seen by hotDeploy; because it starts at 0, the
	 * first run compares the directory in full.
	 */
	private static long lastHash = 0;
	/**
	 * Maps each component to itself plus everything it depends on, transitively, in the order the
	 * lists were merged.
	 */
	private static final Map<String, List<String>> componentDependences = new HashMap<String, List<String>>();

	public static final ErrorMessagesManager errorMessagesManager = new ErrorMessagesManager();

	static {
		// Any failure here is only logged, so the class still loads with whatever steps finished
		// before it.
		try {
			logger.info("SYSTEM", "GER", "Version: 1.2.0.88 .NET Type:a423038f12e9027771469");
			logger.info("SYSTEM", "GER", "Charset: " + Settings.CHARSET);
			logger.info("SYSTEM", "GER", "JRE: " + Settings.JRE);

			loadedSystems = new ConcurrentHashMap<String, WFR>();
			createScheduler();
			WFRRuleJSSystemManager.processI18NJs();
			checkForDefaultPasswords();
			defineComponentDependences();
		} catch (Exception ex) {
			logger.info("SYSTEM", "GER", "ERRO:" + ex.getMessage());
		}
	}

	private static void defineComponentDependences() throws Exception {
		Element root = Functions.parseXML(WFRConfig.dir() + "/components/component-dependences.xml", null, false).getRootElement();
		@SuppressWarnings("unchecked")
		List<Element> components = (List<Element>) List.class.cast(root.getChildren("component"));
		for (Element component : components) {
			defineComponentDependences(component);
		}
	}

	private static void checkForDefaultPasswords() {
		Config admin = WFRConfig.admin();
		// Logs a security notice when the administrator still has the default login and password.
		if (admin.get("Administrador", "login").equals("admin") && admin.get("Administrador", "senha").equals("webrun")) {
			logger.info("SYSTEM", "GER", "Security: " + Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get()).getString(ExceptionMessage.INFO_SECURITY_DEFAULT_ADMIN_PASSWORD));
		}
	}

	/**
	 * Builds a component's list from the already-built lists of its dependents, so every dependent
	 * must be declared earlier in the XML. Adding the component itself last puts its dependences
	 * before it: with A declared bare and B depending on A, A maps to [A] and B to [A, B].
	 */
	private static void defineComponentDependences(Element node) throws Exception {
		String component = node.getAttributeValue("name").trim();
		componentDependences.put(component, new ArrayList<String>());
		@SuppressWarnings("unchecked")
		List<Element> dependences = (List<Element>) List.class.cast(node.getChildren("dependent"));
		if (dependences != null) {
			for (Element dependent : dependences) {
				String source = dependent.getText();
				List<String> depSource = componentDependences.get(source);
				List<String> depComponent = componentDependences.get(component);
				for (String compSource : depSource) {
					if (!depComponent.contains(compSource)) {
						depComponent.add(compSource);
					}
				}
			}
		}
		componentDependences.get(component).add(component);
	}

	public static List<String> getComponentDependences(String... components) {
		return getComponentDependences(Arrays.asList(components));
	}

	/**
	 * Merges each component's list without repeats, keeping first-seen order; every name must be a
	 * defined component. With A mapped to [A] and B to [A, B], asking for B then A gives [A, B].
	 */
	public static List<String> getComponentDependences(List<String> components) {
		List<String> rtn = new ArrayList<String>();
		for (String component : components) {
			List<String> dependences = componentDependences.get(component);
			for (String dependence : dependences) {
				if (!rtn.contains(dependence)) {
					rtn.add(dependence);
				}
			}
		}
		return rtn;
	}

	/**
	 * The fast path reads the concurrent map without locking. A miss falls through to the
	 * synchronized createSystem, which checks again so two callers never build the same system
	 * twice.
	 */
	public static WFR getWFR(String sistema) throws Exception {
		if (scheduler == null) {
			createScheduler();
		}
		if (wfre == null) {
			createWFREList();
		}
		Object rtn = null;
		// Null or empty codes are rejected before any lookup.
		if (sistema != null && sistema.length() != 0) {
			WFR system = loadedSystems.get(sistema);
			if (system == null) {
				system = createSystem(sistema);
			}
			return system;
		} else {
			throw new SystemNotFoundException(ExceptionMessage.ERROR_SPECIFY_SYSTEM_CODE);
		}
	}

	/**
	 * Only codes registered in the catalogue, aliases included, can be built; any other code
	 * raises SystemNotFoundException.
	 */
	private synchronized static WFR createSystem(String sistema) throws Exception {
		WFR system = loadedSystems.get(sistema);
		if (system == null) {
			configureDebugMode();
			if (wfre == null) {
				createWFREList();
			}
			if (wfre.containsKey(sistema)) {
				system = new WFR(wfre.get(sistema));
				loadedSystems.put(sistema, system);
			} else {
				throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_NOT_FOUND);
			}
		}
		return system;
	}

	/**
	 * Double-checked on sync1 so concurrent first calls create one scheduler and schedule the
	 * hot-deploy timer once.
	 */
	private static void createScheduler() throws Exception {
		if (scheduler == null) {
			synchronized (sync1) {
				if (scheduler == null) {
					int interval = WFRConfig.config().getInt("Agendador", "Tempo");
					// Missing or non-positive settings fall back to ten minutes for report cleanup
					// and thirty seconds between hot-deploy checks.
					if (interval <= 0) {
						interval = 600000;
					}
					scheduler = new WFRScheduler(interval);
					long interval2 = WFRConfig.config().getInt("Sessao", "TempoChecagemWFRE");
					if (interval2 <= 0) {
						interval2 = 30000L;
					}
					hotDeployTimer.scheduleAtFixedRate(new HotWFREDeploy(), interval2, interval2);

				}
			}
		}
	}

	/**
	 * The directory is scanned into local collections, which are published to wfre and systemsList
	 * only when complete.
	 */
	private static void createWFREList() throws Exception {
		List<WFREFile> preload = null;
		if (wfre == null) {
			synchronized (sync2) {
				if (wfre == null) {
					int pfs = WFRConfig.config().getInt("Sessao", "CarregarSistemasNaAbertura");
					Map<String, WFREFile> filesByCode = new TreeMap<String, WFREFile>();
					List<WFREFile> fileList = new ArrayList<WFREFile>();
					File[] files = new File(WFRConfig.systemsDir() + "/").listFiles();
					if (files != null) {
						for (File file : files) {
							if (file != null && file.isFile()) {
								addWFRE(file, filesByCode, fileList, false);
							}
						}
					}
					wfre = filesByCode;
					systemsList = fileList;
					// When the startup-loading setting is 1, each system is loaded after the lock
					// is released; the copy keeps later catalogue edits from affecting that loop.
					if (pfs == 1) {
						preload = new ArrayList<WFREFile>(fileList);
					}
				}
			}
		}
		if (preload != null) {
			for (WFREFile wfreFile : preload) {
				getWFR(wfreFile.getCode());
			}
		}
	}

	public static void addWFRE(File file) throws Exception {
		configureDebugMode();
		if (scheduler == null) {
			createScheduler();
		}
		if (wfre == null) {
			createWFREList();
		}
		addWFRE(file, wfre, systemsList, false);
	}

	/**
	 * A new code is stored twice in the map: under the file's own code and under an alias made of
	 * the code, an underscore and the reduced upper-case file name without extension. Only the
	 * first entry goes into the list. A file whose code is already taken is stored only under its
	 * alias, with "_" and the collision count appended if that alias is also taken, and its code
	 * is rewritten to match. Both callers pass false for pfs, so nothing is loaded here.
	 */
	private static void addWFRE(File file, Map<String, WFREFile> filesByCode, List<WFREFile> fileList, boolean pfs) throws Exception {
		synchronized (sync2) {
			logger.info("Lendo sistema (WFRE) \"" + file.getName() + "\"");

			if (Functions.extensionIS(file, "wfre")) {
				WFREFile wfreFile = new WFREFile(WFRConfig.systemsDir() + File.separatorChar, file.getName());
				if (filesByCode.containsKey(wfreFile.getCode()) == false) {
					filesByCode.put(wfreFile.getCode(), wfreFile);
					fileList.add(wfreFile);
					WFREFile wfreFileAlias = new WFREFile(WFRConfig.systemsDir() + File.separatorChar, file.getName());
					String newCode = wfreFileAlias.getCode() + "_" + Functions.reduceVariable(file.getName().toUpperCase().replace(".WFRE", ""), true).toUpperCase();
					wfreFileAlias.setCode(newCode);
					filesByCode.put(newCode, wfreFileAlias);
					if (pfs) {
						getWFR(wfreFile.getCode());
					}
				} else {
					String alias = wfreFile.getCode() + "_" + Functions.reduceVariable(file.getName().toUpperCase().replace(".WFRE", ""), true).toUpperCase();
					if (filesByCode.containsKey(alias)) {
						collisions++;
						alias = alias + "_" + collisions;
					}
					filesByCode.put(alias, wfreFile);
					fileList.add(wfreFile);
					wfreFile.setCode(alias);
					if (pfs) {
						getWFR(wfreFile.getCode());
					}
				}
				// Re-sorted after every addition so systemsList stays in name order.
				Collections.sort(fileList, WFREFile.getComparator("name"));
			}
		}
	}

	/**
	 * A loaded system is closed before its entries are dropped, so the next getWFR builds it again
	 * from the catalogue. Unknown codes are ignored.
	 */
	public static void removeWFRE(String sistema) throws Exception {
		synchronized (sync2) {
			WFREFile wfreFile = wfre.get(sistema);
			if (wfreFile != null) {
				if (loadedSystems != null && loadedSystems.containsKey(sistema)) {
					getSystem(sistema).close();
				}
				wfre.remove(sistema);
				systemsList.remove(wfreFile);
				loadedSystems.remove(sistema);
			}
		}
	}

	/**
	 * Returns the shared list itself, not a copy.
	 */
	public static List<WFREFile> systemsList() throws Exception {
		configureDebugMode();
		if (scheduler == null) {
			createScheduler();
		}
		if (wfre == null) {
			createWFREList();
		}
		return systemsList;
	}

	/**
	 * A blank DebugMode setting leaves the current logger flag unchanged.
	 */
	private static void configureDebugMode() {
		String debugMode = WFRConfig.config().get("Sessao", "DebugMode").trim().toLowerCase();
		if (debugMode.length() > 0) {
			Logger.debugMode = Functions.stringToBoolean(debugMode);
		}
	}

	/**
	 * Only usable once one of the lazy initializers has built the catalogue.
	 */
	public static WFREFile getWFREFile(String sistema) {
		return wfre.get(sistema);
	}

	/**
	 * Catches everything so one failing check does not stop later timer runs.
	 */
	private static class HotWFREDeploy extends TimerTask {
		public void run() {
			try {
				hotDeploy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the file cannot be read as a system package.
	 */
	public static WFREFile createWFREFile(File file) {
		WFREFile system = null;
		try {
			system = new WFREFile(file);
		} catch (Exception e) {
		}
		return system;
	}

	/**
	 * Returns null for systems that have not been built yet; it never loads one.
	 */
	public static WFRSystem getSystem(String codSistemaCompleto) {
		WFRSystem system = null;
		if (loadedSystems != null && loadedSystems.containsKey(codSistemaCompleto)) {
			system = loadedSystems.get(codSistemaCompleto).getSystem();
		}
		return system;
	}

	/**
	 * Closes every loaded system, continuing past failures, and clears the catalogue so the next
	 * access rescans the directory. The scheduler and timer keep running. Returns an empty string.
	 */
	public synchronized static String reloadAll() {
		for (WFR system : loadedSystems.values()) {
			try {
				system.getSystem().close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loadedSystems.clear();
		wfre = null;
		systemsList = null;
		collisions = 0;
		return "";
	}

	/**
	 * The new instance is built from the cached catalogue entry and installed before the old one
	 * is closed, and the debug and profile managers are moved to it. Errors are logged and
	 * returned as a localized message instead of thrown.
	 */
	public synchronized static String reloadSystem(String codSistemaCompleto) throws Exception {
		try {
			if (loadedSystems != null && loadedSystems.containsKey(codSistemaCompleto)) {
				WFRSystem oldSystem = getSystem(codSistemaCompleto);
				WFR system = new WFR(wfre.get(codSistemaCompleto));
				loadedSystems.put(codSistemaCompleto, system);
				DebugManager.getGlobalDebugManager(oldSystem).setSystem(system.getSystem());
				ProfileManager.getGlobalProfileManager(oldSystem).setSystem(system.getSystem());
				oldSystem.close();
				return Resources.getThreadResources().getString(ExceptionMessage.INFO_SUCCESSFULL_RESTARTED_SYSTEM, oldSystem.getDescription());
			} else {
				return Resources.getThreadResources().getString(ExceptionMessage.INFO_SYSTEM_NOT_STARTED);
			}
		} catch (Exception e) {
			logger.error("SYSTEM", codSistemaCompleto, "Erro ao tentar reiniciar o sistema:" + e.getMessage(), e);
			return Resources.getThreadResources().getString(ExceptionMessage.ERROR_SYSTEM_RESTART_FAILED, e.getMessage());
		}
	}

	/**
	 * Does nothing until the catalogue exists. A fingerprint of each .wfre file's name,
	 * modification time and size skips the scan while nothing on disk has changed. Otherwise each
	 * file is matched to an entry by file: an entry whose MD5 differs is removed and re-added, an
	 * unmatched file is added, and entries left without a file are removed. Returns whether
	 * anything changed.
	 */
	public synchronized static boolean hotDeploy() throws Exception {
		boolean changed = false;
		if (systemsList != null) {
			synchronized (sync2) {
				File[] files = new File(WFRConfig.systemsDir() + "/").listFiles();
				if (files != null) {
					int count = files.length;
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < count; i++) {
						File file = files[i];
						if (file.isFile() && file.getName().endsWith(".wfre")) {
							sb.append(file.getName() + "" + file.lastModified() + "" + file.length());
						}
					}
					long newHash = sb.toString().hashCode();
					if (newHash != lastHash) {
						lastHash = newHash;
						// Copy of the catalogue; entries are struck out as their files are found,
						// so what remains has no file on disk.
						List<WFREFile> fileList = new ArrayList<WFREFile>(systemsList.size());
						for (int a = 0; a < systemsList.size(); a++) {
							fileList.add(systemsList.get(a));
						}
						for (int i = 0; i < count; i++) {
							File file = files[i];
							if (file.isFile() && file.getName().endsWith(".wfre")) {
								boolean exists = false;
								for (int a = 0; a < systemsList.size(); a++) {
									WFREFile wfreFile = systemsList.get(a);
									WFREFile file2 = new WFREFile(file);
									if (wfreFile.getFile().equals(file2.getFile())) {
										exists = true;
										fileList.remove(wfreFile);
										if (!wfreFile.getMD5().equals(file2.getMD5())) {
											changed = true;
											removeWFRE(wfreFile.getCode());
											addWFRE(file);
										}
										break;
									}
								}
								if (!exists) {
									changed = true;
									addWFRE(file);
								}
							}
						}
						for (int a = 0; a < fileList.size(); a++) {
							changed = true;
							removeWFRE(fileList.get(a).getCode());
						}
					}
				}
			}
		}
		return changed;
	}
}
