/*
 * Static pass-throughs that forward each call unchanged to the same-named method of Functions and
 * return its result.
 */
package wfr.rules;

import wfr.util.Functions;

public class RulesFunctions 
{
    
    public static String reduceVariable(String name) 
    {
        return Functions.reduceVariable(name);
    }
    
    public static String reduceVariable(String name, boolean tochar) 
    {
        return Functions.reduceVariable(name, tochar);
    }
    
    public static String translateAcentos(String text) 
    {
        return Functions.translateAcentos(text);
    }
}
