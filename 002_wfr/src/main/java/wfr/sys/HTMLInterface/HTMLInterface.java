/*
 * Keeps one user's web state for one system in the HTTP session: login, the data connection, skin
 * and grid preferences, and per-form caches. Most entry points run a check first, such as
 * getInstance, checkAccess or the check…Authorization methods. Then they draw a form, search,
 * image or rule result into the supplied writer or response. logonSys replaces the data
 * connection, renews the session and writes a redirect script. Failed password logons are counted
 * in static maps shared by all sessions, keyed by system and login, so a lock survives a new
 * session. The session binding callbacks record the session id that keys the debug and profile
 * managers, and they close the data connection when the session ends.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import wfr.com.ComponentInterface;
import wfr.com.WFRAccess;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRDefaultValue;
import wfr.com.WFRExport;
import wfr.com.WFRFieldDefaultValue;
import wfr.com.WFRForm;
import wfr.com.WFRImage;
import wfr.com.WFRSkin;
import wfr.com.WFRSystem;
import wfr.com.WFRTabableField;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRAccessFormDeniedException;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;
import wfr.rules.DebugManager;
import wfr.rules.ProfileManager;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Each instance is stored in the session under "WFR" plus the system code and is told when it is
 * bound to or removed from a session. It is Serializable, but the system reference is transient.
 */
public class HTMLInterface implements javax.servlet.http.HttpSessionBindingListener, java.io.Serializable {

	private static final long serialVersionUID = -8933230054373894904L;
	private static Logger logger = Logger.getLogger(HTMLInterface.class);

	// tipos de acessos
	public static final int ACCESS_TYPE_ALL = 1;
	public static final int ACCESS_TYPE_REPORT = 2;

	/**
	 * Set only through setWebModule. getWebModule ignores it once both user and password are
	 * filled, and report access checks are skipped while it is true.
	 */
	private boolean webModule;
	/**
	 * Transient, so a deserialized instance holds null here; getInstance treats that as a missing
	 * instance and builds a new one.
	 */
	private transient WFRSystem sys;
	private String sysCode;
	/**
	 * Data layer for the current login. logonSys and connect replace it, and disconnect sets it to
	 * null.
	 */
	private WFRData data;
	/**
	 * An empty user or password means not logged in; checkAccess, checkLogon and getWebModule test
	 * both lengths.
	 */
	private String user = "";
	private String password = "";
	/**
	 * Failed logonSys calls on this instance only, reset to zero on success; passed to the
	 * reCAPTCHA decision.
	 */
	private int tries = 0;
	/**
	 * Limit read once in the constructor; the lock starts when the shared failure count goes above
	 * it, so with the default 5 the sixth failure arms it.
	 */
	private final int maxTries;
	// Falhas seguidas de logon com senha e fim do bloqueio, por sistema e usuário: ficam no servidor, já que
	// a sessão e os cookies estão nas mãos do cliente.
	private static final Map<String, Integer> userTries = new ConcurrentHashMap<String, Integer>();
	/**
	 * Epoch milliseconds at which a key's lock ends. The entry is created on the first attempt
	 * made after the counter passes maxTries, and it is removed together with the counter once
	 * that instant has passed.
	 */
	private static final Map<String, Long> userLockedUntil = new ConcurrentHashMap<String, Long>();
	private AccessType access = AccessType.NORMAL;
	/**
	 * Keys are built by getOrder as "order" plus the system code plus the caller's key.
	 */
	private Map<String, WFRGridOrder> orders;
	private WFRSkin.WFRSkinInfo skin;
	private WFRSkin.WFRUserInfo userInfo;
	private WFRAccessUser accessuser;
	private boolean ipColumnExist;
	private boolean isinternal;
	/**
	 * Cache of field default values: outer key is the form code string, inner key the field name;
	 * filled lazily by getFieldDefaultValue.
	 */
	private Map<String, Map<String, WFRFieldDefaultValue>> defaultValuesMap;
	private Map<String, List<WFRTabableField>> tabableFieldMap;
	private HTMLShortcut shortcut;
	private String remoteHost;
	private String remoteAddress;
	private Resources resources;
	private int sessionTime;
	private Boolean tagscript;
	/**
	 * Per-thread request and response for code that is not handed them. designImageStream by guid,
	 * executeRule and checkFormAuthorization read these, so the calling thread must have set them.
	 */
	public static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();
	public static final ThreadLocal<HttpServletResponse> CURRENT_RESPONSE = new ThreadLocal<>();
	/**
	 * Set in valueBound to the session's id; used as the key for this session's debug and profile
	 * managers.
	 */
	private String sessionID;
	/**
	 * True only from renewSession marking the old session until valueUnbound handles that
	 * invalidation and clears it.
	 */
	private boolean regeneratedSession;

	/**
	 * Private: instances come from getInstance. Starts as the anonymous access user, with a
	 * 120-second session time and a login failure limit read from the advanced property
	 * MaximoTentativasLogin, default "5". A non-numeric value makes parseInt throw here.
	 */
	private HTMLInterface(WFRSystem sys) {
		super();
		this.orders = new HashMap<String, WFRGridOrder>();
		this.tagscript = true;
		this.accessuser = WFRAccessUser.ANONYMOUS_USER;
		this.ipColumnExist = WFRAccess.existColumnLogIp;
		this.isinternal = true;
		this.defaultValuesMap = new HashMap<String, Map<String, WFRFieldDefaultValue>>();
		this.tabableFieldMap = new HashMap<String, List<WFRTabableField>>();
		this.remoteHost = "";
		this.remoteAddress = "";
		this.sessionTime = 120;
		this.sessionID = "";
		this.regeneratedSession = false;
		this.sys = sys;
		this.sysCode = sys.getCode();
		this.maxTries = Integer.parseInt(sys.getAdvancedProperty("MaximoTentativasLogin", "5"));
	}

	/**
	 * The system code comes from the "sys" request parameter, or from the "sys" request attribute
	 * when the parameter is absent.
	 */
	public static HTMLInterface getInstance(HttpServletRequest req) throws Exception {
		String strSys = req.getParameter("sys");
		if (strSys == null && req.getAttribute("sys") != null) {
			strSys = String.valueOf(req.getAttribute("sys"));
		}
		return getInstance(req, strSys);
	}

	public static HTMLInterface getInstance(HttpServletRequest req, String strSys) throws Exception {
		return getInstance(req, strSys, null);
	}

	/**
	 * Reuses the session's instance when it still has a system; otherwise it loads the system and
	 * stores a new instance. Resources are replaced on every call, from the named bundle when
	 * bundleName is not blank and from the request default otherwise.
	 */
	public static HTMLInterface getInstance(HttpServletRequest req, String strSys, String bundleName) throws Exception {
		HTMLInterface html = (HTMLInterface) req.getSession().getAttribute("WFR" + strSys);

		Resources res = null;
		if (bundleName == null || bundleName.trim().length() == 0) {
			res = Resources.getInstance(req);
		} else {
			res = Resources.getInstance(req, bundleName);
		}
		if (html == null || html.getSystem() == null) {
			WFRSystem sys = WFRLoader.getWFR(strSys).getSystem();
			html = new HTMLInterface(sys);
			req.getSession().setAttribute("WFR" + strSys, html);
		}
		html.setResources(res);
		return html;
	}

	private void setResources(Resources res) throws Exception {
		this.resources = res;
	}

	public void setTagScript(Boolean tagscript) {
		this.tagscript = tagscript;
	}

