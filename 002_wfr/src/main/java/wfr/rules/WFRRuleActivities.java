package wfr.rules;

import wfr.database.DBConnection;
import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;

/**
 * Rule activities share one signature: manager, connection, client, form data and positional
 * params. Params are read by fixed index, so a call with fewer arguments than an activity uses
 * throws ArrayIndexOutOfBoundsException. Activities that do not throw return VARIANT_NULL.
 */
public class WFRRuleActivities {

    public static Variant ActWarningMessage(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient clientRule, WFRFormData formData, Variant ... params) throws Exception {
        // Exibe a mensagem de aviso.
        clientRule.showWarning(params[0].getString());
        // Retorna o valor nulo.
        return Variant.VARIANT_NULL;
    }

    public static Variant ActShowProgressBar(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient clientRule, WFRFormData formData, Variant ... params) throws Exception {
        // Exibe a caixa de progresso do cliente.
        clientRule.showProgressBar(params[0].getString());
        // Retorna o valor nulo.
        return Variant.VARIANT_NULL;
    }


    /**
     * The value is read as a double, and the client rounds it to a whole percent, e.g. 42.5
     * becomes 43 and 42.4 becomes 42.
     */
    public static Variant ActIncProgressBar(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient clientRule, WFRFormData formData, Variant ... params) throws Exception {
        // Atualiza o valor de progresso do cliente
        clientRule.incProgressBar(params[0].getDouble());
        // Retorna o valor nulo.
        return Variant.VARIANT_NULL;
    }

    public static Variant ActSetTextProgressBar(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient clientRule, WFRFormData formData, Variant ... params) throws Exception {
        // Atualiza a descrição de progresso.
        clientRule.setTextProgressBar(params[0].getString());
        // Retorna o valor nulo.
        return Variant.VARIANT_NULL;
    }

    /**
     * Unlike the other activities, this one takes no params.
     */
    public static Variant ActCloseProgressBar(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient clientRule, WFRFormData formData) throws Exception {
        // Fecha a barra de progresso.
        clientRule.closeProgressBar();
        // Retorna o valor nulo.
        return Variant.VARIANT_NULL;
    }




    /**
     * The type is set on the exception before it is thrown. ActNewErrorMessage passes its type to
     * the exception's constructor instead.
     */
    public static Variant ActErrorMessage(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient clientRule, WFRFormData formData, Variant ... params) throws Exception {
        WFRRuleException error = new WFRRuleException(params[0].getString());
        // Muda o tipo do erro.
        error.setType("olderMessage");
        // Exibe o erro e cancela a execução do código.
        throw error;
    }

    /**
     * Expects four params: title, text, duration and icon. The duration is narrowed from long to
     * int by intValue, so values outside the int range wrap.
     */
    public static Variant ActNewWarningMessage(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient clientRule, WFRFormData formData, Variant ... params) throws Exception {
        // Exibe a mensagem de aviso.
        clientRule.showWarning(params[0].getString(), params[1].getString(), params[2].getLong().intValue(), params[3].getString());
        // Retorna o valor nulo.
        return Variant.VARIANT_NULL;
    }

    public static Variant ActNewSuccessMessage(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient clientRule, WFRFormData formData, Variant ... params) throws Exception {
        // Exibe a mensagem de sucesso.
        clientRule.showSuccess(params[0].getString(), params[1].getString(), params[2].getLong().intValue(), params[3].getString());
        // Retorna o valor nulo.
        return Variant.VARIANT_NULL;
    }

    /**
     * Same four-param layout as the new warning and success messages, with the type "newMessage"
     * given to the exception.
     */
    public static Variant ActNewErrorMessage(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient clientRule, WFRFormData formData, Variant ... params) throws Exception {
        // Exibe o erro e cancela a execução do código.
        throw new WFRRuleException(params[0].getString(), params[1].getString(), params[2].getLong().intValue(), params[3].getString(), "newMessage");
    }

    /**
     * Expects seven params. params[4] and params[6] stay Variants so the client can render them as
     * JavaScript literals. params[5] reaches the client as its callRuleSignature argument.
     */
    public static Variant ActNewPromptMessage(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient clientRule, WFRFormData formData, Variant ... params) throws Exception {

        // Chama o mensagem de prompt.
        clientRule.showPrompt(params[0].getString(), // título
                params[1].getString(), // texto
                params[2].getString(), // descrição
                params[3].getString(), // icone
                params[4], // valor inicial.
                params[5].getString(), // nome do objeto.
                params[6]); // Resposta padrão

        // Retorna vazio, o próprio client é responsável pela resposta a regra.
        return Variant.VARIANT_NULL;
    }

    /**
     * Expects six params, laid out like the prompt but without the icon.
     */
    public static Variant ActNewInteractionConfirmMessage(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient clientRule, WFRFormData formData, Variant ... params) throws Exception {

        // Chama o mensagem NewInteractionConfirmMessage.
        clientRule.showInteractionComfirm(params[0].getString(), // título
                params[1].getString(), // texto
                params[2].getString(), // descrição
                params[3], // valor inicial.
                params[4].getString(), // nome do objeto.
                params[5]); // Resposta padrão

        // Retorna vazio, o próprio client é responsável pela resposta a regra.
        return Variant.VARIANT_NULL;
    }

}
