/*
 * Turns typed XML constant elements into SQL literals for a dialect that uses || for concatenation
 * and :: casts for dates and times. It overrides the base compiler's SQL-function operator lookup,
 * registering SQLCONCAT before delegating. It also overrides constant rendering, which appends a
 * literal to the caller's buffer. Unlike a shared date format, DATA and HORA get separate casts
 * here.
 */
package wfr.rules;

import org.jdom.Element;

import wfr.com.WFRSystem;
import wfr.util.Functions;

public class WFRRuleCompilerPostgreSQL extends WFRRuleCompiler {

	public WFRRuleCompilerPostgreSQL(WFRSystem sys,boolean compile) {
		super(sys,compile);
	}
	
	@Override
	public RuleOperator getSqlFunctionOp(Element element,String opCode) throws Exception {
		// Put again on each call, before delegation, so the SQLCONCAT mapping is present whenever
		// the base lookup runs.
		operators.put("SQLCONCAT",new RuleOperator("||"));
		return super.getSqlFunctionOp(element,opCode);
	}
	
	@Override
	protected void parseSQLConstant(Element element,String tabPrefix,String tabSuffixe,StringBuilder buffer) throws Exception {
		// Only the text "true" (any case) marks the constant as NULL; a missing attribute gives
		// false.
		boolean isNull = Boolean.valueOf(element.getAttributeValue("NULL"));
		if(isNull) {
			buffer.append("NULL");
		} else {
			String type = RulesFunctions.reduceVariable(element.getAttributeValue("TYPE"),true);
			String value = element.getValue();
			if ("INTEIRO".equals(type)) {
				buffer.append(Functions.toNumber(value).intValue());
			} else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
				buffer.append(Functions.toNumber(value).doubleValue());
			} else if ("DATA".equals(type)) {
				// '22/06/2012 15:12:00'::TIMESTAMP
				buffer.append("'").append(value).append("'::TIMESTAMP");
			} else if ("HORA".equals(type)) {
				// '15:12:00'::TIME
				buffer.append("'").append(value).append("'::TIME");
			} else if ("LOGICO".equals(type)) {
				// Any text other than "true", including null, becomes 0.
				buffer.append((new Boolean(value).booleanValue() ? "1" : "0"));
			} else if ("LETRAS".equals(type) || "CAMPO".equals(type) || "COMPONENTE".equals(type)) {
				// If TYPE matches none of these branches, nothing is appended.
				buffer.append("'");
				// like %x%
				if ("SOLIKE".equals(tabSuffixe) || "SOLIKEEND".equals(tabSuffixe))
					buffer.append("%");
				// Single quotes are doubled first. With SOLIKE the literal is '%value%', with
				// SOLIKEEND '%value' and with SOLIKESTARTING 'value%'.
				buffer.append(Functions.stringToJava(value.replace("'", "''")));
				// like %x%
				if ("SOLIKE".equals(tabSuffixe) || "SOLIKESTARTING".equals(tabSuffixe))
					buffer.append("%");
				buffer.append("'");
			}
		}
	}
	
}
