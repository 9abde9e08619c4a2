/*
 * Servlet for the administration area. Every GET or POST goes through doGet, which first decides
 * from the client IP whether administration access is allowed. It then reuses or creates an
 * HTMLAdminInterface kept in the HTTP session under "WFRAdmin" and dispatches on the "action"
 * parameter. Most actions call checkAccess on that session object before delegating to it or to
 * WFRLoader, and some write JavaScript or JSON instead of HTML. The catch blocks at the end turn a
 * not-logged user into a logon page, a password change into its form and access denial into a
 * JavaScript alert; any other exception is logged and formatted by Functions.formatFinalException.
 */
package wfr.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ChangePasswordException;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRLoader;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class AdminCore extends HttpServlet
{
	private static final long serialVersionUID = 4897201021221551862L;
	/**
	 * Set on every response at the start of doGet; the JSON and plain-text actions below override
	 * it before they obtain the writer.
	 */
	private static final String CONTENT_TYPE = "text/html; charset=" + Settings.CHARSET; //$NON-NLS-1$
	
	private static Logger logger = Logger.getLogger(AdminCore.class);
	private static final String RELOAD_ALL_SYSTEMS = "reloadAllSystems";
	/**
	 * Posts share the GET dispatch, since getParameter reads both query-string and form-body
	 * values.
	 */
	public void doPost(HttpServletRequest rqst, HttpServletResponse rspns) throws ServletException, IOException
	{
		doGet(rqst, rspns);
	}
	public void doGet(HttpServletRequest rqst, HttpServletResponse rspns) throws ServletException, IOException
	{
		// Hands this servlet context and request to WFRConfig before any configuration lookup made
		// during this request.
		WFRConfig.setContext(this.getServletContext(), rqst);
		String sys = rqst.getParameter("sys");
		String action = rqst.getParameter("action");
		// GUID goes through the same conversion as user and password below and is used only by
		// configChangeAllTemp and deploy.
		String GUID = Functions.fromISOtoBASE(rqst.getParameter("GUID"));
		// Boolean.valueOf gives true only for "true" in any case, so a missing parameter means
		// false.
		boolean withSubconnections = Boolean.valueOf(rqst.getParameter("withSubconections"));
		Integer activeConnection = null;
		// Integer(String) throws NumberFormatException for null as well as for non-numeric text,
		// so a missing activeCon leaves null; conCode below works the same way.
		try {
			activeConnection = new Integer(rqst.getParameter("activeCon"));
		} catch (NumberFormatException e) {
		}
		Integer conCode = null;
		try {
			conCode = new Integer(rqst.getParameter("conCode"));
		} catch (NumberFormatException e) {
		}
		// Stays null until an action obtains a writer; the access-denied handler uses both its
		// nullness and its class to decide how to write.
		PrintWriter printWriter = null;
		rspns.setContentType(CONTENT_TYPE);

		Resources resources = Resources.getInstance(rqst);
		HTMLAdminInterface interface_html = null;
		try
		{
			boolean allowAccess = true;
			Config wfr_config = WFRConfig.config();
			String AdmIPAccessControl = wfr_config.get("Seguranca", "RestringirAcessoAdministrativo").trim();
			if (AdmIPAccessControl.equals("A"))
				allowAccess = false;
			else if (AdmIPAccessControl.equals("E"))
			{
				List<?> prefix_list = wfr_config.getList("Sessao", "PrefixoExterno");
				// Each entry is compiled as a regular expression on every request, and matches()
				// requires it to cover the whole remote address, not just its start.
				for (int i = 0; i < prefix_list.size(); i++)
					if (Pattern.compile((String)prefix_list.get(i)).matcher(rqst.getRemoteAddr()).matches())
					{
						allowAccess = false;
						break;
					}
			}
			if (allowAccess == false)
			{
				// The allow list is consulted only when an earlier rule has blocked the address.
				List<?> ips_allow_access = wfr_config.getList("Seguranca", "AdministracaoIPsPermitidos");
				for (int i = 0; i < ips_allow_access.size(); i++)
					if (Pattern.compile((String)ips_allow_access.get(i)).matcher(rqst.getRemoteAddr()).matches())
					{
						allowAccess = true;
						break;
					}
			}
			if (allowAccess == false)
			{
				// The writer is fetched before throwing so that the generic catch can format the
				// exception into it.
				printWriter = rspns.getWriter();
				logger.info("The IP address [" + rqst.getRemoteAddr() + "] is blocked to access administration area.");
				throw new WFRException (ExceptionMessage.INFO_ADMIN_BLOCKED_IP, rqst.getRemoteAddr());
			}
			/***************************************************************************
			 *** "WFRAdmin" e o nome do atributo de sessï¿½o do objeto de comunicaï¿½ï¿½o
			 *** que o WFRMan cria para ser utilizado em todas as rotinas
			 ***************************************************************************/ 
			interface_html = (HTMLAdminInterface) rqst.getSession().getAttribute("WFRAdmin"); 
			// One interface object lives for the whole session, carrying logon state between
			// requests; only its resources are refreshed, so each request uses its own locale.
			if (interface_html == null)
			{
				interface_html = new HTMLAdminInterface(resources);
				rqst.getSession().setAttribute("WFRAdmin", interface_html);
			}
			else
				interface_html.setResources(resources);

			// Actions are matched case-insensitively. A missing action parameter makes action
			// null, so this call throws and the generic catch handles it. An unknown action writes
			// nothing. Logon is the only interface action here run without checkAccess.
			if (action.compareToIgnoreCase("logon") == 0) 
			{
				printWriter = rspns.getWriter();
				interface_html.logon(printWriter, Functions.fromISOtoBASE(rqst.getParameter("user")), Functions.fromISOtoBASE(rqst.getParameter("password")), rqst, rspns);	
			}
			else if (action.compareToIgnoreCase("changeAdminPassword") == 0)
			{
				printWriter = rspns.getWriter();
				// checkAccess is called before the interface does any work for the action;
				// whatever it throws skips the call and is handled by the catch blocks at the end.
				interface_html.checkAccess();
				interface_html.changeAdminPassword(printWriter, Functions.fromISOtoBASE(rqst.getParameter("user")), Functions.fromISOtoBASE(rqst.getParameter("password")), Functions.fromISOtoBASE(rqst.getParameter("newPassword")), rqst, rspns);
			}
			else if (action.compareToIgnoreCase("loadAllConnections") == 0)
			{
				printWriter = rspns.getWriter();
				interface_html.checkAccess();
				interface_html.loadAllConnections(sys, activeConnection, rqst, printWriter);
			}
			else if (action.compareToIgnoreCase("changeActiveConnection") == 0)
			{
				printWriter = rspns.getWriter();
				interface_html.checkAccess();
				// The request's values are saved against the current activeCon before switching to
				// conCode, so the order of these two calls matters.
				interface_html.saveTemporaryChangesOnActiveConnection(sys, activeConnection, rqst);
				interface_html.changeActiveConnection(sys, conCode, rqst, printWriter);
			}
			else if (action.compareToIgnoreCase("change") == 0)
			{
				printWriter = rspns.getWriter();
				interface_html.checkAccess();
				interface_html.changeInfo(sys, rqst, printWriter);
			}
			else if (action.compareToIgnoreCase("configChangeAll") == 0)
			{
				printWriter = rspns.getWriter();
				interface_html.checkAccess();
				// With sub-connections, the active connection's pending edits are stored first and
				// then all connections are saved; otherwise the whole configuration is changed in
				// one call.
				if (withSubconnections)
				{
					interface_html.saveTemporaryChangesOnActiveConnection(sys, activeConnection, rqst);
					interface_html.saveConnectionsChanges(sys, rqst, printWriter);
				}
				else
					interface_html.configChangeAll(sys, rqst, printWriter);
			}
			else if (action.compareToIgnoreCase("configChangeAllTemp") == 0)
			{
				printWriter = rspns.getWriter();
				interface_html.checkAccess();
				interface_html.configChangeAllTemp(sys, rqst, printWriter, GUID);
			}
			else if (action.compareToIgnoreCase("configNewParameter") == 0)
			{
				printWriter = rspns.getWriter();
				interface_html.checkAccess();
				// Same split as configChangeAll: the sub-connection form saves the active
				// connection first and passes both connection codes.
				if (withSubconnections)
				{
					interface_html.saveTemporaryChangesOnActiveConnection(sys, activeConnection, rqst);
					interface_html.configNewParameter(sys, activeConnection, conCode, rqst, printWriter);
				}
				else
					interface_html.configNewParameter(sys, rqst, printWriter);
			}
			else if (action.compareToIgnoreCase("configRemoveParameter") == 0)
			{
				printWriter = rspns.getWriter();
				interface_html.checkAccess();
				if (withSubconnections)
				{
					interface_html.saveTemporaryChangesOnActiveConnection(sys, activeConnection, rqst);
					interface_html.configRemoveParameter(sys, activeConnection, conCode, rqst, printWriter);
				}
				else
					interface_html.configRemoveParameter(sys, rqst, printWriter);
			}
			else if (action.compareToIgnoreCase("wfreAddFile") == 0)
			{
				printWriter = rspns.getWriter();
				interface_html.checkAccess();
				interface_html.wfreAddFile(rqst, printWriter);
			}
			else if (action.compareToIgnoreCase("wfreRemoveFile") == 0)
			{
				printWriter = rspns.getWriter();
				interface_html.checkAccess();
				interface_html.wfreRemoveFile(sys, rqst, printWriter);
			}
			else if (action.compareToIgnoreCase("reset") == 0)
			{
				printWriter = rspns.getWriter();
				interface_html.checkAccess();
				interface_html.resetSystem(sys, printWriter, rqst);
			}
			else if (action.compareToIgnoreCase("endReset") == 0)
			{
				printWriter = rspns.getWriter();
				interface_html.checkAccess();
				interface_html.endReset(sys, printWriter);
			}
			else if (action.equalsIgnoreCase(RELOAD_ALL_SYSTEMS))
			{
				// An InnerPrintWriter makes the access-denied handler write a bare alert statement
				// without script tags, so these actions emit plain JavaScript statements.
				printWriter = new InnerPrintWriter (rspns.getWriter());
				nocache (rspns);
				interface_html.checkAccess();
				WFRLoader.reloadAll();
				// The message is stored in errorMessagesManager, and the string returned by put
				// travels in the redirect URL instead of the text itself.
				String message = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_SUCCESSFULLY_RELOADED_SYSTEMS));
				printWriter.println("window.location = 'indexConfig" + Settings.PAGES_EXTENSION + "?status=4&message="+message+"';");
			}
			else if (action.equalsIgnoreCase("killrule"))
			{
				printWriter = new InnerPrintWriter (rspns.getWriter());
				nocache (rspns);
				interface_html.checkAccess();
				// parseInt throws NumberFormatException for a missing or non-numeric rid, which
				// ends in the generic catch.
				int id = Integer.parseInt(rqst.getParameter("rid"));
				WFRLoader.getSystem(sys).getRuleManager().getRunningRule(id).stop();
				printWriter.println("interactionInfo('"+Functions.stringToJs(resources.getString(ExceptionMessage.INFO_RULE_STOP_COMMAND, Integer.valueOf(id)))+"');");
			}
			else if (action.equalsIgnoreCase("pauserule"))
			{
				printWriter = new InnerPrintWriter (rspns.getWriter());
				nocache (rspns);
				interface_html.checkAccess();
				printWriter.println("interactionInfo('"+Functions.stringToJs(resources.getString(ExceptionMessage.INFO_NOT_IMPLEMENTED))+"');");
			}
			else if (action.equalsIgnoreCase("resumerule"))
			{
				printWriter = new InnerPrintWriter (rspns.getWriter());
				nocache (rspns);
				interface_html.checkAccess();
				int id = Integer.parseInt(rqst.getParameter("rid"));
				// Nothing is written back for resume; the running rule is resumed through the rule
				// manager.
				WFRLoader.getSystem(sys).getRuleManager().getRunningRule(id).resumeAll();
			}
			else if (action.equalsIgnoreCase("steprule"))
			{
				printWriter = new InnerPrintWriter (rspns.getWriter());
				nocache (rspns);
				interface_html.checkAccess();
				int id = Integer.parseInt(rqst.getParameter("rid"));
				// Like resumerule, but resumeNext is called and no reply is written.
				WFRLoader.getSystem(sys).getRuleManager().getRunningRule(id).resumeNext();
			}
			else if (action.equalsIgnoreCase("compile"))
			{
				// Outside studio mode the action fails with an invalid-version error before any
				// access check. Each flag is true only when its parameter equals "true" in any
				// case.
				rspns.setContentType(CONTENT_TYPE);
				printWriter = rspns.getWriter();
				nocache (rspns);
				if (!WFRSystem.isStudio())
					throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION_FOR_RESOURCE, "1.2.0.88 .NET");
				boolean compileClasses = "true".equalsIgnoreCase(rqst.getParameter("compileClasses"));
				boolean generateReports = "true".equalsIgnoreCase(rqst.getParameter("generateReports"));
				boolean generateAllRules = "true".equalsIgnoreCase(rqst.getParameter("generateAllRules"));
				boolean downloadFiles = "true".equalsIgnoreCase(rqst.getParameter("downloadFiles"));
				interface_html.checkAccess();
				interface_html.compile(sys, compileClasses, generateReports, generateAllRules, downloadFiles, printWriter);
			}
			else if (action.equalsIgnoreCase("deploy"))
			{
				rspns.setContentType(CONTENT_TYPE);
				printWriter = rspns.getWriter();
				// Each parameter named Dependence_X adds the text after the first underscore;
				// "Dependence_core" adds "core" and "Dependence_a_b" adds "a_b". Parameter values
				// are ignored.
				ArrayList<String> dependences = new ArrayList<String> ();
				Enumeration<String> paramenters = rqst.getParameterNames();
				while (paramenters.hasMoreElements())
				{
					String paramName = paramenters.nextElement();
					if (paramName.startsWith("Dependence_"))
						dependences.add (paramName.substring(paramName.indexOf("_")+1));
				}
				dependences.trimToSize();
				// generateEnvironment is compared case-sensitively, unlike the other flags.
				boolean generateLang = "true".equals(rqst.getParameter("generateEnvironment")); 
				boolean generateReports = "true".equalsIgnoreCase(rqst.getParameter("generateReports")); 
				boolean generateAllRules = "true".equalsIgnoreCase(rqst.getParameter("generateAllRules")); 
				nocache (rspns);
				interface_html.checkAccess();
				interface_html.generateWarFile(sys, printWriter, dependences, generateLang, generateReports, generateAllRules, GUID);
			}
			else if (action.equalsIgnoreCase("removeCompiledSystem"))
			{
				rspns.setContentType("text/plain");
				printWriter = new InnerPrintWriter (rspns.getWriter());
				nocache (rspns);
				interface_html.checkAccess();
				interface_html.removeCompiledSystem(sys, printWriter);
			}
			else if (action.equalsIgnoreCase("hotdeploy"))
			{
				printWriter = new InnerPrintWriter (rspns.getWriter());
				nocache (rspns);
				interface_html.checkAccess();
				printWriter.println("<script type=\"text/javascript\">");
				// hotDeploy's result picks the redirect: status 2 with the reloaded message, or
				// status 4 with the unmodified-list message.
				if (WFRLoader.hotDeploy())
				{
					String message = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_SUCCESSFULLY_RELOADED_SYSTEMS));
					printWriter.println("window.location = 'indexConfig" + Settings.PAGES_EXTENSION + "?status=2&message="+message+"';");
				} else {
					String message = WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.INFO_UNMODIFIED_SYSTEMS_LIST));
					printWriter.println("window.location = 'indexConfig" + Settings.PAGES_EXTENSION + "?status=4&message="+message+"';");
				}
				printWriter.println("</script>");
			}
			else if (action.equalsIgnoreCase("indexChangeLanguage"))
			{
				printWriter = new InnerPrintWriter (rspns.getWriter());
				nocache (rspns);
				// No access check here. The cookie stores the locale that Resources resolves for
				// the requested one, then the page reloads the index.
				Functions.setCookie(rspns, "WebrunLocale", Resources.getInstance(rqst, rqst.getParameter("locale")).getLocale().toString(), "This cookie defines the last chosen language on Webrun.");
				printWriter.println("<script type=\"text/javascript\">");
				printWriter.println("window.location = 'index"+Settings.PAGES_EXTENSION+"';");
				printWriter.println("</script>");
			}
			else if (action.equalsIgnoreCase("logonChangeLanguage"))
			{
				printWriter = new InnerPrintWriter (rspns.getWriter());
				nocache (rspns);
				Functions.setCookie(rspns, "WebrunLocale", Resources.getInstance(rqst, rqst.getParameter("locale")).getLocale().toString(), "This cookie defines the last chosen language on Webrun.");
				printWriter.println("<script type=\"text/javascript\">");
				// String.valueOf turns a missing sys into the text "null" before escaping.
				printWriter.println("window.location = 'open.do?sys="+Functions.stringToJs(String.valueOf(sys))+"';");
				printWriter.println("</script>");
			}
			else if (action.compareToIgnoreCase("getSystemConfigs") == 0)
			{
				// The field names for user, server and database depend on the system's database
				// type and are read from the database configuration; their values then come from
				// the system's file. "database" is included only when the file has that parameter.
				interface_html.checkAccess();
				WFREFile wfr = WFRLoader.getWFREFile(sys);
				JSONObject json = new JSONObject();
				json.put("user", wfr.getParameter(WFRConfig.database().get(wfr.getDBType(), "UserField")));
				json.put("server", wfr.getParameter(WFRConfig.database().get(wfr.getDBType(), "ServerField")));
				json.put("instance", wfr.getInstance());
				if(wfr.hasParameter(WFRConfig.database().get(wfr.getDBType(), "DatabaseField")))
				{
					json.put("database", wfr.getParameter(WFRConfig.database().get(wfr.getDBType(), "DatabaseField")));
				}
				rspns.setContentType("application/json");
				printWriter = rspns.getWriter();
				printWriter.print(json.toString());
			}
			else if (action.compareToIgnoreCase("getConfigGroups") == 0)
			{
				interface_html.checkAccess();
				JSONObject json = new JSONObject();
				// append on a new key wraps the value in an array, so groups A and B come out as
				// {"groups":[["A","B"]]}.
				json.append("groups", WFRConfig.config().getGroupsNames());
				rspns.setContentType("application/json");
				printWriter = rspns.getWriter();
				printWriter.print(json.toString());
			}
			else if (action.compareToIgnoreCase("getConfigGroupParams") == 0)
			{
				interface_html.checkAccess();
				String group = rqst.getParameter("group");
				// A missing or blank group writes nothing, and an unknown group writes "{}".
				if(group != null && group.trim().length() > 0)
				{
					JSONObject json = new JSONObject();
					Config conf = WFRConfig.config();
					if(conf.exists(group))
					{
						Map<String, List<String>> map = conf.getList(group);
						Iterator<String> iter_key = map.keySet().iterator();
						while(iter_key.hasNext())
						{
							Map<String, Object> map_aux = new HashMap<String, Object>();
							String param_key = iter_key.next();
							map_aux.put("name", param_key);
							map_aux.put("values", map.get(param_key));
							// Each parameter becomes {"name":..., "values":[...]}, collected under
							// the "params" array in map order.
							json.append("params", map_aux);
						}
					}
					rspns.setContentType("application/json");
					printWriter = rspns.getWriter();
					printWriter.print(json.toString());
				}
			}
			else if (action.compareToIgnoreCase("searchConfig") == 0)
			{
				interface_html.checkAccess();
				String search = rqst.getParameter("search");
				// A missing or empty search writes nothing. Matching is a lower-case substring
				// test on parameter names (reported as group/param pairs under foundParams) and on
				// group names (under foundGroups). With search "sess", group "Sessao" is found.
				// With no match at all, the reply is "0" as plain text.
				if(search != null && !search.isEmpty())
				{
					search = search.toLowerCase();
					boolean found = false;
					JSONObject json = new JSONObject();
					Config conf = WFRConfig.config();
					Iterator<String> iter_key;
					Iterator<String> iter_key_param;
					String group_name;
					String param_name;
					for(iter_key = conf.getGroupsNames().iterator(); iter_key.hasNext();)
					{
						group_name = iter_key.next();
						Map<String, List<String>> map = conf.getList(group_name);
						for(iter_key_param = map.keySet().iterator(); iter_key_param.hasNext();)
						{
							param_name = iter_key_param.next();
							if (param_name.toLowerCase().contains(search))
							{
								Map<String, Object> map_aux = new HashMap<String, Object>();
								map_aux.put("group", group_name);
								map_aux.put("param", param_name);
								json.append("foundParams", map_aux);
								found = true;
							}
						}
						if(group_name.toLowerCase().contains(search))
						{
							json.append("foundGroups", group_name);
							found = true;
						}
					}
					if(found)
					{
						rspns.setContentType("application/json");
						printWriter = rspns.getWriter();
						printWriter.print(json.toString());
					}
					else
					{
						rspns.setContentType("text/plain");
						printWriter = rspns.getWriter();
						printWriter.print("0");
					}
				}
			}
			else if (action.compareToIgnoreCase("commitConfigChanges") == 0)
			{
				interface_html.checkAccess();
				try
				{
					// changes is a JSON array of objects with type value, param or group, an
					// action, and group, param, value or valueIndex as needed. Changes are applied
					// in order to the loaded configuration, which is written to its XML file only
					// after all succeed, and the reply is "1". If one fails, e.toString() is the
					// reply, the file is not written, and changes applied before it stay in
					// memory.
					String changes = rqst.getParameter("changes");
					if(changes != null && !changes.isEmpty())
					{
						Config conf = WFRConfig.config();
						JSONArray array = new JSONArray(changes);
						for(int i = 0; i < array.length(); i++)
						{
							JSONObject change = array.getJSONObject(i);
							if(change.getString("type").equalsIgnoreCase("value"))
							{
								// A value change whose param is absent from the group is skipped
								// without error.
								Map map_aux = conf.getList(change.getString("group"));
								if(change.getString("action").equalsIgnoreCase("modify"))
								{
									if(map_aux.containsKey(change.getString("param")))
									{
										List list_aux = (List<String>)map_aux.get(change.getString("param"));
										// set replaces the value at valueIndex in the existing
										// list; index 0 is the first value of the parameter.
										list_aux.set(change.getInt("valueIndex"), change.getString("value"));
										map_aux.put(change.getString("param"), list_aux);
									}
								}
								else if(change.getString("action").equalsIgnoreCase("add"))
								{
									if(map_aux.containsKey(change.getString("param")))
									{
										List list_aux = (List<String>)map_aux.get(change.getString("param"));
										list_aux.add(change.getString("value"));
										map_aux.put(change.getString("param"), list_aux);
									}
								}
								else if(change.getString("action").equalsIgnoreCase("delete"))
								{
									if(map_aux.containsKey(change.getString("param")))
									{
										List list_aux = (List<String>)map_aux.get(change.getString("param"));
										// getInt returns an int, so remove deletes by position;
										// valueIndex 1 removes the second value.
										list_aux.remove(change.getInt("valueIndex"));
										map_aux.put(change.getString("param"), list_aux);
									}
								}
							}
							else if(change.getString("type").equalsIgnoreCase("param"))
							{
								Map map_aux = conf.getList(change.getString("group"));
								if(change.getString("action").equalsIgnoreCase("add"))
								{
									// A new parameter starts with an empty value list; an existing
									// one with the same name is replaced.
									map_aux.put(change.getString("param"), new ArrayList());
								}
								else if(change.getString("action").equalsIgnoreCase("delete"))
								{
									map_aux.remove(change.getString("param"));
								}
							}
							else if(change.getString("type").equalsIgnoreCase("group"))
							{
								if(change.getString("action").equalsIgnoreCase("add"))
								{
									// A new group starts with no parameters.
									conf.setGroup(change.getString("group"), new HashMap());
								}
								else if(change.getString("action").equalsIgnoreCase("delete"))
								{
									conf.removeGroup(change.getString("group"));
								}
							}
						}
						conf.writeXmlFile();
						rspns.setContentType("text/plain");
						printWriter = rspns.getWriter();
						printWriter.print("1");
					}
				} catch (Exception e) {
					rspns.setContentType("text/plain");
					printWriter = rspns.getWriter();
					printWriter.print(e.toString());
				}
			}
		}
		catch (WFRUserNotLogged unl)
		{
			// If the exception came before the session interface was set up, nothing is written.
			PrintWriter out = rspns.getWriter(); 
			if (interface_html != null)
				interface_html.designLogon(out, sys, unl);
		}
		catch (ChangePasswordException cpe)
		{
			PrintWriter out = rspns.getWriter(); 
			if (interface_html != null)
				interface_html.designChangePassword(out, cpe);
		}
		catch (WFRAccessDenied wfrad)
		{
			// Reuses the writer the action already obtained. A plain writer gets the alert wrapped
			// in script tags, while an InnerPrintWriter gets the bare statement.
			if (printWriter == null)
				printWriter = rspns.getWriter();
			if (!(printWriter instanceof InnerPrintWriter))
			{
				printWriter.println("<script type=\"text/javascript\">");
				printWriter.println("<!--");
			}
			printWriter.println("alert('" + Functions.stringToJs(wfrad.getShowMessage(resources)) + "');");
			if (!(printWriter instanceof InnerPrintWriter))
			{
				printWriter.println("//-->");
				printWriter.println("</script>");
			}
		}
		catch (Exception e)
		{
			// printWriter may still be null here if the action failed before getting a writer;
			// formatFinalException also receives the response.
			logger.error("SYSTEM", sys, e); //$NON-NLS-1$
			Functions.formatFinalException(e, printWriter, rspns, resources);
		}
	}
	private void nocache (HttpServletResponse rspns)
	{
		// no-store is added only when Functions.getNoStore is true.
		if (Functions.getNoStore())
			rspns.setHeader("Cache-Control", "no-cache, no-store");
		else
			rspns.setHeader("Cache-Control", "no-cache");
		rspns.setHeader("Pragma", "no-cache"); 
		rspns.setDateHeader("Expires", 0); 
	}
}
