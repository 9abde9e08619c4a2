package wfr.rules;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import wfr.com.WFRSystem;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;

public class WFRExternalRule {

    public String system = "STR";

    protected String user = "master";

    protected String password = "1";


    /**
     * Runs the named rule of the system whose code is in `system`, with its own WFRData and one
     * transaction. Each argument is wrapped in a Variant in the same order. The result is
     * committed on success. Any exception rolls the transaction back and is rethrown unchanged.
     */
    protected Variant callRule(String ruleName, Object ... parameters) throws Exception {

        // Cria os Variants usados na execução
        Variant inputs[] = new Variant[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            inputs[i] = new Variant(parameters[i]);
        }

        Variant ret = Variant.VARIANT_NULL;

        // Declared outside the try so the finally block can close it. It is still null if getWFR
        // or the WFRData constructor throws, so nothing is closed then.
        WFRData dados = null;
        try {

            // Obtém o sistema com o código definido
            WFRSystem sys = WFRLoader.getWFR(system).getSystem();

            // Cria um buffer para guardar possíveis saídas do PrintWriter
            CharArrayWriter buffer = new CharArrayWriter();
            PrintWriter out = new PrintWriter(buffer);

            dados = new WFRData(sys);

            // Cria uma regra cliente.
            WFRRuleClient client = new WFRRuleClient(sys, dados, out, HTMLInterface.CURRENT_REQUEST.get());

            // Obtém o ruleManager
            WFRRuleManager ruleManager = sys.getRuleManager();

            // Cria a instância da regra que coordenará as chamadas.
            WFRRule rule = ruleManager.getRuleClass(ruleName, client, dados.connection(), new WFRFormData(), false);

            try {
                dados.connection().startTransactionIfNecessary();
                ret = rule.start(inputs);
                dados.connection().commitTransaction();
            } catch (Exception e) {
                // Rollback comes before the rethrow so the caller gets the rule's own exception.
                // The finally block then closes the data after either outcome.
                dados.connection().rollbackTransaction();
                throw e;
            }

        } finally {
            // Fecha a conexão
            if (dados != null) {
                dados.close();
            }
        }
        return ret;
    }

}
