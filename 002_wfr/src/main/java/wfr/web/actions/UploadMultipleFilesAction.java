/*
 * Handles a multipart request that stores one or more uploaded files in a directory chosen by the
 * url parameter, then answers with JavaScript that passes the stored files and any P_ parameters
 * to a named rule. execute first resolves the directory and collects the P_ values. It then writes
 * each file field named upload<n> under a reduced name and emits either a JavaScript rule call or
 * a synchronous Java rule call. The returnType parameter decides whether the script is wrapped in
 * HTML script tags and closes the window afterwards (1) or is sent bare (2). An exception inside
 * the main try switches the response to status 400 with a JSON error object.
 */
package wfr.web.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

import wfr.com.WFRForm;
import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.web.Action;

public class UploadMultipleFilesAction extends Action {

  private final static long serialVersionUID = 6820977806319777371L;
  private static final Logger logger = Logger.getLogger(UploadMultipleFilesAction.class);
  private static final String CONTENT_TYPE = "text/html";

  public UploadMultipleFilesAction(HttpServletRequest request, HttpServletResponse response, ServletContext servlet) throws Exception {
    super(request, response, servlet);
  }

  protected void beforeExecute() throws Exception {
    allowsExternalAccess = true;
    checkFormAuthorization = true;
  }

  protected void execute() throws Exception {
    String rule = getTrimParameter("ruleName");
    String clientId = getParameter("formID");
    // With security version 1 the url value is only a key into the system's upload directory map.
    // Otherwise it is used as a path, and an empty value falls back to the Upload folder under
    // WFRConfig.dir().
    String pDir = getTrimParameter("url");
    if (system.isSecurityVersion1()) {
      pDir = system.getHtmlUpload().get(pDir);
    } else {
      if (pDir.length() == 0) {
        pDir = WFRConfig.dir() + "/Upload";
      }
    }

    // The TreeMap keeps the P_ values, but they are read back later by the keys P_0 up to
    // P_(size-1). Arguments therefore follow numeric order, not the map's string order, in which
    // P_10 sorts before P_2.
    Map params = new TreeMap();
    String pname;
    for (Enumeration e = request.getParameterNames(); e.hasMoreElements(); ) {
      pname = (String)e.nextElement();
      if (pname.startsWith("P_")) {
        params.put(pname, Functions.fromISOtoBASE(request.getParameter(pname)));
      }
    }
    response.setContentType(CONTENT_TYPE);
    WFRForm oForm = system.getForm(form, htmlInterface.getData().connection());
    try {
      File uploadDir = null;
      List uploadedFiles = null;
      uploadDir = new File(pDir);
      // The directory is created first because it serves both as the parser's temporary repository
      // and as the target of each write; the boolean result is not checked.
      uploadDir.mkdirs();
      if (ServletFileUpload.isMultipartContent(request)) {
        final DiskFileItemFactory factory = new DiskFileItemFactory();
        // Items larger than 1024 bytes are buffered on disk in the upload directory while parsing.
        // Both size limits are Integer.MAX_VALUE bytes, about 2 GiB, one per file and one per
        // request.
        factory.setSizeThreshold(1024);
        factory.setRepository(uploadDir);

        final ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setFileSizeMax(2147483647L);
        upload.setSizeMax(2147483647L);
        upload.setHeaderEncoding(Settings.CHARSET);

        List items = upload.parseRequest(request);
        if (items != null) {
          uploadedFiles = new ArrayList(items.size());
          String name;
          String[] names;
          for (Iterator it = items.iterator(); it.hasNext(); ) {
            FileItem item = (FileItem)it.next();
            name = item.getName();
            if (name != null && name.trim().length() != 0) {
              // With an ISO-8859-1 setting the header was decoded as Latin-1, so the bytes are
              // re-read as UTF-8. A name holding UTF-8 'é' (bytes C3 A9) arrives as 'Ã©' and
              // becomes 'é' again.
              if (Settings.CHARSET.equalsIgnoreCase("iso-8859-1")) {
                name = new String(name.getBytes(Settings.CHARSET), "UTF-8");
              }
              if (Functions.shouldRemoveUploadFileAccents(htmlInterface)) {
                name = Functions.removeAccents(name);
              }

              // Only the last path segment is kept for either separator, so both 'C:\docs\a.txt'
              // and 'dir/a.txt' become 'a.txt'.
              if (name.indexOf("\\") > -1) {
                names = name.split("\\\\");
                name = names[names.length - 1];
              }
              if (name.indexOf("/") > -1) {
                name = name.substring(name.lastIndexOf('/') + 1);
              }

              /* Save only file fields named "upload<n>" */
              if (!item.isFormField() && item.getFieldName().matches("upload\\d{1,}")) {
                File file = new File(uploadDir, name);
                // The canonical check rejects any name whose resolved parent is not the upload
                // directory, for example '..'. The ServletException then ends the request through
                // the catch block.
                if (!uploadDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                  throw new ServletException("Invalid file name: " + name);
                }
                // The absolute path is recorded before the write, and the written file is then
                // passed to uploadValidateExtension. An exception from either step ends the
                // request with the JSON error.
                uploadedFiles.add(file.getAbsolutePath());
                item.write(file);
                htmlInterface.getSystem().getSecurityProperties().uploadValidateExtension(file, resources);
              } else {
                continue;
              }
            } else {
              continue;
            }
          }
        }
      } else {
        // Non-multipart requests fail here and are answered by the catch block with status 400.
        throw new ServletException("You can upload files only for multipart requests.");
      }

      // returnType defaults to 1, and a non-numeric value or one outside 1..2, such as 'abc' or
      // '3', also gives 1.
      int returnType = 1;
      String valRetorno = getParameter("returnType");
      if (valRetorno.trim().length() > 0) {
        try {
          returnType = Integer.parseInt(valRetorno);
          if (returnType < 1 || returnType > 2) {
            returnType = 1;
          }
        } catch (NumberFormatException e) {
          returnType = 1;
        }
      }

      // The rule support scripts are loaded only for the HTML response, and only when the form has
      // its own JS rule file.
      if (returnType == 1 && oForm.getRuleJSManager() != null && oForm.getRuleJSManager().hasJsFile()) {
        out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("rulesFunctions.js") + "\"></script>");
        out.println("<script type=\"text/javascript\" src=\"" + system.getFlowMethodsManager().getRulesFunctionsName() + "\"></script>");
        out.println("<script type=\"text/javascript\" src=\"" + oForm.getRuleJSManager().getJsName(htmlInterface) + "\"></script>");
      }

      if (returnType == 1) {
        out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("wfr.js") + "\"></script>");
        out.println("<script type=\"text/javascript\">");
      }

