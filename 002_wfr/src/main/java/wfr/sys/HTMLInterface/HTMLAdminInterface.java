/*
 * Runs the server side of the administration console. It handles the admin logon and password
 * change against the admin configuration, editing a system's connection file and its extra
 * connections, adding and removing system files, reloading systems, and generating code packages
 * while streaming progress to the browser. Most actions answer with a small script that redirects
 * the browser. Messages travel only as keys issued by WFRLoader.errorMessagesManager. One instance
 * lives in the HTTP session, so the logon state and the failure counter persist across requests.
 * The advanced connection pages share a map stored in the session under systemCode +
 * "_connections": loadAllConnections fills it, and the other connection methods read it.
 */
package wfr.sys.HTMLInterface;

import static wfr.exceptions.ExceptionMessage.*;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import wfr.code.SystemCodeGenerator;
import wfr.com.CodeGeneratorProgressInterface;
import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ChangePasswordException;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRLoader;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Kept as a session attribute. Implementing HttpSessionBindingListener lets it set the session
 * timeout when it is bound.
 */
public class HTMLAdminInterface implements Serializable, HttpSessionBindingListener {
	private static final long serialVersionUID = -5574812233270431692L;

	private static Logger logger = Logger.getLogger(HTMLAdminInterface.class);
	/**
	 * Empty user or password means nobody is logged in. After a logon, password holds the compared
	 * value, which is the MD5 hex string when the configuration stores a hashed password.
	 */
	private String user = "";
	private String password = "";
	/**
	 * Counts failed attempts and is shared by logon and changeAdminPassword. Only a successful
	 * call resets it to 0.
	 */
	private int tries = 0;

	/**
	 * The checks use tries > maxTries. Starting from 0, six failures raise tries to 6, and every
	 * later call is refused at once.
	 */
	private final int maxTries = 5;

	private Resources resources;
	/**
	 * Timeout in seconds, applied to the session in valueBound.
	 */
	private int sessionTime = 3600;

	public HTMLAdminInterface(Resources resources) {
		this.resources = resources;
	}

	public Resources getResources() {
		return resources;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}

    public int getTries()
	{
		return this.tries;
	}

	/**
	 * Makes the same test as checkAccess, but throws WFRUserNotLogged instead of WFRAccessDenied.
	 */
	public void checkLogon() throws WFRUserNotLogged {
		if (user.length() == 0 || password.length() == 0) {
			throw new WFRUserNotLogged(LABEL_EMPTY_STRING);
		}
	}

	public void checkAccess() throws WFRAccessDenied {
		if (user.length() == 0 || password.length() == 0) {
			throw new WFRAccessDenied(ERROR_DENIED_ACCESS);
		}
	}

  /**
   * When access is refused, it writes a minimal page with the stylesheet and message scripts so
   * the client can display the error. It then rethrows the exception so the caller stops rendering
   * the page.
   */
  public void checkJSPAccess(Writer out) throws Exception
  {
    PrintWriter writer = new PrintWriter(out);
    try
    {
      this.checkAccess();
    }
    catch(Exception e)
    {
      writer.println("<link rel=\"stylesheet\" href=\"Resource/classes.css\">");
      writer.println(Functions.legacyMessage());
      writer.println(Functions.showMessageConfig(null));
      writer.println("<script type=\"text/javascript\" src=\"" + JS.getPath("wfr.js") + "\"></script>");
      writer.println("<script type=\"text/javascript\" src=\"" + JS.getPath("components/sweetalert/sweetalert.min.js") + "\"></script>");
      writer.println("<script type=\"text/javascript\" src=\"" + JS.getPath("components/HTMLMessage.js") + "\"></script>");
      writer.println("<script type=\"text/javascript\">");
      writer.println(Functions.getInteractionErrorMessage(e, resources));
      writer.println("</script>");
      // Rethrows so the JSP does not go on to produce the protected content.
      throw e;
    }
  }

