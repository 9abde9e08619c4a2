/*
 * Portuguese error message texts for rule handling, with accented letters written as Unicode
 * escapes so the source stays ASCII. Placeholders {0}, {1} and {2} mark where values are to be
 * filled in.
 */
package wfr.rules;

public interface RulesMessages 
{
    /**
     * {0} receives the rule name and appears inside literal double quotes.
     */
    String ERROR_RULE_NOT_FOUND = "Regra \"{0}\" n\u00E3o encontrada";
    String ERROR_PARAMETER_SQL_NOT_FOUND = "Par\u00E2metro do SQL n\u00E3o informado!";
    String ERROR_PARAMETER_NOT_FOUND = "Par\u00E2metro n\u00E3o informado!";
    String ERROR_PARAMETER_TYPE = "Par\u00E2metro informado com tipo incorreto!";
    String ERROR_VARIABLE = "Vari\u00E1vel n\u00E3o informada!";
    String ERROR_IF_CONDITION = "Condi\u00E7\u00E3o da decis\u00E3o n\u00E3o informada!";
    String ERROR_WHILE_CONDITION = "Condi\u00E7\u00E3o do la\u00E7o n\u00E3o informada!";
    String ERROR_CONSTANT_WITHOUT_VARIABLE = "O tipo constante deve ser atribu\u00EDdo a uma vari\u00E1vel!";
    String ERROR_UNKNOWN_TYPE = "Tipo desconhecido!";
    String ERROR_ILLEGAL_FUNCTION_PARAMETER = "Uma regra servidor n\u00E3o pode ter chamada a sub regra cliente como par\u00E2metro de fun\u00E7\u00E3o!";
    /**
     * Three placeholders, one per line: the called rule, the expected parameter count and the
     * defined parameter count.
     */
    String ERROR_RULE_PARAMS_COUNT = "Regra Chamada: {0}\nPar\u00E2metros Esperados: {1}\nPar\u00E2metros Definidos: {2}";
    String ERROR_SQL_FUNCTION_NOT_IMPLEMENTED = "Fun\u00E7\u00E3o SQL definida n\u00E3o implementada.";
    String ERROR_INCORRECT_DATE_PARAM = "Par\u00E2metro de convers\u00E3o para data n\u00E3o informado ou nulo!";
    /**
     * The four conversion messages quote the offending value in {0} and differ only in the target
     * type word.
     */
    String ERROR_BOOLEAN_CONVERSION = "Erro de convers\u00E3o: \"{0}\" para L\u00F3gico!";
    String ERROR_LONG_CONVERSION = "Erro de convers\u00E3o: \"{0}\" para Inteiro!";
    String ERROR_DATE_CONVERSION = "Erro de convers\u00E3o: \"{0}\" para Data!";
    String ERROR_DOUBLE_CONVERSION = "Erro de convers\u00E3o: \"{0}\" para Fracionado!";
    /**
     * {0} receives the function name.
     */
    String NULL_NOT_PERMITED = "Nulo n\u00E3o permitido na fun\u00E7\u00E3o \"{0}\"!";
}
