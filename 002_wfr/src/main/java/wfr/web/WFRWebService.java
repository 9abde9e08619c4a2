/*
 * Lets external callers run a server rule of a loaded system by name. callRule refuses rules
 * missing from the system's external-rules list, logs the given user on, builds the rule, wraps
 * each string argument in a Variant and runs it inside a transaction. It returns the result text,
 * or the error text inside an HTML comment, and closes the logon data whenever logon returned.
 */
package wfr.web;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.util.Resources;

/**
 * WebService do servidor WFR para realização de ações em regras de servidor
 * 
 * 
 */
public class WFRWebService {
  /**
   * Shared zero-length array so callRuleWithoutParams can run the rule with no arguments.
   */
  private static final String[] EMPTY_ARRAY_STRING = new String[0];

  public String test() {
    return "OK";
  }

  public String callRuleWithoutParams(String systemName, String user, String password,
      String targetRuleName) {
    return callRule(systemName, user, password, targetRuleName,
        EMPTY_ARRAY_STRING);
  }

  public String callRule(String systemName, String user, String password,
      String targetRuleName, String[] parameters) {
    Resources resources = Resources.getThreadResources();
    String retorno = "";
    WFRData wfrData = null;

    try {
      WFRSystem wfrSystem = WFRLoader.getWFR(systemName).getSystem();

      if (!wfrSystem.getExternalRules().contains(targetRuleName)) {
        throw new Exception(resources.getString(
            ExceptionMessage.ERROR_RULE_EXTERNAL_ACCESS_FORBIDDEN,
            targetRuleName));
      }

      // Rule console output goes to an in-memory buffer that nothing here reads back.
      PrintWriter console = new PrintWriter(new CharArrayWriter());
      HttpServletRequest request = HTMLInterface.CURRENT_REQUEST.get();

      request.setAttribute("sys", systemName);

      wfrData = wfrSystem.logon(user, password, null, true, "127.0.0.1",
          "127.0.0.1", false, console, request, HTMLInterface.getInstance(request));

      WFRRuleClient client = new WFRRuleClient(wfrSystem, wfrData, console,
          request);

      WFRRule rule = wfrSystem.getRuleManager().getRuleClass(targetRuleName,
          client, wfrData.connection(), new WFRFormData(), false);

      Variant[] variantParameters = new Variant[parameters.length];

      for (int ind = 0; ind < parameters.length; ind++) {
        variantParameters[ind] = new Variant(parameters[ind]);
      }

      // A failure in the rule or in the commit rolls back, then reaches the outer handler that
      // turns it into error text.
      try {
        wfrData.connection().startTransactionIfNecessary();
        Variant result = rule.start(variantParameters);

        wfrData.connection().commitTransaction();
        return result.toString();
      } catch (Exception e) {
        wfrData.connection().rollbackTransaction();
        throw e;
      }
    } catch (Exception e) {
      if (e instanceof WebrunException) {
        retorno = ((WebrunException) e).getShowMessage(resources);
      }
      else {
        retorno = e.getMessage();
      }

      return "<!--ERROR:" + retorno + "-->";
    } finally {
      // wfrData stays null when the failure happened before logon returned.
      if (wfrData != null) {
        wfrData.close();
      }
    }
  }// callRule
} // WFRWebService