	public void logon(PrintWriter out, String user, String password, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The lockout test runs before the credentials are examined, so a locked session is
		// refused even with correct credentials.
		if (tries > maxTries) {
			throw new WFRUserNotLogged(ERROR_ACCESS_LIMIT_EXCEEDED, user, password);
		}
		// An empty user or password counts as a failed attempt.
		if (user.length() == 0 || password.length() == 0) {
			tries++;
			throw new WFRUserNotLogged(ERROR_EMPTY_USER_OR_PASSWORD, user, password);
		}
		Config config = WFRConfig.admin();
		String loginCfg = config.get("Administrador", "login");
		String passwordCfg = config.get("Administrador", "senha");
		// A configured value such as "md5:<hex>" loses its prefix, and the submitted password is
		// hashed with MD5 over UTF-8 bytes. Both sides are then compared as hex strings. A value
		// without the prefix is compared as plain text.
		if (passwordCfg.matches("^md5:[0-9a-zA-Z]+$")) {
			passwordCfg = passwordCfg.replaceFirst("md5:", "");
			password = Functions.MD5AsString(password, "UTF-8");
		}

		// Whether reCAPTCHA applies is decided from the current failure count. The check runs
		// before the credential comparison.
		if (Functions.isReCaptchaDefined(tries)) {
            Functions.checkLoginReCaptcha(request);
        }
    
		// The login name is compared ignoring case, while the password must match exactly. On
		// success the possibly hashed password is stored, which makes checkLogon and checkAccess
		// pass.
		if (loginCfg.equalsIgnoreCase(user) && passwordCfg.equals(password)) {
			tries = 0;
			this.user = user;
			this.password = password;
			out.println("<script type=\"text/javascript\">");
			out.println("window.location = 'indexConfig" + Settings.PAGES_EXTENSION + "';");
			out.println("</script>");
		} else {
			tries++;
			throw new WFRUserNotLogged(ERROR_INVALID_USER_OR_PASSWORD, user, password);
		}
	}

	/**
	 * Verifies the credentials exactly as logon does, then replaces the stored admin password and
	 * writes the configuration file.
	 */
	public void changeAdminPassword(PrintWriter out, String user, String password, String newPassword,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (tries > maxTries) {
			throw new ChangePasswordException(ERROR_ACCESS_LIMIT_EXCEEDED, user, password, newPassword);
		}
		if (user.length() == 0 || password.length() == 0 || newPassword.length() == 0) {
			tries++;
			throw new ChangePasswordException(ERROR_EMPTY_USER_OR_PASSWORD, user, password, newPassword);
		}
		Config config = WFRConfig.admin();
		String loginCfg = config.get("Administrador", "login");
		String passwordCfg = config.get("Administrador", "senha");
		if (passwordCfg.matches("^md5:[0-9a-zA-Z]+$")) {
			passwordCfg = passwordCfg.replaceFirst("md5:", "");
			password = Functions.MD5AsString(password, "UTF-8");
		}

		if (loginCfg.equalsIgnoreCase(user) && passwordCfg.equals(password)) {
			tries = 0;
			// The new password is always stored as "md5:" plus its hash, whatever format the old
			// one had. Later logons therefore take the hashed branch.
			password = Functions.MD5AsString(newPassword, "UTF-8");
			password = "md5:" + password;
			// Overwrites the first value of the setting in memory. writeXmlFile then persists it.
			config.getList("Administrador", "senha").set(0, password);
			config.writeXmlFile();
			// Only the key of the success message goes into the redirect URL. The page looks up
			// the text by that key.
			String infoMsg = WFRLoader.errorMessagesManager.put(resources.getString(INFO_SUCCESSFULLY_ALTERED_PASSWORD));
			out.println("<script type=\"text/javascript\">");
			out.println("window.location = 'index" + Settings.PAGES_EXTENSION + "?login=true&infoMsgKey=" + infoMsg + "';");
			out.println("</script>");
		} else {
			tries++;
			throw new ChangePasswordException(ERROR_INVALID_USER_OR_PASSWORD, user, password, newPassword);
		}
	}

  /**
   * Sends the browser back to the index login page with the message key of the logon error. Any
   * failure while building the redirect is swallowed, so nothing is written in that case.
   */
  public void designLogon(PrintWriter out, String syscode, WFRUserNotLogged e)
  {
    try
    {
      String msgKey = WFRLoader.errorMessagesManager.put(e.getShowMessage(resources));
      String url = "index" + Settings.PAGES_EXTENSION + "?login=true&syscode=" + syscode + "&msgKey=" + msgKey;

      out.println("<script type=\"text/javascript\">");
      out.println("window.location = '" + url + "';");
      out.println("</script>");
    }
    catch(Exception e2){ }
  }

  /**
   * Redirects to indexConfig with status=3 and the key of the password-change error. Failures are
   * swallowed as in designLogon.
   */
  public void designChangePassword(PrintWriter out, ChangePasswordException e)
  {
    try
    {
      String msgKey = WFRLoader.errorMessagesManager.put(e.getShowMessage(resources));
      String url = "indexConfig" + Settings.PAGES_EXTENSION + "?status=3&message=" + msgKey;

      out.println("<script type=\"text/javascript\">");
      out.println("window.location = '" + url + "';");
      out.println("</script>");
    }
    catch(Exception e2){ }
  }

	// OPERAÇÕES DA PAGINA DE CONFIGURACOES DE CONEXAO AVANCADA
	public void changeActiveConnection(String systemCode, Integer conCode, HttpServletRequest request, PrintWriter out)
			throws Exception {
		// Only redirects. The advanced page uses conCode to choose which entry of the session
		// connection map it shows.
		out.println("<script type=\"text/javascript\">");
		out.println("window.location= 'advancedAdmin" + Settings.PAGES_EXTENSION + "?sys="+systemCode+"&conCode=" + conCode + "';");
		out.println("</script>");
	}

