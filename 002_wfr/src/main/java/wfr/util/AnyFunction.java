/*
 * Jep postfix math command whose run does nothing and leaves the stack unchanged.
 */
package wfr.util;

import java.util.Stack;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

public class AnyFunction extends PostfixMathCommand {
	public void run(Stack pStack) throws ParseException {}
}