	/**
	 * Both tag getters return empty strings when setTagScript(false) was called, so callers can
	 * emit script bodies inside an existing script element.
	 */
	public String getOpenTagScript() {
		if (tagscript) return "<script type=\"text/javascript\">";
		else return "";
	}

	public String getCloseTagScript() {
		if (tagscript) return "</script>";
		else return "";
	}

	public Resources getResources() {
		return resources;
	}

	/**
	 * Opens a separate connection for the serial check; on an exception that connection is closed
	 * and the exception rethrown.
	 */
	public void checkSerial() throws Exception {
		DBConnection conn = sys.getNewDBConnection();
		try {
			sys.checkSerial(conn);
		} catch (Exception e) {
			conn.closeConnection();
			throw e;
		}
	}

	public WFRSystem getSystem() {
		return sys;
	}

	public WFRData getData() {
		return data;
	}

	public HTMLShortcut getShortcut() {
		return shortcut;
	}

	/**
	 * Cached until logonSys clears it: the logged user's skin, or the default skin while user is
	 * empty.
	 */
	public WFRSkin.WFRSkinInfo getSkin() {
		if (skin == null) {
			if (user.length() > 0) skin = sys.getSkin().getSkin(data, user);
			else skin = sys.getSkin().getDefaultSkin();
		}
		return skin;
	}

	/**
	 * Reloaded whenever the cached info belongs to a different login than the current user.
	 */
	public WFRSkin.WFRUserInfo getUserInfo() {
		if (userInfo == null || !userInfo.getUser().equals(user)) {
			userInfo = sys.getSkin().getUserInfo(data, user);
		}
		return userInfo;
	}