	/**
	 * Builds the session connection map. Slot 0 holds the main connection file, and slots 1 to 10
	 * hold the extra connections defined in the system properties.
	 */
	public void loadAllConnections(String systemCode, Integer conCode, HttpServletRequest request, PrintWriter out)
			throws Exception {

    Map<Integer, WFREFile> connections = new LinkedHashMap<Integer, WFREFile>();
		String url = "";
		WFREFile wfre = WFRLoader.getWFREFile(systemCode);
    connections.put(0, wfre);

    try
		{
			WFRSystem system = WFRLoader.getSystem(systemCode);
			// The system may not be loaded yet. In that case an instance is built from the
			// connection file so its properties can be read.
			if(system == null)
				system = WFRSystem.getInstance(wfre);

			for(int i=1; i<=10; i++)
			{
        // Properties are looked up by the descriptions "Conexao<i>Nome" and "Conexao<i>WFRE". A
        // slot is skipped when the name property is not found or its value is empty.
        ComponentProperty nameProp = ComponentProperty.getByDescription("Conexao" + i + "Nome");
        ComponentProperty fileProp = ComponentProperty.getByDescription("Conexao" + i + "WFRE");
        if(nameProp!=null && system.getProperty(nameProp).length() > 0)
        {
          WFREFile con = null;
          String conName = system.getProperty(nameProp);
          // A saved copy takes precedence over the source text kept in the property. For example,
          // a slot named Reports is read from saved/<settings folder>/subConnections/Reports.wfre
          // when that file exists.
          File file = new File(WFRConfig.configDir() + "/saved/" + system.getFolderSettingsCode() + "/subConnections", conName + ".wfre");
          if(file.exists())
          {
            logger.info("SYSTEM", system.getCode(), "Obtendo conexão adicional em cache: " + file.getAbsoluteFile());
            con = new WFREFile(file);
          }
          else
          {
            StringBuilder wfreSource = new StringBuilder(system.getProperty(fileProp));
            con = new WFREFile(wfreSource);
            con.setName(conName);
          }
          connections.put(i, con);
        }
			}
			// Stored only when the whole loop succeeds. If an exception occurs, any map already in
			// the session is left as it was.
			request.getSession().setAttribute(systemCode + "_connections", connections);
		}
		catch(Exception e)
		{
			String msgKey;

			// WebrunException provides a localized message through resources. Other exceptions
			// fall back to getMessage().
			if(e instanceof WebrunException)
				msgKey = WFRLoader.errorMessagesManager.put(((WebrunException)e).getShowMessage(resources));
			else
				msgKey = WFRLoader.errorMessagesManager.put(e.getMessage());

			// This fragment is appended to the redirect URL. It stays empty on success.
			url = "&status=1&message=" + msgKey;
		}

		out.println("<script type=\"text/javascript\">");
		out.println("window.location= 'advancedAdmin" + Settings.PAGES_EXTENSION + "?sys="+systemCode+url+"';");
		out.println("</script>");
	}

	/**
	 * Copies the CONF_ fields of the form into the in-memory copy of one connection. Nothing is
	 * written to disk here. The session map must already exist, so loadAllConnections has to run
	 * first.
	 */
	public void saveTemporaryChangesOnActiveConnection(String systemCode, Integer conCode, HttpServletRequest request)
																																						throws Exception {
    Map<Integer, WFREFile> connections = (Map<Integer, WFREFile>)request.getSession().getAttribute(systemCode + "_connections");
    WFREFile wfre = connections.get(conCode);

    if(wfre != null)
    {
      // Example: the request parameter "CONF_Server" sets the parameter "Server".
      Pattern p = Pattern.compile("^CONF_(.+)$");
      Enumeration<String> names = request.getParameterNames();

      while(names.hasMoreElements())
      {
        String name = names.nextElement();
        java.util.regex.Matcher m = p.matcher(name);
        if(m.find())
        {
          String propName = m.group(1);
          String propValue = request.getParameter(name);
          // Every value passes through Functions.fromISOtoBASE before it is compared or stored.
          propValue = Functions.fromISOtoBASE(propValue);
          // "$password$" is the masked placeholder: the stored password stays unchanged
          if(!propName.equalsIgnoreCase(WFRConfig.database().get(wfre.getDBType(), "PasswordField")) || !propValue.equalsIgnoreCase("$password$"))
          {
            wfre.setParameter(propName, propValue);
          }
        }
      }
      connections.put(conCode, wfre);
      request.getSession().setAttribute(systemCode + "_connections", connections);
    }
	}

