/*
 * Runs a navigation or editing command, named by "param", on a form's current record and renders
 * the updated form back to the browser. When tokens are enabled and the CSRF token is invalid,
 * only the login form, the code form or "cancel" may proceed; anything else is logged and answered
 * with 403. GET requests render through innerHTML with the post state. Other methods wrap the
 * output in a page whose script the parent frame evaluates. A post that began in include mode then
 * refreshes field default values from the saved record, and "closeForm" releases the form's
 * session state through closeFormAction and cleanSession.
 */
package wfr.web.actions;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRComponent;
import wfr.com.WFRFieldDefaultValue;
import wfr.com.WFRForm;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.InnerException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.web.Action;

public class FormAction extends Action {

    private static final long serialVersionUID = 3772509066302976542L;

    public FormAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
            throws Exception {
        super(request, response, servletContext);
    }

    @Override
    protected void beforeExecute() throws Exception {
        // The method must be found first, because the GET-only flags below depend on it.
        searchURLMethodType();

        if (isGetMethod()) {
            isInnerPrintWriter = true;
            isCacheable = false;
        }
        callErrorsOnParent = true;
        // No login is demanded at this level, but the form authorization check stays on.
        requiresAuthentication = false;

        allowsExternalAccess = true;
        checkFormAuthorization = true;
        showLoadTime = false;
    }

    @Override
    protected void execute() throws Exception {
        String param = getParameter("param");
        String filter = getParameter("filter");
        // An absent filter becomes the empty string before it is passed to createForm.
        filter = (filter != null && filter.length() > 0) ? filter : "";

        // o formulário de login e o formulário de código dispensam o token
        boolean shouldValidadeToken = true;
        // Boolean.valueOf is true only for "true" in any letter case, so a missing parameter gives
        // false.
        boolean invalidate = Boolean.valueOf(request.getParameter("invalidate"));
        if (Functions.isTokenByRequest(htmlInterface)) {
            boolean isTokenValid = Functions.validateTokenCSRF(request);
            boolean isLoginForm = system.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN).equals(this.form);
            boolean isCodeForm = system.getProperty(ComponentProperty.CODIGO_FORM).equals(this.form);
            // With a valid token this is true. Without one it is true only for the login form, the
            // code form or the "cancel" command.
            shouldValidadeToken = isTokenValid ? isTokenValid : (
                    isCodeForm || isLoginForm || param.compareToIgnoreCase("cancel") == 0);
        }

