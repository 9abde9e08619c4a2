/*
 * Serves a diagnostics page to users in the manager or admin role. Each GET or POST may first run
 * a restart or reconfig action, then runs a fixed series of checks and forwards to the autoTest
 * page. Every check stores its own AutoTestResult as a request attribute and fills AutoTest
 * entries with a value, plus an error flag when the check fails. The first request handled sets up
 * WFRConfig with the servlet context. The environment-variable table is built once and kept in a
 * static field.
 */
package wfr.web.test;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Show diagnostic data, create data and restart system.
 */
public class AutoTestServlet extends HttpServlet {

    private static final long serialVersionUID = -7932811339055338443L;

    private static final String WEBRUN_HOME = "WEBRUN_HOME";

    /**
     * Static flag, so only the first request handled by this class calls WFRConfig.setContext;
     * every later request skips it.
     */
    private static boolean first = true;

    /**
     * POST is handled exactly like GET, so an action can be sent either way.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.doGet(request, response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Resources resources = Resources.getInstance(request);
        if (first) {
            WFRConfig.setContext(this.getServletContext(), request);
            first = false;
        }
        // Tells the page whether a system folder exists under WFRConfig.dir(); reconfig copies
        // from that same folder.
        request.setAttribute("haveFixedSystemDir", new File(WFRConfig.dir() + "/system").exists());
        try {
            // Either role is enough; anyone else gets a 403 with a localized message, and no
            // action or check runs.
            if (!request.isUserInRole("manager") && !request.isUserInRole("admin")) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, resources.getString(ExceptionMessage.INFO_FORBIDDEN_ACCESS));
                return;
            }
            // Actions are matched case-insensitively; a missing or unknown action just shows the
            // checks.
            final String action = request.getParameter("action");
            if ("restart".equalsIgnoreCase(action)) {
                this.restart(request, response, resources);
            }
            if ("reconfig".equalsIgnoreCase(action)) {
                this.reconfig(request, response, resources);
            }
            // Checks run after the action, so the page reflects the state a restart or reconfig
            // left behind.
            this.loadInfo(request, response, resources);
            request.getRequestDispatcher("autoTest" + Settings.PAGES_EXTENSION).forward(request, response);
        } catch (Exception e) {
            // Any failure, including one from forwarding, reaches the container wrapped in a
            // ServletException.
            throw new ServletException(e);
        }
    }

    /**
     * Replaces the grandparent folder of configDir with a copy of the system folder. For example,
     * configDir "/opt/w/cfg/config" gives base "/opt/w". Everything under base is deleted before
     * the copy, so no old files remain. When the system folder is absent nothing changes, but the
     * message is still set.
     */
    private void reconfig(HttpServletRequest request, HttpServletResponse response, Resources resources)
            throws Exception {
        final File system = new File(WFRConfig.dir() + "/system");
        if (system.exists()) {
            final File base = new File(WFRConfig.configDir()).getParentFile().getParentFile();
            Functions.deleteFolder(base);
            base.mkdirs();
            Functions.copyFolderTo(system, base, true);
        }
        // The message goes through Functions.stringToJs before being stored as the msg attribute
        // the page reads.
        request.setAttribute("msg",
                Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SETUP_COMPLETED_RESTART_WEBRUN)));
    }

    private void restart(HttpServletRequest request, HttpServletResponse response, Resources resources)
            throws Exception {
        // Reloads the configuration through WFRConfig.reset, using the servlet context and this
        // request.
        WFRConfig.reset(this.getServletContext(), request);
        request.setAttribute("msg",
                Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_RELOADED_DATA)));
    }

    /**
     * Each check writes its own request attribute and does not depend on the others; any exception
     * stops the remaining checks and propagates to doGet.
     */
    private void loadInfo(HttpServletRequest request, HttpServletResponse response, Resources resources)
            throws Exception {
        this.webrunInfo(request, resources);
        this.webrunHome(request, resources);
        this.configFiles(request, resources);
        this.folderWriting(request, resources);
        this.enviromentVariable(request, resources);
        this.memory(request, resources);
    }

    /**
     * Three informational entries with no failure case: a fixed version literal, Settings.MIN_SDK
     * and Settings.CHARSET.
     */
    private void webrunInfo(HttpServletRequest request, Resources resources) {
        final AutoTestResult result = new AutoTestResult();
        request.setAttribute("webrunInfo", result);

        AutoTest autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_WEBRUN_VERSION));
        autoTest.setValue("1.2.0.88 .NET");
        result.put(autoTest);

        autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_WEBRUN_MIN_SDK));
        autoTest.setValue(Settings.MIN_SDK);
        result.put(autoTest);

        autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_WEBRUN_ENCODING));
        autoTest.setValue(Settings.CHARSET);
        result.put(autoTest);
    }

    private void webrunHome(HttpServletRequest request, Resources resources) {
        final AutoTestResult result = new AutoTestResult();
        request.setAttribute("webrunHome", result);

        AutoTest autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_WEBRUN_HOME_SO_FOLDER),
                resources.getString(ExceptionMessage.INFO_AUTO_TEST_WEBRUN_INI));
        // The map stores a reference to the entry, so the value and error flag set afterwards
        // still show on the page.
        result.put(autoTest);
        // webrun.ini is looked up in Functions.systemFolder(); when it is absent, the error text
        // carries the absolute path that was tried.
        File f = new File(Functions.systemFolder(), "webrun.ini");
        if (f.exists()) {
            autoTest.setValue(f.getAbsolutePath());
        } else {
            autoTest.setValue(resources.getString(ExceptionMessage.ERROR_FILE_NOT_FOUND, f.getAbsolutePath()));
            autoTest.setError(true);
        }

        autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_WEBRUN_HOME_ENV),
                resources.getString(ExceptionMessage.INFO_AUTO_TEST_WEBRUN_HOME));
        result.put(autoTest);
        // An unset variable and a set variable naming a missing path are both errors. A relative
        // value such as "w" is resolved against the working directory before checking.
        String home = System.getenv(WEBRUN_HOME);
        if (home == null) {
            autoTest.setValue(resources.getString(ExceptionMessage.ERROR_ENV_VARIABLE_NOT_FOUND, WEBRUN_HOME));
            autoTest.setError(true);
        } else {
            f = new File(home);
            if (f.exists()) {
                autoTest.setValue(f.getAbsolutePath());
            } else {
                autoTest.setValue(resources.getString(ExceptionMessage.ERROR_FILE_NOT_FOUND, f.getAbsolutePath()));
                autoTest.setError(true);
            }
        }
    }

    /**
     * Checks five configuration files whose paths come from WFRConfig, each through
     * configFileExistsAndValidate.
     */
    private void configFiles(HttpServletRequest request, Resources resources) {
        final AutoTestResult result = new AutoTestResult();
        request.setAttribute("configResult", result);

        AutoTest autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_CONFIGURATION),
                resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_CONFIG));
        result.put(autoTest);
        this.configFileExistsAndValidate(WFRConfig.config().getFile(), autoTest, resources);

        autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_DATABASE),
                resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_DATABASE));
        result.put(autoTest);
        this.configFileExistsAndValidate(WFRConfig.database().getFile(), autoTest, resources);

        autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_ADMINISTRATION),
                resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_ADMIN));
        result.put(autoTest);
        this.configFileExistsAndValidate(WFRConfig.admin().getFile(), autoTest, resources);

        autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_SKINS),
                resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_SKINS));
        result.put(autoTest);
        this.configFileExistsAndValidate(WFRConfig.skins().getFile(), autoTest, resources);

        autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_USERS),
                resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_USERS));
        result.put(autoTest);
        this.configFileExistsAndValidate(WFRConfig.users().getFile(), autoTest, resources);
    }

    /**
     * The value starts as the path and is replaced only on failure, so a passing entry shows the
     * file's path. A missing file gives a not-found message; any parse exception gives an
     * invalid-content message with the exception's text.
     */
    private void configFileExistsAndValidate(String path, AutoTest autoTest, Resources resources) {
        autoTest.setValue(path);
        if (!new File(path).exists()) {
            autoTest.setValue(resources.getString(ExceptionMessage.ERROR_AUTO_TEST_FILE_NOT_FOUND));
            autoTest.setError(true);
        } else {
            try {
                // All five files are checked against the same config.xsd in schemasDir; the parse
                // result is discarded, and only a thrown exception counts.
                Functions.parseXML(path, WFRConfig.schemasDir() + File.separatorChar + "config.xsd", true);
            } catch (Exception e) {
                autoTest.setValue(resources.getString(ExceptionMessage.ERROR_AUTO_TEST_INVALID_CONTENT, e.getMessage()));
                autoTest.setError(true);
            }
        }
    }

    /**
     * Checks that a file can be created in configDir/saved and in systemsDir.
     */
    private void folderWriting(HttpServletRequest request, Resources resources) {
        final AutoTestResult result = new AutoTestResult();
        request.setAttribute("folderWritingResult", result);

        AutoTest autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_USER_DEFINITIONS),
                resources.getString(ExceptionMessage.INFO_AUTO_TEST_SAVING_USERS));
        result.put(autoTest);
        this.testWriting(WFRConfig.configDir() + "/saved", autoTest, resources);

        autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_SYSTEMS),
                resources.getString(ExceptionMessage.INFO_AUTO_TEST_SAVING_SYSTEMS));
        result.put(autoTest);
        this.testWriting(WFRConfig.systemsDir(), autoTest, resources);
    }

    /**
     * The value starts as OK and changes only if an IOException occurs. mkdirs creates any missing
     * parent folders first. The temporary webrun.tmp is removed in finally, whether or not
     * creation succeeded.
     */
    private void testWriting(String path, AutoTest autoTest, Resources resources) {
        autoTest.setValue(resources.getString(ExceptionMessage.LABEL_OK));
        File f = new File(path);
        f.mkdirs();
        try {
            f = new File(f, "webrun.tmp");
            if (!f.exists()) {
                f.createNewFile();
            }
        } catch (IOException e) {
            autoTest.setValue(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_ERROR_MESSAGE, e.getMessage()));
            autoTest.setError(true);
        } finally {
            if (f != null) {
                f.delete();
            }
        }
    }

    /**
     * Maps a localized label to an environment variable name. It is volatile so a map assigned by
     * one thread is seen by others. Labels come from the Resources of the request that first built
     * it.
     */
    private static volatile Map<String, String> variables = null;

    /**
     * Builds into a local map and assigns the field only once the map is complete, so readers
     * never see it half filled. The return refers to the static field, because the local map is
     * scoped to the if block.
     */
    private Map<String, String> getVariables(Resources resources) {
        if (variables == null) {
            final Map<String, String> variables = new TreeMap<String, String>();
            // Both branches use the same five labels, so the page rows stay the same on Windows
            // and other systems; only the variable names read differ.
            if (Functions.isWindows()) {
                variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_HOME), "USERPROFILE");
                variables.put(resources.getString(ExceptionMessage.LABEL_USER), "USERNAME");
                variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_COMPUTER_NAME), "COMPUTERNAME");
                variables.put(resources.getString(ExceptionMessage.LABEL_OPERATIONAL_SYSTEM), "OS");
                variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_SYSTEM_DRIVE), "SystemDrive");
            } else {
                variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_HOME), "HOME");
                variables.put(resources.getString(ExceptionMessage.LABEL_USER), "USER");
                variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_COMPUTER_NAME), "HOSTNAME");
                variables.put(resources.getString(ExceptionMessage.LABEL_OPERATIONAL_SYSTEM), "OSTYPE");
                variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_SYSTEM_DRIVE), "BASH");
            }
            AutoTestServlet.variables = variables;
        }
        return variables;
    }

    /**
     * One entry per label, taken in the TreeMap's sorted label order; each value is looked up from
     * the current environment on every request.
     */
    private void enviromentVariable(HttpServletRequest request, Resources resources) {
        final AutoTestResult result = new AutoTestResult();
        request.setAttribute("enviromentVariableResult", result);
        final Map<String, String> variables = this.getVariables(resources);
        for (final String name : variables.keySet()) {
            final AutoTest autoTest = new AutoTest(name);
            result.put(autoTest);
            this.testEnviromentVariable(variables.get(name), autoTest, resources);
        }
    }

    /**
     * name is the environment variable to read; the not-found message instead uses the entry's
     * key.
     */
    private void testEnviromentVariable(String name, AutoTest autoTest, Resources resources) {
        final String value = System.getenv(name);
        if (value == null) {
            autoTest.setValue(resources.getString(ExceptionMessage.ERROR_AUTO_TEST_VARIABLE_NOT_FOUND, autoTest.getKey()));
            autoTest.setError(true);
        } else {
            autoTest.setValue(value);
        }
    }

    /**
     * Total and free JVM heap from Runtime, taken at request time and formatted by
     * Functions.formatBytes.
     */
    private void memory(HttpServletRequest request, Resources resources) {
        AutoTestResult result = new AutoTestResult();
        request.setAttribute("memoryResult", result);

        AutoTest autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_TOTAL_MEMORY));
        autoTest.setValue(Functions.formatBytes(Runtime.getRuntime().totalMemory()));
        result.put(autoTest);

        autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_FREE_MEMORY));
        autoTest.setValue(Functions.formatBytes(Runtime.getRuntime().freeMemory()));
        result.put(autoTest);
    }

}