	/**
	 * Saves the main connection file, then updates each filled slot 1 to 10 as a sub-connection of
	 * the system. Finally it drops the session map, so the next visit rebuilds it.
	 */
	public void saveConnectionsChanges(String systemCode, HttpServletRequest request, PrintWriter out) throws Exception {
    Map<Integer, WFREFile> connections = (Map<Integer, WFREFile>)request.getSession().getAttribute(systemCode + "_connections");
    WFREFile wfre = connections.get(0);
    wfre.save();
    WFRSystem system = WFRLoader.getSystem(systemCode);
    if(system == null)
      system = WFRSystem.getInstance(wfre);

    for(int i=1; i<=10; i++)
    {
      if(connections.get(i) != null)
        connections.get(i).updateAsSubconnection(i, system, false);
    }

    request.getSession().removeAttribute(systemCode + "_connections");
    String msgKey = WFRLoader.errorMessagesManager.put(resources.getString(INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM));
    out.println("<script type=\"text/javascript\">");
    out.println("location.href = 'advancedAdmin" + Settings.PAGES_EXTENSION + "?sys=" + systemCode + "&status=2&message=" + msgKey + "';");
    out.println("</script>");
	}

	/**
	 * Maps the fields of the basic form to the parameter names that WFRConfig.database() defines
	 * for the file's database type, then saves the file.
	 */
	public void changeInfo(String systemCode, HttpServletRequest request, PrintWriter out) throws Exception {
		WFREFile wfre = WFRLoader.getWFREFile(systemCode);
		String host = request.getParameter("server");
		String user = request.getParameter("user");
		String pass = request.getParameter("password");

		wfre.setParameter(WFRConfig.database().get(wfre.getDBType(), "ServerField"), host);
		wfre.setParameter(WFRConfig.database().get(wfre.getDBType(), "UserField"), user);
		String instance = request.getParameter("instance");
		wfre.setInstance(instance);

		// The database name is written only when the file already has that parameter.
		if (wfre.hasParameter(WFRConfig.database().get(wfre.getDBType(), "DatabaseField"))) {
			wfre.setParameter(WFRConfig.database().get(wfre.getDBType(), "DatabaseField"),
					request.getParameter("database"));
		}

		// The masked placeholder leaves the stored password unchanged here, as in the CONF_
		// handlers.
		if (!pass.equalsIgnoreCase("$password$")) {
			wfre.setParameter(WFRConfig.database().get(wfre.getDBType(), "PasswordField"), pass);
		}
		wfre.save();

		wfre.setCode(systemCode);

    String msgKey = WFRLoader.errorMessagesManager.put(resources.getString(INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM));

		out.println("<script type=\"text/javascript\">");
		out.println("window.location = 'indexConfig" + Settings.PAGES_EXTENSION + "?sys=" + systemCode + "&status=2&message=" + msgKey + "';");
		out.println("</script>");
	}

	/**
	 * Applies every CONF_ field to the registered connection file and saves it. The database type
	 * is resolved through DBConnection.convert once for each matched field.
	 */
	public void configChangeAll(String systemCode, HttpServletRequest request, PrintWriter out) throws Exception {
		WFREFile wfre = WFRLoader.getWFREFile(systemCode);
		Pattern p = Pattern.compile("^CONF_(.+)$");
		Enumeration<String> names = request.getParameterNames();

		while (names.hasMoreElements()) {
			String name = names.nextElement();
			java.util.regex.Matcher m = p.matcher(name);
			if (m.find()) {
				String propName = m.group(1);
				String propValue = request.getParameter(name);
				propValue = Functions.fromISOtoBASE(propValue);
				String dbtype = DBConnection.convert(wfre).getDBType();
        if(propName.equalsIgnoreCase(WFRConfig.database().get(dbtype, "PasswordField")) && propValue.equalsIgnoreCase("$password$"))
          continue;
				wfre.setParameter(propName, propValue);
			}
		}
		wfre.save();

		wfre.setCode(systemCode);

    String msgKey = WFRLoader.errorMessagesManager.put(resources.getString(INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM));

    out.println("<script type=\"text/javascript\">");
    out.println("location.href = 'advancedAdmin" + Settings.PAGES_EXTENSION + "?sys=" + systemCode + "&status=2&message=" + msgKey + "';");
		out.println("</script>");
	}

	public void configChangeAllTemp(String systemCode, HttpServletRequest request, PrintWriter out, String pass)
			throws Exception {
		WFREFile wfre_temp = WFRLoader.getWFREFile(systemCode);
		WFREFile wfre = WFRLoader.createWFREFile(new File(WFRConfig.dir() + "/tmp/" + pass + "/" + wfre_temp.getFile()));

		if (wfre != null) {
			Pattern p = Pattern.compile("^CONF_(.+)$");
			Enumeration<String> names = request.getParameterNames();

			while (names.hasMoreElements()) {
				String name = names.nextElement();
				java.util.regex.Matcher m = p.matcher(name);
				if (m.find()) {
					String propName = m.group(1);
					String propValue = request.getParameter(name);
					propValue = Functions.fromISOtoBASE(propValue);
					String dbtype = DBConnection.convert(wfre).getDBType();
          if(propName.equalsIgnoreCase(WFRConfig.database().get(dbtype, "PasswordField")) && propValue.equalsIgnoreCase("$password$"))
            continue;
					wfre.setParameter(propName, propValue);
				}
			}
			wfre.save();
			wfre.setCode(systemCode);
			out.println("<script type=\"text/javascript\">");
			out.println("window.close();");
			out.println("</script>");
		}
	}

