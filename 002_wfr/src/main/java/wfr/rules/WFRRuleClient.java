package wfr.rules;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleStopException;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.JS;

/**
 * Writes JavaScript commands for the browser into a PrintWriter. A plain writer gets each command
 * inside script tags after padding, addressed to the parent frame. An InnerPrintWriter gets bare
 * JavaScript lines with no padding and no "parent." prefix.
 */
public class WFRRuleClient {

    private PrintWriter out;

    private WFRSystem sys;

    private WFRData data;

    private HttpServletRequest request;

    private String sessionID;

    /**
     * Cria uma nova instância da classe cliente de regras.
     *
     * @param out     Stream de saída.
     */
    public WFRRuleClient(WFRSystem sys, WFRData data, PrintWriter out) {
        // The request stays null here, so getRequest falls back to the thread's current request.
        this.sys = sys;
        this.data = data;
        setPrintWriter(out);
    }

    /**
     * Cria uma nova instância da classe cliente de regras.
     *
     * @param out     Stream de saída.
     * @param request Requisição que possibilitará algumas funções de sessão,
     */
    public WFRRuleClient(WFRSystem sys, WFRData data, PrintWriter out, HttpServletRequest request) {
        this.sys = sys;
        this.data = data;
        this.request = request;
        // Any failure while reading the session is swallowed and leaves sessionID null;
        // getSessionID tries again later.
        defineSessionID();
        setPrintWriter(out);
    }

    /**
     * Retorna o sistema solicitante da execução da função.
     */
    public WFRSystem getSystem() {
        return this.sys;
    }

    /**
     * Retorna os dados associados à execução da função.
     */
    public WFRData getData() {
        return this.data;
    }

    /**
     * Without a request, whether set here or current on the thread, the call does nothing.
     */
    public void setAttribute(String key, Object value) {
        if (getRequest() != null) {
            getRequest().getSession().setAttribute(key, value);
        }
    }

    public void removeAttribute(String key) {
        if (getRequest() != null) {
            getRequest().getSession().removeAttribute(key);
        }
    }


    public Object getAttribute(String key) {
        if (getRequest() != null) {
            // getSession() with no argument creates a session when none exists, so this reads from
            // an existing or newly made session.
            return getRequest().getSession() != null ? getRequest().getSession(true).getAttribute(key) : null;
        } else {
            return null;
        }
    }

    public Object getRequestAttribute(String key) {
        return getRequest() != null ? getRequest().getAttribute(key) : null;
    }

    /**
     * A null writer is replaced by one backed by a StringWriter, so later prints need no null
     * checks. Every call writes both script includes to the new writer.
     */
    public void setPrintWriter(PrintWriter out) {
        this.out = out;
        // Se nulo, cria um novo stream
        if (this.out == null) {
            this.out = new PrintWriter(new StringWriter());
        }
        includeJS("wfr.js");
        includeJS("rulesFunctions.js");
    }

    public PrintWriter getPrintWriter() {
        return this.out;
    }

