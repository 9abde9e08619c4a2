package wfr.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import wfr.sys.WFRLoader;

/**
 * Seta o contexto do servlet que está rodando o webrun
 * Obtém diversos diretórios e arquivos de configuração utilizados pelo webrun
 */
public class WFRConfig {

	private static Logger logger = Logger.getLogger(WFRConfig.class);
	/**
	 * Trava utilizada na inicialização do contexto em <code>setContext</code>
	 */
	private static Object semaphore = new Object();

	/**
	 * Contexto do servlet ativo
	 */
	private static javax.servlet.ServletContext context = null;
	/**
	 * Diretório raiz da aplicação no servidor
	 */
	private static String webdir = null;
	/**
	 * Diretório de configuração local do webrun
	 */
	private static String confdir = null;
	/**
	 * Diretório local do webrun
	 */
	private static String localdir = null;
	/**
	 * Diretório dos relatórios
	 */
	private static String reportsdir = null;
	/**
	 * Diretório de deploy
	 */
	private static String deploydir = null;
	/**
	 * Diretório dos sistemas
	 */
	private static String systemsdir = null;
	/**
	 * Diretório dos relatórios gerados
	 */
	private static String generateddir = null;
	/**
	 * Diretório de arquivos (LocalPastaImagens)
	 */
	private static String filesDir = null;

	/**
	 * Contem configuracoes sobre admin
	 */
	private static Config admin = null;
	/**
	 * Contem configuracoes presentes no arquivo config.xml
	 */
	private static Config config = null;
	/**
	 * Contem configuracoes dos bancos de dados presentes no arquivo
	 * databases.xml
	 */
	private static Config database = null;
	/**
	 * Contem configuracoes de skins presentes no arquivo wfrskins.xml
	 */
	private static Config skins = null;
	/**
	 * Contem configuracoes sobre usuarios presentes no arquivo wfrusers.xml
	 */
	private static Config users = null;
	/**
	 * Nome do contexto, usado para pegar os parâmetros de configuração
	 * específicos do sistema
	 */
	private static String name = "";
	/**
	 * Drive do servidor a partir de dir() (vazio fora do Windows)
	 */
	private static String drive = null;
	private static String contextPath = "";
	/**
	 * Random until setContext replaces it with a hash of webdir and name; the shared folder path
	 * built from it is only stable across restarts after that replacement.
	 */
	private static String serverHash = RandomGUID.newGUID();
	/**
	 * Set only after setContext has finished its whole initialization.
	 */
	private static volatile boolean initialized = false;
	/**
	 * True while setContext is retrying through reset, so a second failure does not retry again.
	 */
	private static boolean retrying = false;

