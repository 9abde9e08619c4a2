package wfr.rules;

/**
 *  Identifica que recurso de compilação estará disponível
 */
public enum WFRAvailableRuleType 
{
    /**
     * Implementação JAVA e ECMA Script disponíveis
     */
    JAVA_AND_JS, 
    
    /**
     * Implementação JAVA disponível
     */
    JAVA, 
    
    /**
     * Implementação JS disponível
     */
    JS 
}