    /**
     * Include um arquivo javascript.
     */
    public void includeJS(String js) {
        if (out != null && !(out instanceof InnerPrintWriter)) {
            out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\" src=\"" + JS.getPath(js) + "\"></script>");
        }
    }

    public void command(String command) {
        if (!(out instanceof InnerPrintWriter)) {
            out.println("<script type=\"text/javascript\">");
        }

        // Each command runs inside try/catch so a browser error goes to handleException instead of
        // escaping the script.
        out.println("try { " + command + " } catch(e) { handleException(e); }");
        if (!(out instanceof InnerPrintWriter)) {
            out.println("</script>");
        }
    }

    public void executeJavascript(String javascript) {
        // causa esse grande buffer para evitar que seja capturado pela requisição.
        increaseBuffer();

        command(javascript);
    }

    /**
     * Builds one script block holding the context setup and the call, so it writes its own tags
     * instead of using command. A variable or input is copied into obj.context only if the script
     * references it as <%name%> or <%=name%>. Names and values are matched by index, so each name
     * array must be as long as its value array.
     */
    public void executeJavascript(String javascript, WFRRule rule) {
        if (!(out instanceof InnerPrintWriter)) {
            out.println("<script type=\"text/javascript\">");
        }


        // causa esse grande buffer para evitar que seja capturado pela requisição.
        increaseBuffer();

        this.out.println("obj = new Object();");
        this.out.println("obj.context = new Array();");

        // Coloca as variáveis na função dummy.
        for (int i = 0; i < rule.getVariableNames().length; i++) {
            // Só coloca se a variável for usada
            if (javascript.contains("<%" + rule.getVariableNames()[i] + "%>") ||
                javascript.contains("<%=" + rule.getVariableNames()[i] + "%>")) {
                this.out.println("obj.context['" + rule.getVariableNames()[i] + "'] = " + rule.getCurrentVariables()[i].toJS() + ";");
            }
        }

        // Coloca os parâmetros na função dummy.
        for (int i = 0; i < rule.getInputNames().length; i++) {
            // Só coloca se o parâmetro for usado
            if (javascript.contains("<%" + rule.getInputNames()[i] + "%>") ||
                javascript.contains("<%=" + rule.getInputNames()[i] + "%>")) {
                this.out.println("obj.context['" + rule.getInputNames()[i] + "'] = " + rule.getCurrentInputs()[i].toJS() + ";");
            }
        }

        // The script text is escaped by stringToJs and passed to executeJS as a string, with obj
        // as `this`.
        this.out.println("try { executeJS.call(obj, '" + Functions.stringToJs(javascript) + "'); } catch(e) { handleException(e); }");

        if (!(out instanceof InnerPrintWriter)) {
            out.println("</script>");
        }
    }

    /**
     * Retorna o path para a janela pai, dependendo da saída.
     */
    public String parent() {
        return (!(out instanceof InnerPrintWriter)) ? "parent." : "";
    }

    /**
     * Retorna o path para a mainform, útil para instanciar HTMLMessage etc.
     */
    public String mainform() {
        return (!(out instanceof InnerPrintWriter)) ? "parent.mainform." : "";
    }

    /**
     * Exibe uma mensagem de aviso assíncrona através do campo ruleInteraction.
     */
    public void showWarning(String text) {
        increaseBuffer();
        command(parent() + "interactionInfo('" + Functions.stringToJs(text) + "');");
        out.flush();
    }

    /**
     * Exibe uma mensagem de erro assíncrona.
     */
    public void showError(String text) {
        increaseBuffer();
        command(parent() + Functions.getInteractionErrorMessage(text));
        out.flush();
    }

    /**
     * Exibe uma mensagem de aviso através de HTMLMessage.
     */
    public void showWarning(String title, String text, int duration, String icon) {
        increaseBuffer();
        command("var newMsg = new " + mainform() + "HTMLMessage();");
        command("newMsg.showWarningMessage(\"" + Functions.stringToJs(title) + '"' +
                ',' + '"' + Functions.stringToJs(text) + '"' +
                ',' + duration +
                ',' + '"' + Functions.stringToJs(icon) + '"' + ");");
        out.flush();
    }

    /**
     * Exibe uma mensagem de sucesso através de HTMLMessage.
     */
    public void showSuccess(String title, String text, int duration, String icon) {
        increaseBuffer();
        command("var newMsg = new " + mainform() + "HTMLMessage();");
        command("newMsg.showSuccessMessage(\"" + Functions.stringToJs(title) + '"' +
                ',' + '"' + Functions.stringToJs(text) + '"' +
                ',' + duration +
                ',' + '"' + Functions.stringToJs(icon) + '"' + ");");
        out.flush();
    }

    /**
     * Exibe uma mensagem de erro através de HTMLMessage.
     */
    public void showError(String title, String text, Long errorCode) {
        increaseBuffer();
        command("var newMsg = new " + mainform() + "HTMLMessage();");
        command("newMsg.showErrorMessage(\"" + Functions.stringToJs(title) + '"' +
                ',' + '"' + Functions.stringToJs(text) + '"' +
                ',' + errorCode + ");");
        out.flush();
    }

    /**
     * Exibe uma mensagem de prompt através de newMsg.showPromptMessage().
     */
    public void showPrompt(String title, String text, String msgDefaultText, String msgDefaultIcon, Variant defaultValue, String callRuleSignature, Variant defaultRet) throws Exception {
        increaseBuffer();
        command("var newMsg = new " + mainform() + "HTMLMessage();");
        command("newMsg.showPromptMessage('" + Functions.stringToJs(title) + "', '" +
                Functions.stringToJs(text) + "', '" +
                Functions.stringToJs(msgDefaultText) + "', '" +
                Functions.stringToJs(msgDefaultIcon) + "', " +
                defaultValue.toJS() + ", '" +
                Functions.stringToJs(callRuleSignature) + "', " +
                defaultRet.toJS() + ");");
        out.flush();
    }

    /**
     * Exibe uma mensagem de confirmação através de newMsg.showInteractionConfirmMessage().
     */
    public void showInteractionComfirm(String title, String text, String confirmText, Variant value, String callRuleSignature, Variant defaultRet) throws Exception {
        increaseBuffer();
        command("var newMsg = new " + mainform() + "HTMLMessage();");

        command("newMsg.showInteractionConfirmMessage(\"" + Functions.stringToJs(title) + '"' +
                ',' + '"' + Functions.stringToJs(text) + '"' +
                ',' + '"' + Functions.stringToJs(confirmText) + '"' +
                ',' + value.toJS() +
                ',' + '"' + Functions.stringToJs(callRuleSignature) + '"' +
                ',' + defaultRet.toJS() + ");");

        out.flush();
    }

    /**
     * Exibe a barra de progresso do cliente.
     */
    public void showProgressBar(String text) {
        increaseBuffer();
        Random rd = new Random();
        // Each bar gets a new random number in 0..99999 alongside the system code.
        command(parent() + "document.pb = new " + parent() + "HTMLProgressBar('" + this.sys.getCode() +
                "', " + rd.nextInt(100000) + ", '" + Functions.stringToJs(text) + "');");
        command(parent() + "document.pb.design(" + parent() + "MM_findObj('lay'));");
        out.flush();
    }

    /**
     * Incrementa a barra de progresso do cliente.
     */
    public void incProgressBar(double percent) {
        increaseBuffer();
        // Math.round returns a long, so the client always receives a whole number, e.g. 66.6 is
        // sent as 67.
        command(parent() + "document.pb.setPercent(" + Math.round(percent) + ");");
        out.flush();
    }

    /**
     * Atualiza o texto barra de progresso do cliente.
     */
    public void setTextProgressBar(String text) {
        increaseBuffer();
        command(parent() + "document.pb.setDescription('" + Functions.stringToJs(text) + "');");
        out.flush();
    }

    /**
     * Fecha a barra de progresso do cliente.
     */
    public void closeProgressBar() {
        increaseBuffer();
        command(parent() + "document.pb.close();");
        command(parent() + "document.pb = null;");
        out.flush();
    }

    /**
     * Exibe uma tab.
     */
    public void showTab(String tabCode, boolean visible) {
        increaseBuffer();
        command(parent() + "d.t.setVisible('" + tabCode + "', " + visible + ");");
        out.flush();
    }

    /**
     * Abre uma tab.
     */
    public void openTab(String tabCode) {
        increaseBuffer();
        command(parent() + "d.t.openTab('" + tabCode + "');");
        out.flush();
    }

    /**
     * Altera cor de fonte de um componente.
     */
    public void setColor(String name, String color) {
        increaseBuffer();
        command(parent() + "controller.getElementById('" + name + "').setColor('" + color + "');");
        out.flush();
    }

    /**
     * Altera cor de fundo de um componente.
     */
    public void setBGColor(String name, String color) {
        increaseBuffer();
        command(parent() + "controller.getElementById('" + name + "').setBGColor('" + color + "');");
        out.flush();
    }

    /**
     * Habilita ou desabilita um objeto.
     */
    public void setEnabled(String name, boolean value) {
        increaseBuffer();
        command(parent() + "controller.getElementById('" + name + "').setEnabled(" + value + ");");
        out.flush();
    }

    /**
     * Muda a visibilidade de um elemento.
     */
    public void setVisible(String name, boolean visible) {
        increaseBuffer();
        command(parent() + "controller.getElementById('" + name + "').setVisible(" + visible + ");");
        out.flush();
    }

    /**
     * Coloca o foco no componente informado.
     */
    public void setFocus(String name) {
        increaseBuffer();
        command(parent() + "controller.getElementById('" + name + "').focus();");
        out.flush();
    }

    /**
     * Altera a posição x e y de um componente.
     */
    public void setPosition(String name, Long x, Long y) {
        increaseBuffer();
        // Each command is its own script block, so `c` must be a page-level variable for the later
        // commands to reach it. A null Long prints as null.
        command("c = " + parent() + "controller.getElementById('" + name + "');");
        command("c.setX(" + x + ");");
        command("c.setY(" + y + ");");
        out.flush();
    }


    /**
     * Altera o tamanho diretamente.
     */
    public void setWidth(String name, Long width) {
        increaseBuffer();
        command(parent() + "controller.getElementById('" + name + "').setWidth(" + width + ");");
        out.flush();
    }

    /**
     * Altera o tamanho diretamente.
     */
    public void setHeight(String name, Long height) {
        increaseBuffer();
        command(parent() + "controller.getElementById('" + name + "').setHeight(" + height + ");");
        out.flush();
    }

    /**
     * Refreasha o valor de um componente.
     */
    public void refreshComponent(String name) {
        increaseBuffer();
        command(parent() + "controller.getElementById('" + name + "').refresh();");
        out.flush();
    }

    /**
     * Abre um formulário.
     */
    public void openForm(WFRForm form) {
        openForm(form, 0);
    }


    public void stopRuleExecution(String title) throws WFRRuleStopException {
        throw new WFRRuleStopException(ExceptionMessage.ERROR_RULE_EXECUTION_FAILED, title);
    }

    public void alertMessage(String msg) {
        increaseBuffer();
        command("alert('" + Functions.stringToJs(msg) + "');");
        out.flush();
    }

    /**
     * Abre um formulário.
     */
    public void openForm(WFRForm form, int mode) {
        // Mode 0 (normal, as openForm(form) passes) goes out as -1, as in HTMLAction.
        openFilteredForm(form, "", mode == 0 ? -1 : mode);
    }

    /**
     * Abre um formulário filtrado.
     */
    public void openFilteredForm(WFRForm form, String filter) {
        openFilteredForm(form, filter, -1);
    }

    /**
     * Abre um formulário filtrado.
     */
    public void openFilteredForm(WFRForm form, String filter, int mode) {
        increaseBuffer();
        // filter must not be null, because toString is called on it.
        command(parent() + HTMLForm.getFormOpenCommand(form, filter.toString(), mode));
        out.flush();
    }

    /**
     * Altera o modo para normal ou consulta.
     */
    public void setNormalMode() {
        increaseBuffer();
        command(parent() + "d.n.normal();");
        out.flush();
    }

    /**
     * Altera o modo para inserção.
     */
    public void setInsertMode() {
        increaseBuffer();
        command(parent() + "d.n.actInclude();");
        out.flush();
    }

    /**
     * Altera o modo para design.
     */
    public void setDesignMode() {
        increaseBuffer();
        command(parent() + "d.n.actDesign();");
        out.flush();
    }

    /**
     * Altera o modo para edição.
     */
    public void setEditMode() {
        increaseBuffer();
        command(parent() + "d.n.actEdit();");
        out.flush();
    }


    /**
     * Only plain writers are padded. Each call writes "<!--", 500 X characters and "//-->", 509
     * characters plus a line break, which the browser ignores as a comment.
     */
    private void increaseBuffer() {
        if (!(out instanceof InnerPrintWriter)) {
            out.print("<!--");
            for (int i = 0; i < 500; i++) {
                out.print("X");
            }
            out.println("//-->");
        }
    }

    /**
     * Chama uma regra cliente.
     */
    public void callJSRule(String ruleName, WFRFormData formData, List<Variant> parameters) {
        // A null list throws NullPointerException. Elements keep their order in the call.
        callJSRule(ruleName, formData, parameters.toArray(new Variant[parameters.size()]));
    }

    /**
     * Chama uma regra cliente.
     */
    public void callJSRule(String ruleName, WFRFormData formData, Variant ... parameters) {
        // Produces e.g. parent.runR(null, 'S', '', [1, 'a']). The form code is appended as the
        // getCode value gives it, and '' is used when there is no form. A null or empty parameter
        // array gives []. A null element throws NullPointerException.
        StringBuilder builder = new StringBuilder();
        builder.append(parent()).append("run").append(ruleName).append("(null, '");
        builder.append(this.sys.getCode()).append("', ");

        if (formData != null && formData.getForm() != null) {
            builder.append(formData.getForm().getCode());
        } else {
            builder.append("''");
        }
        if (parameters != null && parameters.length > 0) {
            builder.append(", [");
            int len = parameters.length;
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(parameters[i].toJS());
            }
            builder.append("]");
        } else {
            builder.append(", []");
        }

        builder.append(");");

        increaseBuffer();
        command(builder.toString());

        out.flush();
    }

    /**
     * Only the first ID obtained is kept. A later setRequest with another request does not replace
     * it.
     */
    private void defineSessionID() {
        if (this.sessionID == null) {
            try {
                this.sessionID = getRequest().getSession().getId();
            } catch (Exception e) {

            }
        }
    }

    /**
     * An explicitly set request takes precedence over the thread's current request.
     */
    public HttpServletRequest getRequest() {
        if (this.request != null) {
            return this.request;
        } else {
            return HTMLInterface.CURRENT_REQUEST.get();
        }
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
        defineSessionID();
    }

    /**
     * Never returns null; it returns "" when no session could be read.
     */
    public String getSessionID() {
        defineSessionID();
        return this.sessionID != null ? this.sessionID : "";
    }

}