	public void updateGridUserInfo() {
		sys.getSkin().setGridDefinition(data, user);
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public WFRAccessUser getAcessUser() {
		return accessuser;
	}

	public void setAccess(AccessType access) throws Exception {
		this.access = access;
		DebugManager.getMyDebugManager(sessionID, sys).setDevelopmentMode(access == AccessType.DEVELOPMENT);
		ProfileManager.getMyProfileManager(sys, sessionID).setDevelopmentMode(access == AccessType.DEVELOPMENT);
	}

	public AccessType getAccess() {
		return this.access;
	}

	public void setWebModule(boolean val) {
		webModule = val;
	}

	/**
	 * Returns false once both credentials are set, whatever setWebModule stored.
	 */
	public boolean getWebModule() {
		return (user.length() != 0 && password.length() != 0) ? false : webModule;
	}

	public boolean isAuthenticated() {
		return (user != null && user.length() > 0);
	}

	public boolean isExternalUserOrForm() {
		return Functions.isExternalUserOrForm(user);
	}

	/**
	 * Unlike doCheckAccess, the access user's own check always runs here when present, not only on
	 * request.
	 */
	public void checkAuthentication() throws WFRAccessDenied, WFRUserNotLogged, WFRMustChangePassword {
		if (user.length() == 0 || password.length() == 0) throw new wfr.exceptions.WFRAccessDenied(wfr.exceptions.ExceptionMessage.ERROR_DENIED_ACCESS);
		if (accessuser != null) {
			accessuser.checkAccess(false);
		}
	}

	public void checkAccess(boolean check) throws wfr.exceptions.WFRAccessDenied, wfr.exceptions.WFRUserNotLogged, wfr.exceptions.WFRMustChangePassword {
		checkAccess(check, ACCESS_TYPE_ALL);
	}

	/**
	 * For ACCESS_TYPE_REPORT the check is skipped in web module sessions; any other value,
	 * including unknown ones, gets the full check.
	 */
	public void checkAccess(boolean check, int accessType) throws wfr.exceptions.WFRAccessDenied, wfr.exceptions.WFRUserNotLogged, wfr.exceptions.WFRMustChangePassword {
		switch (accessType) {
		case ACCESS_TYPE_REPORT:
			if (!webModule) doCheckAccess(check);
			break;
		default:
			doCheckAccess(check);
			break;
		}
	}

	private void doCheckAccess(boolean check) throws wfr.exceptions.WFRAccessDenied, wfr.exceptions.WFRUserNotLogged, wfr.exceptions.WFRMustChangePassword {
		if (user.length() == 0 || password.length() == 0) throw new wfr.exceptions.WFRAccessDenied(wfr.exceptions.ExceptionMessage.ERROR_DENIED_ACCESS);
		if (check && accessuser != null) {
			accessuser.checkAccess(false);
		}
	}

	public void checkJSPAccess(javax.servlet.jsp.JspWriter out, boolean check) throws Exception {
		checkJSPAccess(out, check, ACCESS_TYPE_ALL);
	}

	/**
	 * The exception message is placed inside a single-quoted JavaScript string before the
	 * exception is rethrown to the JSP.
	 */
	public void checkJSPAccess(javax.servlet.jsp.JspWriter out, boolean check, int accessType) throws Exception {
		try {
			checkAccess(check, accessType);
		} catch (Exception e) {
			Functions.showException(out, "interactionError('" + e.getMessage() + "', function() { if (parent) parent.close(); } );");
			throw e;
		}
	}

	/**
	 * Treats "" and "-1" as no value and returns null; a null argument throws NullPointerException
	 * from equals.
	 */
	public String checkNull(String data) {
		if (data.equals("") || data.equals("-1")) {
			return null;
		} else {
			return data;
		}
	}

	/**
	 * With no login, the system property REQUER_AUTENTICACAO decides. Only the value "False", in
	 * any case, lets it log on as WEBRUN_DEFAULT/WEBRUN_DEFAULT; any other value throws
	 * WFRUserNotLogged.
	 */
	public void checkLogon(javax.servlet.http.HttpServletRequest httpservletrequest, javax.servlet.http.HttpServletResponse httpservletresponse, PrintWriter pw) throws Exception {

		if (user.length() == 0 || password.length() == 0) {
			if (!sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase("False")) throw new wfr.exceptions.WFRUserNotLogged(wfr.exceptions.ExceptionMessage.LABEL_EMPTY_STRING);
			logonSys(pw, "WEBRUN_DEFAULT", "WEBRUN_DEFAULT", null, httpservletrequest, httpservletresponse, false, true);
		}
	}

	public void checkLogon() throws WFRUserNotLogged {

		if (user.length() == 0 || password.length() == 0) throw new wfr.exceptions.WFRUserNotLogged(wfr.exceptions.ExceptionMessage.LABEL_EMPTY_STRING);
	}

	public WFRExport getExport(Writer w) {
		PrintWriter pw = new PrintWriter(w);
		return new WFRExport(data.connection(), pw);
	}

	public class WFRGridOrder {

		public HashMap fields;
		public ArrayList order;

		public WFRGridOrder() {
			fields = new HashMap();
			order = new ArrayList();
		}
	}

	/**
	 * A missing key yields a new empty WFRGridOrder that is not stored in orders, so changes to it
	 * are kept only if the caller adds it to getOrders().
	 */
	public WFRGridOrder getOrder(String key) {
		WFRGridOrder order = orders.get("order" + sys.getCode() + key);
		if (order == null) order = new WFRGridOrder();
		return order;
	}

	public Map<String, WFRGridOrder> getOrders() {
		return orders;
	}

	public boolean isInternal() {
		return isinternal;
	}

	public boolean isManager() {
		if (accessuser != null) {
			return accessuser.isManagerOf(sys.getRealCode());
		} else {
			return false;
		}
	}

	public boolean isRootManager() {
		if (accessuser != null) {
			return accessuser.isRootManager();
		} else {
			return false;
		}
	}

	/**
	 * Only reloadable systems can be in development mode, through this session's access type or an
	 * active global debug or profile manager.
	 */
	public boolean isDevelopmentMode() {
		return (sys.isReloadable()) ? getAccess() == AccessType.DEVELOPMENT || DebugManager.getGlobalDebugManager(sys).isActive() || ProfileManager.getGlobalProfileManager(sys).isActive()
				: false;
	}

	/**
	 * The form is positioned on rowPos before drawing. Mode 0 opens edit, 1 opens include, and any
	 * other value draws in the current state.
	 */
	public void designForm(HTMLForm form, int rowPos, int mode) throws Exception {
		form.setAccess(access);
		form.absolute(rowPos);
		if (mode == 0) form.edit();
		if (mode == 1) form.include();
		form.design();
	}

	public void designForm(String name, PrintWriter pw, HttpServletRequest request, HttpServletResponse response, String criteriaStr, int rowPos, boolean humanize, int mode) throws Exception {
		HTMLForm form = createForm(name, pw, request, response, criteriaStr, humanize);
		designForm(form, rowPos, mode);
	}

	/**
	 * criteriaStr must not be null; an empty string builds the form without criteria, otherwise it
	 * is parsed into a Criteria.
	 */
	public HTMLForm createForm(String name, PrintWriter pw, HttpServletRequest request, HttpServletResponse response, String criteriaStr, boolean humanize) throws Exception {
		Criteria criteria = null;
		HTMLForm form;

		if (criteriaStr.length() == 0) form = new HTMLForm(this, sys, name, data, pw, humanize, true, request);
		else form = new HTMLForm(this, sys, name, data, pw, new Criteria(criteriaStr), humanize, true, false, request);
		form.setHttpServletRequest(request);
		form.setHttpServletResponse(response);
		form.setAccess(getAccess());
		return form;
	}

	/**
	 * criteriaStr must not be null; both branches pass it through, with "" when empty.
	 */
	public HTMLReportBuilder createReport(String name, PrintWriter pw, HttpServletRequest request, HttpServletResponse response, String criteriaStr, boolean humanize) throws Exception {
		Criteria criteria = null;
		HTMLReportBuilder report;

		if (criteriaStr.length() == 0) report = new HTMLReportBuilder(this, sys, name, data, pw, "", humanize, true, true);
		else report = new HTMLReportBuilder(this, sys, name, data, pw, criteriaStr, humanize, true, true);
		report.setHttpServletRequest(request);
		report.setHttpServletResponse(response);
		return report;
	}

	/**
	 * Streams from the form's current result set; the table argument is what writeStream reads as
	 * the column name.
	 */
	public void designImageStream(String form, String column, String table, PrintWriter pw, HttpServletResponse response, ServletContext ctx) throws Exception {
		writeStream(data.getFormResultSet(form), table, response, ctx);
	}

	/**
	 * Runs the form's SQL filtered by the master-detail criteria and streams from the first row;
	 * the result set is always closed afterwards.
	 */
	public void designImageStream(String column, String table, String masterDetail, HttpServletResponse response, ServletContext ctx) throws Exception {
		WFRForm form = sys.getForm(column, data.connection());
		ResultSet rs = null;
		try {
			rs = data.doMasterDetail(null, form.getSQL(), new Criteria(masterDetail), false);
			writeStream(rs, table, response, ctx);
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Same as the overload above, but the query runs on the form's own connection and receives the
	 * request.
	 */
	public void designImageStream(String column, String table, String masterDetail, HttpServletResponse response, HttpServletRequest request, ServletContext ctx) throws Exception {
		WFRForm form = sys.getForm(column, data.connection());
		ResultSet rs = null;
		try {
			rs = data.doMasterDetail((ResultSet) null, form.getSQL(), new Criteria(masterDetail), false, form.getConnection(data.connection()), request);
			writeStream(rs, table, response, ctx);
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Serves a stored image by guid: a file in the image directory wins, otherwise a gif cached
	 * under cache/ is built from the database. Both paths end in a forward, using the request from
	 * CURRENT_REQUEST.
	 */
	public void designImageStream(String guid, HttpServletResponse response, ServletContext application) throws Exception {
		HttpServletRequest httpservletrequest = CURRENT_REQUEST.get();

		// 2592000 seconds is 30 days (30 × 86400), so browsers may reuse the image for a month.
		response.addHeader("Cache-Control", "private,max-age=2592000");
		response.addHeader("Pragma", "cache");
		response.setContentType("image/gif");
		// Servers whose info starts with "Oracle Containers" get the file through
		// Functions.forwardResource instead of a request dispatcher.
		boolean isOC4J = application.getServerInfo().startsWith("Oracle Containers");

		File f = new File(WFRConfig.dir() + "/" + WFRImage.getImagePath(sys.getCode(), guid));
		if (f.exists()) {
			if (isOC4J) {
				// Implementa o forward de forma diferente no OC4J
				Functions.forwardResource(httpservletrequest, response, f);
			} else {
				httpservletrequest.getRequestDispatcher(WFRImage.getImagePath(sys.getCode(), guid)).forward(httpservletrequest, response);
			}
			return;
		}

		// Cache location is <config dir>/cache/<guid>.gif; parent directories are created before
		// the existence check.
		f = new File(WFRConfig.dir() + "/" + "cache/" + guid + ".gif");
		f.getParentFile().mkdirs();
		// The database is read only when the cache file is missing, so the first request fills it
		// and later requests forward straight to it.
		if (!f.exists()) {
			ResultSet rs = null;
			try {
				PreparedStatement ps = data.connection().getPreparedStatement("SELECT IMG_IMAGEM FROM FR_IMAGEM WHERE IMG_GUID = ?");
				ps.setString(1, guid);
				rs = ps.executeQuery();

				// With no matching row, or a null blob, no file is written, and the forward below
				// still runs.
				if (rs.next()) {
					InputStream in = null;
					OutputStream os = null;
					try {
						in = rs.getBinaryStream("IMG_IMAGEM");
						if (in != null) {
							int total = 0;
							os = new FileOutputStream(f);
							byte data[] = new byte[1024];
							int count = 0;
							while ((count = in.read(data)) >= 0) {
								os.write(data, 0, count);
								total += count;
							}
						}
					} finally {
						if (in != null) in.close();
						if (os != null) os.close();
					}
				}
			} finally {
				DBConnection.close(rs);
			}
		}

		if (isOC4J) {
			// Implementa o forward de forma diferente no OC4J
			Functions.forwardResource(httpservletrequest, response, f);
		} else {
			httpservletrequest.getRequestDispatcher("cache/" + guid + ".gif").forward(httpservletrequest, response);
		}
	}

	/**
	 * Serves search and navigation for a whole form or for one component, as a full HTML page, an
	 * XML response or an inner fragment. filterType 1 applies the given filter values and any
	 * other value moves through the results.
	 */
	public void designComSearch(int filterType, int showType, HttpServletRequest request, HttpServletResponse response, PrintWriter out) throws Exception {
		ArrayList fieldOrder = new ArrayList();
		ArrayList order = new ArrayList();
		ArrayList refField = new ArrayList();
		ArrayList componentFields = new ArrayList();
		String form = Functions.fromISOtoBASE(request.getParameter("formID"));
		String componentID = request.getParameter("componentID");
		String field = request.getParameter("field");
		String nav = Functions.fromISOtoBASE(request.getParameter("param"));
		// Flags default to false unless the parameter is exactly "true"; showResults is the
		// reverse and stays true unless it is present and differs from "true".
		boolean xml = (request.getParameter("xml") != null && request.getParameter("xml").equals("true")) ? true : false;
		boolean inner = (request.getParameter("inner") != null && request.getParameter("inner").equals("true")) ? true : false;
		boolean advancedQuery = (request.getParameter("advancedQuery") != null && request.getParameter("advancedQuery").equals("true")) ? true : false;
		boolean showResults = (request.getParameter("showResults") == null || request.getParameter("showResults").equals("true")) ? true : false;
		// gt must be numeric when present; -1 means no row jump.
		int goTo = (request.getParameter("gt") != null) ? Integer.parseInt(request.getParameter("gt")) : -1;

		WFRForm wfrform = sys.getForm(form, data.connection());

		// Web module sessions may only search forms named in the Sessao/FormulariosExternos
		// setting or in the system's external forms.
		if (webModule && WFRConfig.config().getList("Sessao", "FormulariosExternos").indexOf(form) == -1 && sys.getExternalForms().indexOf(wfrform.getGuid()) == -1) {
			throw new wfr.exceptions.WFRException(wfr.exceptions.ExceptionMessage.ERROR_FORM_EXTERNAL_ACCESS_NOT_ALLOWED);
		}
		if (xml) response.setContentType("text/xml; charset=" + Settings.CHARSET);
		// XML and inner responses are made non-cacheable; no-store is added when
		// Functions.getNoStore() is true.
		if (xml || inner) {
			if (Functions.getNoStore()) {
				response.setHeader("Cache-Control", "no-cache, no-store");
			} else {
				response.setHeader("Cache-Control", "no-cache");
			}
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
		}
		if (field == null) field = "";

		// componentID must be numeric; -1 selects the whole-form search, where fields and names
		// arrive as ";"-separated lists with one q$i and type$i per index.
		if (Integer.parseInt(componentID) == -1) {
			ArrayList fieldList = (ArrayList) Functions.stringToList(field, ";");
			ArrayList nameList = (ArrayList) Functions.stringToList(Functions.fromISOtoBASE(request.getParameter("names")), ";");
			fieldList.trimToSize();
			nameList.trimToSize();
			for (int i = 0; i < fieldList.size(); i++) {
				// Only indexes with a non-empty q$i are kept, so the four lists stay aligned by
				// position. Example: field "A;B;C" with q$0="x", q$1="", q$2="z" gives refField
				// [A, C] and componentFields [x, z].
				if (request.getParameter("q$" + i).length() > 0) {
					componentFields.add(Functions.fromISOtoBASE(request.getParameter("q$" + i)));
					refField.add(fieldList.get(i));
					fieldOrder.add(request.getParameter("type$" + i));
					order.add(nameList.get(i));
				}
			}
		} else {
			// Single-component search: one field, its value from q and its type from type; order
			// stays empty.
			refField.add(field);
			componentFields.add(Functions.fromISOtoBASE(request.getParameter("q")));
			fieldOrder.add(request.getParameter("type"));
		}
		refField.trimToSize();
		componentFields.trimToSize();
		fieldOrder.trimToSize();
		order.trimToSize();

		// Only the page mode writes the HTML frame, and it sets mainform to the grandparent frame
		// for the scripts written later.
		if (!xml && !inner) {
			out.println("<!DOCTYPE html>");
			out.println("<html>");
			out.println("<head>");
			out.println("<meta charset=\"" + Settings.CHARSET + "\">");
			out.println("<script type=\"text/javascript\">");
			out.println("var mainform = parent.parent;");
			out.println("</script>");
			out.println("<script type=\"text/javascript\" src=\"" + wfr.util.JS.getPath("wfr.js") + "\"></script>");
			out.println("<script type=\"text/javascript\" src=\"" + wfr.util.JS.getPath("wfr_masks.js") + "\"></script>");
			out.println("</head>");
			out.println("<body>");
		}

		HTMLNavigationShow htmlnavigate = null;

		// Component search builds the component's navigation element over the form's current
		// result set.
		if (Integer.parseInt(componentID) != -1) {
			ResultSet rs = data.getFormResultSet(form, request);
			WFRComponent component = wfrform.getComponent(componentID);
			htmlnavigate = (HTMLNavigationShow) HTMLElementFactory.getInstance(this, data, component, sys, rs, out);
			((HTMLElement) htmlnavigate).setHttpServletRequest(request);

		} else {
			HTMLForm htmlform = createForm(form, out, request, response, "", false);
			htmlnavigate = htmlform.getSearch();
			HTMLFormSearch search = (((HTMLFormSearch) htmlnavigate));
			search.setShowType(showType);
			if (request.getParameter("advancedQuery") != null) search.setAdvancedQuery(advancedQuery);
			search.setShowResults(showResults);
			/* Formata os campos de pesquisa para digitação correta. */
			for (int i = 0; i < order.size(); i++) {
				// The first component bound to each named field decides the conversion: encrypted
				// fields get the encrypted text, others the data type's update value. Names with
				// no component keep the raw text.
				List components = htmlform.getWFRForm().getComponentsByField2((String) order.get(i));
				if (!components.isEmpty()) {
					WFRComponent component = (WFRComponent) components.get(0);
					String query = (String) componentFields.get(i);
					if (component.isCrypt()) {
						componentFields.set(i, Functions.encrypt(query));
					} else {
						componentFields.set(i, component.getDataField().getDataType().getUpdateObjectValue(query));
					}
				}
			}
		}
		// With no param value the navigation action is "show".
		if (nav == null) nav = "show";
		// Jumps only for a positive row that differs from the current one and only when a result
		// set exists.
		if (goTo > 0 && htmlnavigate.getNavigationResultSet() != null && goTo != htmlnavigate.getNavigationResultSet().getRow()) {
			htmlnavigate.getNavigationResultSet().absolute(goTo);
		}
		if (filterType == 1) htmlnavigate.searchResults(refField, componentFields, fieldOrder, xml, inner);
		else htmlnavigate.navigateResults(nav, xml, inner);

		// When results are hidden, the parent is told to refresh; errors in that call are
		// swallowed in the browser.
		if (!showResults) {
			out.println("<script type=\"text/javascript\">");
			out.println("try { parent.requireUpdate(true, true); } catch (e) { }");
			out.println("</script>");
		}
		// Page mode with showType 1 closes the page and, for form searches, shows the filter when
		// the form has links and hides the wait indicator.
		if (!xml && !inner && showType == 1) {
			if (showResults && (Integer.parseInt(componentID) <= 0)) {
				out.println("<script type=\"text/javascript\">");
				out.println("mainform.document.ac.showFilter(" + (getData().getFormLink(form).size() != 0 ? "true" : "false") + ");");
				out.println("parent.parent.hideWait();");
				out.println("</script>");
			}
			out.println("</body>");
			out.println("</html>");
		}
	}

	/**
	 * Writes the uploaded file into every field of the component through a fresh HTMLForm for the
	 * form.
	 */
	public void updateFile(String formID, String componentID, File file, PrintWriter out, HttpServletRequest req, HttpServletResponse res) throws Exception {
		WFRForm wfrform = sys.getForm(formID, data.connection());
		WFRComponent wfrcomponent = wfrform.getComponent(componentID);
		HTMLForm htmlform = createForm(formID, out, req, res, "", true);
		for (String componentField : wfrcomponent.getFields()) {
			htmlform.writeFileToStream(componentField, file);
		}
	}

	/**
	 * Like updateFile, but writes fingerprint image bytes and the fir value, together with the
	 * component's CAMPO_COD_IMP_DIGITAL property, into each field.
	 */
	public void updateDigital(String formID, String componentID, byte imageBytes[], String fir, boolean encrypted, PrintWriter out, HttpServletRequest req, HttpServletResponse res) throws Exception {
		WFRForm wfrform = sys.getForm(formID, data.connection());
		WFRComponent wfrcomponent = wfrform.getComponent(componentID);
		HTMLForm htmlform = createForm(formID, out, req, res, "", true);
		for (String componentField : wfrcomponent.getFields()) {
			htmlform.writeDigitalToStream(componentField, wfrcomponent.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL), imageBytes, fir, encrypted);
		}
	}

	/**
	 * Runs when the instance is put into a session, including the re-binding in renewSession. It
	 * applies the Sessao/Tempo timeout in seconds, default 120, and records the new session id.
	 */
	public void valueBound(HttpSessionBindingEvent event) {
		sessionTime = WFRConfig.config().getInt("Sessao", "Tempo", 120);
		event.getSession().setMaxInactiveInterval(sessionTime);
		logger.info(this.getUser(), this.getSystem().getCode(), "Criada sessão! Id: " + event.getSession().getId() + " | Tempo : " + event.getSession().getMaxInactiveInterval() + "s");
		this.sessionID = event.getSession().getId();
	}

	/**
	 * Runs when the instance leaves a session. For a session replaced by renewSession, the logout
	 * log, the data close and the CSRF token reset are skipped, because the same object is bound
	 * again into the new session.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		boolean regeneratedSession = isRegeneratedSession();
		HttpSession session = event.getSession();
		try {
			if (!regeneratedSession) {
				if (user.length() > 0) {
					logger.info(this.getUser(), this.getSystem().getCode(), "Deslogou", "Deslogado: " + this.getUser() + " # " + new Date() + " # " + sys.getCode());
				}
				if (data != null) data.close(session);
				Functions.invalidateAllTokenCSRF(session);
			}
			// Errors while logging or closing are swallowed so the manager cleanup below still
			// runs.
			logger.info(this.getUser(), this.getSystem().getCode(), "Encerrando sessão " + session.getId());
		} catch (Exception e) {
			// Exceção ignorada
		}
		// Esse atributo não é referente a invalidação de sessão e sim a recriação da sessão via renewSession
		// Feito dessa forma para evitar que a sessão seja fechada após o update.
		if (regeneratedSession) {
			// Cleared so that the next unbinding, a real logout or expiry, closes the data
			// normally.
			setRegeneratedSession(false);
		}
		// Debug and profile managers are always dropped for the ending session id; after a
		// renewal, later calls create new ones under the new id.
		DebugManager.removeDebugManager(session.getId(), this.getSystem());
		ProfileManager.removeProfileManager(this.getSystem(), session.getId());
	}

	/**
	 * Gives the client a new session id while keeping every attribute: values are copied out, the
	 * session is invalidated, and each value is set again on the new session.
	 */
	public void renewSession(HttpServletRequest request) {
		if (request != null) {
			HttpSession session = request.getSession();
			Enumeration sessionEnumeration = session.getAttributeNames();
			if (sessionEnumeration != null) {
				Properties sessionProperties = new Properties();
				while (sessionEnumeration.hasMoreElements()) {
					String attributeName = (String) sessionEnumeration.nextElement();
					sessionProperties.put(attributeName, session.getAttribute(attributeName));
				}
				// Para evitar que a sessão seja fechada e seja atualizada após o update
				this.setRegeneratedSession(true);
				// The flag must be set before invalidation, because invalidation calls
				// valueUnbound on this object synchronously.
				session.invalidate();
				// Setting the attributes again triggers valueBound, which updates sessionID to the
				// new id.
				session = request.getSession(true);
				sessionEnumeration = sessionProperties.keys();
				while (sessionEnumeration.hasMoreElements()) {
					String attributeName = (String) sessionEnumeration.nextElement();
					session.setAttribute(attributeName, sessionProperties.get(attributeName));
				}
			}
		}
	}

	/**
	 * Runs the rule with the system as component source, empty form data and no writer, request or
	 * response.
	 */
	public void executeRule(String uri) throws Exception {
		executeRule(getSystem(), uri, new WFRFormData(), null, null, null);
	}

	/**
	 * Input formats for rule parameters: name='literal', name={field} and name=field. Because ".+"
	 * is greedy, only the text after the last "=" is captured.
	 */
	private static final Pattern literalPattern = Pattern.compile("^.+='(.*)'$");
	private static final Pattern fieldPattern = Pattern.compile("^.+=(.*)$");
	private static final Pattern fieldNoDBAwarePattern = Pattern.compile("^.+=\\{(.+)\\}$");

	public void executeRule(ComponentInterface cb, String ref, WFRFormData data, PrintWriter pw, HttpServletRequest request, HttpServletResponse response) throws Exception {
		executeRule(cb, ref, data, pw, request, response, false);
	}

	/**
	 * Only the first action of ref is considered. It must be code 12, a rule call whose name is in
	 * "Nome", whose target "Destino" is not "1", and which is not a JavaScript rule; anything else
	 * returns without doing anything.
	 */
	public void executeRule(ComponentInterface cb, String ref, WFRFormData data, PrintWriter pw, HttpServletRequest request, HttpServletResponse response, boolean externalUIScriptRendering) throws Exception {

		List actions = cb.getActions(ref);
		if (actions != null && actions.size() > 0) {
			WFRAction a = (WFRAction) actions.get(0);
			if (a.getCode() == 12) {
				String uri = a.getParam("Nome");
				if (a.getParam("Destino") != null && a.getParam("Destino").equals("1")) {
					return;
				}
				if (!sys.getJSManager().isJSRule(uri)) {
					try {
						WFRRuleClient client = new WFRRuleClient(sys, this.data, pw, request);
						WFRRule rule = getSystem().getRuleManager().getRuleClass(uri, client, this.data.connection(), data, isDevelopmentMode());
						String entrada = a.getParam("Entrada");

						List entradaList = Functions.stringToList(entrada, ";");
						// One parameter per rule input, all starting as null. Entries in Entrada
						// fill params by position, so Entrada must not list more entries than the
						// rule has inputs.
						Variant params[] = new Variant[rule.getInputNames().length];
						for (int k = 0; k < params.length; k++)
							params[k] = Variant.VARIANT_NULL;
						for (int j = 0; j < entradaList.size(); j++) {
							String toProcess = (String) entradaList.get(j);
							// Literal is tested first because fieldPattern would also match
							// name='x' and capture the quotes; similarly {field} is tested before
							// the plain field form.
							Matcher m = literalPattern.matcher(toProcess);
							if (m.find()) {
								String literal = m.group(1);
								params[j] = VariantPool.get(literal);
								continue;
							}
							m = fieldNoDBAwarePattern.matcher(toProcess);
							if (m.find()) {
								String field = m.group(1);
								Object dataValue = data.getValue(new String[] { field });
								// A {field} not present in the form data falls back to the posted
								// value of the component with that name, read as request parameter
								// "WFRInput" plus its code.
								if (dataValue == null && cb.getForm() != null) {
									WFRComponent refModule = cb.getForm().getComponentByName(field);
									HttpServletRequest internalRequest = CURRENT_REQUEST.get();
									if (refModule != null && internalRequest != null) {
										dataValue = internalRequest.getParameter("WFRInput" + refModule.getCode());
									}
								}
								if (dataValue == null) {
									params[j] = Variant.VARIANT_NULL;
								} else {
									params[j] = new Variant(rule.getMetaData().get(j), dataValue.toString());
								}
								continue;
							}
							// Plain fields pass Data values through unchanged; other values are
							// converted by the rule's metadata for that position.
							m = fieldPattern.matcher(toProcess);
							if (m.find()) {
								String field = m.group(1);
								Object dataValue = data.getValue(new String[] { field });
								if (dataValue == null) params[j] = Variant.VARIANT_NULL;
								else if (dataValue instanceof Data) params[j] = new Variant(dataValue);
								else params[j] = new Variant(rule.getMetaData().get(j), dataValue.toString());
								continue;
							}
						}
						// Inclui os scripts de funções de regras e do formulário quando solicitado
						String formIDParam = request != null ? request.getParameter("formID") : null;
						// When the caller renders the UI, the rules function script and the form's
						// rule script are written before the rule runs; this needs a formID that
						// resolves to a form.
						if (externalUIScriptRendering) {
							pw.println("<script type=\"text/javascript\" language=\"JavaScript1.2\" src=\"" + sys.getFlowMethodsManager().getRulesFunctionsName() + "\"></script>");
							WFRForm form = sys.getForm(formIDParam, this.data.connection());
							if (form.getRuleJSManager() != null) {
								pw.println("<script type=\"text/javascript\" language=\"JavaScript1.2\" src=\"" + form.getRuleJSManager().getJsName(this) + "\"></script>");
							}
						}
						// The rule runs inside a transaction on the session connection. On any
						// exception the catch below rolls back and rethrows.
						this.data.connection().startTransactionIfNecessary();
						rule.execute(params);
						this.data.connection().commitTransaction();
						// After a normal run with a formID, each component the rule changed is
						// drawn again from the updated result set. Outside an InnerPrintWriter the
						// output is wrapped in a commands textarea for wfr.js to apply.
						if (!externalUIScriptRendering && request != null && formIDParam != null && formIDParam.length() > 0) {
							// redesenha os componentes alterados pela regra
							List changed = data.updateResultSetWithChanged(this.data);
							if (!(pw instanceof InnerPrintWriter)) {
								pw.println("<script type=\"text/javascript\" language=\"JavaScript1.2\" src=\"" + wfr.util.JS.getPath("wfr.js") + "\"></script>");
								pw.println("<textarea id=\"commands\">");
							}
							for (int _i = 0; _i < changed.size(); _i++) {
								HTMLElement component = HTMLElementFactory.getInstance(this, this.data, (WFRComponent) changed.get(_i), sys, data.getResultSet(), pw);
								component.setHttpServletRequest(request);
								component.setHttpServletResponse(response);
								component.innerHTML(new WFRPrintWriter(pw), "");
							}
							if (!(pw instanceof InnerPrintWriter)) {
								pw.println("</textarea>");
							}
						}
					} catch (Exception e) {
						// this.data is the session's data layer, not the rule's form data
						// parameter.
						if (this.data != null) {
							this.data.connection().rollbackTransaction();
						}
						throw e;
					}
				}
			}
		}
	}

	public void logonSys(PrintWriter pw, String usr, String pwd, String dtConnection, HttpServletRequest request, HttpServletResponse response, boolean forceWebrunLogin, boolean redirect)
			throws Exception {
		logonSys(pw, usr, pwd, dtConnection, request, response, forceWebrunLogin, redirect, true);
	}

	/**
	 * Logs on through the system, installs the new data layer and user, renews the session and, if
	 * redirect is true, writes a script that reloads open.do with the cleaned query string.
	 * Failures roll back user and password and update the failure counters before rethrowing.
	 */
	public void logonSys(PrintWriter pw, String usr, String pwd, String dtConnection, HttpServletRequest request, HttpServletResponse response, boolean forceWebrunLogin, boolean redirect,
			boolean back) throws Exception {
		// Lock key: system code, a newline, then the trimmed lowercase login; a null usr becomes
		// "null".
		String userKey = sysCode + "\n" + String.valueOf(usr).trim().toLowerCase();
		try {

			// The lock applies only once the shared count is above maxTries. The first attempt
			// after that fixes the end at now plus TempoPermitirLogin seconds, default 300.
			// Attempts before that instant are refused, and the first one after it clears both
			// entries and proceeds.
			if (userTries.getOrDefault(userKey, 0) > maxTries) {
				long lockedUntil = userLockedUntil.computeIfAbsent(userKey, k -> System.currentTimeMillis() + 1000L * Integer.parseInt(sys.getAdvancedProperty("TempoPermitirLogin", "300")));
				if (System.currentTimeMillis() < lockedUntil) {
					throw new wfr.exceptions.WFRUserNotLogged(wfr.exceptions.ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED, usr, pwd);
				}
				userTries.remove(userKey);
				userLockedUntil.remove(userKey);
			}

			String loginFormID = getSystem().getProperty(ComponentProperty.FORMULARIO_DE_LOGIN);
			// reCAPTCHA is enforced only for logon.do requests when the system has no custom login
			// form (property null, empty or "0") and Functions.isReCaptchaDefined accepts the
			// current try count.
			if (Functions.isReCaptchaDefined(tries) && request.getRequestURL().indexOf("logon.do") != -1 && (loginFormID == null || loginFormID.length() <= 0 || "0".equals(loginFormID))) {
				Functions.checkLoginReCaptcha(request);
			}

			// The replaced data layer is not closed here; it is handed on as request attribute
			// WEBRUN_CLOSE_DATA_CONNECTION.
			WFRData oldData = data;
			data = sys.logon(usr, pwd, dtConnection, forceWebrunLogin, request.getRemoteHost(), request.getRemoteAddr(), getAccess() == AccessType.DEVELOPMENT, pw, request, this);
			if (oldData != null) {
				request.setAttribute("WEBRUN_CLOSE_DATA_CONNECTION", oldData);
			}
			// The stored login is the one the data layer reports, falling back to the typed name.
			user = (data.getUser() != null) ? data.getUser().getLogin() : usr;
			password = pwd;
			accessuser = data.getUser();

			isinternal = accessuser.isInternal();
			// Skin is cleared so getSkin loads the new user's skin; access goes back to NORMAL
			// whatever mode the session was in.
			skin = null;
			this.access = AccessType.NORMAL;

			// The forced password change check is skipped only for the anonymous
			// WEBRUN_DEFAULT/WEBRUN_DEFAULT login on a system that does not require
			// authentication.
			if (!sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase("false") || !usr.equals("WEBRUN_DEFAULT") || !pwd.equals("WEBRUN_DEFAULT")) accessuser.checkMustChangePasswordAtLogon();

			// Grid preferences are saved only when the system's file table exists.
			if (sys.getFileTableExists()) updateGridUserInfo();
			// Renewing here, before the debug and profile updates at the end, makes those updates
			// use the new session id.
			this.renewSession(request);
			boolean usingManager = WFRConfig.config().getBoolean("WebrunManager", "UseWebrunManager");
			if (redirect) {
				// When the manager setting UseWebrunManager is on, the script lines are written
				// without surrounding tags.
				if (!usingManager) pw.println("<script type=\"text/javascript\">");

				String location = "window.location = 'open.do?";
				String loginFormProperty = sys.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN);
				String formID = sys.getProperty(ComponentProperty.CODIGO_FORM);

				// Tells other windows listening on webrunBroadcast about the login, with system,
				// form code and new session id; errors are ignored in the browser.
				pw.println("try { top.$mainform().webrunBroadcast.postMessage({ action: \"wle\", sys: \"" + sys.getCode() + "\", idForm: \"" + formID + "\", sessionId: \""
						+ request.getSession().getId() + "\" }); } catch (e) { }");

				// A custom login form runs in a frame, so the redirect targets the top window
				// instead of the current one.
				if (loginFormProperty != null && loginFormProperty.length() > 0 && !"0".equals(loginFormProperty)) {
					location = "top.location.href = 'open.do?";
				}

				String strParams = "";
				// The query string is URL-decoded before reuse; with none, only sys is passed on.
				if (request.getQueryString() != null && request.getQueryString().length() > 0) {
					strParams = URLDecoder.decode(request.getQueryString(), Settings.CHARSET);
				} else {
					strParams = "sys=" + sys.getCode();
				}
				if (!back) strParams += "&back=false";

				// With an explicit data connection, the dataConnection parameter is cut out.
				// Example: "sys=X&dataConnection=A&y=1" loses "&dataConnection=A" and becomes
				// "sys=X&y=1"; when it is the last parameter the string is truncated at it.
				if (dtConnection != null && dtConnection.length() > 0) {
					int connIndex = strParams.indexOf("&dataConnection=");
					if (connIndex != -1) {
						int andIndex = strParams.indexOf("&", connIndex + 1);
						if (andIndex != -1) {
							strParams = strParams.replace(strParams.subSequence(connIndex, andIndex), "");
						} else {
							strParams = strParams.substring(0, connIndex);
						}
					}
				}
				// The credentials are removed from the reload URL by plain text replacement of
				// "&user=" and "&password=" with the given values.
				strParams = strParams.replace("&user=" + usr, "");
				strParams = strParams.replace("&password=" + pwd, "");

				// escapeJsString keeps the single-quoted URL from ending early inside the script.
				strParams = location + escapeJsString(strParams) + "';";

				pw.println(strParams);
				if (!usingManager) pw.println("</script>");
			}
			// Success resets both this instance's counter and the shared one; the lock entry is
			// removed only by the lock check itself.
			tries = 0;
			userTries.remove(userKey);
			logger.info(this.getUser(), this.getSystem().getCode(), "Logou", "Logado: " + user + " # " + new Date() + " # " + sys.getCode() + " # " + request.getRemoteAddr());
		} catch (Exception e) {
			tries++;
			// Only logons with forceWebrunLogin count toward the shared lock; every failure counts
			// toward tries.
			if (forceWebrunLogin) userTries.merge(userKey, 1, Integer::sum);
			// A forced password change keeps the credentials so the user can still reach the
			// change screen; any other failure logs the user out.
			if (!(e instanceof WFRMustChangePassword)) {
				user = "";
				password = "";
			}
			throw e;
		}
		// Reached only after success: the session's debug and profile managers record host, login,
		// time and browser for this session.
		DebugManager.getMyDebugManager(sessionID, sys).setHost(request.getRemoteAddr());
		DebugManager.getMyDebugManager(sessionID, sys).setUserName(usr);
		DebugManager.getMyDebugManager(sessionID, sys).setDate(new Date());
		DebugManager.getMyDebugManager(sessionID, sys).setUserAgent(request.getHeader("User-Agent"));
		ProfileManager.getMyProfileManager(sys, sessionID).setHost(request.getRemoteAddr());
		ProfileManager.getMyProfileManager(sys, sessionID).setUserName(usr);
		ProfileManager.getMyProfileManager(sys, sessionID).setDate(new Date());
		ProfileManager.getMyProfileManager(sys, sessionID).setUserAgent(request.getHeader("User-Agent"));
	}

	/**
	 * Redirects the browser to the logon page. The error text is stored in errorMessagesManager
	 * and only its key travels as msgKey; the stack trace goes into the session attribute
	 * "stackTrace".
	 */
	public void designLogon(PrintWriter out, HttpServletRequest httpservletrequest, wfr.exceptions.WFRUserNotLogged e, Resources _resources) {
		try {
			String cParams = "";
			if (e != null) {
				String key = WFRLoader.errorMessagesManager.put(e.getShowMessage(_resources));
				cParams += "&msgKey=" + key;
			}
			String url = "logon" + Settings.PAGES_EXTENSION + "?sys=" + sys.getCode() + cParams;
			httpservletrequest.getSession().setAttribute("stackTrace", Functions.stringToJs(Functions.getStackTrace(e, _resources)));
			out.println("<script type=\"text/javascript\" src=\"" + wfr.util.JS.getPath("wfr.js") + "\"></script>");
			out.println("<script type=\"text/javascript\">");
			out.println("window.location = '" + url + "';");
			out.println("</script>");
		} catch (Exception ex) {
			out.println("<script type=\"text/javascript\">");
			out.println("window.location = 'logon" + Settings.PAGES_EXTENSION + "?sys=" + sys.getCode() + "';");
			out.println("</script>");
		}
	}

	/**
	 * Same flow as the overload above for a compile error; the phrase argument is not read.
	 */
	public void designLogon(PrintWriter out, HttpServletRequest httpservletrequest, WFRCompileException e, Resources _resources, String phrase) {
		try {
			String cParams = "";
			if (e != null) {
				String key = WFRLoader.errorMessagesManager.put(e.getShowMessage(_resources));
				cParams += "&msgKey=" + key;
			}
			String url = "logon" + Settings.PAGES_EXTENSION + "?sys=" + sys.getCode() + cParams;
			httpservletrequest.getSession().setAttribute("stackTrace", Functions.stringToJs(Functions.getStackTrace(e, _resources)));
			out.println("<script type=\"text/javascript\" src=\"" + wfr.util.JS.getPath("wfr.js") + "\"></script>");
			out.println("<script type=\"text/javascript\">");
			out.println("window.location = '" + url + "';");
			out.println("</script>");
		} catch (Exception ex) {
			out.println("<script type=\"text/javascript\">");
			out.println("window.location = 'logon" + Settings.PAGES_EXTENSION + "?sys=" + sys.getCode() + "';");
			out.println("</script>");
		}
	}

	/**
	 * Builds one bound condition per master field. Example: fields [A, B] give " WHERE A = ? AND B
	 * = ?", and values are bound in the same order. Only the first row is streamed.
	 */
	public void writeStream(String table, String column, List masterFields, List masterValues, HttpServletResponse response, ServletContext ctx) throws Exception {
		String where = "";
		for (int i = 0; i < masterFields.size(); i++) {
			String wherePrefix;
			if (i == 0) {
				wherePrefix = " WHERE ";
			} else {
				wherePrefix = where + " AND ";
			}
			where = wherePrefix + (String) masterFields.get(i) + " = ?";
		}
		ResultSet rs = null;
		try {
			PreparedStatement ps = data.connection().getPreparedStatement("SELECT " + column + " FROM " + table + where);
			for (int i = 0; i < masterFields.size(); i++) {
				ps.setString(i + 1, (String) masterValues.get(i));
			}
			rs = ps.executeQuery();
			if (rs.next()) {
				writeStream(rs, column, response, ctx);
			}
		} finally {
			DBConnection.close(rs);
		}
	}

	/**
	 * Binary columns are sent as image/gif bytes. Other columns hold a file path under the files
	 * directory that is served by redirect.
	 */
	public void writeStream(ResultSet rset, String column, HttpServletResponse response, ServletContext ctx) throws Exception {
		OutputStream out = null;
		// The 1 KB buffer copy runs until read returns -1; a null stream sends only the content
		// type.
		if (WFRData.isBinary(rset, column)) {
			InputStream in = rset.getBinaryStream(column);
			response.setContentType("image/gif");
			if (in != null) {
				int total = 0;
				out = response.getOutputStream();
				try {
					byte data[] = new byte[1024];
					int count = 0;
					while ((count = in.read(data)) >= 0) {
						out.write(data, 0, count);
						total += count;
					}
					response.setContentLength(total);
				} finally {
					in.close();
					out.close();
				}
			}
		} else {
			// Parent directories of the source path are created even when the file turns out to be
			// missing.
			File file = new File(WFRConfig.filesDir() + File.separator + rset.getString(column));
			new File(file.getParent()).mkdirs();
			// An existing file is copied once to cache/<path> under the config dir and the browser
			// is redirected there; otherwise the stored value itself is used as the redirect
			// target.
			if (file.exists()) {
				File newFile = new File(WFRConfig.dir() + "/" + "cache/" + rset.getString(column));
				new File(newFile.getParent()).mkdirs();
				if (!newFile.exists()) {
					Functions.copyFileTo(file, newFile);
				}
				response.sendRedirect("cache/" + rset.getString(column));
			} else {
				response.sendRedirect(rset.getString(column));
			}
		}
	}

	/**
	 * Loads all default values of a form on first use and keeps them for this session; later calls
	 * are map lookups and return null for fields without a default.
	 */
	public WFRFieldDefaultValue getFieldDefaultValue(WFRForm form, String fieldName) {
		Map map = null;
		map = defaultValuesMap.get(form.getCodeStr());
		if (map == null) {
			map = new HashMap<String, WFRFieldDefaultValue>();
			new WFRDefaultValue(this, form).loadFieldDefaultValuesMap(map);
			defaultValuesMap.put(form.getCodeStr(), map);
		}
		return (WFRFieldDefaultValue) map.get(fieldName);
	}

	/**
	 * Creates the data layer on first use. It is replaced only when a non-empty connections string
	 * differs from the current one, and a null or empty string keeps the existing connection.
	 */
	public void connect(String connections) throws Exception {
		if (data == null) {
			data = new WFRData(sys, this, connections);
			data.setUser(accessuser);
		} else if (connections != null && connections.length() > 0 && !connections.equals(data.getDataConnection())) {
			data.close();
			data = new WFRData(sys, this, connections);
			data.setUser(accessuser);
		}
	}

	/**
	 * Drops the connection of sessions that never logged in.
	 */
	public void disconnectIfNotLogged() {
		if (user == null || user.length() == 0) {
			disconnect();
		}
	}

	/**
	 * Close errors are swallowed; data always ends up null.
	 */
	public void disconnect() {
		try {
			if (data != null) {
				data.close(null);
			}
		} catch (Exception e) {
		} finally {
			data = null;
		}
	}

	public Map<String, Map<String, WFRFieldDefaultValue>> getDefaultValuesMap() {
		return defaultValuesMap;
	}

	public Map<String, List<WFRTabableField>> getTabableFieldMap() {
		return tabableFieldMap;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public void beginWork(HttpServletRequest request) {
		if (data != null) data.beginWork(request);
	}

	public void endWork(HttpServletRequest request) {
		if (data != null) data.endWork(request);
	}

	/**
	 * Applies only to sessions without a login. The form must already be loaded; a form outside
	 * the external list either throws a session-expired error or, if Sessao/RedirecionarAoExpirar
	 * is set, sends the client to open.do with a message key.
	 */
	public void checkFormAuthorization(String guid) throws Exception {
		if (!this.isAuthenticated()) {
			if (!sys.formIsLoaded(guid)) throw new WFRException(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM_NOT_LOADED);

			WFRForm form = sys.getForm(guid, null);
			if (!sys.getExternalForms().contains(form.getGuid())) {
				if (!WFRConfig.config().getBoolean("Sessao", "RedirecionarAoExpirar")) {
					throw new WFRAccessFormDeniedException(ExceptionMessage.ERROR_SESSION_EXPIRED);
				} else {
					HttpServletRequest request = CURRENT_REQUEST.get();
					String a_action = request.getParameter("action");
					HttpServletResponse response = CURRENT_RESPONSE.get();
					// The openform action gets an HTTP redirect. Other actions get a JavaScript
					// assignment to top.location written into the response body, and the method
					// returns without throwing.
					if (a_action != null && a_action.equals("openform")) {
						response.sendRedirect("open.do?sys=" + this.sysCode + "&msgKey=" + WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.ERROR_SESSION_EXPIRED))
								+ "&sessionLost=true");
					} else {
						response.getWriter().write("top.location=\"open.do?sys=" + this.sysCode + "&msgKey=" + WFRLoader.errorMessagesManager.put(resources.getString(ExceptionMessage.ERROR_SESSION_EXPIRED)) + "&sessionLost=true\";");
					}
				}

			} else {
				// valida se o formulário externo permite ser acessado no navegador utilizado
				Functions.checkBroserRequirements(CURRENT_REQUEST.get(), CURRENT_RESPONSE.get());
			}
		}
	}

	/**
	 * For sessions without a login, a rule may run if it is external, if the form lists it as an
	 * external-form dependent rule, or if the system is reloadable. Otherwise it may run if it
	 * matches a flow component of the form or is in the system's external flow rules; anything
	 * else throws.
	 */
	public void checkRuleAuthorization(String uriRegra, String guidForm) throws Exception {
		if (!this.isAuthenticated()) {
			WFRForm wfrForm = null;
			boolean possibleExecute = false;

			// Lookup errors are ignored, leaving the form null so that only the form-independent
			// checks apply.
			try {
				wfrForm = sys.getForm(guidForm, null);
			} catch (Exception e) {
			}

			if (sys.getExternalRules().contains(uriRegra)) {
				possibleExecute = true;
			} else if (wfrForm != null && wfrForm.isExternalFormDependentRule(uriRegra)) {
				possibleExecute = true;
			} else if (this.getSystem().isReloadable()) {
				possibleExecute = true;
			} else if (wfrForm != null) {
				// A match means the rule name, after translateAcentos, starts with the component's
				// CLASSE_COMPONENTE value followed by " - ".
				for (Map.Entry entry : wfrForm.getComponentsMkrFlow().entrySet()) {
					WFRComponent component = (WFRComponent) entry.getValue();
					if (Functions.translateAcentos(uriRegra).startsWith(Functions.translateAcentos(component.getProperty(ComponentProperty.CLASSE_COMPONENTE)) + " - ")) {
						possibleExecute = true;
						break;
					}
				}
				if (!possibleExecute) {
					possibleExecute = this.getSystem().getExternalRulesMKF().contains(uriRegra);
				}
			}

			if (!possibleExecute) throw new WFRException(ExceptionMessage.ERROR_CANNOT_EXECUTE_EXTERNAL_RULE, uriRegra);
		}
	}

	/**
	 * Anonymous sessions may only open reports listed as external by guid.
	 */
	public void checkReportAuthorization(String guidRelat) throws Exception {
		if (!this.isAuthenticated() && !sys.getExternalReports().contains(guidRelat)) {
			throw new WFRException(ExceptionMessage.ERROR_CANNOT_VIEW_EXTERNAL_REPORT, guidRelat);
		}
	}

	public int getSessionTime() {
		return sessionTime;
	}

	public void setSessionTime(int sessionTime) {
		this.sessionTime = sessionTime;
	}

	/**
	 * Unlike getMyDebugManager, used in setAccess and logonSys, this looks up by this session's
	 * id.
	 */
	public DebugManager getDebugManager() {
		return DebugManager.getDebugManager(sessionID, this.getSystem());
	}

	public ProfileManager getProfileManager() {
		return ProfileManager.getProfileManager(this.getSystem(), sessionID);
	}

	public int getTries() {
		return tries;
	}

	public boolean getIpColumnExist() {
		return ipColumnExist;
	}

	private boolean isRegeneratedSession() {
		return regeneratedSession;
	}

	private static String escapeJsString(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private void setRegeneratedSession(boolean regeneratedSession) {
		this.regeneratedSession = regeneratedSession;
	}
}