        if (shouldValidadeToken) {
            HTMLForm form = htmlInterface.createForm(this.form, out, request, response, filter, true);
            String sliderPosition = getParameter("goto");
            // A non-blank "goto" positions the form before the command runs, so a command like
            // "next" acts from that record.
            if (sliderPosition.trim().length() > 0)
                form.absolute(getIntegerParameter("goto"));

            // submitRules decides whether the form is re-rendered. postState reaches the GET
            // rendering, and oldIncluding records whether a post started in include mode.
            boolean submitRules = false;
            int postState = 0;
            try {
                boolean oldIncluding = false;
                if (param.compareToIgnoreCase("next") == 0) { /* comando de próximo */
                    submitRules = true;
                    form.next();
                } else if (param.compareToIgnoreCase("previous") == 0) { /* comando de anterior */
                    submitRules = true;
                    form.previous();
                } else if (param.compareToIgnoreCase("last") == 0) { /* comando de último */
                    submitRules = true;
                    form.last();
                } else if (param.compareToIgnoreCase("first") == 0) { /* comando de primeiro */
                    submitRules = true;
                    form.first();
                } else if (param.compareToIgnoreCase("include") == 0) {/* comando de inserir */
                    submitRules = true;
                    form.include();
                } else if (param.compareToIgnoreCase("cancel") == 0) { /* cancelar */
                    // cancel, post, delete and postcancel each call startModify before changing
                    // the record.
                    form.startModify();

                    form.cancelUpdates();
                    form.clearGridCachedSQL();
                    submitRules = true;
                } else if (param.compareToIgnoreCase("edit") == 0) { /* editar */
                    submitRules = true;
                    form.edit();
                } else if (param.compareToIgnoreCase("post") == 0) { /* postar */
                    submitRules = true;
                    form.startModify();
                    // Include mode is read before postUpdates, so it reflects the state the record
                    // was posted from.
                    oldIncluding = form.isInIncludeMode();
                    postState = form.postUpdates();
                } else if (param.compareToIgnoreCase("delete") == 0) { /* deletar */
                    form.startModify();
                    form.delete();
                    form.endDelete();
                    submitRules = true;
                } else if (param.compareToIgnoreCase("goto") == 0) { /* comando de ir para */
                    submitRules = true;
                    form.absolute(getIntegerParameter("goto"));
                } else if (param.compareToIgnoreCase("refresh") == 0) { // comando de dar refresh no registro
                    form.refreshRow();
                    submitRules = true;
                } else if (param.compareToIgnoreCase("refreshall") == 0) {
                    form.refreshAll();
                    submitRules = true;
                } else if (param.compareToIgnoreCase("postcancel") == 0) {
                    form.startModify();
                    oldIncluding = form.isInIncludeMode();

                    // postcancel posts with fixed arguments, ends the form and always reports
                    // postState 1, instead of a return value from postUpdates.
                    form.postUpdates(false, false, -1, null, true, true);
                    form.end();

                    postState = 1;
                    submitRules = true;
                }
                //closeForm
                else if (param.compareToIgnoreCase("closeForm") == 0) {
                    // closeForm clears cached grid SQL and, when invalidate is true, drops the
                    // CSRF token. It then releases the session state and renders nothing.
                    form.close();
                    form.clearGridCachedSQL();
                    if (invalidate)
                        Functions.invalidateTokenCSRF(request);
                    closeFormAction();
                    submitRules = false;
                }

                if (submitRules) {
                    if (isGetMethod()) {
                        // GET writes the form straight to the inner writer, together with the post
                        // state.
                        form.innerHTML(param, postState);
                    } else {
                        // For other methods the reply is a page for a hidden frame. The form's
                        // commands sit in a textarea, then the parent hides its wait indicator and
                        // evaluates them with doEval.
                        out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("wfr.js") + "\"></script>");
                        out.println("<textarea id=\"commands\">");
                        form.innerHTML(param);
                        out.println("</textarea>");
                        out.println("<script type=\"text/javascript\">");
                        out.println("parent.hideWait();");
                        out.println("parent.doEval(MM_findObj('commands').value)");
                        out.println("if (IE) window.location = 'javascript:false';");
                        out.println("</script>");
                    }
                }

                // After a post begun in include mode, each field of the main components that has a
                // default-value entry gets that entry set from the saved record's column. For
                // example, a key field takes the value now in the result set.
                if (oldIncluding) {
                    // preenche default values do fc
                    Iterator<WFRComponent> it = form.getWFRForm().getMainComponents().iterator();
                    while (it.hasNext()) {
                        WFRComponent fc = it.next();
                        for (String field : fc.getFields()) {
                            if (field != null && field.length() > 0) {

                                WFRFieldDefaultValue df = htmlInterface
                                        .getFieldDefaultValue(form.getWFRForm(), field);

                                if (df != null) {
                                    df.setFieldValue(form.getResultSet()
                                            .getObject(field));
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // The wait indicator is hidden before rethrowing. For GET an SQLException passes
                // unchanged while others are wrapped in InnerException, and other methods emit the
                // script block and rethrow as is.
                if (isGetMethod()) {
                    out.println("parent.hideWait();");

                    if (e instanceof SQLException)
                        throw e;

                    throw new InnerException(e);
                } else {
                    out.println("<script type=\"text/javascript\">");
                    out.println("parent.hideWait();");
                    out.println("</script>");

                    throw e;
                }
            }
        } else {
            // A missing or invalid token on any other form or command is logged and answered with
            // 403, and the form is not created.
            Logger.getLogger(FormAction.class).error("GER", "SYSTEM", "O Token de Requisição não foi encontrado!\n"
                    + "Possível ataque CSRF pode ter ocorrido.\n" + "Identificação do formulário:" + this.form);
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }

    }

    /**
     * The session holds a list of attribute names under the WFRForm (looked up from the decoded
     * "formID") plus "_componente_propriedade". Each named attribute is removed, then the list key
     * is set to null, which the Servlet API treats as removing it.
     */
    public void cleanSession() throws Exception {
        Object objProps = session.getAttribute(
                this.getSystem().getForm(Functions.fromISOtoBASE(request.getParameter("formID")), data.connection()) + "_componente_propriedade");
        if (objProps != null) {
            @SuppressWarnings("unchecked")
            List<String> lstProps = (List<String>) objProps;
            int size = lstProps.size();
            for (int i = 0; i < size; i++) {
                session.removeAttribute(lstProps.get(i).toString());
            }
            session.setAttribute(this.getSystem().getForm(Functions.fromISOtoBASE(request.getParameter("formID")), data.connection()) + "_componente_propriedade",
                    null);
        }
    }

    /**
     * Marks the reply uncacheable, then drops the form's query attribute, closes its result set
     * and removes its sort entry. It then clears component properties and, in development mode,
     * reloads the form definition.
     */
    public void closeFormAction() throws Exception {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Expires", "0");

        String nomeObjetoQuery = "Query" + this.form;
        if (session.getAttribute(nomeObjetoQuery) != null)
            session.removeAttribute(nomeObjetoQuery);
        if (data != null) {
            WFRForm wfrForm = system.getForm(this.form, data.connection());
            data.closeFormResultSet(wfrForm, session);
        }

        if (htmlInterface.getOrders() != null && !htmlInterface.getOrders().isEmpty()) {
            // The sort key joins "order", the system code and the form, so system "ABC" with form
            // "12" removes "orderABC12".
            htmlInterface.getOrders().remove("order" + system.getCode() + this.form);
        }

        cleanSession();

        if (htmlInterface.isDevelopmentMode()) {
            // The manager-user check runs before the reload, and the success notice is written
            // only after the reload returns.
            checkManagerUser();
            this.system.reloadForm(this.form, data.connection());
            out.println("interactionInfo('"
                    + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_RELOADED_FORM)) + "');");
        }
    }
}
