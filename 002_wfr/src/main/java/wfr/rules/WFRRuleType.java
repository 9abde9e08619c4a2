package wfr.rules;

import java.sql.ResultSet;
import java.util.Date;

/**
 * The Enum WFRRuleType.
 */
public enum WFRRuleType implements RulesConstants{
	DOUBLE(java.lang.Double.class, "Fracionado"), 
	LONG(java.lang.Long.class, "Inteiro"), 
	STRING(java.lang.String.class, "Letras"), 
	DATE(java.util.Date.class, "Data"), 
	RESULTSET(java.sql.ResultSet.class, "Tabela"), 
	BOOLEAN(java.lang.Boolean.class, "Lógico"),
	OBJECT(java.lang.Object.class, "Variante"),
	/**
	 * Has no class, so getClazz returns null, and its flowName stays empty.
	 */
	NULL();
	
	private Class<?> clazz;
	//guarda o nome correspondente ao tipo no fluxo
	private String flowName = "";
	
	WFRRuleType(Class<?> clazz, String flowName){
		this.clazz = clazz;
		this.flowName = flowName;
	}

	WFRRuleType() {
	}

	/**
	 * Getter para o atributo clazz.
	 * @return a {@link java.lang.Class} object.
	 */
	public Class<?> getClazz() {
		return clazz;
	}
	
	/**
	 * Getter para o atributo flowName.
	 * @return a {@link java.lang.String} object.
	 */
	public String getFlowName() {
		return flowName;
	}
	
	/**
	 * get.
	 * @param type a {@link java.lang.String} object.
	 * @return a {@link wfr.rules.WFRRuleType} object.
	 */
	public static WFRRuleType get(String type){
		WFRRuleType ret = null;
		type = RulesFunctions.reduceVariable(type, true);
		if("INTEIRO".equals(type)){
			ret = LONG;
		} else if("FRACIONADO".equals(type) || "NUMERO".equals(type)){
			ret = DOUBLE;
		} else if("DATA".equals(type)){
			ret = DATE;
		} else if("HORA".equals(type)){
			// Times share the DATE type with dates.
			ret = DATE;
		} else if("LOGICO".equals(type)){
			ret = BOOLEAN;
		} else if("LETRAS".equals(type) || "CAMPO".equals(type)
				|| "COMPONENTE".equals(type) || "FORMULARIO".equals(type)
				|| "FLUXO".equals(type) || "RELATORIO".equals(type)){
			ret = STRING;
		} else if("SQL".equals(type)){
			// SQL text is carried as a plain string.
			ret = STRING;
		} else if("TABELA".equals(type)){
			ret = RESULTSET;
		} else if(NULL.name().equals(type)){
			ret = NULL;
		} else {
			ret = OBJECT;
		}
		return ret;
	}
	

	
}