	/**
	 * Configura o contexto do servlet na primeira chamada
	 */
	public static void setContext(javax.servlet.ServletContext context,
			HttpServletRequest request) throws UnsupportedEncodingException,
			MalformedURLException {

		// initialized is set only after the whole setup; webdir is checked again under the lock
		// so concurrent first calls run the setup once. If webdir is still null at the end, the
		// next call runs the setup again.
		if (!initialized) {
			synchronized (semaphore) {
				if (webdir == null) {
					try {
						WFRConfig.context = context;

						// getRealPath may return null when the container cannot map the
						// application to a directory; only the server branch below has a fallback
						// for that.
						WFRConfig.webdir = WFRConfig.context.getRealPath("");

						contextPath = WFRConfig.context.getContextPath();

						// "/app" becomes "app"; the root context "" stays empty.
						if (contextPath.startsWith("/")) {
							contextPath = contextPath.substring(1,
									contextPath.length());
						}

						if ((webdir == null)
								&& (WFRConfig.context.getServerInfo()
										.startsWith("WebLogic"))) {
							// Decoding turns escapes such as %20 back into spaces before the URL
							// scheme is stripped.
							webdir = java.net.URLDecoder.decode(
									WFRConfig.context.getResource("/")
											.toString().replace("+", "%2B"), "UTF-8");

							// On Windows "file:/C:/app" becomes "C:/app"; elsewhere
							// "file:/opt/app" keeps its leading slash as "/opt/app".
							if (Functions.isWindows()) {
								webdir = webdir.replace("file:/", "");
								webdir = webdir.replace("vfs:/", "");
							} else {
								webdir = webdir.replace("file:", "");
								webdir = webdir.replace("vfs:", "");
							}
							// Later paths are built as dir() + "/...", so a trailing separator
							// would double it.
							if (webdir.endsWith("\\") || webdir.endsWith("/")) {
								webdir = webdir.substring(0, webdir.length() - 1);
							}
						}

						// Every slash is removed, so "/a/b" gives "ab" and the root context gives
						// "".
						WFRConfig.name = WFRConfig.context.getContextPath()
								.replaceAll("/", "");

						// Must run before config() below, because configDir() builds the shared
						// system folder path from serverHash.
						serverHash = Functions.MD5AsString(
								WFRConfig.webdir + "/" + WFRConfig.name)
								.toUpperCase();

						// config() goes through configDir(), which needs webdir, name and
						// serverHash already set. It also applies the proxy and the Inicializacao
						// system properties.
						String localPastaImagens = WFRConfig.config().get(
								"Sessao", "LocalPastaImagens");
						if (localPastaImagens.trim().length() > 0) {
							// Only one trailing separator is removed: "D:/img/" becomes "D:/img".
							if (localPastaImagens.endsWith("\\")
									|| localPastaImagens.endsWith("/")) {
								localPastaImagens = localPastaImagens.substring(
										0, localPastaImagens.length() - 1);
							}
							filesDir = localPastaImagens;
						} else {
							// confdir was filled by the config() call above.
							filesDir = confdir + "/files";
						}

						filesDir = Functions.fixPath(filesDir);

						logger.debug("Contexto configurado com sucesso! Context: "
								+ contextPath
								+ ", Webdir :  "
								+ WFRConfig.webdir
								+ ", Nome: " + WFRConfig.name + ", Hash: " + serverHash);
						initialized = webdir != null;
					} catch (Exception e) {
						// A failure clears all state and retries once through reset. Monitors are
						// reentrant, so the nested setContext call does not block on semaphore.
						logger.error("SYSTEM", "GER", e);
						if (retrying) {
							WFRConfig.webdir = null;
						} else {
							retrying = true;
							try {
								WFRConfig.reset(context, request);
							} catch (Exception e1) {
								logger.error("SYSTEM", "GER", e1);
							} finally {
								retrying = false;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets only webdir. Because webdir is then non-null, the servlet overload skips its whole
	 * initialization.
	 */
	public static void setContext(String argDir) {
		WFRConfig.webdir = argDir;
	}

	/**
	 * Remove o diretório com o serverHash das pastas compartilhadas.
	 */
	public static void clearServerHashFolder() {
		// The folder that configDir() fills with the copy of dir()/system.
		File file = new File(Functions.sharedFolder() + "/Softwell/Webrun/"
				+ serverHash);
		if (file.exists()) {
			Functions.deleteFolder(file);
		}
	}

	/**
	 * Limpa todos os diretórios e configurações e chama setContext novamente.
	 */
	public static void reset(ServletContext context,
			javax.servlet.http.HttpServletRequest request) throws Exception {
		// The folder is deleted while serverHash still holds the old value, so the folder of the
		// previous hash is the one removed.
		Resources.reset();
		WFRConfig.clearServerHashFolder();
		WFRConfig.confdir = null;
		WFRConfig.localdir = null;
		WFRConfig.reportsdir = null;
		WFRConfig.systemsdir = null;
		WFRConfig.generateddir = null;
		WFRConfig.deploydir = null;
		WFRConfig.webdir = null;
		WFRConfig.filesDir = null;
		WFRConfig.admin = null;
		WFRConfig.config = null;
		WFRConfig.database = null;
		WFRConfig.skins = null;
		WFRConfig.users = null;
		WFRConfig.SYSTEMS_DIR = null;
		WFRConfig.AUTODEPLOY_DIR = null;
		// setContext below replaces this GUID with the path hash if it succeeds.
		serverHash = RandomGUID.newGUID();
		contextPath = "";
		initialized = false;
		setContext(context, request);
		// Runs only after the context and directories have been recomputed.
		WFRLoader.reloadAll();
	}

	public static void setName(String argName) {
		WFRConfig.name = argName;
	}

	/**
	 * Retorna o diretório apurado em setContext(javax.servlet.ServletContext
	 * argDir, javax.servlet.http.HttpServletRequest request)
	 */
	public static String dir() {
		return webdir;
	}

	/**
	 * Cached on first use. Requires dir() to be set. "C:\\srv\\app" gives "C:".
	 */
	public static String drive() {
		if (drive == null) {
			if (Functions.isWindows()) {
				drive = dir().substring(0, 2);
			} else {
				drive = "";
			}
		}
		return drive;
	}

	public static String filesDir() {
		return filesDir;
	}

	/**
	 * Apura o diretório local do webrun (variável WEBRUN_HOME_<nome>, pasta
	 * dir()/system, variável WEBRUN_HOME ou arquivo webrun.ini) e a partir
	 * dele os diretórios de configuração, relatórios, sistemas e deploy
	 */
	public static String configDir() {

		// Returns null until webdir is known, and computes everything only once until reset.
		// Priority order: WEBRUN_HOME_<NAME>, dir()/system, WEBRUN_HOME, webrun.ini, then
		// user.home/softwell/webrun.
		if (webdir != null && confdir == null) {

			String localdir_default = System.getProperty("user.home")
					+ "/softwell/webrun";

			// The root context maps to WEBRUN_HOME_ROOT; a context named "vendas" maps to
			// WEBRUN_HOME_VENDAS.
			String configname = name;
			if (configname == null || configname.length() == 0) {
				configname = "ROOT";
			}

			File home = null;
			String homeStr = System.getenv("WEBRUN_HOME_"
					+ configname.toUpperCase());
			if (homeStr != null && new File(homeStr).exists()) {
				localdir_default = homeStr;
			} else {
				// Verifica se existe a pasta 'system' dentro do appserver
				File oldSystemFolder = new File(dir() + "/system");
				logger.debug("Checando existência de "
						+ oldSystemFolder.getAbsolutePath() + " : "
						+ oldSystemFolder.exists());
				if (oldSystemFolder.exists()) {

					File newSystemFolder = new File(
							Functions.sharedFolder() + "/Softwell/Webrun/"
									+ serverHash + "/system");
					logger.debug("Checando existência de "
							+ newSystemFolder.getAbsolutePath() + " : "
							+ newSystemFolder.exists());

					// The copy is made only when the target is missing. Later changes under
					// dir()/system are not copied again until reset deletes the folder.
					if (!newSystemFolder.exists()) {
						try {
							newSystemFolder.mkdirs();
						} catch (Exception e) {
							logger.error("SYSTEM", "GER", e);
						}
						Functions.copyFolderTo(
								new File(dir() + "/system"), newSystemFolder,
								false);
					}

					// If the shared copy could not be created, dir()/system is used in place.
					if (newSystemFolder.exists()) {
						localdir_default = newSystemFolder.getAbsolutePath();
					} else {
						localdir_default = dir() + "/system";
					}

				} else {
					String envWebrunHome = System.getenv("WEBRUN_HOME");
					if (envWebrunHome != null) {
						home = new File(envWebrunHome);
						if (home.exists() && home.isDirectory()) {
							localdir_default = envWebrunHome;
						}
					}

					// The ini file is read only when WEBRUN_HOME is unset or does not exist. If
					// WEBRUN_HOME names an existing non-directory, the default path is kept.
					if ((home == null || !home.exists()) && new File(Functions.systemFolder() + "/webrun.ini").exists()) {
						try {
							StringBuffer arquivoIni = Functions
									.getFileContent(Functions.systemFolder()
											+ "/webrun.ini");
							// Everything after the first "=" is used: "home=D:/webrun" gives
							// "D:/webrun". Without "=", the whole content is used. Read errors
							// keep the previous default.
							localdir_default = arquivoIni.substring(
									arquivoIni.indexOf("=") + 1,
									arquivoIni.length()).trim();
						} catch (Exception e) {
						}
					}
				}
			}

			localdir = Functions.fixPath(localdir_default);
			confdir = Functions
					.fixPath(localdir_default + "/config");
			reportsdir = Functions.fixPath(localdir_default
					+ "/reports");
			systemsdir = Functions.fixPath(localdir_default
					+ "/systems");
			// WEBRUN_DEPLOY is used as given, without fixPath.
			String envWebrunDeploy = System.getenv("WEBRUN_DEPLOY");
			if (envWebrunDeploy != null) {
				deploydir = envWebrunDeploy;
			} else {
				deploydir = Functions
						.fixPath(localdir_default + "/deploy");
			}

			logger.info("\n" + "Diretório local: " + localdir + "\n"
					+ "Diretório de relatórios: " + reportsdir + "\n"
					+ "Diretório de sistemas: " + systemsdir + "\n"
					+ "Diretório de deploy: " + deploydir);
		}

		return confdir;
	}

	private static String SYSTEMS_DIR = null;

	/**
	 * Cached until reset. Appends the context name only if that subfolder exists and the name is
	 * neither WFRApp nor webrun, e.g. systemsdir + "/app".
	 */
	public static String systemsDir() {
		if (SYSTEMS_DIR == null) {
			configDir();
			SYSTEMS_DIR = systemsdir;
			if (name.length() > 0) {
				if (!name.equals("WFRApp")
						&& !name.equals("webrun")) {
					if (new File(systemsdir + "/" + name)
							.exists()) {
						SYSTEMS_DIR = SYSTEMS_DIR + "/" + name;
					}
				}
			}
		}
		return SYSTEMS_DIR;
	}

	private static String AUTODEPLOY_DIR = null;

	public static String autodeployDir() {
		if (AUTODEPLOY_DIR == null) {
			// Cached until reset.
			AUTODEPLOY_DIR = dir() + "/autodeploy";
		}
		return AUTODEPLOY_DIR;
	}

	public static String deployDir() {
		configDir();
		return deploydir;
	}

	public static String reportsDir() {
		configDir();
		return reportsdir;
	}

	public static String schemasDir() {
		// Uses the platform separator, unlike the "/" used by the other paths.
		return dir() + java.io.File.separatorChar + "schemas";
	}

	/**
	 * Instancia variavel estatica <code>admin</code>
	 */
	public static Config admin() {
		// Prefers the file in configDir(), otherwise dir()/webrun. The result is cached until
		// reset; the same rule applies to the other Config getters.
		if (admin == null) {
			if (new File(configDir() + "/admin.xml")
					.exists()) {
				admin = new Config(
						configDir() + "/admin.xml");
			} else {
				admin = new Config(dir() + "/webrun/admin.xml");
			}
		}
		return admin;
	}

	/**
	 * Busca o config.xml (2 locais distintos)
	 */
	public static Config config() {
		if (config == null) {
			if (new File(configDir() + "/config.xml")
					.exists()) {
				config = new Config(configDir() + "/config.xml");
			} else {
				config = new Config(dir() + "/webrun/config.xml");
			}
			// These side effects run only when config.xml is first loaded after startup or reset.
			Functions.setProxyServer(config.get("Proxy", "Servidor"),
					config.get("Proxy", "Porta"),
					config.get("Proxy", "Usuario"),
					config.get("Proxy", "Senha"));
			
			// Every key under Inicializacao becomes a JVM-wide system property; keys are taken as
			// Strings.
			Map props = config.getMapItems("Inicializacao");
			if (props != null) {
				Set keys = props.keySet();
				for (String key : (Set<String>) keys) {
					System.setProperty(key,
							config.get("Inicializacao", key));
				}
			}
		}
		return config;
	}

	/**
	 * Busca o databases.xml (2 locais distintos)
	 */
	public static Config database() {
		if (database == null) {
			if (new File(configDir() + "/databases.xml")
					.exists()) {
				database = new Config(configDir() + "/databases.xml");
			} else {
				database = new Config(dir() + "/webrun/databases.xml");
			}
		}
		return database;
	}

	public static Config skins() {
		if (skins == null) {
			if (new File(configDir() + "/wfrskins.xml")
					.exists()) {
				skins = new Config(configDir() + "/wfrskins.xml");
			} else {
				skins = new Config(dir() + "/webrun/wfrskins.xml");
			}
		}
		return skins;
	}

	public static Config users() {
		if (users == null) {
			if (new File(configDir() + "/wfrusers.xml")
					.exists()) {
				users = new Config(configDir() + "/wfrusers.xml");
			} else {
				users = new Config(dir() + "/webrun/wfrusers.xml");
			}
		}
		return users;
	}

	public static String reportsGeneratedDir() {
		configDir();
		// Placed under webdir, not localdir, so it can be served at reportsGeneratedURL().
		if (generateddir == null && webdir != null) {
			generateddir = Functions.fixPath(webdir
					+ "/WFRReports/Generated/");
		}
		return generateddir;
	}

	public static String reportsExecutable() {
		return reportsExecutable("WFRReports.exe");
	}

	public static String reportsExecutable(String nome) {
		configDir();
		// Quoted so that paths with spaces stay a single argument. On Linux the path is passed to
		// /usr/bin/wine.
		String quotedPath = "\"" + localdir + "/reports/" + nome + "\"";
		if (Functions.isLinux()) {
			return "/usr/bin/wine " + quotedPath;
		}
		return quotedPath;
	}

	/**
	 * URL referente a pasta de relatorios.
	 */
	public static String reportsGeneratedURL() {
		// Relative URL that matches the folder from reportsGeneratedDir().
		return "WFRReports/Generated/";
	}

	public static String helpURL() {
		return "/WFRHelp/";
	}

	public static String getServletContextName() {
		// Context path without its leading slash; empty before setContext and for the root
		// context.
		return contextPath;
	}

	public static boolean hasDigitalCaptureSuport() {
		File f = new File(dir() + "/apps/SDigitalCapture.jar");
		return f.exists();
	}

	public static String getServer() {
		// Requires setContext to have run, since context is null until then.
		return context.getServerInfo();
	}
}