	/**
	 * Adds a parameter with an empty value to the main connection file. A name that already exists
	 * keeps its value and produces a message key instead. This method does not call save.
	 */
	public void configNewParameter(String systemCode, HttpServletRequest request, PrintWriter out) throws Exception {
		WFREFile wfre = WFRLoader.getWFREFile(systemCode);
		String msgString = "";
		String parameter = request.getParameter("parameter");
		parameter = Functions.fromISOtoBASE(parameter);

		if (parameter != null && parameter.trim().length() > 0) {
			if (wfre.hasParameter(parameter)) {
        String msgKey = WFRLoader.errorMessagesManager.put(resources.getString(INFO_PARAMETER_ALREADY_EXIST));
				msgString += "&msgKey=" + msgKey;
			} else {
				wfre.setParameter(parameter, "");
			}
		} else {
			parameter = "";
      String msgKey = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.LABEL_UNDEFINED_PARAMETER));
      msgString += "&msgKey=" + msgKey;
		}

		out.println("<script type=\"text/javascript\">");
		// The name is URL-encoded into "last". It is empty when no name was given.
		out.println("window.location= 'advancedAdmin" + Settings.PAGES_EXTENSION + "?sys="+systemCode+"&last=" + URLEncoder.encode(parameter, "UTF-8") + msgString + "';");
		out.println("</script>");
	}

	/**
	 * Does the same for one connection in the session map. conIndex selects the slot, and conCode
	 * is passed back so the page shows the same connection.
	 */
	public void configNewParameter(String systemCode, Integer conIndex, Integer conCode, HttpServletRequest request, PrintWriter out) throws Exception
	{
    Map<Integer, WFREFile> connections = (Map<Integer, WFREFile>)request.getSession().getAttribute(systemCode + "_connections");
    WFREFile wfre = connections.get(conIndex);
		String msgString = "";
		String parameter = request.getParameter("parameter");
		parameter = Functions.fromISOtoBASE(parameter);

		if (parameter != null && parameter.trim().length() > 0)
		{
			if(wfre.hasParameter(parameter))
			{
        String msgKey = WFRLoader.errorMessagesManager.put(resources.getString(INFO_PARAMETER_ALREADY_EXIST));
				msgString += "&msgKey=" + msgKey;
			}
			else
				wfre.setParameter(parameter, "");
		}
		else
		{
			parameter = "";
      String msgKey = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.LABEL_UNDEFINED_PARAMETER));
      msgString += "&msgKey=" + msgKey;
		}

		out.println("<script type=\"text/javascript\">");
		out.println("window.location='advancedAdmin" + Settings.PAGES_EXTENSION + "?sys="+systemCode+"&conCode=" + conCode + "&last=" + URLEncoder.encode(parameter, "UTF-8") + msgString + "';");
		out.println("</script>");
	}

	/**
	 * A blank or missing parameter name removes nothing, yet the page is still redirected.
	 */
	public void configRemoveParameter(String systemCode, HttpServletRequest request, PrintWriter out) throws Exception {
		WFREFile wfre = WFRLoader.getWFREFile(systemCode);
		String parameter = request.getParameter("parameter");
		parameter = Functions.fromISOtoBASE(parameter);

		if (parameter != null && parameter.trim().length() > 0)
			wfre.removeParameter(parameter);

		out.println("<script type=\"text/javascript\">");
		out.println("window.location= 'advancedAdmin" + Settings.PAGES_EXTENSION + "?sys="+systemCode+"';");
		out.println("</script>");
	}

	/**
	 * Removes a parameter from the connection at conIndex in the session map, then redirects with
	 * conCode.
	 */
	public void configRemoveParameter(String systemCode, Integer conIndex, Integer conCode, HttpServletRequest request, PrintWriter out) throws Exception
	{
    Map<Integer, WFREFile> connections = (Map<Integer, WFREFile>)request.getSession().getAttribute(systemCode + "_connections");
    WFREFile wfre = connections.get(conIndex);
		String parameter = request.getParameter("parameter");
		parameter = Functions.fromISOtoBASE(parameter);

		if (parameter != null && parameter.trim().length() > 0)
			wfre.removeParameter(parameter);

		out.println("<script type=\"text/javascript\">");
		out.println("window.location='advancedAdmin" + Settings.PAGES_EXTENSION + "?sys="+systemCode+"&conCode=" + conCode + "';");
		out.println("</script>");
	}

	/**
	 * An unknown system code produces a status=3 message. Otherwise the file is removed and the
	 * system is unregistered from WFRLoader.
	 */
	public void wfreRemoveFile(String systemCode, HttpServletRequest request, PrintWriter out) throws Exception {
		WFREFile wfre = WFRLoader.getWFREFile(systemCode);

		if (wfre == null) {
      String msgKey = WFRLoader.errorMessagesManager.put(resources.getString(INFO_SYSTEM_DOES_NOT_EXIST));
			out.println("<script type=\"text/javascript\">");
			out.println("window.location = 'indexConfig" + Settings.PAGES_EXTENSION + "?status=3&message=" + msgKey + "';");
			out.println("</script>");
		} else {
			wfre.remove();
			WFRLoader.removeWFRE(systemCode);

      // The name for the message is read from the in-memory object after the file has been
      // removed.
      String msgKey = WFRLoader.errorMessagesManager.put(resources.getString(INFO_SUCCESSFULL_REMOVED_SYSTEM, wfre.getName()));

			out.println("<script type=\"text/javascript\">");
			out.println("window.location = 'indexConfig" + Settings.PAGES_EXTENSION + "?status=2&message=" + msgKey + "';");
			out.println("</script>");
		}
	}

	public void wfreAddFile(HttpServletRequest request, PrintWriter out) throws Exception {
		String wfreDir = WFRConfig.dir() + "/tmp/";
		// The upload is saved into the tmp folder before any check runs. Integer.MAX_VALUE is
		// passed as the size cap.
		MultipartRequest multipart = new MultipartRequest(request, wfreDir, Integer.MAX_VALUE);

		Enumeration<?> files = multipart.getFileNames();

		boolean success = true;
		String message = null;
		File wfreFile = null;

		// Only the first uploaded file is examined.
		if (files.hasMoreElements()) {
			wfreFile = multipart.getFile((String) files.nextElement());

			// A file without the wfre extension, or one whose name already exists in the systems
			// folder, is deleted from tmp and reported with status=3.
			if (!Functions.extensionIS(wfreFile, "wfre")) {
				message = resources.getString(INFO_SELECTED_FILE_TYPE_WFRE);
				success = false;
				wfreFile.delete();
			} else {
				File wfrefilename = new File(WFRConfig.systemsDir(), wfreFile.getName());
				if (wfrefilename.exists()) {
					message = resources.getString(INFO_SELECTED_FILE_ALREADY_EXISTS);
					success = false;
					wfreFile.delete();
				} else {
					wfreFile.renameTo(wfrefilename);
				}

			}
		}

		// When the request carries no file, success stays true and wfreFile stays null. The
		// success message is then shown without registering anything.
		if (success && wfreFile != null) {
			WFRLoader.addWFRE(wfreFile);
		}
		out.println("<script type=\"text/javascript\">");

		if (success) {
      String msgKey = WFRLoader.errorMessagesManager.put(resources.getString(INFO_SYSTEM_ADDED_SUCCESSFULLY));
			out.println("window.location = 'indexConfig" + Settings.PAGES_EXTENSION + "?status=2&message=" + msgKey + "';");
		} else {
      String msgKey = WFRLoader.errorMessagesManager.put(message);
			out.println("window.location = 'indexConfig" + Settings.PAGES_EXTENSION + "?status=3&message=" + msgKey + "';");
		}

		out.println("</script>");

	}

	/**
	 * Reloads the system and shows the returned message with status=4. It also removes this
	 * session's "WFR" + systemCode attribute.
	 */
	public void resetSystem(String systemCode, PrintWriter out, HttpServletRequest request) throws Exception {
		String message = WFRLoader.reloadSystem(systemCode);
		request.getSession().removeAttribute("WFR" + systemCode);

    String msgKey = WFRLoader.errorMessagesManager.put(message);

		out.println("<script type=\"text/javascript\">");
		out.println("window.location = 'indexConfig" + Settings.PAGES_EXTENSION + "?sys="+systemCode+"&status=4&message=" + msgKey + "';");
		out.println("</script>");
	}

	/**
	 * Finishes the reload, then sends the browser to the logout action of that system.
	 */
	public void endReset(String systemCode, PrintWriter out) throws Exception {
		WFRSystem system = WFRLoader.getSystem(systemCode);
		system.endReload();
		out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
		out.println("<!--");
		out.println("window.location='logon" + Settings.PAGES_EXTENSION + "?sys=" + system.getCode() + "&action=logout';");
		out.println("//-->");
		out.println("</script>");
	}

	/**
	 * Drives a progress object named document.pb in the browser by streaming script snippets. With
	 * an InnerPrintWriter the commands are written bare and address the current page. Otherwise
	 * each command is wrapped in script tags, prefixed with "parent.", and preceded by filler.
	 */
	private class CGProgressBar implements CodeGeneratorProgressInterface {

		private PrintWriter out;
		private Resources resources;
		/**
		 * Starts at -1, so the first setPercent call is always emitted, including 0.
		 */
		private int lastProgress = -1;

		public CGProgressBar(PrintWriter out, Resources resources) {
			this.out = out;
			this.resources = resources;
		}

		public void setMessage(ExceptionMessage label, Object... params) {
			increaseBuffer();
			command(parent() + "document.pb.setDescription('" + Functions.stringToJs(resources.getString(label, params)) + "');");
			out.flush();

		}

		public void setPercent(int progress) {
			// Repeated values are dropped, so each percentage is written at most once in a row.
			if (lastProgress != progress) {
				lastProgress = progress;
				increaseBuffer();
				command(parent() + "document.pb.setPercent(" + progress + ");");
				out.flush();
			}
		}

		/**
		 * Sends the same description command as setMessage, followed by a second block of filler
		 * before the flush.
		 */
		public void showProgressBar(ExceptionMessage label, Object... params) {
			increaseBuffer();
			command(parent() + "document.pb.setDescription('" + Functions.stringToJs(resources.getString(label, params)) + "');");
			increaseBuffer();
			out.flush();

		}

		public void showError(String message) {
			increaseBuffer();
			// The text is converted with Variant.toJS before it is placed inside double quotes.
			// Clearing document.pb afterwards ends further updates to that object.
			command(parent() + "document.pb.error(\"" + (new Variant(message)).toJS() + "\");");
			command(parent() + "document.pb = null;");
			out.flush();
		}

		public void closeProgressBar() {
			closeProgressBar("", false);
		}

		public void closeProgressBar(String link, Boolean autoClose) {
			increaseBuffer();
			// The link and the autoClose flag are inserted as given. closeProgressBar() passes an
			// empty link and false.
			command(parent() + "document.pb.close(\"" + link + "\", " + autoClose + ");");
			command(parent() + "document.pb = null;");
			out.flush();
		}

		public String parent() {
			if (!(out instanceof InnerPrintWriter))
				return "parent.";
			else
				return "";
		}

		public void command(String command) {
			if (!(out instanceof InnerPrintWriter))
				out.println("<script type=\"text/javascript\">");
			// Each command runs inside try/catch. A failure is handed to handleException in the
			// same target frame.
			out.println("try { " + command + " } catch(e) { " + parent() + "handleException(e); }");
			if (!(out instanceof InnerPrintWriter))
				out.println("</script>");
		}

		// Pads the output with filler so the browser renders each streamed update
		private void increaseBuffer() {
			if (!(out instanceof InnerPrintWriter)) {
				out.print("<!--");
				// Each call writes 509 characters before the line break: the 4-character opening
				// marker, 500 filler characters and the 5-character closing marker.
				for (int i = 0; i < 500; i++) {
					out.print("X");
				}
				out.println("//-->");
			}
		}
	}

	/**
	 * Loads a fresh system instance from its connection file and generates its code in the
	 * application's base language. Without openPage, it closes the bar with a link back to
	 * indexConfig. With openPage, it packages a jar, or a zip on .NET, and closes the bar with a
	 * download link.
	 */
	public void compile(String systemCode, boolean outputSource, boolean outputLibs, boolean outputResources, boolean openPage, PrintWriter out)
			throws Exception {
		CGProgressBar pb = new CGProgressBar(out, this.resources);
		WFRSystem system = null;
		try 
		{
			WFREFile file = WFRLoader.getWFREFile(systemCode);
			file.setCode(file.getRealCode());
			file.setInstance("");
			pb.showProgressBar(INFO_LOADING_SYSTEM, file.getName());
			system = WFRSystem.getInstance(file, false, true);
			if (!system.isReloadable())
			{
				// The bar is closed before the exception is thrown. The catch below then also
				// sends showError.
				pb.closeProgressBar();
				throw new WFRException(ERROR_UNAVAILABLE_SOURCE_CODE_GENERATION);
			}
			SystemCodeGenerator cg = new SystemCodeGenerator(system);
			cg.setProgressBar(pb);
			String originalLocale = null;
			try
			{
				// The request locale is switched to the base language only for generation. The
				// finally block restores it even if start throws. When the locale could not be
				// read, originalLocale stays null and nothing is restored.
				originalLocale = system.getResources().getLocale().toString();
				Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get(), system.getApplicationResources().getBaseLanguage());
				cg.start(outputSource, outputLibs, outputResources);
			}
			finally
			{
				if(originalLocale != null)
					Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get(), originalLocale);
			}
			if(!openPage)
			{
        pb.closeProgressBar("indexConfig" + Settings.PAGES_EXTENSION + "?sys=" + systemCode, false);
        out.println("parent.close();");
			}
			else
			{
				String realCode = file.getRealCode();
                // The code "CON" becomes "CONSystem" in the download name.
                if (realCode.equals("CON"))
                  realCode += "System";
                // Example: for "Sales.wfre" the package path is tmp/Sales.jar, or tmp/Sales.zip on
                // .NET.
                String path = "tmp" + File.separatorChar + file.getName().replace(".wfre", "");
                if(Functions.isDotNetPlatform())
                  path += ".zip";
                else
                  path += ".jar";
                String fullPath = WFRConfig.dir() + '/' + path;
                // The full path is registered with HTMLDownload, and its hash travels with the id.
                // The name uses the real code plus the extension, so code "CON" yields
                // name=CONSystem.jar.
                String href = "download?id=" + HTMLDownload.createRequest(fullPath) + "&hash=" + Functions.hashCode(fullPath) + "&ism=true&sys=" + systemCode + "&name=" + realCode;
                if(Functions.isDotNetPlatform())
                  href += ".zip";
                else
                  href += ".jar";
                String name = file.getName().replace(".wfre", "");
				// The jar is built only after the link has been prepared. autoClose true then
				// hands the link to the bar.
				cg.createJarFile(name, outputSource);
				pb.closeProgressBar(href, true);
        out.println("parent.close();");
			}
		}
		catch(Exception e)
		{
			// Errors are reported through the progress bar and are not rethrown. The finally block
			// still closes any system that was loaded.
			pb.showError(e.toString());
		}
		finally
		{
			if (system != null)
				system.close();
		}
	}

	/**
	 * Works like compile, but always generates source before packaging. It writes a war, or a zip
	 * on .NET, into a folder with a random GUID, so concurrent builds do not share a path.
	 */
	public void generateWarFile(String systemCode, PrintWriter out, List<String> params, boolean outputSource, boolean outputLibs, boolean outputResources, String request) throws Exception
	{
		CGProgressBar pb = new CGProgressBar(out, this.resources);
		WFRSystem system = null;
		try
		{
			WFREFile file = WFRLoader.getWFREFile(systemCode);
			file.setCode(file.getRealCode());
			file.setInstance("");
			pb.showProgressBar(INFO_LOADING_SYSTEM, file.getName());
			system = WFRSystem.getInstance(file, false, true);
			if (!system.isReloadable())
				throw new WFRException(ERROR_UNAVAILABLE_SOURCE_CODE_GENERATION);
      SystemCodeGenerator cg = new SystemCodeGenerator(system);
			cg.setProgressBar(pb);
			String originalLocale = null;
			try {
				originalLocale = system.getResources().getLocale().toString();
				Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get(), system.getApplicationResources().getBaseLanguage());
				cg.start(true, outputLibs, outputResources);
			} finally {
				if (originalLocale != null)
					Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get(), originalLocale);
			}
			String realCode = file.getRealCode();
				
			if (realCode.equals("CON"))
				realCode += "System";
			// Example: real code "ABC" gives tmp/<guid>/ABC.war.
			String path = "tmp" + File.separatorChar + (new RandomGUID()).toString() + File.separatorChar + realCode;
			if (Functions.isDotNetPlatform())
				path += ".zip";
			else
				path += ".war";
			String href = "download?id=" + HTMLDownload.createRequest(WFRConfig.dir() + "/" + path) + "&hash=" + Functions.hashCode(WFRConfig.dir() + "/" + path) + "&ism=true&sys=" + systemCode
					+ "&name=" + realCode;
			if (Functions.isDotNetPlatform())
				href += ".zip";
			else
				href += ".war";
			cg.createWarFile(WFRConfig.dir() + File.separatorChar + path, params, outputSource, request, systemCode);
			// The folder tmp/<request> is deleted once createWarFile has returned.
			Functions.deleteFolder(new File(WFRConfig.dir() + "/tmp/" + request));
			pb.closeProgressBar(href, true);
			out.println("parent.close();");
		} catch (Exception e) {
			pb.showError(e.toString());
		} finally {
			if (system != null)
				system.close();
		}
	}

	/**
	 * Cleans the compiled class folder system_<code in lower case>. It answers with the plain text
	 * "1" on success, otherwise with the exception text.
	 */
	public void removeCompiledSystem(String systemCode, PrintWriter out) throws Exception
	{
		try
		{
			WFREFile file = WFRLoader.getWFREFile(systemCode);
			Functions.cleanPath(new File(Functions.classFolder() + File.separatorChar + "wfr/com/systems/system_" + file.getCode().toLowerCase()));
			out.print("1");
		}
		catch(Exception e)
		{
			out.println(e.toString());
		}
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event) {
		// Runs when this object is stored in a session, which gives admin sessions a 3600-second
		// idle timeout.
		event.getSession().setMaxInactiveInterval(sessionTime);
		logger.info("SYSTEM", "GER","Criada sessão de administração! Id: " + event.getSession().getId() + " | Tempo : " + event.getSession().getMaxInactiveInterval() + "s");

	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		// Only logs. The logon state disappears together with the session attribute.
		logger.info("SYSTEM", "GER","Encerrada sessão de administração! Id: " + event.getSession().getId());
	}
}
