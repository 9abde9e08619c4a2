package wfr.rules;

import wfr.util.Functions;

/**
 * Static delegates only; the behaviour is entirely that of Functions.
 */
public class RulesFunctions 
{
    
    public static String reduceVariable(String s) 
    {
        return Functions.reduceVariable(s);
    }
    
    public static String reduceVariable(String s, boolean tochar) 
    {
        return Functions.reduceVariable(s, tochar);
    }
    
    public static String translateAcentos(String s) 
    {
        return Functions.translateAcentos(s);
    }
}
