package wfr.rules;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;
import wfr.util.Logger;

/**
 * Implementa a classe de um nó de regras Javascript.
 *
 */
public class WFRJSRule extends WFRRule implements RulesConstants {

    private static Logger logger = Logger.getLogger(WFRJSRule.class);

    /**
     * The run and waitEnd loops keep polling while this is true. Only endExecution clears it, and
     * only run sets it.
     */
    protected volatile boolean dummyRunning = false;

    protected Object variableSemaphore = new Object();

    /**
     * Names passed to setVariableValue since the last debug call. It is a list, so a name set
     * twice appears twice. hasChanged only tests membership.
     */
    protected List<String> changedVariables = new ArrayList();

    /**
     * Cria uma nova instância de uma regra JavaScript.
     *
     * @throws Exception Em caso de falhas.
     */
    public WFRJSRule() throws Exception {
        super();
        init();
    }

    /**
     * Cria uma nova instância de uma regra JavaScript.
     *
     * @param manager Gerenciador de regras.
     * @param client  Cliente.
     * @param name    Nome da regra.
     * @throws Exception Em caso de falhas.
     */
    public WFRJSRule(WFRRuleManager manager, WFRRuleClient client, String name) throws Exception {
        super(manager, client.getData().connection(), client, new WFRFormData());
        this.ruleName = name;
        init();
    }

    /**
     * Builds the input and local variable arrays from the PARAM and VAR children of the rule
     * definition, in document order. Every slot starts as VARIANT_NULL. Each PARAM TYPE is
     * appended to metaData in the same order as inputNames. This needs ruleName already set when
     * it runs.
     */
    private void init() throws Exception {

        // Obtém a raiz Elemento da regra
        Element root = manager.getRuleDefinition(connection, this.ruleName).getRoot();

        // Cria os parâmetros
        List inputs = root.getChildren("PARAM");
        this.inputNames = new String[inputs.size()];
        this.currentInputs = new Variant[inputs.size()];
        for (int i = 0; i < inputs.size(); i++) {
            Element e = (Element) inputs.get(i);
            inputNames[i] = e.getValue();
            currentInputs[i] = Variant.VARIANT_NULL;
            this.metaData.add(e.getAttributeValue("TYPE"));
        }

        // Cria as variáveis locais.
        List variables = root.getChildren("VAR");
        this.variableNames = new String[variables.size()];
        this.currentVariables = new Variant[variables.size()];
        for (int i = 0; i < variables.size(); i++) {
            Element e = (Element) variables.get(i);
            variableNames[i] = e.getValue();
            currentVariables[i] = Variant.VARIANT_NULL;
        }
    }

    /**
     * Blocks the calling thread, checking once a second, until endExecution clears the flag or a
     * resume flag is set. checkInterrupt may throw to stop the wait. The timeout is raised to the
     * largest long first because the wait has no limit of its own.
     */
    @Override
    public Variant run(Variant ... params) throws Exception {

        // Agora esse valor nunca será alterado.
        this.setTimeout(Long.MAX_VALUE);

        // Atribui os parâmetros.
        for (int i = 0; i < params.length; i++) {
            // More arguments than declared PARAMs throw ArrayIndexOutOfBoundsException. Fewer
            // leave the remaining inputs at their current values.
            this.currentInputs[i] = params[i];
        }

        dummyRunning = true;

        while (dummyRunning) {

            try {
                // An interrupted sleep is ignored, and the loop simply goes on to the next check.
                Thread.sleep(1000); // Aguarda um segundo.
            } catch (Exception e) {

            }

            // Se necessário, interrompe a execução.
            this.checkInterrupt();

            // Verifica se deve retomar a execução de todos.
            if (super.resumedAll || super.resumedCurrent) {
                break;
            }
        }

        // Retorna um valor vazio, será sempre o servidor quem receberá o valor da função.
        return Variant.VARIANT_NULL;

    }

    /**
     * Same polling loop as run, but it returns on resume instead of breaking. Exceptions,
     * including those from checkInterrupt, are logged and never propagated.
     */
    public void waitEnd() {
        try {

            while (dummyRunning) {

                try {
                    Thread.sleep(1000); // Aguarda um segundo.
                } catch (Exception e) {

                }

                // Se necessário, interrompe a execução.
                this.checkInterrupt();

                // Verifica se deve retomar a execução de todos.
                if (super.resumedAll || super.resumedCurrent) {
                    return;
                }
            }

        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Executa uma operação de depuração.
     *
     * @param type TIpo de depuração.
     * @param data Dados para depuração.
     * @throws Exception Em caso de falha.
     */
    @Override
    public Variant debug(Variant type, Variant data) throws Exception {

        // Limpa as variáveis e campos alterados.
        clearChangedVariables();

        // Continua a operação
        return super.debug(type, data);
    }

    /**
     * Clears the flag of every JS descendant, deepest first, before clearing its own. The run
     * loops therefore end from the bottom of the tree upward.
     */
    public void endExecution() {

        for (WFRRule r : this.children) {
            if (r instanceof WFRJSRule) {
                ((WFRJSRule) r).endExecution();
                ((WFRJSRule) r).waitEnd();
            }
        }
        dummyRunning = false;

    }

    /**
     * Executa a regra com a lista especificada de valores.
     */
    @Override
    public Variant execute(Variant ... params) throws Exception {
        return this.execute(true, params);
    }

    /**
     * Altera o valor de uma variável.
     *
     * @param name Nome da ariável.
     * @param value Valor.
     * @throws WFRRuleException Em caso de falha.
     */
    @Override
    public void setVariableValue(String name, Variant value) throws WFRRuleException {
        // The name is recorded before the value is set, so hasChanged reports it even if the super
        // call throws. debug empties the list before each step, so hasChanged covers only the
        // current step.
        this.changedVariables.add(name);
        super.setVariableValue(name, value);

    }

    /**
     * Verifica se uma variável foi alterada.
     *
     * @param name Nome da ariável.
     * @return <code>true se houver alteração </code>.
     */
    public boolean hasChanged(String name) {
        return this.changedVariables.contains(name);
    }

    /**
     * Limpa os campos e variáveis que foram alterados.
     */
    private void clearChangedVariables() {
        changedVariables.clear();
    }

}
