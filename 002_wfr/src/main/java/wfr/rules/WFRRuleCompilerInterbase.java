/*
 * Turns rule XML elements into SQL text for queries. Before delegating operator lookup to the
 * parent compiler, it registers "||" as the SQL concatenation operator, and it renders each
 * constant element as an SQL literal chosen by its TYPE attribute.
 */
package wfr.rules;

import java.util.Calendar;
import java.util.Date;

import org.jdom.Element;

import wfr.com.WFRSystem;
import wfr.util.Functions;

/**
 * Classe de compilação de regras para inserção em consultas SQL.
 */
public class WFRRuleCompilerInterbase extends WFRRuleCompiler {

    public WFRRuleCompilerInterbase(WFRSystem sys, boolean sout) {
        super(sys, sout);
    }

    /**
     * The "||" entry is put on every call, so it is in the operators map before the parent lookup
     * reads it; repeating the put only overwrites the same key.
     */
    @Override
    public RuleOperator getSqlFunctionOp(Element element, String operator) throws Exception {

        // Define o operador de concatenação de SQL.
        this.operators.put("SQLCONCAT", new RuleOperator("||"));

        // Chama o super()
        return super.getSqlFunctionOp(element, operator);
    }

    /**
     * Método auxiliar que formata a constante de acordo com o tipo.
     */
    @Override
    protected void parseSQLConstant(Element element, String type, String operator, StringBuilder buffer) throws Exception {
        if (Boolean.valueOf(element.getAttributeValue("NULL"))) {
            buffer.append("NULL");
        } else {
            // The type argument passed in is replaced by the element's own reduced TYPE attribute,
            // so the caller's value does not pick the branch; a type matching no branch appends
            // nothing.
            type = RulesFunctions.reduceVariable(element.getAttributeValue("TYPE"), true);
            String value = element.getValue();
            if ("INTEIRO".equals(type)) {
                buffer.append(Functions.toNumber(value).intValue());
            } else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
                buffer.append(Functions.toNumber(value).doubleValue());
            } else if ("DATA".equals(type)) {
                Date d = Functions.toDate(value);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                // Calendar months start at zero, hence the +1. Fields are not zero-padded, so 5
                // March 2021 09:07:03 becomes "3/5/2021 9:7:3".
                String timestamp = (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/"
                        + c.get(Calendar.YEAR) + " " + c.get(Calendar.HOUR_OF_DAY) + ":"
                        + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
                buffer.append("cast('").append(timestamp).append("' AS TIMESTAMP)");
            } else if ("HORA".equals(type)) {
                // Só compara a hora.
                buffer.append("cast('").append(value).append("' AS TIME)");
            } else if ("LOGICO".equals(type)) {
                // Only the text "true", in any case, yields 1; any other value, including null,
                // yields 0.
                buffer.append(new Boolean(value).booleanValue() ? "1" : "0");
            } else if ("LETRAS".equals(type) || "CAMPO".equals(type) || "COMPONENTE".equals(type)) {
                buffer.append("'");
                // SOLIKE puts % on both sides and SOLIKEEND only before the value, so "ab" under
                // SOLIKE becomes '%ab%'.
                if ("SOLIKE".equals(operator) || "SOLIKEEND".equals(operator)) {
                    buffer.append("%");
                }
                // Single quotes are doubled before the value goes between quotes, so O'Neil
                // becomes O''Neil.
                buffer.append(Functions.stringToJava(value.replace("'", "''")));
                if ("SOLIKE".equals(operator) || "SOLIKESTARTING".equals(operator)) {
                    buffer.append("%");
                }
                buffer.append("'");
            }
        }
    }


}