      // The rule call is emitted inside a JavaScript try, and its finally block is written after
      // the rule section. A rule name of 'null' or empty gives an empty try block.
      out.println("try {");

      if (!rule.equals("null") && !rule.equals("")) {
        StringBuilder builder = new StringBuilder();
        // The JavaScript path is taken when a reloadable system knows the rule as a JS rule, or
        // when a non-reloadable system has no compiled class for it. Otherwise the synchronous
        // Java rule call is emitted.
        if (
          system.isReloadable() && system.getJSManager().isJSRule(rule) || !system.isReloadable() && system.getRuleManager().getRuleClass(rule) == null
        ) {
          out.println("var params = new Array();");

          if (uploadedFiles != null) {
            // Here the first argument is a one-element array holding all absolute paths joined by
            // '|', for example ['/up/a.txt|/up/b.txt']. Each P_ value follows, pushed as its own
            // string.
            String path = Functions.listToString(uploadedFiles, "|");

            out.println("params.push(['" + Functions.stringToJs(path) + "']);");
          }

          String key;
          for (int i = 0; i < params.size(); i++) {
            key = "P_" + i;
            out.println("params.push('" + Functions.stringToJs((String)params.get(key)) + "');");
          }
          builder.append("executeJSRuleNoField(");
          builder.append("'").append(system.getCode()).append("', ");
          builder.append("'").append(form).append("', ");
          builder.append("'").append(Functions.stringToJs(rule)).append("', ");
          builder.append("params");
          builder.append(", false").append(");");
        } else {
          // Here the P_ values become extra call arguments after params instead of array entries.
          // params holds one string made of the HTMLDownload.createRequest result for each file,
          // joined by '|'.
          String lParams = "";
          String key;
          for (int i = 0; i < params.size(); i++) {
            key = "P_" + i;
            lParams += ", '" + Functions.stringToJs((String)params.get(key)) + "'";
          }
          out.println("var params = new Array();");

          if (uploadedFiles != null) {
            String partialPath;
            String path = partialPath = "";
            boolean first = true;

            for (Iterator it = uploadedFiles.iterator();it.hasNext();) {
              String uploadedFile = (String)it.next();
              partialPath = HTMLDownload.createRequest(uploadedFile);
              if (first) {
                first = false;
                path = partialPath;
              } else {
                path += "|" + partialPath;
              }
            }
            out.println("params.push('" + Functions.stringToJs(path) + "');");
          }

          builder.append("executeSyncJavaRule('").append(system.getCode()).append("', '").append(form).append("', '").append(Functions.stringToJs(rule)).append("', ");
          builder.append("params").append(lParams).append(");");
        }
        if (returnType == 1) {
          out.println("  try {");
          // A clientId of digits with an optional leading minus, such as 42 or -3, is emitted as a
          // number, and anything else as an escaped string. If no floating form window answers,
          // the same opener, parent and top chain used for return type 2 is tried.
          out.println("    var parentWin = getFloatingFormWindowById(" + (clientId.matches("-?\\d+") ? clientId : "'" + Functions.stringToJs(clientId) + "'") + ").mainform;");
          out.println("  } catch (e) {");
          out.println("    var parentWin = opener && opener.mainform ? opener.mainform : parent && parent.opener && parent.opener.mainform ? parent.opener.mainform : parent && parent.mainform ? parent.mainform : top && top.mainform ? top.mainform : top;");
          out.println("  }");
        } else if (returnType == 2) {
          out.println("    var parentWin = opener && opener.mainform ? opener.mainform : parent && parent.opener && parent.opener.mainform ? parent.opener.mainform : parent && parent.mainform ? parent.mainform : top && top.mainform ? top.mainform : top;");
        }
        // The rule call runs on the window that was found, or in the current window when parentWin
        // is falsy.
        out.println("if (parentWin) parentWin." + builder);
        out.println("else " + builder);
      }

      // Closes the generated JavaScript try block; only return type 1 closes the window
      out.println("} finally {");
      if (returnType == 1) {
        out.println("parent.closeWindow();");
      }
      out.println("}");
      if (returnType == 1) {
        out.println("</script>");
      }
    } catch (Exception e) {
      // The error is logged, and the response switches to status 400 with a JSON body holding the
      // message; debug mode adds the stack trace.
      logger.error(htmlInterface.getUser(), system.getCode(), e);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      response.setContentType("application/json");
      JSONObject error = new JSONObject();
      if (Functions.isDebugMode()) {
        error.put("title", e.getMessage());
        error.put("stack", e.getStackTrace());
        out.println(error.toString());
      } else {
        error.put("title", e.getMessage());
        out.println(error.toString());
      }
    }
    out.close();
  }
}
